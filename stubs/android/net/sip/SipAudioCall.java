/*
 * Stand-in for android.net.sip.SipAudioCall, which the Robolectric android-all 15 jar does not
 * contain (SIP is a device feature). A call here is the incoming call a SipManager took from its
 * intent: it keeps the call id and session description and the listener it was taken with.
 */
package android.net.sip;

public class SipAudioCall {
    private final String callId;
    private final String offerSessionDescription;
    private Listener listener;

    SipAudioCall(String callId, String offerSessionDescription, Listener listener) {
        this.callId = callId;
        this.offerSessionDescription = offerSessionDescription;
        this.listener = listener;
    }

    /** Receives the call's events; the app passes none. */
    public static class Listener {
    }
}
