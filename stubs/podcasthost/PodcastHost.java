package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * A stand-in for the podcast host: serves the podcast's RSS feed and its episode files over HTTP
 * on this machine (127.0.0.1:18932). The app's feed setting (resource Podcast32965_track_files)
 * points here. Episodes are short WAV sine tones made in code; they are sent slowly (8 KiB every
 * 100 ms) so a download runs long enough to be cancelled.
 */
public class PodcastHost {
	public static final int PORT = 18932;
	public static final String BASE = "http://127.0.0.1:" + PORT + "/podcast/";
	public static final String FEED_URL = BASE + "feed.xml";
	public static final int EPISODES = 3;

	// title, seconds, pitch (Hz), pubDate (RFC 822)
	private static final String[] TITLES = { "Episode 1: Getting started", "Episode 2: Going further", "Episode 3: Questions and answers" };
	private static final int[] SECONDS = { 8, 10, 12 };
	private static final int[] PITCH = { 440, 523, 659 };
	private static final String[] DATES = { "Mon, 02 Jun 2025 08:00:00 +0000", "Mon, 26 May 2025 08:00:00 +0000", "Mon, 19 May 2025 08:00:00 +0000" };
	private static final byte[][] WAVS = new byte[EPISODES][];

	private static HttpServer server;

	public static String episodeUrl(int i) {
		return BASE + "episode" + (i + 1) + ".wav";
	}

	public static String episodeTitle(int i) {
		return TITLES[i];
	}

	/** The WAV file of episode i (8 kHz, 8-bit, mono). */
	public static synchronized byte[] episodeBytes(int i) {
		if (WAVS[i] == null) {
			int n = SECONDS[i] * 8000;
			byte[] b = new byte[44 + n];
			String[] tags = { "RIFF", "WAVE", "fmt ", "data" };
			int[] at = { 0, 8, 12, 36 };
			for (int t = 0; t < 4; t++) {
				System.arraycopy(tags[t].getBytes(StandardCharsets.US_ASCII), 0, b, at[t], 4);
			}
			int[][] fields = { { 4, 36 + n, 4 }, { 16, 16, 4 }, { 20, 1, 2 }, { 22, 1, 2 }, { 24, 8000, 4 }, { 28, 8000, 4 }, { 32, 1, 2 }, { 34, 8, 2 }, { 40, n, 4 } };
			for (int[] f : fields) {
				for (int k = 0; k < f[2]; k++) {
					b[f[0] + k] = (byte) (f[1] >> (8 * k)); // little-endian
				}
			}
			for (int s = 0; s < n; s++) {
				b[44 + s] = (byte) (128 + 100 * Math.sin(2 * Math.PI * PITCH[i] * s / 8000.0));
			}
			WAVS[i] = b;
		}
		return WAVS[i];
	}

	static String feed() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
			+ "<title>Renrodor Podcast</title>\n<link>" + BASE + "page.html</link>\n"
			+ "<description>A weekly show about podcasting.</description>\n");
		for (int i = 0; i < EPISODES; i++) {
			sb.append("<item>\n<title>").append(TITLES[i]).append("</title>\n")
				.append("<description>Show notes for ").append(TITLES[i]).append(".</description>\n")
				.append("<pubDate>").append(DATES[i]).append("</pubDate>\n")
				.append("<enclosure url=\"").append(episodeUrl(i)).append("\" length=\"").append(episodeBytes(i).length)
				.append("\" type=\"audio/wav\"/>\n")
				.append("<itunes:duration>0:").append(String.format("%02d", SECONDS[i])).append("</itunes:duration>\n")
				.append("<itunes:author>Renrodor</itunes:author>\n</item>\n");
		}
		return sb.append("</channel>\n</rss>\n").toString();
	}

	/** Starts the host once per JVM; later calls do nothing. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create();
			server.createContext("/", PodcastHost::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "podcast-host");
				t.setDaemon(true);
				return t;
			}));
			bind();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// Another JVM on this machine (a parallel build) may hold the port and serve the same files:
	// use it, and take the port over as soon as it is free.
	private static void bind() throws IOException {
		try {
			server.bind(new InetSocketAddress("127.0.0.1", PORT), 0);
			server.start();
		} catch (BindException busy) {
			Thread t = new Thread(() -> {
				while (true) {
					try {
						Thread.sleep(50);
						server.bind(new InetSocketAddress("127.0.0.1", PORT), 0);
						server.start();
						return;
					} catch (Exception e) {
						// still busy
					}
				}
			}, "podcast-host-bind");
			t.setDaemon(true);
			t.start();
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try (ex) {
			if (path.equals("/podcast/feed.xml")) {
				send(ex, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8), false);
				return;
			}
			if (path.equals("/podcast/page.html")) {
				send(ex, "text/html", "<html><body><h1>Renrodor Podcast</h1></body></html>".getBytes(StandardCharsets.UTF_8), false);
				return;
			}
			for (int i = 0; i < EPISODES; i++) {
				if (path.equals("/podcast/episode" + (i + 1) + ".wav")) {
					send(ex, "audio/wav", episodeBytes(i), true);
					return;
				}
			}
			ex.sendResponseHeaders(404, -1);
		} catch (IOException | InterruptedException e) {
			// the client went away (a cancelled download)
		}
	}

	private static void send(HttpExchange ex, String type, byte[] body, boolean slow) throws IOException, InterruptedException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		for (int off = 0; off < body.length; off += 8192) {
			out.write(body, off, Math.min(8192, body.length - off));
			out.flush();
			if (slow) {
				Thread.sleep(100);
			}
		}
	}

	/** Runs the host alone, to look at the feed: http://127.0.0.1:18932/podcast/feed.xml */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Serving " + FEED_URL);
		Thread.currentThread().join();
	}
}
