/*
 * Keeps a device registered with a push backend and holds an XMPP connection that turns incoming
 * chat messages into app broadcasts. start() sets a wake-up alarm and loads cached values through
 * init(). A worker thread then re-registers and refreshes the token over HTTP when credentials are
 * missing or stale, notifies a listener class and, if opted in, posts the token through
 * sendTokenToMofang. Finally it starts this service with the credentials as extras. onStart copies
 * those extras into static fields and calls connect() on another thread when a network is up, and
 * processMessage relays each message with sendBroadcast on the running instance. All state is
 * static and mirrored in one SharedPreferences file, so init() must run before anything reads sp,
 * spEditor or httpClient.
 */
package com.velrelin.android.pns.old;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velrelin.android.basic.Mofang;
import com.velrelin.android.pns.SASLDigestMD5Mechanism;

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
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost all members are static, so helpers called from other components share state with the
 * running service instance in the same process.
 */
@SuppressWarnings("deprecation")
class MFNotificationService extends Service {

	public static final boolean DEBUG = true;

	/**
	 * 调试模式
	 */
	public static boolean debug = false;

	private static final String LOG_TAG = "Mofang_PNS_MFNotificationService";

	/**
	 * PNS服务版本号
	 */
	private static final int VERSION = 100;

	/**
	 * PNS服务器Host
	 */
	private static final String PNS_HOST = "gpns.push.example:8080";
	/**
	 * 设备注册URL
	 */
	private static final String PNS_RECEIVER_REGISTER = "http://" + PNS_HOST
			+ "/receiver/register";
	/**
	 * 用户身份凭证更新URL
	 */
	private static final String PNS_APP_TOKEN = "http://" + PNS_HOST
			+ "/app/token";

	/**
	 * Token更新时间间隔
	 */
	private static final long UPDATE_INTERVAL = 24 * 3600L;

	/**
	 * PNS推送服务地址
	 */
	private static final String PUSHER_HOST = "gpns.push.example";
	/**
	 * PNS推送服务端口号
	 */
	private static final int PUSHER_PORT = 5222;

	/**
	 * HTTP User Agent
	 */
	private static final String USER_AGENT = "velrelin pns client";
	/**
	 * HTTP请求头Accept-Encoding
	 */
	private static final String ACCEPT_ENCODING = "gzip, deflate";

	/**
	 * Action used by start() to launch this service with an implicit intent; its value equals the
	 * package plus the class name.
	 */
	private static final String ACTION_SERVICE = "com.velrelin.android.pns.old.MFNotificationService";

	/**
	 * XMPP连接对象
	 */
	private static Connection connection = null;

	/**
	 * 唤醒锁
	 */
	public static PowerManager.WakeLock wakeLock = null;

	/**
	 * 数据断存储
	 */
	static SharedPreferences sp = null;
	/**
	 * A single editor is created in init() and shared by every writer; each batch of puts is
	 * followed by commit() so the next reader of sp sees it.
	 */
	static SharedPreferences.Editor spEditor = null;
	/**
	 * Private preferences file that keeps credentials, token, timestamps and flags across process
	 * restarts.
	 */
	private static final String INFO_FILE = "mofang_pns";

	/**
	 * 注册信息
	 */
	private static final String INFO_UDID = "udid";
	private static final String INFO_PASSWORD = "password";

	/**
	 * 凭证更新信息
	 */
	private static final String INFO_TOKEN = "token";
	/**
	 * Epoch milliseconds of the last refresh pass, compared by start() against UPDATE_INTERVAL *
	 * 1000.
	 */
	private static final String INFO_UPDATE_TIME = "token_update_time";
	/**
	 * Raised when updateToken stores a different token; cleared only after a listener's
	 * onTokenUpdated returns normally, so a missed notification is retried on a later pass.
	 */
	private static final String INFO_CHANGED = "change";
	/**
	 * Written false with each new token and true only when sendTokenToMofang finds the success
	 * marker in the reply; it is read with default true, so nothing is sent before a token has
	 * been stored.
	 */
	private static final String INFO_SENT = "sent";

