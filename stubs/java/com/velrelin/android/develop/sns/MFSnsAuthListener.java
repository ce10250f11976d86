/*
 * Stand-in for the sign-in/share SDK, which can't be had here: hears the user a login stored.
 */
package com.velrelin.android.develop.sns;

import android.app.Activity;

public interface MFSnsAuthListener {
	void onSucceeded(Activity activity, MFSnsUser user);
}
