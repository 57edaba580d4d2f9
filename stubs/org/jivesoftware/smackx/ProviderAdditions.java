/*
 * Part of the stand-in for the app's own copy of Smack: registers the providers for the classes
 * that copy adds to Smack 3.2.1 (Ping, ReceiptExtension and the "play" chat state). Smack 3.2.1
 * registers its own providers from META-INF/smack.providers; these come on top. Call register()
 * before connections are made.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.Ping;
import org.jivesoftware.smackx.packet.ReceiptExtension;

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
    }
}
