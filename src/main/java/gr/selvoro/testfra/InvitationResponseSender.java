/*
 * Offers a three-item dialog for an invitation and turns the tapped index into an action: index 1
 * calls respond(true), index 2 calls respond(false), and index 0 opens EditResponseActivity with
 * the event id and the responder's class. With a null responder, indexes 1 and 2 do nothing.
 */
package gr.selvoro.testfra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class InvitationResponseSender {
    private InvitationResponder _responder;
    private Context mcontext;
    private String idOfTheEvent;
    public InvitationResponseSender(InvitationResponder responder,Context mContext,String id) {
        _responder = responder;
        mcontext=mContext;
        idOfTheEvent=id;
    }

    public void show(){
        // The listener acts on the index, so positions 0, 1 and 2 must stay "Edit response",
        // "Respond now" and "Do not respond".
        final String[] responseOptions = new String[]{"Edit response", "Respond now", "Do not respond"};
        DialogInterface.OnClickListener recipientSelectionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The dialog is dismissed before any action, including starting the edit activity.
                dialogInterface.dismiss();

                if(i==1 && _responder!=null)
                    _responder.respond(true);
                else if(i==2 && _responder!=null)
                    _responder.respond(false);
                else if (i==0){
                    showEditResponsePage();
                }
            }
        };
        AlertDialog.Builder addToContactsDialog =
                new AlertDialog.Builder(mcontext);
        addToContactsDialog.setTitle(mcontext.getString(R.string.INVITATION_RESPONSE_OPTIONS));
        addToContactsDialog.setItems(responseOptions, recipientSelectionListener);
        addToContactsDialog.show();
    }

    private void showEditResponsePage(){
        Intent mailActivity=new Intent(mcontext,EditResponseActivity.class);
        mailActivity.putExtra("idOfEv",idOfTheEvent);
        // The extra names the responder's class; a responder of none of the three types, or null,
        // sends no "responseType" extra.
        if(_responder instanceof SendDeclineResponse){
        mailActivity.putExtra("responseType", SendDeclineResponse.class);
        }else if(_responder instanceof SendTentativeAcceptResponse){
        mailActivity.putExtra("responseType",SendTentativeAcceptResponse.class);
        }else if(_responder instanceof SendAcceptResponse){
        mailActivity.putExtra("responseType",SendAcceptResponse.class);

        }

        mcontext.startActivity(mailActivity);

    }
}
