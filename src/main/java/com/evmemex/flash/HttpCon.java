/*
 * Runs one HTTP request on its own thread, which the constructor starts. The thread sets the
 * method and headers, writes the optional body, reports the status code, and passes the content
 * length and each received chunk to native code. Events go through Global.gView.httpMessage with
 * this handle: 0 carries the response code, 3 follows each chunk, 1 ends a complete read, and 2
 * ends a failed or short one.
 */
package com.evmemex.flash;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpCon {
	private int mObject;	
	private Thread mThread;
	
	private String urlStr = null;
	private String methodStr = null;
	private String mHeader = null;
	private byte[] mContent = null;
	
	private int size = 0;
	private int readed = 0;

	private void sendMessage(int event, int progress) {
		Global.gView.httpMessage(mObject, event, progress);				
	}

	public HttpCon(int object, String url, String method, final String head, final byte[] content) {
		urlStr = url;
		methodStr = method; 
		mHeader = head;		
		mContent = content;
		mObject = object;
		
		mThread = new Thread() {
			public void run() {
				int readSize = 0;

				byte[] data = new byte[1024 * 4];
				try {										
					Global.Printf.println("Http Load url: " + urlStr);
					
					URL url = new URL(urlStr);
					HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
					urlConn.setConnectTimeout(15000);
					
					// Output is enabled only when there is a body to write after connect().
					if (mContent != null) {
						urlConn.setDoOutput(true);	
					}
					urlConn.setDoInput(true);
					urlConn.setRequestMethod(methodStr);
					
		            if (mHeader != null) {
		            	String[] head = mHeader.split("\r\n");

		                for (int i = 0; i < head.length; i++) {
		            		int indexEnd = head[i].indexOf(": ");
		            		String field = head[i].substring(0, indexEnd);
		            		String value = head[i].substring(indexEnd + 2);		            			            		
		            		
		            		urlConn.setRequestProperty(field, value);
		            	}
		            } else {
		            	Global.Printf.println("Http Load head: null");
		            }					
					     

					urlConn.connect();
					
					if (mContent != null) {
						OutputStream os = urlConn.getOutputStream();
						os.write(mContent);
						os.flush();
						os.close();
					} else {
						Global.Printf.println("Http Load content: null");
					}					 
										
					int code = urlConn.getResponseCode();					
					sendMessage(0, code);
																								
					// The content length is -1 when unknown; the short-read check below then never
					// applies.
					size = urlConn.getContentLength();
					HttpSetSizeJni(mObject, size);
								
					InputStream is = urlConn.getInputStream();
													
					readed = 0;
					while (true) {							        
						readSize = is.read(data);
						if (readSize < 0) {
							break;
						}						
						readed += readSize;
						
						HttpGetDataJni(mObject, data, readSize);						
						
						sendMessage(3, 0);
						sleep(1);																				
					}
					is.close();
					urlConn.disconnect();
						
					// Example: size 1000 with 800 bytes read sends 2; size -1 always sends 1 after
					// a clean read.
					if (readed < size && size > 0) {
						Global.Printf.println("Http Size Error !!");
						sendMessage(2, 0);
					} else {
						sendMessage(1, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMessage(2, 0);
				}			
			}
		};
		mThread.start();			
	}
	
	public native void HttpGetDataJni(int handle, byte[] mPackage, int dataLen);
	public native void HttpSetSizeJni(int handle, int len);
}
