/*
 * Supplies Accept as the response type, which the base class's respond(sendNow) posts and stores
 * on the event as response code 0.
 */
package gr.selvoro.testfra;

import android.content.Context;

/**
 * Replies "Accept" to a meeting invitation.
 */
public class SendAcceptResponse extends SendInvitationResponse {

    public SendAcceptResponse(String eventId, String text, Context context) {
        super(eventId, text, context);
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.Accept;
    }
}
