/*
 * Stand-in for the bits-of-binary extension (XEP-0231) of the app's own copy of Smack; smackx
 * 3.2.1 has none. The app only keeps a field of this type, so it is the bare element
 * <data xmlns='urn:xmpp:bob'/>.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;

public class BobExtension implements PacketExtension {
    public static final String NAMESPACE = "urn:xmpp:bob";

    @Override
    public String getElementName() {
        return "data";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<data xmlns='" + NAMESPACE + "'/>";
    }
}
