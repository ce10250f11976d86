package com.velrelin.android.pns;

import org.jivesoftware.smack.SASLAuthentication;

/**
 * DIGEST-MD5 as Smack does it.
 */
public class SASLDigestMD5Mechanism extends org.jivesoftware.smack.sasl.SASLDigestMD5Mechanism {
	public SASLDigestMD5Mechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}
}
