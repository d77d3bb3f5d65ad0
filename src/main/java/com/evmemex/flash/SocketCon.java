/*
 * Opens a TCP client connection on a background thread and reports each stage to
 * Global.gView.socketMessage under this object's id: event 1 after connecting, 2 with each chunk
 * read, 3 when the stream ends and 0 on an error. Each data event blocks the reader until
 * markConsumed is called, and once Close has run no further events are sent.
 */
package com.evmemex.flash;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class SocketCon{
	private Socket mClient = null;
	private OutputStream mOutput = null;
	private int mId;
	private String mAddr;
	private int mPort;
	private boolean consumed;
	private boolean isClosed;
	public SocketCon(int id){
		mId = id;
		isClosed = false;
	}
	private void sendMessage(int event,byte[] buf,int len){
		// Close sets this flag, so events raised after closing are dropped, including a failure of
		// the close itself.
		if(!isClosed){
			Global.gView.socketMessage(mId, event, buf, len);			
		}
	}
	public void markConsumed(){
		consumed = true;
	}

	public void Connect(String addr,int p){
		mAddr = addr;
		mPort = p;
		new Thread() {
			@Override
			public void run() {
				try {
					mClient = new Socket(mAddr,mPort);
					// Until this line runs, mOutput is null and Send writes nothing.
					mOutput = mClient.getOutputStream();
					sendMessage(1,null,0);
					InputStream input = mClient.getInputStream();
					byte[] buf = new byte[2048];
					while(null != mClient && mClient.isConnected()){
						int readSize = input.read(buf);
						if(readSize == 0){
							// nothing read, try again
						}else if(readSize < 0){
							break;
						}else{
							// Cleared before the data event, so only a later markConsumed() call ends
							// the wait below. buf is reused by the next read.
							consumed = false;
							sendMessage(2,buf,readSize);
							// wait until the receiver has consumed the buffer
							while(!consumed){
								try {
									sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
					sendMessage(3,null,0);
					Close();
				} catch (Exception e) {
					e.printStackTrace();
					sendMessage(0,null,0);
				}
			}
		}.start();
	}
	public void Send(byte[] buf){
		try {
			if(mOutput != null){
				mOutput.write(buf);
				mOutput.flush();
			}
		} catch (IOException e) {
			sendMessage(0,null,0);
			e.printStackTrace();
		}
	}
	public void Close(){
		isClosed = true;
		try {
			if(null != mClient){
				mClient.shutdownInput();
				mClient.shutdownOutput();
				mClient.close();
			}
		} catch (IOException e) {
			sendMessage(0,null,0);
			e.printStackTrace();
		}
	}
}
