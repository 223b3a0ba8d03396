/*
 * Serves data it generates itself, with each stream client held on a thread of the cached pool for
 * as long as it reads. The listener counters are shared between handlers and guarded by the class
 * lock. uniqueListeners counts distinct client addresses and never shrinks.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast host and the Shoutcast radio server of the app, on this machine:
 * an RSS feed (/podcast.xml) of a few episodes and the episode files it names (short tones in WAV
 * that it makes), a station playlist (/listen.pls) naming its stream, the stream itself (/stream,
 * endless audio with ICY headers, whose song changes every 20 seconds), and the Shoutcast v1
 * status page (/7.html), whose listener count is the number of clients reading the stream now.
 *
 * Run it before the app: java stubs/PodcastHost.java [port] (8177 by default, as res/values/arrays.xml says).
 */
public class PodcastHost {
	private static final int RATE = 8000;
	private static final String[] SONGS = {"Sanda Eliya", "Mal Pipila", "Gaha Kola", "Ran Kanda"};
	private static final int[] TONES = {440, 523, 587, 659};
	private static final int MAX_LISTENERS = 32;
	private static int listeners;
	private static int peakListeners;
	private static final Set<String> uniqueListeners = new HashSet<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8177;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/podcast.xml", exchange -> send(exchange, "application/rss+xml", feed(base(exchange))));
		server.createContext("/episode", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int number = Integer.parseInt(path.replaceAll("\\D", ""));
			send(exchange, "audio/x-wav", wav(TONES[(number - 1) % TONES.length], 3 * RATE));
		});
		server.createContext("/listen.pls", exchange -> send(exchange, "audio/x-scpls",
				("[playlist]\nNumberOfEntries=1\nFile1=" + base(exchange) + "/stream\nTitle1=Sinhala Radio\nLength1=-1\nVersion=2\n")
						.getBytes(StandardCharsets.UTF_8)));
		server.createContext("/stream", PodcastHost::stream);
		server.createContext("/7.html", exchange -> {
			int current;
			int peak;
			int unique;
			synchronized (PodcastHost.class) {
				current = listeners;
				peak = peakListeners;
				unique = uniqueListeners.size();
			}
			// The second field, the stream status, is always 1 here, and the title comes from the
			// clock.
			send(exchange, "text/html", ("<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + ","
					+ RATE * 8 / 1000 + "," + SONGS[song()] + "</body></html>").getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		System.out.println("Podcast feed: http://localhost:" + port + "/podcast.xml");
		System.out.println("Radio station: http://localhost:" + port + "/listen.pls");
	}

	private static String base(HttpExchange exchange) {
		return "http://" + exchange.getRequestHeaders().getFirst("Host");
	}

	/** The song on the air: each plays for 20 seconds. */
	private static int song() {
		return (int) (System.currentTimeMillis() / 20000 % SONGS.length);
	}

	private static byte[] feed(String base) {
		StringBuilder items = new StringBuilder();
		for (int i = SONGS.length; i >= 1; i--) {
			items.append("<item><title>Episode ").append(i).append(": ").append(SONGS[i - 1]).append("</title>")
					.append("<description>New Sinhala song number ").append(i).append(", with its story.</description>")
					.append("<pubDate>").append(String.format("%02d", i)).append(" Dec 2026 08:00:00 +0530</pubDate>")
					.append("<itunes:author>New Songs Sinhala</itunes:author><itunes:duration>0:03</itunes:duration>")
					.append("<enclosure url=\"").append(base).append("/episode").append(i)
					.append(".wav\" type=\"audio/x-wav\" length=\"").append(44 + 3 * RATE).append("\"/></item>");
		}
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<title>New Songs Sinhala</title><link>" + base + "</link><description>New Sinhala songs</description>"
				+ items + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
	}

	/** A WAV file (8-bit mono) of a tone, with the given number of samples. */
	private static byte[] wav(int tone, int samples) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeHeader(out, samples);
		out.write(pcm(tone, samples), 0, samples);
		return out.toByteArray();
	}

	private static void writeHeader(ByteArrayOutputStream out, int samples) {
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		writeInt(out, 36 + samples, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		writeInt(out, 16, 4);
		writeInt(out, 1, 2);
		writeInt(out, 1, 2);
		writeInt(out, RATE, 4);
		writeInt(out, RATE, 4);
		writeInt(out, 1, 2);
		writeInt(out, 8, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		writeInt(out, samples, 4);
	}

	private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >>> (8 * i) & 0xff);
		}
	}

	private static byte[] pcm(int tone, int samples) {
		byte[] data = new byte[samples];
		for (int i = 0; i < samples; i++) {
			data[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * tone * i / RATE));
		}
		return data;
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Sends the song on the air, a second at a time, for as long as the client reads.
	 */
	private static void stream(HttpExchange exchange) throws IOException {
		// Unlike a Shoutcast server, the stream is one WAV with an oversized header, and song
		// titles are never sent inside the audio, even when a client asks for them.
		exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
		exchange.getResponseHeaders().set("icy-name", "Sinhala Radio");
		exchange.getResponseHeaders().set("icy-genre", "Sinhala");
		exchange.getResponseHeaders().set("icy-br", String.valueOf(RATE * 8 / 1000));
		exchange.sendResponseHeaders(200, 0);
		synchronized (PodcastHost.class) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try (OutputStream out = exchange.getResponseBody()) {
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			writeHeader(header, Integer.MAX_VALUE - 36);
			out.write(header.toByteArray());
			while (true) {
				out.write(pcm(TONES[song()], RATE));
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			// the client stopped reading
		} finally {
			synchronized (PodcastHost.class) {
				listeners--;
			}
		}
	}
}
