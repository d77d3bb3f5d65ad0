package com.evmemex.flash;

import android.text.Editable;
import android.text.TextWatcher;

class TextInputWraper implements TextWatcher{
	private int bCount = 0;
	@Override	
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		Input.bStr = s.toString();
		bCount = count;
		Global.Printf.println("beforeTextChanged:"+s);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String str = s.toString();
		String msg = null;
		// Removing one character with nothing inserted is sent as "\b". Otherwise only the text
		// past the previous length is sent, which is empty when the text got no longer.
		if(bCount == 1 && count == 0){
			msg = "\b";
		}else{
			if(count > 0){
				msg = str.substring(Math.min(Input.bStr.length(), str.length()));
			}
		}
		Global.gView.onInputEvent(msg);
		Global.Printf.println("onTextChanged:"+s);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	

}
