/*
 * A local HTTP server for the tests. It binds the loopback address on port 0, so the system picks
 * a free port, and url reads the actual port back. serve installs or replaces the handler of one
 * path. standFor routes one authority to the server through the JVM-wide proxy selector. close
 * releases held bodies, restores the earlier selector and stops the server. Use the server in
 * try-with-resources, because the proxy change outlives the test otherwise.
 */
package com.renratia.newsongssinhala;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A local HTTP server on a free port for the tests: each path answers with fixed bytes (the last
 * given for it), or holds the rest of its body back until {@link #release} is called.
 */
final class TestServer implements AutoCloseable {
	private final HttpServer server;
	/**
	 * Captured at construction, so close restores whatever selector was in place before standFor
	 * replaced it.
	 */
	private final ProxySelector defaultProxies = ProxySelector.getDefault();
	/**
	 * Counts the requests of all paths together.
	 */
	final AtomicInteger requests = new AtomicInteger();
	/**
	 * One latch for every held path: one release ends them all, and bodies held after that are no
	 * longer delayed.
	 */
	final CountDownLatch held = new CountDownLatch(1);

	TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	TestServer serve(String path, int status, String contentType, byte[] body) {
		return serve(path, status, contentType, body, false);
	}

	/**
	 * With hold set, the first kilobyte goes out at once and the rest after {@link #release}.
	 */
	TestServer serve(String path, int status, String contentType, byte[] body, boolean hold) {
		try {
			// Removing an existing context lets a test change what a path answers; removeContext
			// throws when the path has none.
			server.removeContext(path);
		} catch (IllegalArgumentException e) {
			// the path was not served yet
		}
		server.createContext(path, exchange -> {
			requests.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// The full length is declared before any bytes go out, so a client sees the whole size
			// while the body is held back.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// With hold, a 3000-byte body sends 1024 bytes, then the other 1976 after release;
				// a body of 1 KB or less goes out whole, and the second write sends nothing.
				int first = hold ? Math.min(1024, body.length) : body.length;
				out.write(body, 0, first);
				out.flush();
				if (hold) {
					// After 10 seconds without a release the rest is sent anyway.
					held.await(10, TimeUnit.SECONDS);
				}
				out.write(body, first, body.length - first);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return this;
	}

	/**
	 * Sends the requests for the host and port of a URL that the app's resources name (this
	 * machine's stand-in servers) to this server instead.
	 */
	TestServer standFor(String url) {
		String authority = URI.create(url).getAuthority();
		InetSocketAddress address = server.getAddress();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only URIs whose host and port equal the given URL's go through this server as an
				// HTTP proxy, and all other requests connect directly.
				return Collections.singletonList(authority.equals(uri.getAuthority())
						? new Proxy(Proxy.Type.HTTP, address) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		return this;
	}

	void release() {
		held.countDown();
	}

	@Override
	public void close() {
		release();
		ProxySelector.setDefault(defaultProxies);
		// A delay of 0 stops the server without waiting for exchanges still open.
		server.stop(0);
	}
}
