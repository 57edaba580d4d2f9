/*
 * Stand-in for the message delivery receipt extension (XEP-0184) of the app's own copy of Smack;
 * smackx 3.2.1 has none. The element is <request xmlns='urn:xmpp:receipts'/> on a message that
 * asks for a receipt, or <received xmlns='urn:xmpp:receipts'/> on the receipt itself; the
 * provider keeps the element name it read.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class ReceiptExtension implements PacketExtension {
    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String REQUEST = "request";
    public static final String RECEIVED = "received";

    private final String elementName;

    public ReceiptExtension(String elementName) {
        this.elementName = elementName;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<" + elementName + " xmlns='" + NAMESPACE + "'/>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            return new ReceiptExtension(parser.getName());
        }
    }
}
