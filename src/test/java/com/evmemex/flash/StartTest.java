/*
 * Covers start-up: mainActivity copies the bundled assets into /sdcard/tenyears with an empty
 * .nomedia file, starts glActivity and finishes. A stored versionCode decides whether files
 * already on disk are copied again. A copy error shows a dialog whose button finishes without
 * starting the game. The rest checks the game screen's wiring, the touch path to the engine and
 * the back-key order.
 */
package com.evmemex.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alsatra.tentears.uc.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final File dir = new File("/sdcard/tenyears");
	private final File image = new File(dir, "placeholder.png");

	@Before
	@After
	public void clean() {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
		dir.delete();
	}

	private mainActivity splash() {
		return Robolectric.buildActivity(mainActivity.class).setup().get();
	}

	private Intent awaitNext(mainActivity splash) throws Exception {
		// getNextStartedActivity stays null until the splash starts the next screen; await keeps
		// polling until then.
		return Game.await("the copy ends", () -> shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void startCopiesTheAssetsThenOpensTheGameScreen() throws Exception {
		mainActivity splash = splash();
		// The background image is shown while copying.
		assertNotNull(((ImageView)splash.findViewById(R.id.mBg)).getDrawable());
		Intent next = awaitNext(splash);
		assertEquals(glActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tenyears/placeholder.png").toPath()),
				Files.readAllBytes(image.toPath()));
		assertTrue(new File(dir, ".nomedia").exists() && new File(dir, ".nomedia").length() == 0);

		// The game screen is built from the very intent the splash sent.
		ActivityController<glActivity> screen = Robolectric.buildActivity(glActivity.class, next).setup();
		glActivity game = screen.get();
		glView view = (glView)game.findViewById(R.id.glview);
		assertTrue(game.findViewById(R.id.main) instanceof FrameLayout);
		assertTrue(game.findViewById(R.id.edit) instanceof EditText);
		assertTrue(game.findViewById(R.id.animated) instanceof ImageView);
		assertEquals(view, Global.gView);
		assertEquals(game.getResources().getDisplayMetrics().densityDpi, Global.gDpi);
		assertTrue(Global.gAnimated != null && Global.gHttp != null && Global.gSocket != null);
		List<String> calls = Game.calls();
		for (String service : new String[] {"Animated", "Http", "Socket", "Tool", "Input", "Media", "Download", "NdCom"})
			assertTrue(service, calls.contains(service + "." + service + "InitJni()"));

		assertTrue(view.isRunning);
		screen.pause();
		assertFalse(view.isRunning);
		screen.resume();
		assertTrue(view.isRunning);
	}

	@Test
	public void keepsCopiedFilesUnlessTheVersionWentUp() throws Exception {
		awaitNext(splash());
		Files.write(image.toPath(), new byte[] {1});
		// With an unchanged version, a second launch keeps the changed one-byte file.
		awaitNext(splash());
		assertEquals(1, image.length());

		RuntimeEnvironment.getApplication().getSharedPreferences(Global.preferencesName, Context.MODE_PRIVATE)
				.edit().putInt("versionCode", 0).commit();
		awaitNext(splash());
		assertEquals(104, image.length());

		// An empty file is always written again.
		Files.write(image.toPath(), new byte[0]);
		awaitNext(splash());
		assertEquals(104, image.length());
	}

	@Test
	public void aCopyErrorShowsADialogWhoseButtonExits() throws Exception {
		// A plain file where the directory should be makes the copy fail.
		Files.write(dir.toPath(), new byte[] {1});
		mainActivity splash = splash();
		AlertDialog dialog = Game.await("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("错误", shadowOf(dialog).getTitle().toString());
		assertEquals("资源初始化错误，请检查磁盘空间或重新安装！", shadowOf(dialog).getMessage().toString());
		assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.await("the screen finishes", () -> splash.isFinishing());
		// After the button there is no next screen.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void touchesReachTheEngineOnTheGlThread() throws Exception {
		Game.start();
		// A down event at 12, 34 reaches the engine as action 0 with one pointer.
		Global.gView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0));
		Game.awaitCall("Global.touchEvent(0, 12, 34, 1)");
	}

	@Test
	public void theBackKeyGoesToTheWebViewFirst() throws Exception {
		glActivity game = Game.start();
		// The page does not need to load. The first back press closes the web view and reports 218
		// for id 4, and only the second finishes the screen.
		game.mTool.openWeb("http://127.0.0.1:9/", 4);
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Game.awaitCall("Global.nativeMessage(4, 218, null)");
		assertFalse(game.isFinishing());
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(game.isFinishing());
	}
}
