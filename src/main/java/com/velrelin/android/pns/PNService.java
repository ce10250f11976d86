/*
 * Runs a background push-notification client: it registers the device over HTTP to get a udid and
 * password, fetches a push token, reports that token to a listener class and optionally to a
 * collector, then keeps an XMPP session open for incoming messages. start() must run first; it
 * calls init() to load cached credentials into static fields, schedules a repeating alarm, and
 * restarts this service with the credentials as intent extras. Each onStartCommand copies those
 * extras back into the shared statics and calls checkConnection() on a new thread, which either
 * connects or sends a heartbeat. Incoming XMPP messages are rebroadcast as ACTION_NOTIFICATION
 * intents, and a partial wake lock is held around network work.
 */
package com.velrelin.android.pns;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velrelin.android.basic.Mofang;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PNService extends Service
{
    private static final String LOG_TAG = "Mofang_PNS_PNService";
    /**
     * Compile-time switch that gates only the wake-lock log lines; the other logging is gated by
     * the runtime flag below.
     */
    public static final boolean DEBUG = true;
    /**
     * Runtime logging flag; init() turns it on through debug() on its first run, and
     * onStartCommand overwrites it with the "debug" extra sent by start().
     */
    public static boolean debug = false;

    private static final String PNS_HOST = "pns.example:8080";
    private static final String PNS_RECEIVER_REGISTER = "http://" + PNS_HOST + "/receiver/register";
    private static final String PNS_APP_TOKEN = "http://" + PNS_HOST + "/app/token";

    private static final String PUSHER_HOST = "pns.example";
    private static final int PUSHER_PORT = 5222;

    private static final String MOFANG_TOKEN_COLLECTOR = "http://collector.example/";

    private static final int VERSION = 100;
    private static final String USER_AGENT = "velrelin pns client";
    private static final String ACCEPT_ENCODING = "gzip, deflate";

    public static final String SERVICE_NAME = "com.velrelin.android.pns.PNService";

    /**
     * Set in onCreate and used by the static processMessage to send broadcasts, so messages can
     * only be broadcast once an instance has been created.
     */
    private static PNService service;

    /**
     * Seconds, and the base for every timing rule: the alarm repeats every 60,000 ms, a ping is
     * sent after 60,000 ms without writes, and the server counts as dead after 180,000 ms (60 ×
     * 3000) without reads.
     */
    private static final int SERVICE_CHECK_INTERVAL = 60;
    /**
     * Kept so a later start() can cancel the previous alarm before scheduling a new one.
     */
    private static PendingIntent serviceCheckIntent = null;

    /**
     * Also acts as the "already initialised" marker: init() loads everything only while this is
     * null.
     */
    private static DefaultHttpClient httpClient;

    private static final String SP_FILE = "mofang_pns";
    private static final String INFO_SENT = "sent";
    private static final String INFO_LISTENER = "listener";
    private static final String INFO_USE_MOFANG = "use_mofang";
    private static final String INFO_UDID = "udid";
    private static final String INFO_PASSWORD = "password";
    private static final String INFO_TOKEN = "token";
    /**
     * Shared by all static methods; both are null until init() has run, so any path that reads
     * them must go through init() first.
     */
    private static SharedPreferences sp = null;
    private static SharedPreferences.Editor spEditor = null;

    private static String appkey;
    private static String devinfo;
    private static String udid;
    private static String password;
    private static String token;

    private static Connection connection = null;

    /**
     * Updated by the packet listeners in connect(); checkHeartbeat compares the current time
     * against these two values to decide whether to ping and whether the server is dead.
     */
    public static long lastWriteTime = 0;
    public static long lastReadTime = 0;

    private static PowerManager.WakeLock wakeLock;
    /**
     * Time of the first acquire, used only to log how long the lock was held; reset to 0 on
     * release.
     */
    private static long wakeLockStart;

    public static final String ACTION_NOTIFICATION = "com.velrelin.android.pns.PNService.Notification";

    /**
     * Synchronized so overlapping calls cannot run init() and reschedule the alarm at the same
     * time. The network steps run on a new thread because they block; the caller returns right
     * after the alarm is scheduled.
     */
    public static synchronized void start(final Context context, Class notificationListenerClass, boolean useMofangNotification)
    {
        Log.d(LOG_TAG, "[start]");
        try {
            // init
            init(context, notificationListenerClass, useMofangNotification);

            // start background check alarm
            startCheckAlarm(context);

            // open new thread to start service
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // get password from server
                    if (udid == null || udid.trim().length() == 0 || password == null || password.trim().length() == 0 || token == null || token.trim().length() == 0) {

                        // register device
                        register();

                        // Checked after register() because register() may have just filled udid
                        // and password; without both, updateToken() would return at once anyway.
                        if ((token == null || token.trim().length() == 0) && (udid != null && udid.trim().length() > 0) && (password != null && password.trim().length() > 0)) {
                            updateToken();
                        }
                    }

                    // notify the token to application server
                    sendTokenToAppServer(context);

                    // The service is started only with a complete set of credentials; otherwise
                    // nothing starts until a later start() or alarm succeeds.
                    if (appkey != null && appkey.trim().length() > 0
                            && devinfo != null && devinfo.trim().length() > 0
                            && udid != null && udid.trim().length() > 0
                            && password != null && password.trim().length() > 0) {
                        Intent intent = new Intent(SERVICE_NAME);
                        // Restricting the intent to the caller's own package makes only this app's
                        // copy of the service receive it.
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("version", VERSION);
                        intent.putExtra("appkey", appkey);
                        intent.putExtra("devinfo", devinfo);
                        intent.putExtra("udid", udid);
                        intent.putExtra("password", password);
                        intent.putExtra("debug", debug);
                        context.startService(intent);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call builds the HTTP client, opens the preferences and loads appkey, devinfo and
     * the cached udid, password and token; later calls skip that block. The listener name and the
     * use-Mofang flag are written on every call where they are given, but passing false never
     * clears a stored true.
     */
    private static void init(Context context, Class notificationListenerClass, boolean useMofangNotification)
    {
        if (httpClient == null) {
            // enable debug mode
            debug();

            // init the httpclient
            HttpParams params = new BasicHttpParams();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // A thread-safe connection manager lets the shared client be used from the start()
            // worker thread as well as from any other thread that calls it.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            httpClient = new DefaultHttpClient(cm, params);

            // init shared-preferences
            sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
            spEditor = sp.edit();

            // init application information
            appkey = Mofang.getAppKey(context);
            if (debug) Log.d(LOG_TAG, "appkey = " + appkey);
            devinfo = getDeviceInfo(context);
            if (debug) Log.d(LOG_TAG, "devinfo = " + devinfo);
            udid    = sp.getString(INFO_UDID, null);
            password = sp.getString(INFO_PASSWORD, null);
            token = sp.getString(INFO_TOKEN, null);
            if (debug) {
                Log.d(LOG_TAG, "udid[cached] = " + udid);
                // The password is masked in the log, showing only whether one is cached.
                Log.d(LOG_TAG, "password[cached] = " + (password == null ? null : "******"));
                Log.d(LOG_TAG, "token[cached] = " + token);
            }
        }
        if (notificationListenerClass != null) {
            spEditor.putString(INFO_LISTENER, notificationListenerClass.getName());
            spEditor.commit();
            if (debug) Log.d(LOG_TAG, "notificationListenerClass = " + notificationListenerClass.getName());
        }
        if (useMofangNotification) {
            spEditor.putBoolean(INFO_USE_MOFANG, true);
            spEditor.commit();
            if (debug) Log.d(LOG_TAG, "useMofangNotification = " + useMofangNotification);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Stores this instance in the static field so processMessage and other static code can
        // reach the running service.
        service = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            try {
                Bundle bundle = intent.getExtras();
                int version = bundle.getInt("version");
                appkey  = bundle.getString("appkey");
                devinfo = bundle.getString("devinfo");
                udid    = bundle.getString("udid");
                password = bundle.getString("password");
                debug   = bundle.getBoolean("debug");

                // A start request from a client whose version is above this build's 100 stops the
                // service; versions up to 100, including a missing extra read as 0, proceed.
                if (version > VERSION) {
                    if (debug) Log.d(LOG_TAG, "SDK version is old, service will be stop.");
                    stopSelf();
                } else {
                    // Connecting and pinging block on the network, so they run off the main thread
                    // that delivers onStartCommand.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            checkConnection();
                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Invoked once per start command, which the repeating alarm is expected to trigger every
     * minute; it reconnects when there is no live connection and sends a heartbeat otherwise.
     */
    private void checkConnection()
    {
        if (debug) Log.d(LOG_TAG, "check pns connection...");

        // Locks on the service instance so two start commands arriving close together cannot open
        // two connections or ping at the same time.
        synchronized (this) {
            if (udid == null || udid.trim().length() <= 0 || password == null || password.trim().length() <= 0) {
                Log.d(LOG_TAG, "cannot connect to push server, retry later");
                return;
            }

            if (connection == null || !connection.isConnected()) {
                connect(udid, password);
            } else {
                checkHeartbeat();
            }
        }
    }

    /**
     * Builds a new connection each time, registers the ping handlers and listeners before
     * connecting so no early packet is missed, then connects and logs in while holding the wake
     * lock.
     */
    private void connect(String account, String password)
    {
        // Replaces the library's DIGEST-MD5 handler with this package's class before any
        // connection is made.
        SASLAuthentication.registerSASLMechanism("DIGEST-MD5", SASLDigestMD5Mechanism.class);

        ConnectionConfiguration config = new ConnectionConfiguration(PUSHER_HOST, PUSHER_PORT, PUSHER_HOST);
        config.setDebuggerEnabled(true);
        config.setSendPresence(true);
        config.setRosterLoadedAtLogin(false);
        config.setSASLAuthenticationEnabled(false);
        config.setReconnectionAllowed(true);

        connection = new XMPPConnection(config);
        // Lets the parser recognise ping IQs, so the ping listener below can answer server pings.
        ProviderManager.getInstance().addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
        connection.addPacketListener(new PingPacketListener((XMPPConnection) connection), new PingPacketFilter());
        // Added without a filter, so every incoming packet, not just messages, refreshes
        // lastReadTime for the heartbeat check.
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                lastReadTime = System.currentTimeMillis();
                if (packet instanceof Message) processMessage((Message) packet);
            }
        }, null);
        // Every outgoing packet, including pings, updates lastWriteTime, so a ping is only sent
        // after a full interval of silence.
        connection.addPacketSendingListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                lastWriteTime = System.currentTimeMillis();
            }
        }, null);

        acquireWakeLock();
        try {
            // connect to pusher server
            try {
                connection.connect();
                if (debug) Log.d(LOG_TAG, "connect push server success!");
            } catch (XMPPException e) {
                Log.e(LOG_TAG, "connect push notification server exception!");
                e.printStackTrace();
            }

            // login to pusher server
            if (connection.isConnected()) {
                try {
                    connection.login(account, password, USER_AGENT);
                    if (debug) Log.d(LOG_TAG, "login push notification server success!");
                } catch (XMPPException e) {
                    Log.e(LOG_TAG, "login push notification server failed!");
                    e.printStackTrace();
                    // After a failed login the connection object stays non-null but disconnected,
                    // so the next checkConnection() sees it as not connected and calls connect()
                    // again.
                    connection.disconnect();
                }
            } else {
                // Dropping the reference makes the next checkConnection() build a fresh
                // connection.
                connection = null;
            }
        } finally {
            releaseWakeLock();
        }
    }

    /**
     * Sends a ping when nothing has been written for an interval, and if nothing has been read for
     * three intervals it waits briefly for traffic and then disconnects. Example: writes 70 s ago
     * and reads 200 s ago means a ping is sent and the server counts as dead, since 200,000 ms is
     * more than 180,000 ms.
     */
    private void checkHeartbeat()
    {
        Log.d(LOG_TAG, "check heartbeat...");

        try {
            // send heartbeat
            boolean serverIsDead = false;
            long current = System.currentTimeMillis();
            if ((current - lastReadTime) > SERVICE_CHECK_INTERVAL * 3000) serverIsDead = true;
            if ((current - lastWriteTime) >= SERVICE_CHECK_INTERVAL * 1000) {

                acquireWakeLock();
                try {
                    connection.sendPacket(new Ping());
                } finally {
                    // When the server looks dead the lock is kept on through the wait below and is
                    // released in its finally block instead.
                    if (!serverIsDead) releaseWakeLock();
                }
            }

            if (serverIsDead) {

                // wait the server
                try {
                    long start = System.currentTimeMillis();
                    long duration = start;
                    // Smack's reply timeout in milliseconds is used both as the longest wait and
                    // as the freshness window for the last read.
                    int timeout = SmackConfiguration.getPacketReplyTimeout();
                    // Polls every 100 ms and stops when the timeout has passed or when a packet
                    // has been read within the last timeout span; with a 5000 ms timeout that is
                    // at most about 5 s.
                    while ((duration - start) < timeout && ((duration - lastReadTime) > timeout)) {
                        Thread.sleep(100);
                        duration = System.currentTimeMillis();
                    }

                    // check server again, if is still dead. Disconnect it
                    if ((current - lastReadTime) > SERVICE_CHECK_INTERVAL * 3000) {
                        if (connection != null && connection.isConnected()) {
                            connection.disconnect();
                        }
                    }
                } finally {
                    releaseWakeLock();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Releases the lock on any failure, including one thrown between acquiring it and
            // reaching the finally blocks.
            releaseWakeLock();
        }
    }

    /**
     * Turns an XMPP message into a broadcast: its subject travels as the "token" extra and its
     * body as "content". Fails, and only logs, if no service instance has been created yet.
     */
    public static void processMessage(Message message)
    {
        if (debug) Log.d(LOG_TAG, "received message: token=" + message.getSubject() + ", message=" + message.getBody());

        try {
            // broadcast the notification
            Intent intent = new Intent();
            intent.setAction(ACTION_NOTIFICATION);
            intent.putExtra("token", message.getSubject());
            intent.putExtra("content", message.getBody());
            service.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Cancels any alarm this process scheduled before, then sets a wake-up alarm that first fires
     * 60 s from now and then repeats every 60 s, delivering a broadcast to PNBroadcastReceiver.
     */
    private static void startCheckAlarm(Context context)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (serviceCheckIntent != null) {
            alarmManager.cancel(serviceCheckIntent);
        }

        Intent intent = new Intent(context, PNBroadcastReceiver.class);
        // Request code 0 with no flags gives the same PendingIntent for each call, so the alarm
        // set here replaces the one before it rather than adding another.
        serviceCheckIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SERVICE_CHECK_INTERVAL * 1000, SERVICE_CHECK_INTERVAL * 1000, serviceCheckIntent);
    }

    /**
     * Posts appkey and devinfo as a form; on HTTP 200 with a "stat" of 0 or more it takes "udid"
     * and "pwd" from the JSON reply. It returns at once when appkey or devinfo is empty, and every
     * failure is only logged, leaving the caller to check the fields.
     */
    private static void register()
    {
        if (appkey == null || appkey.trim().length() <= 0 || devinfo == null || devinfo.trim().length() <= 0) {
            return;
        }

        HttpPost httpPostRequest = new HttpPost(PNS_RECEIVER_REGISTER);
        httpPostRequest.addHeader("User-Agent", USER_AGENT);
        httpPostRequest.addHeader("Accept-Encoding", ACCEPT_ENCODING);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("appkey", appkey));
        params.add(new BasicNameValuePair("devinfo", devinfo));
        try {
            HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
            httpPostRequest.setEntity(httpEntity);
            HttpResponse httpResponse = httpClient.execute(httpPostRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                Log.d(LOG_TAG, "[register]response received");
                if (result != null && result.trim().length() > 0) {
                    JSONObject data = new JSONObject(result);
                    int stat = data.optInt("stat", -1);
                    if (stat >= 0) {
                        // The in-memory fields are overwritten even when the reply lacks them, but
                        // the preferences are written only when both values are non-empty, so a
                        // partial reply does not erase the cached pair.
                        udid = data.optString("udid", null);
                        password = data.optString("pwd", null);
                        if (udid != null && udid.trim().length() > 0 && password != null && password.trim().length() > 0) {
                            spEditor.putString(INFO_UDID, udid);
                            spEditor.putString(INFO_PASSWORD, password);
                            spEditor.commit();
                        }
                        if (debug) {
                            String showlog = "device register success: udid = " + udid;
                            showlog += ", password = " + (password == null ? null : "******");
                            Log.d(LOG_TAG, showlog);
                        }
                    } else {
                        Log.e(LOG_TAG, "device register failed: " + data.optString("info", ""));
                    }
                }
            } else {
                Log.d(LOG_TAG, "device register failed: http status code = " + httpResponse.getStatusLine().getStatusCode());
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "UnsupportedEncodingException");
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            Log.e(LOG_TAG, "ClientProtocolException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException");
            e.printStackTrace();
        }
    }

    /**
     * Posts appkey, udid and password and accepts only a "stat" of exactly 1. A new, different,
     * non-empty token is cached and the sent flag is cleared, which is what makes
     * sendTokenToAppServer report it on its next run.
     */
    private static void updateToken()
    {
        if (appkey == null || appkey.trim().length() <= 0 || udid == null || udid.trim().length() <= 0 || password == null || password.trim().length() <= 0) {
            return;
        }

        HttpPost httpPostRequest = new HttpPost(PNS_APP_TOKEN);
        httpPostRequest.addHeader("User-Agent", USER_AGENT);
        httpPostRequest.addHeader("Accept-Encoding", ACCEPT_ENCODING);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("appkey", appkey));
        params.add(new BasicNameValuePair("udid", udid));
        params.add(new BasicNameValuePair("pwd", password));
        try {
            HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
            httpPostRequest.setEntity(httpEntity);
            HttpResponse httpResponse = httpClient.execute(httpPostRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                Log.d(LOG_TAG, "[updateToken]responseStr(token) = " + result);
                if (result != null && result.trim().length() > 0) {
                    JSONObject data = new JSONObject(result);
                    int stat = data.optInt("stat", -1);
                    if (stat == 1) {
                        String _token = data.optString("token", null);
                        // An unchanged token leaves the sent flag alone, so a token that was
                        // already delivered is not sent again.
                        if (_token != null && _token.trim().length() > 0 && !_token.equals(token)) {
                            token = _token;
                            spEditor.putString(INFO_TOKEN, _token);
                            spEditor.putBoolean(INFO_SENT, false);
                            spEditor.commit();
                        }

                        if (debug) {
                            Log.d(LOG_TAG, "get push token success: " + _token);
                        }
                    } else {
                        Log.e(LOG_TAG, "get push token failed: " + data.optString("info", ""));
                    }
                }
            } else {
                Log.d(LOG_TAG, "get push token failed: http status code = " + httpResponse.getStatusLine().getStatusCode());
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "UnsupportedEncodingException");
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            Log.e(LOG_TAG, "ClientProtocolException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException");
            e.printStackTrace();
        }
    }

    /**
     * Runs only while the sent flag is false; it defaults to true, so nothing happens until
     * updateToken stores a new token. The listener is always told, but the flag is saved only when
     * the collector step succeeds or is not enabled, so a failed upload repeats on the next
     * start().
     */
    private static void sendTokenToAppServer(Context context)
    {
        // check token process status
        boolean sent = sp.getBoolean(INFO_SENT, true);

        if (!sent) {
            // Assumed successful unless the collector upload runs and returns false.
            sent = true;
            // send to notification listener
            Class listenerClass = null;
            String listenerName = sp.getString(INFO_LISTENER, null);
            if (listenerName != null && listenerName.trim().length() > 0) {
                try {
                    listenerClass = Class.forName(listenerName);
                } catch (ClassNotFoundException exc) {
                    listenerClass = null;
                    exc.printStackTrace();
                }
            }
            if (listenerClass != null) {
                try {
                    // The stored class name must name a PNListener with a public no-argument
                    // constructor; otherwise the instance is not created and the error is only
                    // logged.
                    PNListener listener = (PNListener)listenerClass.newInstance();
                    listener.onTokenUpdated(context, token);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }

            // send token to Mofang
            boolean useMofang = sp.getBoolean(INFO_USE_MOFANG, false);
            if (useMofang) {
                String devid = Mofang.getDevId(context);
                // Skipping the upload when the device id or token is empty keeps sent true, so the
                // flag is saved and nothing is retried.
                if (devid != null && devid.trim().length() > 0 && token != null && token.trim().length() > 0) {
                    sent = sendTokenToMofang(context, devid, token);
                }
            }

            // save the status
            if (sent) {
                spEditor.putBoolean(INFO_SENT, sent);
                spEditor.commit();
            }
        }
    }

    /**
     * Builds a JSON object with the device id, the token under "apns", an "update" list naming
     * that key and the send time in seconds, compresses it and posts it as raw bytes. Returns true
     * only on HTTP 200 with a body containing the marker text; every other result, including
     * thrown errors, returns false.
     */
    private static boolean sendTokenToMofang(Context context, String devid, String token)
    {
        HttpURLConnection con = null;
        Deflater deflater = null;
        DataOutputStream out = null;

        try {
            JSONObject jobject = new JSONObject();
            jobject.put("dev_id", devid);
            jobject.put("apns", token);
            JSONArray jarray = new JSONArray();
            jarray.put("apns");
            jobject.put("update", jarray);
            jobject.put("send_time", System.currentTimeMillis() / 1000);
            byte[] data = jobject.toString().getBytes("utf-8");

            // compress the data
            deflater = new Deflater();
            deflater.setInput(data);
            deflater.finish();

            byte[] alldata = new byte[0];
            byte[] tmp = new byte[128];
            // Drains output up to 128 bytes at a time and grows the result by copying; for
            // example, 300 compressed bytes arrive as chunks of 128, 128 and 44, giving arrays of
            // 128, 256 and then 300 bytes.
            while (!deflater.finished()) {
                int num = deflater.deflate(tmp);
                byte[] swap = new byte[(alldata.length + num)];

                // copy the data compressed so far
                for (int i = 0; i < alldata.length; i++) {
                    swap[i] = alldata[i];
                }
                // append the newly compressed bytes
                for (int i = 0; i < num; i++) {
                    swap[alldata.length + i] = tmp[i];
                }

                alldata = swap;
            }

            // send to server
            URL url = new URL(MOFANG_TOKEN_COLLECTOR + Mofang.getAppKey(context));
            con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setReadTimeout(20 * 1000);
            con.setConnectTimeout(20 * 1000);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.connect();

            out = new DataOutputStream(con.getOutputStream());
            out.write(alldata);
            out.flush();

            int statusCode = con.getResponseCode();
            if (statusCode == 200) {
                if (debug) Log.d(LOG_TAG, "send token to Mofang success");

                // read response
                StringBuilder responseBuilder = new StringBuilder();
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        responseBuilder.append(line).append("\n");
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException");
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "IOException");
                            e.printStackTrace();
                        }
                    }
                }

                String response = responseBuilder.toString();
                Log.d(LOG_TAG, "Mofang server response: " + response);

                // A 200 status alone is not success; only a body containing this marker counts.
                if (response.contains("HTTPSQS_PUT_OK")) {
                    return true;
                } else {
                    Log.d(LOG_TAG, "send token to Mofang failed: " + response);
                }
            } else {
                Log.d(LOG_TAG, "send token to Mofang failed: http status code = " + statusCode);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "UnsupportedEncodingException");
            e.printStackTrace();
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "MalformedURLException");
            e.printStackTrace();
        } catch (ProtocolException e) {
            Log.e(LOG_TAG, "ProtocolException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException");
            e.printStackTrace();
        } finally {
            // release
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException");
                    e.printStackTrace();
                }
            }
            if (deflater != null) deflater.end();
            if (con != null) con.disconnect();
        }

        return false;
    }

    /**
     * build the device info from device id, wifi mac address and serial number
     */
    private static String getDeviceInfo(Context context) {
        // Starts empty so a missing telephony service or device id adds nothing but still leaves
        // the separator.
        String deviceId = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId().toLowerCase();
            // A device id equal to this fixed value is cleared, so it adds nothing to the result.
            if (deviceId.equals("000000000000000")) {
                deviceId = "";
            }
        } catch (Exception e) { }
        // get wifi address
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac;
        if (info == null) {
            mac = "";
        } else {
            mac = info.getMacAddress() == null ? "" : info.getMacAddress();
            // Colons are stripped and letters lowercased so the MAC joins the identifier as one
            // plain hex run.
            mac = mac.replaceAll(":", "").toLowerCase();
        }
        // get serial number
        String serial = "";
        try {
            // Reads the hidden "ro.serialno" system property through reflection; if any step fails
            // the serial stays empty.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // get is static, so the receiver argument passed to invoke is ignored.
            serial = (String) get.invoke(c, "ro.serialno", "");
        } catch (Exception e) { }
        deviceId = (deviceId + "-" + mac + "-" + serial);
        // With all three parts empty the result is just the two separators ("--", length 2), so a
        // random identifier built from the model, the current time and Math.random() is used
        // instead. Example: id "abc" with no MAC or serial gives "abc--", length 5, which is kept.
        if (deviceId.length() <= 2) {
            deviceId = "random-" + Build.MODEL + "-" + System.currentTimeMillis() + "-" + Math.random();
        }
        return deviceId;
    }

    /**
     * check whether a network is available
     */
    private boolean isNetworkAvailable() {
        // Reports false when there is no active network, otherwise whether that network is
        // available.
        boolean netWorkStatus = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null) {
            netWorkStatus = connectivityManager.getActiveNetworkInfo().isAvailable();
        }
        return netWorkStatus;
    }

    /**
     * Creates and acquires a new partial wake lock only when none exists, so nested calls do not
     * stack acquisitions and one release clears it.
     */
    private void acquireWakeLock()
    {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
            wakeLock.acquire();

            // record the acquire time
            if (wakeLockStart == 0) wakeLockStart = System.currentTimeMillis();

            if (DEBUG) Log.d(LOG_TAG, "[acquireWakeLock]");
        }
    }

    private void releaseWakeLock()
    {
        // Clearing the field after release lets the next acquireWakeLock() create a new lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;

            if (DEBUG) Log.d(LOG_TAG, "[releaseWakeLock]: " + (System.currentTimeMillis() - wakeLockStart));
            wakeLockStart = 0;
        }
    }

    public static void debug()
    {
        debug = true;
    }

    /**
     * Ensures the preferences are loaded and returns the token currently in memory, which may be
     * null before registration finishes. Passing null and false means no listener or flag is
     * written.
     */
    public static String getToken_2(Context context)
    {
        init(context, null, false);

        return token;
    }

    /**
     * Same as getToken_2 but returns the udid currently in memory.
     */
    public static String getUdid(Context context)
    {
        init(context, null, false);

        return udid;
    }

    /**
     * Rebuilds the listener from the class name stored by start(); returns null when none is
     * stored or the class cannot be loaded or created, with the error only logged.
     */
    static PNListener getNotificationListener(Context context)
    {
        init(context, null, false);

        PNListener listener = null;
        String listenerName = sp.getString(INFO_LISTENER, null);
        if (listenerName != null && listenerName.trim().length() > 0) {
            try {
                listener = (PNListener)Class.forName(listenerName).newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        return listener;
    }
}
