/*
 * Stand-in for android.net.sip.SipException, which the Robolectric android-all 15 jar does not
 * contain (SIP is a device feature).
 */
package android.net.sip;

public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }
}
