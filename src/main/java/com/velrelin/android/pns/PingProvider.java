/*
 * IQ provider that returns a new Ping for each parsed IQ without reading anything from the parser.
 */
package com.velrelin.android.pns;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {
    private static final String LOG_TAG = "Mofang_PNS_PingProvider";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		return new Ping();
	}

}
