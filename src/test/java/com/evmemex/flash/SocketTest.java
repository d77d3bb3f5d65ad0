/*
 * Drives Global.gSocket on the GL thread against a loopback ServerSocket. SocketMessageJni reports
 * event 1 on connect, 2 with the received bytes in a 2048-byte buffer, 3 when the peer closes and
 * 0 when the connection fails. After Close, no further data or close event may reach the engine.
 */
package com.evmemex.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketTest {
	private ServerSocket peer;

	@Before
	public void start() throws Exception {
		Game.start();
		// Port 0 takes any free port; the backlog is 2.
		peer = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
	}

	@Test
	public void connectsReceivesSendsAndSeesThePeerClose() throws Exception {
		Game.engine(() -> Global.gSocket.Connect(0, "127.0.0.1", peer.getLocalPort()));
		try (java.net.Socket other = peer.accept()) {
			Game.awaitCall("Socket.SocketMessageJni(0, 1, null, 0)");
			other.getOutputStream().write("hi".getBytes());
			Game.awaitCall("Socket.SocketMessageJni(0, 2, [2048]hi, 2)");
			Game.engine(() -> Global.gSocket.Send(0, "abc".getBytes()));
			byte[] sent = new byte[3];
			new DataInputStream(other.getInputStream()).readFully(sent);
			assertEquals("abc", new String(sent));
		}
		Game.awaitCall("Socket.SocketMessageJni(0, 3, null, 0)");
	}

	@Test
	public void reportsAnErrorAndNothingAfterClose() throws Exception {
		int closedPort = peer.getLocalPort();
		peer.close();
		// The listener on this port was just closed, so the connection is refused and reported as
		// event 0.
		Game.engine(() -> Global.gSocket.Connect(1, "127.0.0.1", closedPort));
		Game.awaitCall("Socket.SocketMessageJni(1, 0, null, 0)");

		peer = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		Game.engine(() -> Global.gSocket.Connect(2, "127.0.0.1", peer.getLocalPort()));
		try (java.net.Socket other = peer.accept()) {
			Game.awaitCall("Socket.SocketMessageJni(2, 1, null, 0)");
			// The marker is queued in the same task right after Close, so anything logged after it
			// came after the close.
			Game.engine(() -> {
				Global.gSocket.Close(2);
				Global.nativeMessage(2, 0, "closed");
			});
			Game.awaitCall("Global.nativeMessage(2, 0, closed)");
			other.getOutputStream().write("late".getBytes());
		}
		Thread.sleep(200);
		// Sent after the sleep, this marker is logged only once everything queued before it has
		// run, so a late event 2 or 3 would already be in the list.
		Global.gView.nativeMessage(2, 0, "after");
		for (String call : Game.awaitCall("Global.nativeMessage(2, 0, after)"))
			assertFalse(call, call.startsWith("Socket.SocketMessageJni(2, 2") || call.startsWith("Socket.SocketMessageJni(2, 3"));
	}

	@After
	public void stop() throws Exception {
		peer.close();
	}
}
