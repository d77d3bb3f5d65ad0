package com.evmemex.flash;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.alsatra.tentears.uc.R;
import com.evmemex.third.NdCom;

/**
 * Game screen: the engine draws in the glView and reaches the Java services created here, which
 * are kept for the life of the screen.
 */
public class glActivity extends Activity {
	private glView mView;
	Tool mTool;
	Input mInput;
	Media mMedia;
	Download mDownload;
	NdCom mNdCom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gl);
		mView = (glView)findViewById(R.id.glview);
		Global.gView = mView;
		Global.gDpi = getResources().getDisplayMetrics().densityDpi;
		Global.gAnimated = new Animated(this, (ImageView)findViewById(R.id.animated));
		Global.gHttp = new Http();
		Global.gSocket = new Socket();
		mTool = new Tool(this, (ViewGroup)findViewById(R.id.main));
		mInput = new Input(this, (EditText)findViewById(R.id.edit));
		mMedia = new Media();
		mDownload = new Download(this);
		mNdCom = new NdCom(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		mView.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The web view takes the back key first; only when it has nothing open is it the screen's.
		if (keyCode == KeyEvent.KEYCODE_BACK && mTool.webViewBack())
			return true;
		return super.onKeyDown(keyCode, event);
	}
}
