package com.velrelin.android.pns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import stub.PushServer;

/**
 * PNService against the stand-in push server. PNService keeps its connection in static fields, so
 * the first test's start registers and connects and the later ones find it connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PNServiceTest {
	private static PushServer server;
	private Application app;
	private ServiceController<PNService> service;

	public static class Listener implements PNListener {
		static volatile String token;
		static final List<String> messages = new CopyOnWriteArrayList<>();

		public void onNotificationReceived(Context context, String msg) {
			messages.add(msg);
		}

		public void onTokenUpdated(Context context, String t) {
			token = t;
		}
	}

	@Before
	public void start() throws Exception {
		if (server == null) server = PushServer.start();
		app = RuntimeEnvironment.getApplication();
		// an app may ask for the device's ids before it starts the service
		PNService.getUdid(app);
		Listener.messages.clear();
		PNService.start(app, Listener.class, true);
		runService();
		waitFor(server::isConnected);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void startHandsTheServersTokenToTheListener() {
		assertNotNull(Listener.token);
		assertEquals(server.token(PNService.getUdid(app)), Listener.token);
	}

	@Test
	public void onlyMessagesWithTheDevicesTokenReachTheListener() throws Exception {
		server.push("another-token", "not mine");
		server.push(Listener.token, "hello");
		waitFor(() -> !Listener.messages.isEmpty());
		assertEquals(Arrays.asList("hello"), Listener.messages);
	}

	@Test
	public void serverPingGetsAPong() throws Exception {
		assertTrue(server.ping());
	}

	@Test
	public void heartbeatWithALiveServerKeepsTheConnection() throws Exception {
		// nothing sent or heard for long: the check pings the server and waits for its answer
		PNService.lastReadTime = 0;
		PNService.lastWriteTime = 0;
		int heartbeats = server.heartbeats();
		checkAlarm();
		waitFor(() -> server.heartbeats() > heartbeats && !ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(server.ping());
	}

	@Test
	public void theNextCheckConnectsAgainAfterTheServerClosedTheStream() throws Exception {
		int logins = server.logins(), ends = server.ends();
		server.closeStream();
		waitFor(() -> server.ends() > ends);
		checkAlarm();
		waitFor(() -> server.logins() > logins && server.isConnected());
		server.push(Listener.token, "again");
		waitFor(() -> Listener.messages.contains("again"));
	}

	@Test
	public void aRefusedLoginIsTriedAgainAtTheNextCheck() throws Exception {
		int logins = server.logins(), ends = server.ends();
		server.refuseNextLogin();
		server.closeStream();
		waitFor(() -> server.ends() > ends);
		checkAlarm();
		// the device closes the connection whose login was refused
		waitFor(() -> server.ends() > ends + 1);
		checkAlarm();
		waitFor(() -> server.logins() > logins && server.isConnected());
	}

	/** The check alarm goes off; its receiver restarts the service. */
	private void checkAlarm() throws Exception {
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		runService();
	}

	/**
	 * The host's part: runs the service that PNService.start asked for, in one instance a test as
	 * on a device, so that its checks take turns.
	 */
	private void runService() throws InterruptedException {
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent intent = shadowOf(app).getNextStartedService();
		if (service == null) service = Robolectric.buildService(PNService.class, intent).create();
		service.withIntent(intent).startCommand(0, 1);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
