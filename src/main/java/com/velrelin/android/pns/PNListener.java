/*
 * Callbacks for a received notification message and for an updated token.
 */
package com.velrelin.android.pns;

import android.content.Context;

public interface PNListener {
	void onNotificationReceived(Context context, String msg);
	void onTokenUpdated(Context context, String token);
}
