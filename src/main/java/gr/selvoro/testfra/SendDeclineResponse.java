/*
 * Supplies Decline as the response type, so the base class's respond(sendNow) posts Decline and
 * stores response code 1 on the event.
 */
package gr.selvoro.testfra;

import android.content.Context;

/**
 * Replies "Decline" to a meeting invitation.
 */
public class SendDeclineResponse extends SendInvitationResponse {

    public SendDeclineResponse(String eventId, String text, Context context) {
        super(eventId, text, context);
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.Decline;
    }
}
