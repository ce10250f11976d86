/*
 * Stand-in for the magazine catalogue and download server, which can't be had here. It serves on
 * 127.0.0.1:80 (reader.tvmag.example through stubs/hosts.txt) the files under stubs/catalogue:
 * /mag/mitv/json/magazines.json, /mag/<name>/<file> and /mag/zip/<name>.zip, the zip made from
 * the folder <name> (less its cover) on each request. A "Range: bytes=N-" request gets the rest from byte N.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CatalogueServer {
	public static final File ROOT = new File(System.getProperty("catalogue.dir", "stubs/catalogue"));

	private final HttpServer server;
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean throttle;

	public static CatalogueServer start() throws IOException {
		return new CatalogueServer();
	}

	private CatalogueServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/mag/", this::serve);
		server.start();
	}

	/** The Range header of each zip request, in order ("" for none). */
	public List<String> ranges() {
		return ranges;
	}

	/** Zip and catalogue bodies are sent 256 bytes each 100 ms, so that a download can be paused midway. */
	public void setThrottle(boolean throttle) {
		this.throttle = throttle;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/mag/".length());
		byte[] body = null;
		boolean zip = path.startsWith("zip/") && path.endsWith(".zip");
		boolean slow = throttle && (zip || path.endsWith(".json"));
		if (zip) {
			File dir = new File(ROOT, path.substring(4, path.length() - 4));
			body = dir.isDirectory() ? zip(dir) : null;
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range == null ? "" : range);
		} else {
			File file = new File(ROOT, path.equals("mitv/json/magazines.json") ? "magazines.json" : path);
			body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		int from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), body.length);
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		}
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from == 0 ? -1 : body.length - from);
		try (OutputStream out = exchange.getResponseBody()) {
			int step = slow ? 256 : body.length;
			for (int i = from; i < body.length; i += step) {
				out.write(body, i, Math.min(step, body.length - i));
				out.flush();
				if (step < body.length) {
					Thread.sleep(100);
				}
			}
		} catch (InterruptedException | IOException e) {
			// the client went away (a paused download)
		}
		exchange.close();
	}

	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			add(out, dir, "");
		}
		return bytes.toByteArray();
	}

	private static void add(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				add(out, f, prefix + f.getName() + "/");
			} else if (!f.getName().equals("cover.png")) {
				ZipEntry entry = new ZipEntry(prefix + f.getName());
				entry.setTime(f.lastModified());
				out.putNextEntry(entry);
				out.write(Files.readAllBytes(f.toPath()));
				out.closeEntry();
			}
		}
	}
}
