/*
 * Shows a looping frame animation in an ImageView, configured by a plist file. Start parses the
 * file with the nested PlistHandler into an AnimatAttri, then posts a runnable to the Handler that
 * sets the background, builds an AnimationDrawable from the listed images, positions it with
 * padding and starts it. Stop posts the reverse. Start must run before Stop, because Stop reads
 * the attributes that Start parsed. Native init and uninit calls bracket the object's lifetime.
 */
package com.evmemex.flash;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Animated {
	
	private ImageView mAnimated;
	private AnimationDrawable mAdraw;
	/**
	 * Created on the constructing thread, so the view work posted by Start and Stop runs on that
	 * thread's looper.
	 */
	private Handler _handler = new Handler();
	/**
	 * Replaced by each Start call and read by Stop's runnable.
	 */
	private AnimatAttri mAnimat;
	private String mPath;
	
	//native 
	public native int ScaleX(int x);
	public native int ScaleY(int x);
	public native void AnimatedInitJni();
    public native void AnimatedUninitJni();
	
	//Constructor
	public Animated(Context context, ImageView view)
	{
		//native
		AnimatedInitJni();	
		mAnimated = view;
		// Stays hidden until Start's posted runnable makes it visible.
		mAnimated.setVisibility(View.INVISIBLE);		
	}
	
	@Override
    protected void finalize() {
    	AnimatedUninitJni();
    }
	
	//plist key strings
	private static final String ANIMATION_INTERVAL  		= "AnimationInterval";
	private static final String ANIMATION_LOCATION 			= "AnimationLocation-iPhone";
	private static final String ANIMATION_IMAGE    			= "AnimationImage-iPhone";
	private static final String ANIMATION_BG_ALPHA  	    = "AnimationBGAlpha";
	private static final String ANIMATION_BG_IMAGE    	 	= "AnimationBGImage-iPhone";
	private static final String ANIMATION_BG_COLOR    	    = "AnimationBGColor";
	
	public void Start(String name, String dir)
	{
		mAnimat = new AnimatAttri();
		mPath   = dir;
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    // PlistHandler matches localName, which a parser reports only when namespace-aware.
	    spf.setNamespaceAware(true);
	    SAXParser saxParser;
	    try 
	    {
	    	saxParser = spf.newSAXParser();
	        PlistHandler h = new PlistHandler(mAnimat);

	        // The path is a plain concatenation, so dir must end with a separator, for example
	        // "anim/" + "a.plist".
	        saxParser.parse(new File(dir + name), h);
	    } catch (Exception e) {
	        e.printStackTrace();
	        // A parse failure posts nothing, so the view keeps its current state.
	        return;
	    }
	    
	    _handler.post(new Runnable()
		{
			public void run() 
			{
				//Set attributes	
				mAnimated.setVisibility(View.VISIBLE);
				// A background image takes priority over a colour, and a colour over the white
				// default; alpha is applied to the whole view only when an image is used.
				if(mAnimat.bgImage != null)
				{
					mAnimated.setAlpha(mAnimat.bgAlpha / 255f);
					try
					{
						mAnimated.setBackgroundDrawable(Drawable.createFromPath(mPath+mAnimat.bgImage));
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				else if(mAnimat.bgColor.size() >= 3)
				{
					// Uses the first three parsed colour values as red, green and blue, with
					// bgAlpha as the alpha.
					mAnimated.setBackgroundColor(Color.argb(mAnimat.bgAlpha, mAnimat.bgColor.get(0), mAnimat.bgColor.get(1), mAnimat.bgColor.get(2)));
				}
				else 
				{
					mAnimated.setBackgroundColor(Color.argb(mAnimat.bgAlpha, 255,255,255));
				}
				
				// A fresh drawable is built on every Start, so frames from an earlier run are not
				// kept.
				mAdraw = new AnimationDrawable();
				mAnimated.setImageDrawable(mAdraw);									
				
				try{
					for(int i = 0; i < mAnimat.images.size(); i++)
					{
						// Every frame shows for the same duration, the parsed interval in
						// milliseconds.
						mAdraw.addFrame(Drawable.createFromPath(mPath+mAnimat.images.get(i)), mAnimat.interval);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				mAdraw.setOneShot(false);
				
				// Location values are read in plist order as x, y, width, height; with fewer than
				// four, the padding is left unchanged.
				if(mAnimat.location.size() >= 4)
				{
					int x 	  = ScaleX(mAnimat.location.get(0)); //origin x
					int w 	  = ScaleX(mAnimat.location.get(2)); //width
					int y 	  = ScaleY(mAnimat.location.get(1));
					int h 	  = ScaleY(mAnimat.location.get(3));
					
					// A negative origin centres the image, for example a view width of 480 and w
					// of 200 give x = 140.
					if(x < 0) 
						x = (Global.gView.getWidth() - w)/2;
					if(y < 0)
						y = (Global.gView.getHeight() - h)/2;
						
					// The padding confines the image to the rectangle; continuing the example,
					// right padding is 480 - 140 - 200 = 140.
					mAnimated.setPadding(x, y, Global.gView.getWidth() - x - w, Global.gView.getHeight() - y - h);
				}	
				
				mAdraw.start();
			}
		});
	}
 
	public void Stop()
	{
		_handler.post(new Runnable()
		{
			public void run() 
			{
				// Only an image background is cleared, so a colour background stays set on the
				// hidden view.
				if(mAnimat.bgImage != null)
				{
					mAnimated.setBackgroundDrawable(null);
				}
				mAnimated.setImageDrawable(null);
				mAnimated.setVisibility(View.INVISIBLE);
				if(mAdraw != null)
					 mAdraw.stop();
				mAdraw = null;
			}
		});	
	}

	/**
	 * Tracks whether a key or string element is open. It keeps the text of the most recent key and
	 * routes each string's text to the AnimatAttri field named by that key.
	 */
	class PlistHandler extends DefaultHandler {
		private boolean keyElement, stringElement;
		private AnimatAttri mAttri ;
		private String key;
		
		public PlistHandler(AnimatAttri attri)  
		{
			keyElement = false;
			stringElement = false;
			mAttri        = attri;
		}

		@Override
		public void startElement(String uri, String localName, String name,
		        Attributes attributes) throws SAXException {
		    
			if("key".equals(localName)) 
				keyElement = true;

			if("string".equals(localName))
				stringElement = true;

		}
		
		@Override
		public void characters(char[] ch, int start, int length)
		        throws SAXException {
			if(length > 0)
			{
			   String s = new String(ch, start, length);
			   
			   if(keyElement)
				   key = s;
			   
			   if(stringElement)
			   {
				   // Keys with list fields append one value per string element, so repeated
				   // strings under one key build up location, images or colour.
				   if(key.contentEquals(ANIMATION_INTERVAL))
				   {
					   // Seconds become milliseconds, so "0.1" gives 100.
					   mAttri.interval = (int)(Float.parseFloat(s)*1000);
				   }
				   else if(key.contentEquals(ANIMATION_LOCATION))
				   {
					   mAttri.location.add(Integer.parseInt(s));
				   }
				   else if(key.contentEquals(ANIMATION_IMAGE))
				   {
					   mAttri.images.add(s);
				   }
				   else if(key.contentEquals(ANIMATION_BG_ALPHA))
				   {
					   // Scales a 0 to 1 fraction to 0 to 255, truncating, so "0.5" gives 127.
					   mAttri.bgAlpha = (int)(Float.parseFloat(s)*255);
				   }
				   else if(key.contentEquals(ANIMATION_BG_IMAGE))
				   {
					   mAttri.bgImage = s;
				   }else if(key.contentEquals(ANIMATION_BG_COLOR))
				   {
					   // Each colour component is scaled the same way, so "1.0" gives 255.
					   mAttri.bgColor.add((int)(Float.parseFloat(s)*255));
				   }
			   }
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
		        throws SAXException {
		    if("key".equals(localName))
		    	keyElement = false;
		    
			if("string".equals(localName))
				stringElement = false;
		}
	}
	
	/**
	 * Holds the parsed values; without matching keys it keeps zero interval, zero alpha, no
	 * background image and empty lists.
	 */
	class AnimatAttri
	{
		public AnimatAttri()
		{
			interval = 0;
			location = new ArrayList<Integer>();
			images   = new ArrayList<String>();
			bgAlpha  = 0;
			bgImage  = null;
			bgColor  = new ArrayList<Integer>(); 
		}
		public int  interval;
		public List<Integer> location;
		public List<String> images;
		public int bgAlpha;
		public String bgImage;
		public List<Integer> bgColor;
		
	}
}
