/*
 * Startup screen that loads the native library, starts copying assets and waits for the result
 * through a Handler. A negative code shows the message text in a dialog whose button finishes the
 * activity. Code 0 opens glActivity and finishes this one.
 */
package com.evmemex.flash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.alsatra.tentears.uc.R;

public class mainActivity extends Activity {
	private ImageView mBg;
	private Handler mHandler = new Handler(new goCallback());
	private class goCallback implements Handler.Callback{
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what < 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity.this);
				// msg.obj must be a String for negative codes, or this cast throws.
				builder.setMessage((String)msg.obj);  
				builder.setTitle("错误");
				builder.setPositiveButton("退出游戏",new DialogInterface.OnClickListener(){
		        	@Override
					public void onClick(DialogInterface dialog,int which){
		        		dialog.dismiss();
		        		mainActivity.this.finish();
		        	}
		        });
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			if(msg.what == 0){
				mainActivity.this.startActivity(new Intent(mainActivity.this, glActivity.class));
				mainActivity.this.finish();
			}
			// Positive codes pass both checks and are consumed with no effect.
			return true;
		}
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        System.loadLibrary("iavaFlashJni");
        mBg = (ImageView)findViewById(R.id.mBg);
        new Assets(this).Copy(mHandler);
    }
	@Override
	public void onDestroy(){
		mBg.setImageDrawable(null);
		super.onDestroy();
	}
}
