package com.velrelin.android.pns;

import org.jivesoftware.smack.packet.IQ;

/**
 * The answer to a ping: an empty result IQ.
 */
public class Pong extends IQ {
	public Pong() {
		setType(IQ.Type.RESULT);
	}

	@Override
	public String getChildElementXML() {
		return null;
	}
}
