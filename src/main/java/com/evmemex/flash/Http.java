/*
 * Keeps HttpCon requests keyed by a native object handle. Load starts a request and stores it,
 * Close drops it, and HttpMessage forwards an event to native code only while the handle is still
 * stored, so events for closed handles are dropped. The constructor installs a process-wide cookie
 * manager that accepts all cookies.
 */
package com.evmemex.flash;

import android.util.SparseArray;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class Http {	
	private HttpCon mHttpCon = null;
	private SparseArray<HttpCon> handleMap = new SparseArray<HttpCon>(); 
	
	public Http() {		
		CookieManager cookieManager = new CookieManager(); 
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);
		
		HttpInitJni();
	}

	protected void finalize() {
		HttpUninitJni();
    }

    public void Load(int object, String url, String method, String head, byte[] content) {
		HttpCon http = new HttpCon(object, url, method, head, content);
		// The request thread is already running here; a repeated handle replaces the stored entry.
		handleMap.put(object, http);
    }
    
    public void Close(int object) {
    	HttpCon http = handleMap.get(object);
		if (http != null) {			
			handleMap.remove(object);
		}
    }
    
    public void HttpMessage(int object, int event, int progress) {
    	if (handleMap.get(object) != null) {
    		HttpMessageJni(object, event, progress);
    	}
    }
    
    public native void HttpInitJni();
    public native void HttpMessageJni(int object, int event, int progress);        
    public native void HttpUninitJni();   
}
