/*
 * Replies to incoming XMPP ping requests on the given connection with a result packet.
 */
package info.teldano.android.listeners;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.Ping;

/**
 * Answers incoming ping requests with a result packet.
 */
public class PingResponder implements PacketListener {
	
	private XMPPConnection connection; 
	
	public PingResponder(XMPPConnection connection) {
		this.connection = connection;	
	}
	
	@Override
	public void processPacket(Packet packet) {
		Ping ping = (Ping)packet;
		// Only GET requests are answered, so results or errors reaching this listener never
		// produce another reply.
		if (ping.getType() == IQ.Type.GET) {
			Ping res = new Ping();
			res.setType(IQ.Type.RESULT);
			// Reusing the request's packet id and addressing the sender lets the pinger match the
			// result to its request; send failures are swallowed.
			res.setPacketID(packet.getPacketID());
			res.setTo(packet.getFrom());
			try {
				connection.sendPacket(res);
			} catch (Exception e) { /* do nothing */ }
		}

	}

}
