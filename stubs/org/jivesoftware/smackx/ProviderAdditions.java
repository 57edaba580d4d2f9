/*
 * Part of the stand-in for the app's own copy of Smack: registers the providers for the classes
 * that copy adds to Smack 3.2.1 (Ping, ReceiptExtension, the "play" chat state and the entity-caps
 * node). Smack 3.2.1 registers its own providers from META-INF/smack.providers; these come on
 * top. Call register() before connections are made.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.Ping;
import org.jivesoftware.smackx.packet.ReceiptExtension;
import org.xmlpull.v1.XmlPullParser;

public class ProviderAdditions {
    public static void register() {
        ProviderManager providers = ProviderManager.getInstance();
        providers.addIQProvider(Ping.ELEMENT, Ping.NAMESPACE, new Ping.Provider());
        providers.addExtensionProvider(ReceiptExtension.REQUEST, ReceiptExtension.NAMESPACE,
                new ReceiptExtension.Provider());
        providers.addExtensionProvider(ReceiptExtension.RECEIVED, ReceiptExtension.NAMESPACE,
                new ReceiptExtension.Provider());
        // smack.providers maps only the five XEP-0085 states to ChatStateExtension's provider,
        // which reads the state from the element name; "play" gets the same provider.
        providers.addExtensionProvider(ChatState.play.name(), "http://jabber.org/protocol/chatstates",
                new ChatStateExtension.Provider());
        // Entity capabilities (XEP-0115) carry the client's node as an attribute, which Smack
        // 3.2.1's default parsing drops; it is kept as the extension's value "node".
        providers.addExtensionProvider("c", "http://jabber.org/protocol/caps", new PacketExtensionProvider() {
            @Override
            public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
                DefaultPacketExtension caps = new DefaultPacketExtension("c", "http://jabber.org/protocol/caps");
                for (int i = 0; i < parser.getAttributeCount(); i++)
                    caps.setValue(parser.getAttributeName(i), parser.getAttributeValue(i));
                while (parser.next() != XmlPullParser.END_TAG || !"c".equals(parser.getName()))
                    ;
                return caps;
            }
        });
    }
}
