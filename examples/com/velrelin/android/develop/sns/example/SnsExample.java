/*
 * Drives a sign-in and then a share through the two SNS activities under Robolectric, with no real
 * login page involved. The auth listener stores the signed-in user and finishes the OAuth
 * activity. The test then hands the WebView client a redirect URL that carries a token fragment,
 * as the login page would, and polls until the listener has fired. The share listener writes its
 * outcome into a second slot, which the test waits on after clicking submit. Each listener must be
 * registered before the activity that calls it is built or clicked.
 */
package com.velrelin.android.develop.sns.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.com.fentara.pcauto.tvmagazine.R;

import com.velrelin.android.develop.sns.MFSnsShareContent;
import com.velrelin.android.develop.sns.MFSnsShareListener;
import com.velrelin.android.develop.sns.MFSnsUser;
import com.velrelin.android.develop.sns.SinaOauth;
import com.velrelin.android.develop.sns.activity.MFSnsOAuthActivity;
import com.velrelin.android.develop.sns.activity.MFSnsUploadActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Signs in to Sina Weibo (platform 1) through MFSnsOAuthActivity, playing the login page that
 * redirects back with a token, then shares a text through MFSnsUploadActivity. Run with
 * mvn -q -B test -Dtest=SnsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SnsExample {
	/**
	 * One-slot holders filled by the listeners. Each stays null until its callback has run, which
	 * is the condition waitFor polls for.
	 */
	private final MFSnsUser[] user = new MFSnsUser[1];
	private final String[] result = new String[1];

	@Test
	public void loginAndShare() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MFSnsOAuthActivity.setAuthListener((activity, u) -> {
			user[0] = u;
			activity.finish();
		});
		Activity login = Robolectric.buildActivity(MFSnsOAuthActivity.class,
				new Intent(app, MFSnsOAuthActivity.class).putExtra("platform", 1)).setup().get();
		// The WebView is found as the first child of the first child of the content frame, so this
		// lookup depends on how the activity nests its views.
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content))
				.getChildAt(0)).getChildAt(0);
		System.out.println("login page: " + shadowOf(web).getLastLoadedUrl());
		// the host's part: the service redirects the WebView back with the token
		shadowOf(web).getWebViewClient().onPageStarted(web,
				new SinaOauth(app).getRedirectUrl() + "#access_token=2.00abcdef&expires_in=86400&uid=1850001", null);
		// If the listener never runs within waitFor's limit, user[0] stays null when the next line
		// reads it.
		waitFor(() -> user[0] != null);
		System.out.println("user: " + user[0].getNickname() + ", token " + user[0].getAccessToken());

		MFSnsUploadActivity.setShareListener(new MFSnsShareListener() {
			public void onSucceeded(Activity activity) {
				// A fixed marker rather than null, so that waitFor's non-null check also ends on
				// success.
				result[0] = "mf_share_success";
			}

			public void onFailed(Activity activity, String failure) {
				result[0] = failure;
			}
		});
		Intent intent = new Intent(app, MFSnsUploadActivity.class).putExtra("platform", 1).putExtra("content",
				new MFSnsShareContent("正在读这期汽车杂志", null, "汽车杂志", "http://reader.tvmag.example/"));
		Activity share = Robolectric.buildActivity(MFSnsUploadActivity.class, intent).setup().get();
		// Submit only starts the share, and the listener reports later, which is why the test
		// waits next.
		share.findViewById(R.id.velrelin_weibo_share_activity_submit).performClick();
		waitFor(() -> result[0] != null);
		System.out.println("share: " + result[0] + " (" + ShadowToast.getTextOfLatestToast() + ")");
	}

	/**
	 * Each round idles the main looper and then sleeps 20 ms, for up to 250 rounds (about 5 s of
	 * sleep). It returns without throwing when time runs out, so callers see only whether the
	 * condition became true.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
