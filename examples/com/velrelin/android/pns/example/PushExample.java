package com.velrelin.android.pns.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.velrelin.android.pns.PNListener;
import com.velrelin.android.pns.PNService;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.PushServer;

/**
 * Starts the push client against the stand-in push server (stub.PushServer): PNService registers
 * the device, gets its token and logs in to the pusher, which then pushes a message to that token.
 * Run with mvn -q -B test -Dtest=PushExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushExample {
	private static volatile String token, message;

	public static class Listener implements PNListener {
		public void onNotificationReceived(Context context, String msg) {
			message = msg;
		}

		public void onTokenUpdated(Context context, String t) {
			token = t;
		}
	}

	@Test
	public void startAndReceive() throws Exception {
		PushServer server = PushServer.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			PNService.start(app, Listener.class, true);
			// the host's part: run the service PNService.start asked for
			waitFor(() -> shadowOf(app).peekNextStartedService() != null);
			Robolectric.buildService(PNService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			waitFor(server::isConnected);
			System.out.println("token: " + token);
			server.push(token, "The March issue is out");
			waitFor(() -> message != null);
			System.out.println("message: " + message);
		} finally {
			server.stop();
		}
	}

	/** Runs the main looper (which delivers the broadcasts) until done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
