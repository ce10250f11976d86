/*
 * Runs the sign-in and share screens under Robolectric. MFSnsOAuthActivity is opened with a
 * platform extra and its WebView's client is fed a redirect; the tests then check whether the
 * stored user reaches the listener or the screen just closes. MFSnsUploadActivity is opened with
 * an MFSnsShareContent extra after an Oauth builder has stored a user, and the tests click its
 * buttons and read its count, toast and finishing state. Waits idle the main looper between polls
 * so that posted work runs.
 */
package com.velrelin.android.develop.sns.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fentara.pcauto.tvmagazine.R;

import com.velrelin.android.develop.sns.MFSnsShareContent;
import com.velrelin.android.develop.sns.MFSnsShareListener;
import com.velrelin.android.develop.sns.MFSnsUser;
import com.velrelin.android.develop.sns.MFSnsUtil;
import com.velrelin.android.develop.sns.SinaOauth;
import com.velrelin.android.develop.sns.TencentOauth;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class MFSnsActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void redirectWithTokenReportsUser() throws Exception {
		// A one-slot array lets the lambda hand the reported user back to the test.
		MFSnsUser[] reported = new MFSnsUser[1];
		MFSnsOAuthActivity.setAuthListener((activity, user) -> reported[0] = user);
		WebView web = loginPage(1);
		assertEquals(new SinaOauth(app).getRequestUrl(), shadowOf(web).getLastLoadedUrl());
		// a parameter with no value too
		redirect(web, new SinaOauth(app).getRedirectUrl() + "#access_token=tok1&expires_in=3600&uid=42&state=");
		waitFor(() -> reported[0] != null);
		assertEquals("tok1", reported[0].getAccessToken());
	}

	@Test
	public void redirectWithoutTokenCloses() {
		WebView web = loginPage(1);
		// A redirect to the callback that carries an error and no token finishes the screen.
		redirect(web, new SinaOauth(app).getRedirectUrl() + "?error=access_denied");
		assertTrue(((Activity) web.getContext()).isFinishing());
	}

	@Test
	public void unknownPlatformToastsAndCloses() {
		// Platform 9 matches no login, so the screen shows one toast and closes during setup.
		Activity activity = Robolectric.buildActivity(MFSnsOAuthActivity.class,
				new Intent(app, MFSnsOAuthActivity.class).putExtra("platform", 9)).setup().get();
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareSucceedsAndCloses() throws Exception {
		// Stores a Sina user with token tok1 and open id 42. MFSnsUtil's share needs a non-empty
		// token to report success, and doResult stores the open id as the nickname, hence the 42
		// shown below.
		new SinaOauth(app).doResult("tok1", "3600", "42");
		boolean[] succeeded = new boolean[1];
		MFSnsUploadActivity.setShareListener(new MFSnsShareListener() {
			public void onSucceeded(Activity activity) {
				succeeded[0] = true;
			}

			public void onFailed(Activity activity, String result) {
				fail(result);
			}
		});
		Activity activity = sharePage(1, "hello");
		assertEquals("42", text(activity, R.id.velrelin_weibo_share_activity_displayname));
		activity.findViewById(R.id.velrelin_weibo_share_activity_submit).performClick();
		waitFor(() -> succeeded[0] && activity.isFinishing());
		assertEquals(app.getString(R.string.mf_share_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void remoteImageIsSavedBeforeSharing() throws Exception {
		new SinaOauth(app).doResult("tok1", "3600", "42");
		CatalogueServer server = CatalogueServer.start();
		try {
			// The cover is fetched from CatalogueServer. The wait below needs the saved file to be
			// non-empty and the preview to have a drawable before its bytes are compared with the
			// served file.
			Activity activity = sharePage(1, "hello", "http://reader.tvmag.example/mag/mag201401/cover.png");
			File saved = new File(Environment.getExternalStorageDirectory(), "mfcache/shareImg.jpg");
			waitFor(() -> saved.length() > 0 && ((ImageView) activity.findViewById(R.id.velrelin_id_image)).getDrawable() != null);
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/catalogue/mag201401/cover.png")), Files.readAllBytes(saved.toPath()));
			activity.findViewById(R.id.velrelin_weibo_share_activity_submit).performClick();
			waitFor(activity::isFinishing);
			assertEquals(app.getString(R.string.mf_share_success), ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}

	@Test
	public void emptyTextToastsAndStays() {
		// A blank text counts as empty: the expected toast is shown and the screen stays open.
		Activity activity = sharePage(1, " ");
		activity.findViewById(R.id.velrelin_weibo_share_activity_submit).performClick();
		assertEquals("\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void logoutClearsBothTencentUsers() {
		// TencentOauth stores the user for platforms 2 and 3, so logging out from the platform 3
		// page must clear both.
		new TencentOauth(app).doResult("tok2", "3600", "7");
		Activity activity = sharePage(3, "hello");
		activity.findViewById(R.id.velrelin_weibo_share_activity_logout).performClick();
		assertNull(MFSnsUtil.getOpenUser(app, 2).getAccessToken());
		assertNull(MFSnsUtil.getOpenUser(app, 3).getAccessToken());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void countFollowsText() {
		Activity activity = sharePage(1, "hello");
		// The count is 140 minus the text length: 140 - 5 for hello gives 135, 140 - 11 for hello
		// world gives 129, and 150 characters cut to 140 give 0.
		assertEquals("\u8fd8\u53ef\u4ee5\u8f93\u5165" + 135 + "\u5b57", text(activity, R.id.velrelin_weibo_share_count));
		EditText content = (EditText) activity.findViewById(R.id.velrelin_weibo_share_activity_content);
		content.setText("hello world");
		assertEquals("\u8fd8\u53ef\u4ee5\u8f93\u5165" + 129 + "\u5b57", text(activity, R.id.velrelin_weibo_share_count));
		// the text stops at 140 characters
		content.setText("x".repeat(150));
		assertEquals("\u8fd8\u53ef\u4ee5\u8f93\u5165" + 0 + "\u5b57", text(activity, R.id.velrelin_weibo_share_count));
	}

	/**
	 * Opens the login screen for a platform and returns its WebView, found as the first child of
	 * the first child of the content view.
	 */
	private WebView loginPage(int platform) {
		Activity activity = Robolectric.buildActivity(MFSnsOAuthActivity.class,
				new Intent(app, MFSnsOAuthActivity.class).putExtra("platform", platform)).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/** What the WebView does when the login page redirects: asks the client, then starts the page. */
	private static void redirect(WebView web, String url) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, url);
		client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
	}

	private Activity sharePage(int platform, String text) {
		return sharePage(platform, text, null);
	}

	/**
	 * Builds the share screen with the text, the optional image URL and a fixed title and link,
	 * all in one MFSnsShareContent extra.
	 */
	private Activity sharePage(int platform, String text, String image) {
		Intent intent = new Intent(app, MFSnsUploadActivity.class).putExtra("platform", platform)
				.putExtra("content", new MFSnsShareContent(text, image, "title", "http://reader.tvmag.example/"));
		return Robolectric.buildActivity(MFSnsUploadActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Polls up to 250 times at 20 ms, about 5 s, idling the main looper each time, then asserts
	 * the condition.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}
}
