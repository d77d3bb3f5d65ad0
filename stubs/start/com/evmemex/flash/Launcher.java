/*
 * Stand-in for Android's launcher: it starts the app under Robolectric, the Android host here, as
 * the launcher would, and prints the log (Global.Printf's and the engine stand-in's) on standard
 * output. It makes no calls into the services and asserts nothing.
 */
package com.evmemex.flash;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws InterruptedException {
		ShadowLog.stream = System.out;
		mainActivity splash = Robolectric.buildActivity(mainActivity.class).setup().get();

		// The asset copy answers on the main looper: the game screen's intent, or an error dialog.
		Intent next = null;
		AlertDialog error = null;
		for (long end = System.currentTimeMillis() + 30000; next == null && error == null
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
			error = ShadowAlertDialog.getLatestAlertDialog();
		}
		if (next == null) {
			System.out.println(error != null ? shadowOf(error).getMessage() : "the asset copy did not answer");
			return;
		}

		ActivityController<glActivity> game = Robolectric.buildActivity(glActivity.class, next).setup();
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		game.pause().stop().destroy();
	}
}
