package info.teldano.android.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ProviderAdditions;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.Ping;
import org.jivesoftware.smackx.packet.ReceiptExtension;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/** The providers ProviderAdditions registers turn the app's additions to Smack into its classes. */
public class SmackAdditionsTest {

    @BeforeClass
    public static void register() {
        ProviderAdditions.register();
    }

    private static XmlPullParser parserAt(String xml) throws Exception {
        XmlPullParser parser = new MXParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        parser.next();
        return parser;
    }

    @Test
    public void playChatStateAndReceiptRequestAreParsed() throws Exception {
        Message message = (Message) PacketParserUtils.parseMessage(parserAt(
                "<message from='bob@chat.example/x' to='alice@chat.example' id='m1' type='chat'>"
                        + "<body>hi</body><play xmlns='http://jabber.org/protocol/chatstates'/>"
                        + "<request xmlns='urn:xmpp:receipts'/></message>"));
        PacketExtension state = message.getExtension("http://jabber.org/protocol/chatstates");
        assertEquals(ChatState.play, ChatState.valueOf(state.getElementName()));
        ReceiptExtension receipt = (ReceiptExtension) message.getExtension("urn:xmpp:receipts");
        assertEquals("request", receipt.getElementName());
        assertEquals("hi", message.getBody());
    }

    @Test
    public void receivedReceiptAndStandardChatStateAreParsed() throws Exception {
        Message message = (Message) PacketParserUtils.parseMessage(parserAt(
                "<message from='bob@chat.example/x' id='m1'>"
                        + "<composing xmlns='http://jabber.org/protocol/chatstates'/>"
                        + "<received xmlns='urn:xmpp:receipts'/></message>"));
        assertEquals("composing", message.getExtension("http://jabber.org/protocol/chatstates").getElementName());
        assertEquals("received", message.getExtension("urn:xmpp:receipts").getElementName());
    }

    @Test
    public void pingIsParsedAndWritten() throws Exception {
        IQ iq = PacketParserUtils.parseIQ(parserAt(
                "<iq from='chat.example' to='alice@chat.example/x' id='p1' type='get'>"
                        + "<ping xmlns='urn:xmpp:ping'/></iq>"), null);
        assertTrue(iq instanceof Ping);
        assertEquals(IQ.Type.GET, iq.getType());
        assertEquals("p1", iq.getPacketID());
        assertTrue(iq.toXML().contains("<ping xmlns='urn:xmpp:ping'/>"));
    }

    @Test
    public void playIsWrittenAsChatState() {
        assertEquals("<play xmlns=\"http://jabber.org/protocol/chatstates\" />",
                new ChatStateExtension(ChatState.play).toXML());
    }
}
