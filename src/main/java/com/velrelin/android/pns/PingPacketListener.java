/*
 * Answers each incoming ping by sending a Pong back over the XMPPConnection given to the
 * constructor.
 */
package com.velrelin.android.pns;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

public class PingPacketListener implements PacketListener {
	private static final String LOG_TAG = "Mofang_PNS_PingPacketListener";
	private XMPPConnection connection;
	public PingPacketListener(XMPPConnection connection) {
		this.connection = connection;
	}
	@Override
	public void processPacket(Packet packet) {
		// A null packet is ignored and no reply is sent.
		if (packet != null) {
			//发送PING回复
			Pong pong = new Pong();
			String pingFrom = packet.getFrom();
			String pingTo = packet.getTo();
			// From and to are swapped, so the reply goes back to whoever sent the ping, from the
			// address that was pinged.
			pong.setFrom(pingTo);
			pong.setTo(pingFrom);
			// The pong carries the ping's id, so the sender can match it.
			pong.setPacketID(packet.getPacketID());
			connection.sendPacket(pong);
		}
	}
	
}
