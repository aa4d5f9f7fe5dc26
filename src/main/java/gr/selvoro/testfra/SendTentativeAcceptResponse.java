/*
 * Supplies TentativeAccept, which the base class's switch has no case for, so it falls to the
 * default and is stored as code 4.
 */
package gr.selvoro.testfra;

import android.content.Context;

/**
 * Replies "TentativeAccept" to a meeting invitation.
 */
public class SendTentativeAcceptResponse extends SendInvitationResponse {

    public SendTentativeAcceptResponse(String eventId, String text, Context context) {
        super(eventId, text, context);
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.TentativeAccept;
    }
}
