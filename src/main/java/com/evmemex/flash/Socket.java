/*
 * Keeps up to four SocketCon connections in slots indexed by the sock number from native code.
 * Connect, Send and Close go to the connection in that slot, and socket events are passed to
 * native code through SocketMessageJni. A sock outside 0-3 throws an index exception.
 */
package com.evmemex.flash;

public class Socket {
	private SocketCon[] mSocketCon = new SocketCon[4];
	
	public Socket() {
		SocketInitJni();
	}

	protected void finalize() {
		SocketUninitJni();
    }

    public void Connect(int sock, String name, int port) {
    	// Closes and replaces any connection already in this slot.
    	if (mSocketCon[sock] != null) {
    		mSocketCon[sock].Close();
    	}
    	mSocketCon[sock] = new SocketCon(sock);
    	
    	mSocketCon[sock].Connect(name, port);
    }
    
    public void Send(int sock, byte[] sendData) {
    	mSocketCon[sock].Send(sendData);
    }
    
    public void Close(int sock) {
    	mSocketCon[sock].Close();
    }
        
    public void SocketMessage(int sock, int event, byte[] receive, int receNum) {
    	SocketMessageJni(sock, event, receive, receNum);
    	// After native code has handled an event 2, the slot's connection is marked consumed.
    	if (event == 2) {
	    	mSocketCon[sock].markConsumed();
    	}
    }
               
    public native void SocketInitJni();
    public native void SocketMessageJni(int sock, int event, byte[] receive, int receNum);        
    public native void SocketUninitJni();   
}
