/*
 * Checks NdCom's sign-in, user-centre and payment reports, each logged as Global.nativeMessage
 * with the given id. The login status goes from 0 to 2 after Login, and the session id is the
 * SDK's. A payment logs 8009 before its final code, and each call to getOrderSerial gives a new
 * 32-digit hex string. With the SDK marked uninitialised, Login reports 8005 and Pay ends in 8008.
 */
package com.evmemex.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.uc.gamesdk.UCGameSDK;

import com.evmemex.third.NdCom;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NdComTest {
	private static void assertBefore(List<String> calls, String first, String then) {
		// contains is needed because indexOf gives −1 for a missing call, and −1 would pass the
		// less-than check.
		assertTrue(first + " before " + then, calls.contains(first) && calls.indexOf(first) < calls.indexOf(then));
	}

	@Test
	public void signsInOpensTheUserCentreAndPaysUnpaid() throws Exception {
		NdCom com = Game.start().mNdCom;
		assertEquals(0, com.getLoginStatus());
		com.Login(41, false);
		Game.awaitCall("Global.nativeMessage(41, 8000, null)");
		assertEquals(2, com.getLoginStatus());
		assertEquals(UCGameSDK.defaultSDK().getSid(), com.getSessionId());
		com.enterPlatform(42);
		Game.awaitCall("Global.nativeMessage(42, 8006, null)");

		com.Pay(43, "gem", "Gem", "100 gems", 6.0, 6.0, 1, true);
		assertBefore(Game.awaitCall("Global.nativeMessage(43, 8011, gem)"), "Global.nativeMessage(43, 8009, gem)",
				"Global.nativeMessage(43, 8011, gem)");
		String serial = com.getOrderSerial();
		assertTrue(serial, serial.matches("[0-9a-f]{32}"));
		assertNotEquals(serial, com.getOrderSerial());
	}

	@Test
	public void answersBeforeTheSdkIsInitialised() throws Exception {
		NdCom com = Game.start().mNdCom;
		// The SDK as it is before its initialisation has answered.
		ReflectionHelpers.setField(UCGameSDK.defaultSDK(), "initialised", false);
		com.Login(44, false);
		Game.awaitCall("Global.nativeMessage(44, 8005, null)");
		com.Pay(45, "gem", "Gem", "100 gems", 6.0, 6.0, 1, true);
		assertBefore(Game.awaitCall("Global.nativeMessage(45, 8008, gem)"), "Global.nativeMessage(45, 8009, gem)",
				"Global.nativeMessage(45, 8008, gem)");
		ReflectionHelpers.setField(UCGameSDK.defaultSDK(), "initialised", true);
	}
}
