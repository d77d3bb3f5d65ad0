/*
 * Shows a hidden EditText for text entry on request. The constructor hides the field and the soft
 * keyboard. Open can be called from any thread: it posts to a Handler bound to the constructing
 * thread, which fills the field with a default value, sets its height, shows it and opens the
 * keyboard.
 */
package com.evmemex.flash;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class Input {
	static public String bStr;

	private EditText mEdit;
	private InputMethodManager mImm;
	private TextInputWraper textInputWraper;
	private Handler _handler = new Handler();
	
	public Input(Context context, EditText text) {
		mEdit = text;
		
		mEdit.setVisibility(View.INVISIBLE);
		
		InputInitJni();
		
		mImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		mImm.hideSoftInputFromWindow(text.getWindowToken(), 0);
		
		textInputWraper = new TextInputWraper();
	}

	protected void finalize() {
		InputUninitJni();
    }

	public void Open(final int height, final String defVal, int maxLen, int tag) {		
		_handler.post(new Runnable() {			
			@Override
			public void run() {
				// The listener is detached while the default text is set, so that change does not
				// reach textInputWraper.
				mEdit.removeTextChangedListener(textInputWraper);
				
				mEdit.setText(defVal);
				// Places the cursor after the default text.
				mEdit.setSelection(defVal.length());	
				
				mEdit.addTextChangedListener(textInputWraper);	
				
				mEdit.setVisibility(View.VISIBLE);
				
				mEdit.getLayoutParams().height = height;
				
				mImm.showSoftInput(mEdit, 0);					
			}
		});
	}
	
	public static native void Message(String str);
    public native void InputInitJni();     
    public native void InputUninitJni();     
}
