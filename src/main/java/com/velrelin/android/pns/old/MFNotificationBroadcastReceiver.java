/*
 * Package-private receiver with the same flow as PNBroadcastReceiver, built on
 * MFNotificationService and MFNotificationListener. An intent with its own action and a matching
 * token has its content passed to the listener. Any other action calls
 * MFNotificationService.start.
 */
package com.velrelin.android.pns.old;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class MFNotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "Mofang_PNS_MFNotificationBroadcastReceiver";
    public static final String MESSAGE_EXTRA_TOKEN = "token";
    public static final String MESSAGE_EXTRA_CONTENT = "content";
    /**
     * The action string is the full class name. Only intents carrying exactly this action reach
     * the token check.
     */
    public static final String ACTION_BROADCAST_RECEIVER = "com.velrelin.android.pns.old.MFNotificationBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(LOG_TAG, "[onReceive]" + "action = " + intent.getAction());

        try {
            if (ACTION_BROADCAST_RECEIVER.equals(intent.getAction())) {
                String token = intent.getStringExtra(MESSAGE_EXTRA_TOKEN);
                // The token comparison ignores case. A null token extra drops the message.
                if (token != null && token.equalsIgnoreCase(MFNotificationService.getToken_2(context))) {
                    String msg = intent.getStringExtra(MESSAGE_EXTRA_CONTENT);
                    MFNotificationListener listener = MFNotificationService.getNotificationListener(context);
                    // If no listener is registered, this call throws. The catch below prints the
                    // exception and the message is lost.
                    listener.onNotificationReceived(context, msg);
                }
            } else {
                MFNotificationService.start(context, null, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