	/**
	 * Sticky opt-in: once any start() call passes use_mofang = true, later calls that pass false
	 * still send.
	 */
	private static final String INFO_USE_MOFANG = "use_mofang";

	/**
	 * Fully qualified name of the listener class, kept so it can be created by reflection when no
	 * class is passed in.
	 */
	private static final String INFO_LISTENER = "listener";

	/**
	 * Built once in init() on a thread-safe connection manager, because register and updateToken
	 * run on worker threads.
	 */
	private static DefaultHttpClient httpClient;

	/**
	 * 应用key
	 */
	private static String appkey = null;
	/**
	 * 设备唯一识别码
	 */
	private static String devinfo = null;
	/**
	 * 用户身份凭证
	 */
	private static String udid = null;
	private static String password = null;

	/**
	 * Token, 推送后台用户唯一识别码
	 */
	private static String token = null;

	/**
	 * Reset to 0 by connect() after a failed login, which makes the next start() register again.
	 */
	private static long updateTime = 0;

	/**
	 * Seconds; start() multiplies by 1000, so the alarm fires 600,000 ms after each call.
	 */
	private static final int SERVICE_CHECK_INTERVAL = 10 * 60;
	/**
	 * 缓存定时发送的消息
	 */
	private static PendingIntent pendingIntent = null;

	/**
	 * Attached to every chat; it forwards to the static processMessage so that all messages use
	 * the shared static state.
	 */
	private MessageListener messageListener = new MessageListener() {

		@Override
		public void processMessage(Chat chat, Message message) {
			MFNotificationService.processMessage(message);
		}
	};

	/**
	 * Set in onCreate; processMessage and acquireWakeLock use it as their Context, so both need
	 * the service to have been created.
	 */
	private static MFNotificationService self;

	/**
	 * Turns on verbose logging here; start() also passes the flag to the service in the "debug"
	 * extra.
	 */
	public static void debug() {
		debug = true;
	}

