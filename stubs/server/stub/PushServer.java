/*
 * Stand-in for the push server (pns.example) and the Mofang token collector (collector.example),
 * which can't be had here. HTTP on 127.0.0.1:8080: POST /receiver/register (appkey, devinfo) gives
 * each device its own udid and pwd; POST /app/token (appkey, udid, pwd) gives a registered udid its
 * token. The collector on 127.0.0.2:80 inflates what it is sent, prints it and answers HTTPSQS_PUT_OK.
 * XMPP on 127.0.0.1:5222 for one device at a time, the pre-1.0 way (no TLS, no SASL): jabber:iq:auth
 * login against the registered pairs, XMPP pings answered; push() and ping() talk to the device,
 * closeStream() ends its stream, refuseNextLogin() answers the next login "not authorized".
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

public class PushServer {
	private static final Pattern STANZA = Pattern.compile("(?s)<(iq|presence|message)[ >].*?</\\1>");

	private final HttpServer pns, collector;
	private final ServerSocket xmpp;
	private final Map<String, String> udids = new ConcurrentHashMap<>(); // appkey/devinfo -> udid
	private final Map<String, String> passwords = new ConcurrentHashMap<>(); // udid -> pwd
	private final Map<String, String> tokens = new ConcurrentHashMap<>(); // udid -> token
	private final BlockingQueue<String> results = new LinkedBlockingQueue<>(); // ids of the device's result IQs
	private final AtomicInteger heartbeats = new AtomicInteger();
	private final AtomicInteger logins = new AtomicInteger();
	private final AtomicInteger ends = new AtomicInteger();
	private final AtomicBoolean refuseLogin = new AtomicBoolean();
	private volatile Socket socket;
	private volatile Writer out;
	private volatile String jid;

	public static PushServer start() throws IOException {
		return new PushServer();
	}

	private PushServer() throws IOException {
		pns = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		pns.createContext("/receiver/register", ex -> {
			Map<String, String> p = form(ex);
			String udid = udids.computeIfAbsent(p.get("appkey") + "/" + p.get("devinfo"), k -> hex());
			String pwd = passwords.computeIfAbsent(udid, k -> hex());
			reply(ex, "{\"stat\":0,\"udid\":\"" + udid + "\",\"pwd\":\"" + pwd + "\"}");
		});
		pns.createContext("/app/token", ex -> {
			Map<String, String> p = form(ex);
			String udid = p.get("udid");
			if (udid != null && p.get("pwd") != null && p.get("pwd").equals(passwords.get(udid))) {
				reply(ex, "{\"stat\":1,\"token\":\"" + tokens.computeIfAbsent(udid, k -> hex()) + "\"}");
			} else {
				reply(ex, "{\"stat\":-1,\"info\":\"unknown udid or wrong pwd\"}");
			}
		});
		pns.start();
		collector = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
		collector.createContext("/", ex -> {
			String body = new String(new InflaterInputStream(ex.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("collector " + ex.getRequestURI() + ": " + body);
			reply(ex, "HTTPSQS_PUT_OK");
		});
		collector.start();
		xmpp = new ServerSocket(5222, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = xmpp.accept();
					try {
						serve(s);
					} catch (IOException gone) {
						// the device went away: wait for the next one
					}
				}
			} catch (IOException closed) {
			}
		}, "PushServer");
		t.setDaemon(true);
		t.start();
	}

	/** The token the server gave the device with this udid, or null. */
	public String token(String udid) {
		return tokens.get(udid);
	}

	/** Whether a device is logged in. */
	public boolean isConnected() {
		return jid != null;
	}

	/** How many times a device has logged in. */
	public int logins() {
		return logins.get();
	}

	/** How many device streams have ended, from either side. */
	public int ends() {
		return ends.get();
	}

	/** The next login is refused, even with the right password. */
	public void refuseNextLogin() {
		refuseLogin.set(true);
	}

	/** How many pings the device has sent. */
	public int heartbeats() {
		return heartbeats.get();
	}

	/** Sends the device a message: the subject is the token, the body the text. */
	public void push(String token, String text) throws IOException {
		send("<message to=\"" + jid + "\" from=\"pns.example\"><subject>" + token + "</subject><body>"
				+ text.replace("&", "&amp;").replace("<", "&lt;") + "</body></message>");
	}

	/** Pings the device; true when its pong comes back within 5 s. */
	public boolean ping() throws Exception {
		String id = "ping-" + hex();
		send("<iq type=\"get\" id=\"" + id + "\" from=\"pns.example\" to=\"" + jid + "\"><ping xmlns=\"urn:xmpp:ping\"/></iq>");
		long end = System.currentTimeMillis() + 5000;
		String got;
		while ((got = results.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (got.equals(id)) return true;
		}
		return false;
	}

	/** Ends the device's stream, as a pusher that goes away does; the device then closes its side. */
	public void closeStream() throws IOException {
		send("</stream:stream>");
	}

	public void stop() throws IOException {
		pns.stop(0);
		collector.stop(0);
		xmpp.close();
		if (jid != null) send("</stream:stream>");
		if (socket != null) socket.close();
	}

	private void serve(Socket s) throws IOException {
		socket = s;
		out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
		StringBuilder buf = new StringBuilder();
		char[] chars = new char[4096];
		String user = null;
		try {
			for (int n; (n = in.read(chars)) > 0; ) {
				buf.append(chars, 0, n);
				int open = buf.indexOf("<stream:stream"), end = buf.indexOf(">", open);
				if (open >= 0 && end > 0) {
					buf.delete(0, end + 1);
					// no version="1.0": Smack goes on without stream features
					send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
							+ "xmlns:stream='http://etherx.jabber.org/streams' id='" + hex() + "' from='pns.example'>");
				}
				for (Matcher m = STANZA.matcher(buf); m.find(); m = STANZA.matcher(buf)) {
					String st = m.group(), id = attr(st, "id"), type = attr(st, "type");
					buf.delete(0, m.end());
					if (!st.startsWith("<iq")) continue;
					if (st.contains("jabber:iq:auth") && "get".equals(type)) {
						send("<iq type=\"result\" id=\"" + id + "\"><query xmlns=\"jabber:iq:auth\"><username/><password/><resource/></query></iq>");
					} else if (st.contains("jabber:iq:auth") && "set".equals(type)) {
						String name = text(st, "username"), pwd = text(st, "password");
						if (pwd != null && pwd.equals(passwords.get(name)) && !refuseLogin.getAndSet(false)) {
							user = name + "@pns.example/" + text(st, "resource");
							send("<iq type=\"result\" id=\"" + id + "\"/>");
							jid = user;
							logins.incrementAndGet();
						} else {
							send("<iq type=\"error\" id=\"" + id + "\"><error code=\"401\" type=\"auth\">"
									+ "<not-authorized xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
						}
					} else if (user != null && st.contains("urn:xmpp:ping") && "get".equals(type)) {
						heartbeats.incrementAndGet();
						send("<iq type=\"result\" id=\"" + id + "\" to=\"" + user + "\"/>");
					} else if ("result".equals(type)) {
						results.add(id);
					}
				}
			}
		} finally {
			jid = null;
			s.close();
			ends.incrementAndGet();
		}
	}

	private synchronized void send(String xml) throws IOException {
		out.write(xml);
		out.flush();
	}

	private static String attr(String xml, String name) {
		Matcher m = Pattern.compile(" " + name + "=[\"']([^\"']*)").matcher(xml.substring(0, xml.indexOf('>')));
		return m.find() ? m.group(1) : null;
	}

	private static String text(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return p;
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static String hex() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	}
}
