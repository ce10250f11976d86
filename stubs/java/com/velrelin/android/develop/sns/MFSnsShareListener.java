/*
 * Stand-in for the sign-in/share SDK, which can't be had here: hears how a share ended; result is
 * the name of the failure's string resource.
 */
package com.velrelin.android.develop.sns;

import android.app.Activity;

public interface MFSnsShareListener {
	void onSucceeded(Activity activity);

	void onFailed(Activity activity, String result);
}
