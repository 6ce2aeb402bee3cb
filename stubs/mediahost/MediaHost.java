/*
 * Stand-in media host: replaces the internet radio and file servers that the app's playlists
 * name, which this machine cannot reach. It serves the files of a folder over HTTP on 127.0.0.1
 * under /files/, one endless live stream at /live, and a SHOUTcast-style status line at /7.html
 * computed from its own connections. Its port is media_host_port in the app's
 * src/main/res/values/media_host.xml, the file that holds the addresses the app uses.
 *
 * Run from the project folder: java stubs/mediahost/MediaHost.java [folder]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaHost {
	/**
	 * This is only reported; connections past 100 are still accepted, unlike a SHOUTcast server,
	 * which turns listeners away beyond its maximum.
	 */
	static final int MAX_LISTENERS = 100;
	static final int BITRATE_KBPS = 64;
	static final String SONG_TITLE = "DJ Remix Live";
	static final Set<String> listeners = new HashSet<>();
	static int currentListeners;
	static int peakListeners;

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/mediahost/files").toAbsolutePath();
		String settings = Files.readString(Paths.get("src/main/res/values/media_host.xml"));
		Matcher port = Pattern.compile("name=\"media_host_port\">(\\d+)<").matcher(settings);
		if (!port.find()) {
			throw new IllegalStateException("media_host_port is missing from media_host.xml");
		}
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port.group(1))), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/files/", exchange -> serveFile(exchange, folder));
		server.createContext("/live", MediaHost::serveLive);
		server.createContext("/7.html", MediaHost::serveStatus);
		server.start();
		System.out.println("media host on 127.0.0.1:" + port.group(1) + " serving " + folder);
	}

	static void serveFile(HttpExchange exchange, Path folder) throws IOException {
		log(exchange);
		Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/html", "<html><body>not found</body></html>");
			return;
		}
		String name = file.getFileName().toString();
		String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".m3u") ? "audio/x-mpegurl"
				: name.endsWith(".html") ? "text/html" : "application/octet-stream";
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	/** An endless 8 kHz, 8-bit mono WAV tone, sent at its own pace, until the listener leaves. */
	static void serveLive(HttpExchange exchange) throws IOException {
		log(exchange);
		String address = exchange.getRemoteAddress().getAddress().getHostAddress() + ":" + exchange.getRemoteAddress().getPort();
		synchronized (MediaHost.class) {
			listeners.add(address);
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		// Only icy-name is sent and any Icy-MetaData request header is ignored, so unlike a
		// SHOUTcast server there is never an icy-metaint header or title metadata inside the
		// stream.
		exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(wavHeader());
			byte[] second = new byte[8000];
			for (int i = 0; i < second.length; i++) {
				second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
			}
			while (true) {
				out.write(second);
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			// the listener left
		} finally {
			synchronized (MediaHost.class) {
				listeners.remove(address);
				currentListeners--;
			}
		}
	}

	/** Current listeners, stream status, peak, max, unique listeners, bitrate and song title. */
	static void serveStatus(HttpExchange exchange) throws IOException {
		log(exchange);
		String line;
		synchronized (MediaHost.class) {
			Set<String> hosts = new HashSet<>();
			for (String listener : listeners) {
				hosts.add(listener.substring(0, listener.lastIndexOf(':')));
			}
			// The stream status is always 1 and the bitrate and title are constants here, whereas
			// a SHOUTcast server reports its real stream status, bitrate and current song.
			line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + hosts.size()
					+ "," + BITRATE_KBPS + "," + SONG_TITLE;
		}
		send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static byte[] wavHeader() {
		byte[] header = new byte[44];
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(-1);
		return header;
	}

	static void log(HttpExchange exchange) {
		System.out.println("GET " + exchange.getRequestURI().getPath());
	}
}
