package gr.selvoro.testfra;

import android.content.Context;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

/**
 * Posts the user's reply to a meeting invitation to the server and stores it on the local event
 * (_MyResponseType 0 accepted, 1 declined, 4 tentative; no response is requested any more).
 * respond(sendNow) replies without a message; postEditedResponse sends text as the message.
 * No file of the project names the server's reply module: D0_11499_RespondToMeeting is this
 * project's own name for it (the stand-in answers it), sending AppointmentId as the delete call does.
 */
abstract class SendInvitationResponse implements InvitationResponder {

    private final String _eventId;
    private final String _text;

    SendInvitationResponse(String eventId, String text, Context context) {
        _eventId = eventId;
        _text = text;
    }

    @Override
    public void respond(boolean sendNow) {
        post(getResponseType(), sendNow, "");
    }

    public void postEditedResponse(ResponseType type) {
        post(type, true, _text);
    }

    private void post(ResponseType type, boolean sendNow, String body) {
        String myResponse;
        switch (type) {
        case Accept:
            myResponse = "0";
            break;
        case Decline:
            myResponse = "1";
            break;
        default:
            myResponse = "4";
            break;
        }
        ReplaceableItemsCollection items = new ReplaceableItemsCollection();
        items.getStorageForOthers().put("${EVENTID}", _eventId);
        items.getStorageForOthers().put("${RESPONSE}", type.name());
        items.getStorageForOthers().put("${SENDRESPONSE}", sendNow ? "1" : "0");
        items.getStorageForOthers().put("${BODY}", body == null ? "" : body);
        items.getStorageForOthers().put("${MYRESPONSE}", myResponse);

        String action = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_RespondToMeeting"
                + "&AppointmentId=${EVENTID}&Response=${RESPONSE}&SendResponse=${SENDRESPONSE}&Body=${BODY}"
                + "&cgo.log=Respond to meeting',1,1,'Respond to meeting');"
                + "cgo:update(True,db:DBCgo/D0_11499_DB85,'[Id]=_iris_apos;${EVENTID}_iris_apos;',"
                + "_MyResponseType:${MYRESPONSE},_ResponseRequested:0)";
        action = VariableResolver.getInstance().resolveVariables(action, VariablesPool.getInstance());
        VirtualMachine.getVMExecutionContext().executeAction("", action, items);
    }
}
