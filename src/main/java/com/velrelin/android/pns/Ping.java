package com.velrelin.android.pns;

import org.jivesoftware.smack.packet.IQ;

/**
 * XMPP ping (XEP-0199): an IQ get with an empty ping element.
 */
public class Ping extends IQ {
	@Override
	public String getChildElementXML() {
		return "<ping xmlns=\"urn:xmpp:ping\"/>";
	}
}
