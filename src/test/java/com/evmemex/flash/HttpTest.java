/*
 * Runs Global.gHttp.Load on the GL thread against a loopback echo server and reads back the logged
 * engine calls. For one id, HttpMessageJni reports event 0 with the status, then event 3, then
 * event 1 when the body is done, or event 2 on failure. The body itself arrives through
 * HttpCon.HttpSetSizeJni and HttpGetDataJni. The tests cover a full POST, a 404, a malformed
 * header, a short body, and Close.
 */
package com.evmemex.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	private HttpServer server;
	private String url;

	@Before
	public void start() throws IOException {
		Game.start();
		// Answers with the method, two request headers and the body; /missing is 404.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The echo puts the method, both headers (null when absent) and the body in one line.
			// A bare GET therefore gives "GET null null ", which is 14 bytes.
			byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
					+ exchange.getRequestHeaders().getFirst("X-Level") + " "
					+ new String(exchange.getRequestBody().readAllBytes())).getBytes();
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/missing")) {
				// A length of −1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, reply.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply);
				}
			}
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Keeps the matching calls in the order they were logged.
	 */
	private static List<String> of(List<String> calls, String prefix) {
		List<String> chosen = new ArrayList<>();
		for (String call : calls)
			if (call.startsWith(prefix))
				chosen.add(call);
		return chosen;
	}

	@Test
	public void loadSendsHeadersAndBodyAndHandsOnTheResponse() throws Exception {
		// Headers are passed as one CRLF-separated string of "Name: value" lines.
		Game.engine(() -> Global.gHttp.Load(11, url + "/echo", "POST", "X-Game: ten\r\nX-Level: 3", "hello".getBytes()));
		List<String> calls = Game.awaitCall("Http.HttpMessageJni(11, 1, 0)");
		assertEquals(Arrays.asList("Http.HttpMessageJni(11, 0, 200)", "Http.HttpMessageJni(11, 3, 0)",
				"Http.HttpMessageJni(11, 1, 0)"), of(calls, "Http.HttpMessageJni(11,"));
		// 16 is the length of "POST ten 3 hello"; the logged data call shows a 4096-byte buffer
		// holding it.
		assertEquals(Arrays.asList("HttpCon.HttpSetSizeJni(11, 16)", "HttpCon.HttpGetDataJni(11, [4096]POST ten 3 hello, 16)"),
				of(calls, "HttpCon.Http"));
	}

	@Test
	public void errorStatusBadHeaderShortBodyAndClose() throws Exception {
		Game.engine(() -> Global.gHttp.Load(21, url + "/missing", "GET", null, null));
		assertTrue(Game.awaitCall("Http.HttpMessageJni(21, 2, 0)").contains("Http.HttpMessageJni(21, 0, 404)"));

		Game.engine(() -> Global.gHttp.Load(22, url + "/echo", "GET", "X-Game ten", null));
		// A header line with no colon yields only event 2 and no status, so the load fails before
		// any reply.
		assertEquals(Arrays.asList("Http.HttpMessageJni(22, 2, 0)"),
				of(Game.awaitCall("Http.HttpMessageJni(22, 2, 0)"), "Http.HttpMessageJni(22,"));

		// A body shorter than its announced length.
		try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (java.net.Socket peer = raw.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(peer.getInputStream()));
					// Reads the request headers up to the blank line before answering.
					while (!request.readLine().isEmpty()) {
					}
					peer.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nshort".getBytes());
				} catch (IOException e) {
				}
			}).start();
			Game.engine(() -> Global.gHttp.Load(23, "http://127.0.0.1:" + raw.getLocalPort() + "/", "GET", null, null));
			// The 200 status is still reported before the short body ends in event 2.
			assertTrue(Game.awaitCall("Http.HttpMessageJni(23, 2, 0)").contains("Http.HttpMessageJni(23, 0, 200)"));
		}

		// Load and Close run in one queued task, so Close happens before any reply can be handled.
		Game.engine(() -> {
			Global.gHttp.Load(24, url + "/echo", "GET", null, null);
			Global.gHttp.Close(24);
		});
		// The 14 echoed bytes still reach the data call; what is checked is only that no
		// HttpMessageJni for id 24 follows.
		Game.awaitCall("HttpCon.HttpGetDataJni(24, [4096]GET null null , 14)");
		Thread.sleep(200);
		// The GL queue runs in order, so the marker is logged after anything queued before it, and
		// any late event for 24 would already show.
		Global.gView.nativeMessage(24, 0, "after");
		assertTrue(of(Game.awaitCall("Global.nativeMessage(24, 0, after)"), "Http.HttpMessageJni(24,").isEmpty());
	}
}
