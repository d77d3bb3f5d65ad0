/*
 * Checks Media's wrapper around MediaPlayer under Robolectric's player shadow, where only the
 * registered path can be opened. Positions are in milliseconds and volume is out of 1000, so 500
 * gives 0.5. When the player reaches its end, the engine gets MediaCompletJni with the id passed
 * to Open. Players that failed or were closed answer every call without effect.
 */
package com.evmemex.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private Media media;

	@Before
	public void start() {
		media = Game.start().mMedia;
		// What the device would know of the file: it lasts one second and prepares at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/tenyears/a.ogg"), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void playsAndTellsTheEngineWhenItEnds() throws Exception {
		// The returned player is the handle that every later call takes.
		MediaPlayer player = media.Open(7, "/sdcard/tenyears/a.ogg");
		assertNotNull(player);
		assertEquals(1000, media.GetDuration(player));
		// 200 is the start position, as GetPosition confirms.
		media.Play(player, 200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(media.IsPlaying(player));
		assertEquals(200, media.GetPosition(player));
		media.SetVolume(player, 500);
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.001f);
		media.Pause(player);
		assertFalse(media.IsPlaying(player));
		media.Rewind(player);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, media.GetPosition(player));
		media.Resume(player);
		// Advancing a second of looper time lets the one-second file reach its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Game.awaitCall("Media.MediaCompletJni(7)");
	}

	@Test
	public void aPlayerThatFailedOrClosedDoesNothing() {
		// An unregistered path cannot be prepared, so Open gives null.
		assertNull(media.Open(8, "/sdcard/tenyears/missing.ogg"));

		MediaPlayer failed = media.Open(9, "/sdcard/tenyears/a.ogg");
		// As the device reports an error: its release() drops the other listeners, so no end follows.
		MediaPlayer.OnErrorListener onError = ReflectionHelpers.getField(shadowOf(failed), "errorListener");
		onError.onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		MediaPlayer closed = media.Open(10, "/sdcard/tenyears/a.ogg");
		media.Close(closed);
		// For both players Play and Stop do nothing, IsPlaying stays false and the duration reads
		// 0.
		for (MediaPlayer player : new MediaPlayer[] {failed, closed}) {
			media.Play(player, 0);
			media.Stop(player);
			assertFalse(media.IsPlaying(player));
			assertEquals(0, media.GetDuration(player));
		}
	}
}
