/*
 * Package-private callbacks for a received notification message and an updated token.
 */
package com.velrelin.android.pns.old;

import android.content.Context;

interface MFNotificationListener {
    void onNotificationReceived(Context context, String msg);
    void onTokenUpdated(Context context, String token);
}
