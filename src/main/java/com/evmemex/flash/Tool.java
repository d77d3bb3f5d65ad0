/*
 * Gives the host app Android services: an in-app web view, browser links, delayed notifications,
 * device and network status, the clipboard, analytics calls and pop-up dialogs. Web view and
 * dialog callbacks go back through Global.gView.nativeMessage, tagged with the id most recently
 * passed to openWeb or showDialog, so each new call replaces the earlier id. The constructor
 * prepares one reusable WebView and calls ToolInitJni, and finalize pairs it with ToolUninitJni.
 */
package com.evmemex.flash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.text.ClipboardManager;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class Tool {
	/**
	 * Event codes sent with objectWeb through nativeMessage.
	 */
	private static final int WEBVIEW_FINISH = 215;
	private static final int WEBVIEW_FAIL = 216;
	private static final int WEBVIEW_REDIRECT = 217;
	private static final int WEBVIEW_CLOSE = 218;

	private static final int POP_BUTTON_CLICK = 200;
	
	private Activity mContext;
	private WebView mWebView;
	private ViewGroup mViewGroup;
	private boolean isWebViewOpen = false;
	private int objectWeb;
	private ClipboardManager mClipboard;
	private Handler mHandler = new Handler();
	private int objectPop;
	class MyWebViewClient extends WebViewClient{
		@Override
		public void onPageFinished(WebView view, String url) {
			Global.Printf.println("onPageFinished:"+url);
			Global.gView.nativeMessage(objectWeb, WEBVIEW_FINISH, null);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Global.Printf.println("onReceivedError:"+errorCode+description+failingUrl);
			Global.gView.nativeMessage(objectWeb, WEBVIEW_FAIL, "ErrorCode="+errorCode+",Error="+description);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Global.Printf.println("shouldOverrideUrlLoading:"+url);
			Global.gView.nativeMessage(objectWeb, WEBVIEW_REDIRECT, url);
			// Reports the URL first, then loads it in this same view and returns true, so followed
			// links stay inside the app's web view.
			view.loadUrl(url);
			return true;
		}
	}
	@SuppressLint("SetJavaScriptEnabled") public Tool(Activity c,ViewGroup main){
		mContext = c; mViewGroup = main;
		mWebView = new WebView(mContext);
		mWebView.setBackgroundColor(0);
		mWebView.setWebViewClient(new MyWebViewClient());
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		mClipboard = (ClipboardManager)c.getSystemService(Context.CLIPBOARD_SERVICE);
		ToolInitJni();
	}
	@Override
	protected void finalize(){
		ToolUninitJni();
	}
	
	public void openWeb(String url,int o){
		objectWeb = o;
		// Every openWeb call reuses the same WebView object and sizes it to fill the parent.
		mViewGroup.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.loadUrl(url);
		isWebViewOpen = true;
	}
	public void closeWeb(){
		mViewGroup.removeView(mWebView);
		isWebViewOpen = false;
	}
	/**
	 * Returns true while the web view is open. It steps back in the view's history or, on the
	 * first page, reports WEBVIEW_CLOSE and removes the view. It returns false when the view is
	 * closed, leaving the back press to the caller.
	 */
	public boolean webViewBack(){
		boolean handled = false;
		if(isWebViewOpen){
			if(mWebView.canGoBack()){
				mWebView.goBack();
			}else{
				Global.gView.nativeMessage(objectWeb, WEBVIEW_CLOSE, null);
				closeWeb();
			}
			handled = true;
		}
		return handled;
	}
	public void openUrl(String url){
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		mContext.startActivity(intent);
	}
	public void Notification(int time,String text){
		AlarmManager am;
		am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		// When the alarm fires, NotiRecevier gets the broadcast with the text in its extras.
		Intent intent = new Intent(mContext,NotiRecevier.class); 
		Bundle bundle = new Bundle();
		bundle.putString("text", text); 
		intent.putExtras(bundle); 
		// Each text gets its own request code, so its alarm and extras are not replaced by another's.
		PendingIntent pi = PendingIntent.getBroadcast(mContext, text.hashCode(), intent, 0);
		// time is in seconds, and the 1000L makes the product a long, so 3000000 seconds gives
		// 3000000000 ms instead of overflowing int.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+time*1000L, pi);
	}
	public String getMacAddress(){
		WifiManager wm;
		wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi;
		wi = wm.getConnectionInfo();
		return wi.getMacAddress();
	}
	public int getNetStatus(){
		ConnectivityManager cm;
		cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 0 means no active network, 1 a network whose type name is wifi in any letter case, and 2
		// any other type.
		int status = 0;
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni == null){
			status = 0;
		}else if(ni.getTypeName().toLowerCase(Locale.ENGLISH).equals("wifi")){
			status = 1;
		}else{
			status = 2;
		}
		return status;
	}
	public int getMemoryLeft(){
		ActivityManager am; ActivityManager.MemoryInfo mi;
		am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// Converts bytes to kilobytes: 1048576 bytes available gives 1024.
		return (int)(mi.availMem / 1024);
	}
	public int getMemoryUse(){
		// totalMemory counts all the heap the runtime holds, including free space within it, in
		// kilobytes.
		return (int)(Runtime.getRuntime().totalMemory() / 1024);
	}
	@SuppressLint("SdCardPath")
	public int getDeviceLeft(){
		StatFs stat;
		stat = new StatFs("/sdcard/");
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Multiplies in long before dividing: 1000 free blocks of 4096 bytes give 4096000 bytes,
		// returned as 4000.
		return (int)(availableBlocks * blockSize / 1024);
	}
	public String getVersion(){
		String versionName = "";
        try {  
            PackageManager pm = mContext.getPackageManager();  
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            versionName = pi.versionName;   
            // A missing or empty version name and a failed lookup all end in the empty string,
            // because versionName starts as "".
            if(versionName == null || versionName.length() <= 0){  
                return "";  
            }  
        } catch (Exception e) {  
            e.printStackTrace(); 
        }
        return versionName;
	}

	public String readClipboard() {
		CharSequence chars = mClipboard.getText();
		// Null clipboard text becomes the empty string.
		return chars!=null?chars.toString():"";
	}

	public void writeClipboard(String str) {
		mClipboard.setText(str);
	}

	public void customEvent(String id,String label) {
		MobclickAgent.onEvent(mContext, id,label);	
	}
	public String getConfigParams(String key) {
		return MobclickAgent.getConfigParams(mContext, key);
	}
	public String localLanguage() {
		// Joins language and country with an underscore, so en and US give en_US.
		return Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry();
	}

	public void showDialog(int o,String title,String msg, String[] button) {
		objectPop = o;
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(msg);
		builder.setTitle(title);
		// Button indexes map 0 to positive, 1 to neutral and 2 to negative, and a click reports
		// that index as a string; entries past the third are ignored.
		if(button.length >= 1){
			builder.setPositiveButton(button[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Global.gView.nativeMessage(objectPop, POP_BUTTON_CLICK, String.valueOf(0));
				}
			});
		}
		if(button.length >= 2){
			builder.setNeutralButton(button[1], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Global.gView.nativeMessage(objectPop, POP_BUTTON_CLICK, String.valueOf(1));
				}
			});
		}
		if(button.length >= 3){
			builder.setNegativeButton(button[2], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Global.gView.nativeMessage(objectPop, POP_BUTTON_CLICK, String.valueOf(2));
				}
			});
		}
		// The dialog is built here but shown through mHandler, which runs the post on the looper
		// of the thread that created this Tool.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				builder.create().show();
			}
		});
	}
	public void exit(){
		mContext.finish();
	}
	public native void ToolInitJni();
	public native void ToolUninitJni();
}
