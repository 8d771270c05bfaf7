package com.mivorio.dev546104.app982002;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/** An HTTP server on 127.0.0.1 with a free port, for the download tests. */
final class LocalServer implements AutoCloseable {
	final HttpServer server;

	LocalServer(HttpHandler handler) throws IOException {
		// Port 0 lets the system choose a free port, so parallel servers never collide. url()
		// reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Sends headers for a body of the given length, then the first {@code sent} bytes of body. */
	static void reply(HttpExchange exchange, String contentType, byte[] body, int sent) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// When sent is smaller than body.length, the client sees a truncated body. When
		// body.length is 0, HttpServer switches to chunked encoding rather than sending an empty
		// body.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body, 0, sent);
		exchange.getResponseBody().flush();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
