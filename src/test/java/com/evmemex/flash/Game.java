package com.evmemex.flash;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the game screen and reads what reached the engine stand-in (its log tag "Engine"). */
final class Game {
	/** The game screen built with mainActivity's intent, once the engine library is loaded. */
	static glActivity start() {
		System.loadLibrary("iavaFlashJni");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), glActivity.class);
		return Robolectric.buildActivity(glActivity.class, intent).setup().get();
	}

	/** Makes a call on the GL thread, as the engine makes its calls. */
	static void engine(Runnable call) {
		Global.gView.queueEvent(call);
	}

	static List<String> calls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
			calls.add(item.msg);
		return calls;
	}

	/** Waits until call has reached the engine, and gives all calls so far. */
	static List<String> awaitCall(String call) throws Exception {
		return await(call + " reaches the engine", () -> {
			List<String> calls = calls();
			return calls.contains(call) ? calls : null;
		});
	}

	/** Idles the main looper until probe gives something other than null or false (10 s at most). */
	static <T> T await(String what, Callable<T> probe) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = probe.call();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
		}
		throw new AssertionError("timed out: " + what + "; engine calls: " + calls());
	}
}