	/**
	 * Synchronized on the class, so concurrent callers run the alarm and init steps one at a time;
	 * the refresh thread it spawns runs outside that lock.
	 */
	public static synchronized void start(final Context context,
			final Class listenerClass,final boolean use_mofang) {
		Log.d(LOG_TAG, "[start]");
		try {
			// 定时唤醒以检查服务
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  
			Intent tmpintent;
			if (pendingIntent != null) {
				alarmManager.cancel(pendingIntent);
			}
			tmpintent = new Intent(context,MFNotificationBroadcastReceiver.class);		
			// Request code 0 and flags 0 yield the same PendingIntent on repeated calls, so
			// AlarmManager.set replaces the earlier alarm instead of adding another.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, tmpintent, 0);			
			// RTC_WAKEUP fires even while the device sleeps; this is a one-shot alarm.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SERVICE_CHECK_INTERVAL*1000, alarmIntent);

			// Must come before the editor use below, since init() creates spEditor on the first
			// call.
			MFNotificationService.init(context);
			
			if(listenerClass != null){
				// Persisted so later calls with a null class, and getNotificationListener, can
				// recreate the same listener.
				spEditor.putString(INFO_LISTENER,listenerClass.getName());
				spEditor.commit();
			}
		
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Captured before the network calls, so the stored updateTime marks when this
					// pass began.
					long time = System.currentTimeMillis();
					// A refresh runs if udid, password or token is null or blank, or if the last
					// pass is older than UPDATE_INTERVAL * 1000; with 24 * 3600 that is 86,400,000
					// ms.
					if (udid == null || udid.trim().length() == 0 || password == null
							|| password.trim().length() == 0
							|| token == null || token.trim().length() == 0
							|| time - updateTime > UPDATE_INTERVAL * 1000) {
						// The result of register is ignored; updateToken then uses whatever udid
						// and password are in the fields, which are the cached ones if
						// registration failed.
						register();
						updateToken();
						// Read from preferences rather than taken from updateToken's result, so a
						// change left unnotified by an earlier pass is still delivered.
						boolean change = sp.getBoolean(INFO_CHANGED, false);
						if (change) {
							
							Class cls = null;
							// A class passed to this call takes priority over the stored name.
							if(listenerClass != null){
								cls = listenerClass;
							}
							else{
								String listener = sp.getString(INFO_LISTENER, null); 
								if(listener != null && listener.trim().length() > 0){
									try {
										cls = Class.forName(listener);
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
									}
								}
							}
							
							if(cls != null){
								MFNotificationListener pl;
								try {
									// Needs a public no-argument constructor; a fresh listener
									// instance is made on each notification.
									pl = (MFNotificationListener)cls.newInstance();
									pl.onTokenUpdated(context,token);
									// Cleared only after the callback returns, so a failed
									// instantiation leaves the flag set for the next pass.
									spEditor.putBoolean(INFO_CHANGED, false);
									spEditor.commit();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (InstantiationException e) {
									e.printStackTrace();
								}
							}
						}
						// 给Mofang的发送只看自己的sent标记：监听器收到后清掉的change不能挡住重试
						boolean use = use_mofang;
						if(use){
							spEditor.putBoolean(INFO_USE_MOFANG, true);
							spEditor.commit();
						}
						else{
							use = sp.getBoolean(INFO_USE_MOFANG, false);
						}
						if(use){
							String id = Mofang.getDevId(context);
							boolean sent = sp.getBoolean(INFO_SENT, true);
							// Sends only when Mofang supplies a non-blank device id, a non-blank
							// token exists and no earlier send succeeded.
							if(id != null && id.trim().length() > 0 && token != null && token.trim().length() > 0 && !sent){
								sendTokenToMofang(context,id,token);
							}
						}
						// Stamped even when register or updateToken failed, so the next refresh
						// waits a full interval unless connect() resets the stamp.
						updateTime = time;
						spEditor.putLong(INFO_UPDATE_TIME, updateTime);
						spEditor.commit();
					}

					// Runs whether or not a refresh happened, so every start() with complete
					// values triggers onStart and a connection check.
					if(appkey != null && devinfo != null && udid != null && password != null)
					{
						// The extras set here are read back in onStart and overwrite the service's
						// static fields.
						Intent intent = new Intent(ACTION_SERVICE);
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
	 * 获取用户身份凭证
	 */
	public static String getToken_2(Context context) {
		// init() loads only on the first call; later calls return the in-memory token, which
		// refresh threads may replace.
		init(context);
		return token;
	}

	/**
	 * 获取用户UDID
	 */
	public static String getUdid(Context context) {
		init(context);
		return udid;
	}
	
	/**
	 * Returns null when no name is stored or the class cannot be loaded or instantiated.
	 */
	static MFNotificationListener getNotificationListener(Context context){
		init(context);
		
		MFNotificationListener pl = null;

		String listener = sp.getString(INFO_LISTENER, null); 
		if(listener != null && listener.trim().length() > 0){
			Class cls;
			try {
				cls = Class.forName(listener);
				pl = (MFNotificationListener)cls.newInstance();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return pl;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored so static methods can reach this instance as a Context.
		self = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base implementation hands the intent to onStart; returning START_REDELIVER_INTENT
		// makes the system restart the service with its last intent after the process is killed.
		super.onStartCommand(intent, START_REDELIVER_INTENT, startId);
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(LOG_TAG,"[onStart]intent = "+intent);	
		if (intent != null) {
			try {
				Bundle bundle = intent.getExtras();
				// An intent without extras makes getExtras return null and throw here; the catch
				// below swallows it.
				int version = bundle.getInt("version");
				appkey = bundle.getString("appkey");
				devinfo = bundle.getString("devinfo");
				udid = bundle.getString("udid");
				password = bundle.getString("password");
				debug = bundle.getBoolean("debug");

				// An intent carrying a version above this class's VERSION of 100 stops the service
				// instead of connecting.
				if (version > VERSION) {
					this.stopSelf();
				} else {
					if (debug) {
						Log.d(LOG_TAG, "check pns connection");
					}
					// Same instance lock as connect(); only the check and the dispatch happen
					// under it, because connect() runs on its own thread.
					synchronized (this) {
						if (!isNetworkAvailable()) {
							if (debug) {
								Log.d(LOG_TAG, "network is not available");
							}
							// Drops a connection that cannot be live without a network, so a later
							// start connects fresh.
							if (connection != null && connection.isConnected()) {
								connection.disconnect();
							}
						} else {
							// connect() does blocking network I/O, so it runs off the main thread;
							// being synchronized, overlapping attempts queue.
							new Thread(new Runnable() {
								@Override
								public void run() {
									connect();
								}
							}).start();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases any wake lock left held by an attempt in progress.
		releaseWakeLock();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Guarded by httpClient being null, so its body runs once per process; later calls change
	 * nothing, whatever Context they pass.
	 */
	static synchronized void init(Context context) {
		if (httpClient == null) {
			HttpParams hParams = new BasicHttpParams();
			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http",PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https",SSLSocketFactory.getSocketFactory(), 443));
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(hParams, schReg);
			httpClient = new DefaultHttpClient(conMgr, hParams);

			sp = context.getSharedPreferences(INFO_FILE, Context.MODE_PRIVATE);
			spEditor = sp.edit();
			
			appkey = Mofang.getAppKey(context);
			if (debug) {
				Log.d(LOG_TAG, "appkey = " + appkey);
			}
			// May be null when no device identifiers are found, in which case register() does
			// nothing.
			devinfo = getDeviceInfo(context);
			if (debug) {
				Log.d(LOG_TAG, "devinfo = " + devinfo);
			}
			udid = sp.getString(INFO_UDID, null);
			password = sp.getString(INFO_PASSWORD, null);
			if (debug) {
				Log.d(LOG_TAG, "udid[cached] = " + udid);
				Log.d(LOG_TAG, "password[cached] = " + (password == null ? null : "******"));
			}
			token = sp.getString(INFO_TOKEN, null);
			if (debug) {
				Log.d(LOG_TAG, "token[cached] = " + token);
			}
			updateTime = sp.getLong(INFO_UPDATE_TIME, 0);
		}
	}

	/**
	 * 设备注册
	 */
	private static boolean register() {
		if (appkey != null && appkey.trim().length() > 0 && devinfo != null
				&& devinfo.trim().length() > 0) {
			HttpPost post = new HttpPost(PNS_RECEIVER_REGISTER);
			post.addHeader("User-Agent", USER_AGENT);
			post.addHeader("Accept-Encoding", ACCEPT_ENCODING);
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("appkey", appkey));
			parameters.add(new BasicNameValuePair("devinfo", devinfo));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(parameters,"UTF-8");
				post.setEntity(entity);
				HttpResponse response = httpClient.execute(post);
				if (response.getStatusLine().getStatusCode() == 200) {
					String responseStr = EntityUtils.toString(response.getEntity());
					Log.d(LOG_TAG, "[register]response received");
					if (responseStr != null && responseStr.trim().length() > 0) {
						JSONObject jsonObject = new JSONObject(responseStr);
						int stat = jsonObject.optInt("stat", -1);
						if (stat >= 0) {
							// The fields are assigned before the check below, so a reply missing
							// these keys nulls them in memory while the stored copies stay.
							udid = jsonObject.optString("udid", null);
							password = jsonObject.optString("pwd",null);
							if (udid != null && udid.trim().length() > 0
									&& password != null
									&& password.trim().length() > 0) {
								spEditor.putString(INFO_UDID, udid);
								spEditor.putString(INFO_PASSWORD, password);
								spEditor.commit();
							}
							if (debug) {
								String msg = "device register success: udid = "
										+ udid;
								msg += ", password = " + (password == null ? null : "******");
								Log.d(LOG_TAG, msg);
							}
							return true;
						} else {
							String info = jsonObject.optString("info", "");
							Log.e(LOG_TAG, "device register failed: " + info);
						}
					}
				} else {
					if (debug) {
						Log.d(LOG_TAG, "device register failed: http status code = "+ response.getStatusLine().getStatusCode());
					}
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
		return false;
	}

	/**
	 * 更新用户身份凭证
	 */
	private static boolean updateToken() {
		if (appkey != null && appkey.trim().length() > 0 && udid != null
				&& udid.trim().length() > 0 && password != null
				&& password.trim().length() > 0) {
			HttpPost post = new HttpPost(PNS_APP_TOKEN);
			post.addHeader("User-Agent", USER_AGENT);
			post.addHeader("Accept-Encoding", ACCEPT_ENCODING);
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("appkey", appkey));
			parameters.add(new BasicNameValuePair("udid", udid));
			parameters.add(new BasicNameValuePair("pwd", password));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(parameters,"UTF-8");
				post.setEntity(entity);
				HttpResponse response = httpClient.execute(post);
				if (response.getStatusLine().getStatusCode() == 200) {
					String responseStr = EntityUtils.toString(response.getEntity());
					Log.d(LOG_TAG, "[updateToken]responseStr(token) = "+ responseStr);
					if (responseStr != null && responseStr.trim().length() > 0) {
						JSONObject jsonObject = new JSONObject(responseStr);
						int stat = jsonObject.optInt("stat", -1);
						if (stat == 1) {
							String tk = jsonObject.optString("token",null);
							// A blank or unchanged token leaves the stored token and both flags
							// untouched; only a different one sets change and clears sent.
							if (tk != null && tk.trim().length() > 0
									&& !tk.equals(token)) {
								token = tk;
								spEditor.putString(INFO_TOKEN, token);
								spEditor.putBoolean(INFO_CHANGED, true);
								spEditor.putBoolean(INFO_SENT, false);
								spEditor.commit();
							}
							if (debug) {
								Log.d(LOG_TAG, "get push token success: " + tk);
							}
							return true;
						} else {
							String info = jsonObject.optString("info", "");
							Log.e(LOG_TAG, "get push token failed: " + info);
						}
					}
				} else {
					if (debug) {
						Log.d(LOG_TAG, "get push token failed: http status code = "+ response.getStatusLine().getStatusCode());
					}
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
		return false;
	}

	/**
	 * 连接推送服务器
	 */
	private synchronized void connect() {
		if (debug) {
			Log.d(LOG_TAG, "try to connect push server...");
		}
		acquireWakeLock();
		try {
			if (udid != null && udid.trim().length() > 0 && password != null
					&& password.trim().length() > 0) {
				// The connection object is built once per process and reused; the chat listener is
				// attached only at creation.
				if (connection == null) {
					SASLAuthentication.registerSASLMechanism("DIGEST-MD5", SASLDigestMD5Mechanism.class);
					ConnectionConfiguration config = new ConnectionConfiguration(
							PUSHER_HOST, PUSHER_PORT, "gpns.push.example");
					config.setDebuggerEnabled(true);
					config.setSendPresence(true);
					config.setRosterLoadedAtLogin(false);
					// With SASL disabled, Smack logs in with non-SASL authentication.
					config.setSASLAuthenticationEnabled(false);
					config.setReconnectionAllowed(true);
					connection = new XMPPConnection(config);
					// 每个收到消息的会话都交给messageListener
					connection.getChatManager().addChatListener(new ChatManagerListener() {
						@Override
						public void chatCreated(Chat chat, boolean createdLocally) {
							chat.addMessageListener(messageListener);
						}
					});
					if (debug) {
						Log.d(LOG_TAG, "listen push notification...");
					}
				}
				// Skips everything when already connected, so repeated onStart calls cost nothing
				// while the session is up.
				if (!connection.isConnected()) {
					connection.connect();
					if (debug) {
						Log.d(LOG_TAG, "connect push server success!");
					}
					if (!connection.isAuthenticated()) {
						try {
							// USER_AGENT is used as the XMPP resource name.
							connection.login(udid, password, USER_AGENT);
							if (debug) {
								Log.d(LOG_TAG, "login push server success!");
							}
						} catch (XMPPException e) {
							Log.e(LOG_TAG, "login push server failed!");
							e.printStackTrace();
						}
						// After a failed login it disconnects and zeroes updateTime in memory and
						// in preferences, so the next start() registers again and fetches new
						// credentials.
						if (!connection.isAuthenticated()) {
							connection.disconnect();
							updateTime = 0;
							spEditor.putLong(INFO_UPDATE_TIME, 0);
							spEditor.commit();
						}
					}
				}
			} else {
				if (debug) {
					Log.d(LOG_TAG,"cannot connect push server, retry later");
				}
			}
		} catch (XMPPException e) {
			Log.e(LOG_TAG, "connect push server exception!");
			e.printStackTrace();
			try {
				// Waits three keep-alive intervals before disconnecting, holding the instance lock
				// and the wake lock meanwhile.
				Thread.sleep(SmackConfiguration.getKeepAliveInterval() * 3);
				connection.disconnect();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		} catch(Exception ex){
			ex.printStackTrace();
		} finally {
			releaseWakeLock();
		}
	}

	/**
	 * 处理消息主体
	 */

	public static void processMessage(Message message) {
		if (debug) {
			Log.d(LOG_TAG,"received message: token=" + message.getSubject() + ", message=" + message.getBody());
		}
		try {
			Intent intent = new Intent();

			intent.setAction(MFNotificationBroadcastReceiver.ACTION_BROADCAST_RECEIVER);
			intent.putExtra(MFNotificationBroadcastReceiver.MESSAGE_EXTRA_TOKEN, message.getSubject());
			intent.putExtra(MFNotificationBroadcastReceiver.MESSAGE_EXTRA_CONTENT, message.getBody());

			self.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the telephony device id, the Wi-Fi MAC without colons and the system serial with "-",
	 * lowercasing the first two; any part that cannot be read is empty.
	 */
	private static String getDeviceInfo(Context context) {
		String id = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception, including a null id or missing permission, leaves id empty.
			id = tm.getDeviceId().toLowerCase();
			if (id.equals("000000000000000")) {
				id = "";
			}
		} catch (Exception ex) {
		}

		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		String mac = "";
		if (wi == null) {
			mac = "";
		} else {
			mac = wi.getMacAddress();
			if (mac == null) {
				mac = "";
			}
			// For example "AA:BB" becomes "aabb".
			mac = mac.replaceAll(":", "").toLowerCase();
		}
		
		String snum = "";
		try {
			// The hidden SystemProperties class is reached by reflection; any failure leaves snum
			// empty.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", new Class<?>[]{ String.class, String.class });
			snum = (String) get.invoke(c, "ro.serialno", "");
		} catch (Exception ex) {
		}

		String dev = id + "-" + mac + "-" + snum;
		// Length 2 means only the two separators remain, so null is returned; id "abc" with the
		// rest empty gives "abc--", which is kept.
		if (dev.length() <= 2) {
			dev = null;
		}
		return dev;
	}

	/**
	 * Builds JSON with dev_id, apns, update ["apns"] and send_time in seconds, zlib-compresses it
	 * and POSTs it as octet-stream to a URL ending in the app key. Only an HTTP 200 whose body
	 * contains the marker below sets INFO_SENT true.
	 */
	private static void sendTokenToMofang(final Context context,String dev_id,String apns){
		URL url = null; 
		HttpURLConnection conn = null;  
		DataOutputStream out = null;
		Deflater deflater = null;
		try {            
			JSONObject json = new JSONObject();
			json.put("dev_id",dev_id);
			json.put("apns",apns);
			JSONArray ja = new JSONArray();
			ja.put("apns");
			json.put("update",ja);
			json.put("send_time",System.currentTimeMillis()/1000);

			byte [] input = json.toString().getBytes("utf-8");

			deflater = new Deflater();
			deflater.setInput(input);
			deflater.finish();
			byte [] data = {};
			byte [] buf = new byte[128];
			// Each pass appends up to 128 compressed bytes by copying into a larger array; 300
			// bytes of output arrive as 128, 128 and 44.
			while (!deflater.finished()) {
			    int i = deflater.deflate(buf);
			    byte [] newdata = new byte[data.length + i];
			    for (int k = 0; k < data.length; k++) {
			    	newdata[k] = data[k];
			    }
			    for (int k = 0; k < i; k++) {
			    	newdata[data.length + k] = buf[k];
			    }
			    data = newdata;
			}

			url = new URL("http://c.push.example/" +  Mofang.getAppKey(context));
			conn = (HttpURLConnection) url.openConnection(); 
	    		conn.setDoOutput(true);
			conn.setDoInput(true);

			// Read and connect timeouts of 20 seconds each.
			conn.setReadTimeout(20000);
			conn.setConnectTimeout(20000);

			conn.setRequestMethod("POST");  
			conn.setUseCaches(false);  
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "application/octet-stream");  

			conn.connect();  

			out = new DataOutputStream(conn.getOutputStream());
			out.write(data);
			out.flush();

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				if (debug) {
					Log.d(LOG_TAG,"send token to Mofang success");
				}
				StringBuffer sb = new StringBuffer();
				BufferedReader reader = null;
				try{
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line = null;
					while ((line = reader.readLine()) != null){
						sb.append(line).append("\n");
					}
				} catch(IOException e){
					Log.e(LOG_TAG, "IOException");
					e.printStackTrace();
				} finally{
					if (reader != null) {  
						try {  
							reader.close(); 
						} catch (IOException e) {
							Log.e(LOG_TAG, "IOException");  
							e.printStackTrace(); 
						}  
					}  
				}  
				String ret = sb.toString();
				Log.d(LOG_TAG,"server response: " + ret);
				// Any body that lacks this marker leaves INFO_SENT false, so the next refresh pass
				// tries again.
				if (ret.indexOf("HTTPSQS_PUT_OK") > -1) {
					spEditor.putBoolean(INFO_SENT, true);
					spEditor.commit();
				}
			}
			else{
				if (debug) {
					Log.d(LOG_TAG,"send token to Mofang failed: http status code = "+ responseCode);
				}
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
		}
		finally{
			if (out != null) {  
				try {  
					out.close(); 
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException");  
					e.printStackTrace(); 
				}  
			}  
			if (deflater != null) {
				// Frees the Deflater's native memory whether or not compression finished.
				deflater.end();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
    	}

	/**
	 * True only when an active network exists and reports itself available; no active network
	 * gives false.
	 */
	private boolean isNetworkAvailable() {
		boolean netWorkStatus = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null) {
			netWorkStatus = cm.getActiveNetworkInfo().isAvailable();
		}
		return netWorkStatus;
	}

	/**
	 * Keeps at most one lock, in the static field, so nested calls do not acquire twice.
	 */
	public static void acquireWakeLock() {
		if (wakeLock == null) {
			wakeLock = ((PowerManager) self.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
			wakeLock.acquire();
		}
	}

	/**
	 * Nulling the field lets the next acquireWakeLock create and hold a fresh lock.
	 */
	public static void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}
}
