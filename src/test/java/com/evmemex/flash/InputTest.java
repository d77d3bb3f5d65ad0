/*
 * Opens the input field and checks that each text change is sent to the engine as a difference
 * rather than as the whole text. Appended text is sent as typed. One character removed at the end
 * gives "\b". Removing the first two characters of "abc" gives null, and the old "ab" is never
 * sent.
 */
package com.evmemex.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alsatra.tentears.uc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	@Test
	public void opensTheFieldAndSendsEachChange() throws Exception {
		glActivity game = Game.start();
		EditText edit = (EditText)game.findViewById(R.id.edit);
		// The 60 becomes the field's height, as the assertion below shows.
		game.mInput.Open(60, "ab", 10, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals("ab", edit.getText().toString());
		assertEquals(60, edit.getLayoutParams().height);
		assertTrue(shadowOf((InputMethodManager)game.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

		edit.append("cd");
		Game.awaitCall("Input.Message(cd)");
		edit.getText().delete(3, 4);
		Game.awaitCall("Input.Message(\b)");
		edit.getText().delete(0, 2);
		assertFalse(Game.awaitCall("Input.Message(null)").contains("Input.Message(ab)"));
		// Two characters replaced by one leave the text shorter: nothing past the old length.
		edit.append("ef");
		Game.awaitCall("Input.Message(ef)");
		edit.getText().replace(0, 2, "x");
		Game.awaitCall("Input.Message()");
	}
}
