/*
 * Receives broadcasts for the push service. A notification broadcast whose token matches the
 * stored one has its content handed to the registered PNListener. Any other action calls
 * PNService.start instead.
 */
package com.velrelin.android.pns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PNBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "Mofang_PNS_PNBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(LOG_TAG, "[onReceive]" + "action = " + intent.getAction());

        try {
            // Only the notification action goes through the token check; every other action falls
            // to the start call below.
            if (PNService.ACTION_NOTIFICATION.equals(intent.getAction())) {
                String token = intent.getStringExtra("token");
                // The token match ignores case. A missing token extra fails the null check, so the
                // message is dropped without notice.
                if (token != null && token.equalsIgnoreCase(PNService.getToken_2(context))) {
                    String msg = intent.getStringExtra("content");
                    PNListener listener = PNService.getNotificationListener(context);
                    // With no listener registered, the matched message is dropped.
                    if (listener != null) {
                        listener.onNotificationReceived(context, msg);
                    }
                }
            } else {
                PNService.start(context, null, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
