/*
 * Smack packet filter that accepts a packet only when it is a Ping instance and rejects all
 * others.
 */
package com.velrelin.android.pns;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class PingPacketFilter implements PacketFilter {
	private static final String LOG_TAG = "Mofang_PNS_PingPacketFilter";

	@Override
	public boolean accept(Packet packet) {
		if (packet instanceof Ping) {
			return true;
		}
		return false;
	}

}
