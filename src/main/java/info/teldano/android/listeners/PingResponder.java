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
	
	public PingResponder(XMPPConnection c) {
		connection = c;	
	}
	
	@Override
	public void processPacket(Packet p) {
		// The cast requires every packet delivered to this listener to be a Ping.
		Ping ping = (Ping)p;
		if (ping.getType() == IQ.Type.GET) {
			Ping res = new Ping();
			res.setType(IQ.Type.RESULT);
			// The result reuses the request's packet ID and is addressed back to the sender, so
			// the requester can match the reply.
			res.setPacketID(p.getPacketID());
			res.setTo(p.getFrom());
			try {
				connection.sendPacket(res);
			} catch (Exception e) { /* do nothing */ }
		}

	}

}
