/*
 * Checks the plist-driven overlay drawn in the screen's animated ImageView. Each test writes a
 * small plist into a temporary directory and starts it through Global.gAnimated. It then idles the
 * main looper, because Start and Stop do their view work there, and reads back the frames,
 * background, alpha, padding and visibility.
 */
package com.evmemex.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.alsatra.tentears.uc.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimatedTest {
	private String dir;
	private ImageView view;

	@Before
	public void start() throws Exception {
		// Game.start builds the screen, so Global.gAnimated and Global.gView exist and view is the
		// ImageView that Animated was given.
		view = (ImageView)Game.start().findViewById(R.id.animated);
		// The directory ends in a slash because Start takes the directory and the file name
		// separately, and the test joins them as dir + name.
		dir = Files.createTempDirectory("animated").toString() + "/";
		// A real image is copied so that frame and background entries name a file that decodes.
		Files.copy(Paths.get("src/main/assets/tenyears/placeholder.png"), Paths.get(dir + "f.png"),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/** Writes a plist of key and string values, and starts it. */
	private void play(String... entries) throws Exception {
		StringBuilder plist = new StringBuilder("<plist><dict>");
		// Entries starting with "Animation" become keys and everything else becomes a string, so
		// ("AnimationInterval", "0.1") yields <key>AnimationInterval</key><string>0.1</string>.
		// Multi-value entries such as a colour are several strings in a row, not an array.
		for (String entry : entries)
			plist.append(entry.startsWith("Animation") ? "<key>" + entry + "</key>" : "<string>" + entry + "</string>");
		Files.write(Paths.get(dir + "a.plist"), plist.append("</dict></plist>").toString().getBytes());
		Global.gAnimated.Start("a.plist", dir);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsThePlistFramesThenStops() throws Exception {
		play("AnimationInterval", "0.1", "AnimationImage-iPhone", "f.png", "f.png", "AnimationBGAlpha", "0.5",
				"AnimationBGColor", "1.0", "0.5", "0", "AnimationLocation-iPhone", "10", "20", "100", "50");
		assertEquals(View.VISIBLE, view.getVisibility());
		AnimationDrawable frames = (AnimationDrawable)view.getDrawable();
		assertEquals(2, frames.getNumberOfFrames());
		assertEquals(100, frames.getDuration(1));
		assertEquals(Color.argb(127, 255, 127, 0), ((ColorDrawable)view.getBackground()).getColor());
		int width = Global.gView.getWidth(), height = Global.gView.getHeight();
		assertEquals(10, view.getPaddingLeft());
		assertEquals(20, view.getPaddingTop());
		// Right and bottom padding fill the rest of the GL view: width − (10 + 100) and height −
		// (20 + 50).
		assertEquals(width - 110, view.getPaddingRight());
		assertEquals(height - 70, view.getPaddingBottom());

		Global.gAnimated.Stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertNull(view.getDrawable());
	}

	@Test
	public void centresANegativeOriginAndFallsBackToWhiteOrAnImage() throws Exception {
		// An origin of −1, −1 centres the box, e.g. (width − 100) / 2. An alpha with no colour
		// entry falls back to a white background.
		play("AnimationBGAlpha", "1", "AnimationLocation-iPhone", "-1", "-1", "100", "50");
		assertEquals(Color.WHITE, ((ColorDrawable)view.getBackground()).getColor());
		assertEquals((Global.gView.getWidth() - 100) / 2, view.getPaddingLeft());
		assertEquals((Global.gView.getHeight() - 50) / 2, view.getPaddingTop());

		// With a background image, the alpha goes to the view's own alpha and the colour entry
		// does not become the background.
		play("AnimationBGAlpha", "0.5", "AnimationBGImage-iPhone", "f.png", "AnimationBGColor", "1", "0", "0");
		assertEquals(0.5f, view.getAlpha(), 0.01f);
		assertNotNull(view.getBackground());
		assertEquals(false, view.getBackground() instanceof ColorDrawable);
	}

	@Test
	public void aPlistThatDoesNotParseShowsNothing() throws Exception {
		// An unclosed dict does not parse; Start must leave the view invisible rather than fail.
		Files.write(new File(dir + "a.plist").toPath(), "<plist><dict>".getBytes());
		Global.gAnimated.Start("a.plist", dir);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, view.getVisibility());
	}
}
