/*
 * Robolectric tests drive the game's Tool inside a glActivity that Game.start() gives before each
 * test, and check each request through what the Android shadows record: loaded URLs, started
 * intents, alarms, notifications, clipboard text, dialogs and log lines. Tool's replies to the
 * native side are checked by naming the expected Global.nativeMessage call, as text, to
 * Game.awaitCall. Where Tool answers through the main looper, the test idles that looper before
 * looking.
 */
package com.evmemex.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alsatra.tentears.uc.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ToolTest {
	private glActivity game;
	private Tool tool;

	/**
	 * Runs before every test, so each test gets a new game and its own Tool.
	 */
	@Before
	public void start() {
		game = Game.start();
		tool = game.mTool;
	}

	@Test
	public void theWebPageReportsItsEventsAndGoesBack() throws Exception {
		// The 5 is the id that every page message carries, as the first argument in each awaited
		// call below.
		tool.openWeb("http://127.0.0.1:9/page", 5);
		ViewGroup main = (ViewGroup)game.findViewById(R.id.main);
		// The web view is found as the last child of the main layout, so openWeb must add it on
		// top.
		WebView web = (WebView)main.getChildAt(main.getChildCount() - 1);
		assertEquals("http://127.0.0.1:9/page", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:9/page");
		// Page events map to codes: finished gives 215 with null, an error gives 216 with code and
		// text, and a link gives 217 with its URL.
		Game.awaitCall("Global.nativeMessage(5, 215, null)");
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "down", "http://127.0.0.1:9/page");
		Game.awaitCall("Global.nativeMessage(5, 216, ErrorCode=-2,Error=down)");
		// Returning true while the view still loads the new URL means Tool loads the link itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/next"));
		Game.awaitCall("Global.nativeMessage(5, 217, http://127.0.0.1:9/next)");
		assertEquals("http://127.0.0.1:9/next", shadowOf(web).getLastLoadedUrl());
		// The browser's history of the two pages loaded.
		shadowOf(web).pushEntryToHistory("http://127.0.0.1:9/page");
		shadowOf(web).pushEntryToHistory("http://127.0.0.1:9/next");

		// With two history entries the first back only calls goBack; once no back step is left,
		// the next one removes the view and reports 218, and after that none is shown, so it
		// returns false.
		assertTrue(tool.webViewBack());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(tool.webViewBack());
		Game.awaitCall("Global.nativeMessage(5, 218, null)");
		assertEquals(null, web.getParent());
		assertFalse(tool.webViewBack());
	}

	@Test
	public void openUrlAsksForAView() {
		tool.openUrl("http://127.0.0.1:9/news");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:9/news"), intent.getData());
	}

	@Test
	public void theAlarmPostsANotificationThatOpensTheGame() throws Exception {
		// Delays are in seconds: 60 gives a trigger near now + 60000 ms, checked to within 1000
		// ms.
		long now = System.currentTimeMillis();
		tool.Notification(60, "Come back");
		tool.Notification(120, "Energy full");
		AlarmManager alarms = (AlarmManager)game.getSystemService(Context.ALARM_SERVICE);
		// A second notification keeps the first alarm and carries its own text.
		Set<String> texts = new HashSet<>();
		// Texts are gathered as a set, so the order the alarms are stored in does not matter.
		for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms())
			texts.add(shadowOf(scheduled.operation).getSavedIntent().getStringExtra("text"));
		assertEquals(new HashSet<>(Arrays.asList("Come back", "Energy full")), texts);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);
		shadowOf(alarms).fireAlarm(alarm);
		// Idling lets the broadcast fired by the alarm be handled and the notification posted.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = (NotificationManager)game.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(game.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
		// The notification clears itself when tapped, and its tap opens mainActivity.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(mainActivity.class.getName(), opens.getComponent().getClassName());
	}

	/** A connected network named as the device names it. */
	private static NetworkInfo network(int type, String name) {
		// The shadow factory takes no type name, so the name is set by reflection.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	@Test
	public void givesTheDeviceFacts() {
		ConnectivityManager connectivity = (ConnectivityManager)game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// No active network gives 0, Wi-Fi 1 and mobile 2.
		assertEquals(0, tool.getNetStatus());
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
		assertEquals(1, tool.getNetStatus());
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
		assertEquals(2, tool.getNetStatus());

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager)game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// Memory is reported in KiB: 512 MiB is 512 × 1024 = 524288.
		assertEquals(524288, tool.getMemoryLeft());
		ShadowStatFs.registerStats("/sdcard/", 2000, 1000, 1000);
		// With Robolectric's 4096-byte blocks, 1000 available blocks are 4096000 bytes, which is
		// 4000 KiB.
		assertEquals(4000, tool.getDeviceLeft());
		assertEquals("1.0", tool.getVersion());
		Locale.setDefault(Locale.US);
		// The locale comes back as language and country joined by an underscore.
		assertEquals("en_US", tool.localLanguage());
		// Compared with whatever the Wi-Fi service reports rather than a fixed address.
		assertEquals(((android.net.wifi.WifiManager)game.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
				.getMacAddress(), tool.getMacAddress());
	}

	@Test
	public void theClipboardGivesBackWhatWasWritten() {
		// Before anything is written, reading gives an empty string, not null.
		assertEquals("", tool.readClipboard());
		tool.writeClipboard("code 42");
		assertEquals("code 42", tool.readClipboard());
	}

	@Test
	public void analyticsRecordsEventsAndGivesParameters() {
		tool.customEvent("level", "3");
		// The MobclickAgent replacement logs each event as "onEvent", its id and its label under
		// its own tag.
		assertEquals("onEvent level 3", ShadowLog.getLogsForTag("MobclickAgent").get(0).msg);
		game.getSharedPreferences(MobclickAgent.PARAMS, Context.MODE_PRIVATE).edit().putString("gift", "on").commit();
		assertEquals("on", tool.getConfigParams("gift"));
		// A key absent from the parameters file reads as an empty string.
		assertEquals("", tool.getConfigParams("none"));
	}

	@Test
	public void theDialogReportsTheButtonClicked() throws Exception {
		tool.showDialog(9, "Title", "Message", new String[] {"Yes", "Later", "No"});
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		// The neutral button is the middle one, "Later", reported as index 1 with code 200 and the
		// dialog id 9.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Game.awaitCall("Global.nativeMessage(9, 200, 1)");
	}

	@Test
	public void exitFinishesTheGameScreen() {
		tool.exit();
		assertTrue(game.isFinishing());
	}
}
