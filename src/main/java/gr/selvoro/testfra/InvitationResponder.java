/*
 * Pairs one of three response kinds with a respond call that takes a send-now flag.
 */
package gr.selvoro.testfra;

public interface InvitationResponder {
    public enum ResponseType {
        Accept,
        TentativeAccept,
        Decline
    }

    ResponseType getResponseType();
    void respond(boolean sendNow);
}
