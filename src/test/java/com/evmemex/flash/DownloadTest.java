/*
 * Drives Download against a loopback HttpServer whose content is 40000 bytes of a known pattern
 * and which records every Range header it sees. The engine side is read from the logged
 * Global.nativeMessage calls. Code 300 carries the total length, 302 carries progress amounts that
 * are summed per id, 303 marks completion and 301 carries an error code. The server's slow pacing
 * lets a download be stopped part-way and resumed from its .tmp file.
 */
package com.evmemex.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * 251 does not divide 500 or 10000, so a part written at the wrong offset changes the file and
	 * fails the final byte comparison.
	 */
	private final byte[] content = new byte[40000];
	/**
	 * Concurrent because the server's pool threads add to it while the test thread reads it.
	 */
	private final ConcurrentLinkedQueue<String> ranges = new ConcurrentLinkedQueue<>();
	private HttpServer server;
	private String url;
	private String path;
	private Download download;

	@Before
	public void start() throws Exception {
		download = Game.start().mDownload;
		for (int i = 0; i < content.length; i++)
			content[i] = (byte)(i % 251);
		// Honours Range, sending 500 bytes every 20 ms; /chunked gives no length; /broken fails its last part.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = 0, to = content.length - 1;
			if (range != null) {
				ranges.add(range);
				// "bytes=10000-19999" gives from 10000 and to 19999, both inclusive; only ranges
				// with both ends are understood.
				String[] ends = range.substring("bytes=".length()).split("-");
				from = Integer.parseInt(ends[0]);
				to = Integer.parseInt(ends[1]);
			}
			boolean chunked = exchange.getRequestURI().getPath().equals("/chunked");
			// 30000 is where the fourth 10000-byte part starts, so /broken fails only that part.
			if (exchange.getRequestURI().getPath().equals("/broken") && from == 30000) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// A length of 0 makes HttpServer use chunked encoding with no Content-Length;
			// otherwise the length is to − from + 1, e.g. 10000 for one part.
			exchange.sendResponseHeaders(range != null ? 206 : 200, chunked ? 0 : to - from + 1);
			try (OutputStream out = exchange.getResponseBody()) {
				// Body bytes are written only for ranged requests. At 500 bytes per 20 ms a
				// 10000-byte part takes about 400 ms, which leaves time to stop it mid-transfer.
				for (int at = from; range != null && at <= to; at += 500) {
					out.write(content, at, Math.min(500, to + 1 - at));
					out.flush();
					Thread.sleep(20);
				}
			} catch (Exception stopped) {
			}
			exchange.close();
		});
		// A pooled executor serves the parts at the same time; the default executor would handle
		// one exchange at a time.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		path = Files.createTempDirectory("download").toString() + "/";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Adds up the 302 amounts for one id; "Global.nativeMessage(31, 302, 500)" adds 500.
	 */
	private static int progress(List<String> calls, int object) {
		int sum = 0;
		for (String call : calls)
			if (call.startsWith("Global.nativeMessage(" + object + ", 302, "))
				sum += Integer.parseInt(call.replaceAll(".*, 302, (\\d+)\\)", "$1"));
		return sum;
	}

	@Test
	public void downloadsInFourRangedPartsAndResumesAfterStop() throws Exception {
		download.start(31, url + "game.bin", "game.bin", path);
		Game.awaitCall("Global.nativeMessage(31, 300, 40000)");
		Game.await("progress", () -> progress(Game.calls(), 31) > 0);
		download.stop();
		// Gives the part threads time to end before the recorded ranges are read.
		Thread.sleep(300);
		assertEquals(new HashSet<>(Arrays.asList("bytes=0-9999", "bytes=10000-19999", "bytes=20000-29999",
				"bytes=30000-39999")), new HashSet<>(ranges));
		assertFalse(Game.calls().contains("Global.nativeMessage(31, 303, null)"));
		// After stop there is no completion report and the partial .tmp file is left for the next
		// start.
		assertTrue(new File(path + "game.bin.tmp").exists());

		ranges.clear();
		download.start(32, url + "game.bin", "game.bin", path);
		List<String> calls = Game.awaitCall("Global.nativeMessage(32, 303, null)");
		// Removing the four fresh ranges leaves at least one that starts inside a part, which
		// shows the second start continued from bytes already in the .tmp file.
		Set<String> resumed = new HashSet<>(ranges);
		resumed.removeAll(Arrays.asList("bytes=0-9999", "bytes=10000-19999", "bytes=20000-29999", "bytes=30000-39999"));
		assertFalse(resumed.isEmpty());
		// The progress reported under the new id still adds up to the full 40000.
		assertEquals(content.length, progress(calls, 32));
		assertArrayEquals(content, Files.readAllBytes(new File(path + "game.bin").toPath()));
		assertFalse(new File(path + "game.bin.tmp").exists());
	}

	@Test
	public void reportsAnUnknownLengthABadPathAndAFailedPart() throws Exception {
		// The chunked reply has no length and is reported as 301 with 2; an empty path and a
		// failed part are both reported as 301 with 0.
		download.start(33, url + "chunked", "a.bin", path);
		Game.awaitCall("Global.nativeMessage(33, 301, 2)");
		download.start(34, url + "game.bin", "a.bin", "");
		Game.awaitCall("Global.nativeMessage(34, 301, 0)");
		// The other parts are still reading when the last one fails.
		download.start(35, url + "broken", "b.bin", path);
		Game.awaitCall("Global.nativeMessage(35, 301, 0)");
	}
}
