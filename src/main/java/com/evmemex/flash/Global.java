/*
 * Holds static references and settings shared across the app: the debug LogPrinter, the
 * SharedPreferences file name that Download uses for its resume records, and static native entry
 * points.
 */
package com.evmemex.flash;

import android.util.Log;
import android.util.LogPrinter;

public class Global {
    static public glView gView;
    
    static public Animated gAnimated; 
    static public Http gHttp; 
    static public Socket gSocket;
    
    static public LogPrinter Printf = new LogPrinter(Log.DEBUG, "IavaDebug");
    
    static public String preferencesName = "com.evmemex.flash.prefs";

    static public int gDpi;
    
    static public native void init(int width, int height);
    static public native void resume();
    static public native void touchEvent(int i, int x, int y, int ptNums);
    static public native void step();            
    static public native void nativeMessage(int object, int mess, String pData);    
}
