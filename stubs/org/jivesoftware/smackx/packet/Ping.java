/*
 * Stand-in for the XMPP ping IQ (XEP-0199) of the app's own copy of Smack; smackx 3.2.1 has none
 * and no registry serves a Smack 3.x that does. The provider turns an incoming
 * <ping xmlns='urn:xmpp:ping'/> into a Ping.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class Ping extends IQ {
    public static final String ELEMENT = "ping";
    public static final String NAMESPACE = "urn:xmpp:ping";

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            return new Ping();
        }
    }
}
