/*
 * Wraps MediaPlayer instances for native code, mapping each player to the handle given to Open.
 * Each control method first checks that the player is still in the map, so calls on a null, closed
 * or failed player do nothing and the getters return false or 0. Close and the error listener
 * release the player and remove it from the map, and completion reports the stored handle through
 * Global.gView.mediaMessage.
 */
package com.evmemex.flash;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;

import java.util.HashMap;

public class Media {
	private HashMap<MediaPlayer, Integer> handleMap = new HashMap<MediaPlayer, Integer> ();
	
	public Media() {
		MediaInitJni();
    }

	protected void finalize() {
		MediaUninitJni();
    }
	
	private boolean isValid(MediaPlayer mPlayer) {
		if (mPlayer == null || handleMap.containsKey(mPlayer) == false) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Prepares synchronously. On any failure the player is released, nothing is stored and null is
	 * returned.
	 */
	public MediaPlayer Open(final int mediaHandle, String name) {
		MediaPlayer mPlayer = new MediaPlayer();

		try {
		    mPlayer.reset();
		    
		    mPlayer.setDataSource(name);
		    
		    mPlayer.prepare();
		    
		} catch (Exception e) {
			e.printStackTrace();
			mPlayer.release();
			
			return null;
		}
	
		mPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {			
			}        
		});
		
		mPlayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener(){
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
														
			}
		});
		
		mPlayer.setOnErrorListener(new OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Releases the failed player and drops it from the map, so later calls with it are
				// ignored.
				mp.release();
				handleMap.remove(mp);
								
				return false;
			}			
		});
		
		mPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Global.gView.mediaMessage(handleMap.get(mp));				
			}
		});
	    
	    // The player is stored only after preparing succeeds.
	    handleMap.put(mPlayer, mediaHandle);
	    return mPlayer;
	}
	
    public void Close(MediaPlayer mPlayer){
    	if (isValid(mPlayer)) {
			mPlayer.release();
			handleMap.remove(mPlayer);
    	}
    }
	
    public void Play(MediaPlayer mPlayer, int time){
		if (isValid(mPlayer)) {		
			mPlayer.start();
			// Starts playback, then seeks to time in milliseconds.
			mPlayer.seekTo(time);	
		}
    }
    
    public void Pause(MediaPlayer mPlayer){
    	if (isValid(mPlayer)) {
    		mPlayer.pause();
    	}
    }
    
    public void Resume(MediaPlayer mPlayer){
    	if (isValid(mPlayer)) {
    		mPlayer.start();
    	}
    }

    public void Stop(MediaPlayer mPlayer){
		if (isValid(mPlayer)) {
			mPlayer.stop();
		}
    }
    
    public void Rewind(MediaPlayer mPlayer){
		if (isValid(mPlayer)) {
			mPlayer.seekTo(0);
		}
    }
    
    public boolean IsPlaying(MediaPlayer mPlayer){
		if (isValid(mPlayer)) {
			return mPlayer.isPlaying();
		} else {
			return false;
		}
    }
    
    public int GetDuration(MediaPlayer mPlayer){
		if (isValid(mPlayer)) {
			return mPlayer.getDuration();
		}else {
			return 0;
		}
    }
    
    public int GetPosition(MediaPlayer mPlayer){
		if (isValid(mPlayer)) {
			return mPlayer.getCurrentPosition();	
		}else {
			return 0;
		}
    }
    
    public void SetVolume(MediaPlayer mPlayer, int value){
		if (isValid(mPlayer)) {
			// The value is in thousandths: 1000 gives full volume 1.0 and 500 gives 0.5, the same
			// for both channels.
			float fValue = value / 1000f;
			
			mPlayer.setVolume(fValue, fValue);
		}
    }
        
    public static native void MediaCompletJni(int mediaHandle);
    
    public native void MediaInitJni();    
    public native void MediaUninitJni();    
}
