/*
 * Stand-in for android.net.sip.SipManager, which the Robolectric android-all 15 jar does not
 * contain (SIP is a device feature and no SIP server runs here). It takes an incoming call from
 * the intent the system would broadcast for it, as the real one does: the intent must carry
 * the call id and the offered session description.
 */
package android.net.sip;

import android.content.Context;
import android.content.Intent;

public class SipManager {
    public static final String EXTRA_CALL_ID = "android:sipCallID";
    public static final String EXTRA_OFFER_SD = "android:sipOfferSD";

    private final Context context;

    private SipManager(Context context) {
        this.context = context;
    }

    public static SipManager newInstance(Context context) {
        return new SipManager(context);
    }

    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener)
            throws SipException {
        String callId = incomingCallIntent.getStringExtra(EXTRA_CALL_ID);
        String offerSd = incomingCallIntent.getStringExtra(EXTRA_OFFER_SD);
        if (callId == null || offerSd == null)
            throw new SipException("Invalid incoming call intent: " + incomingCallIntent);
        return new SipAudioCall(callId, offerSd, listener);
    }
}
