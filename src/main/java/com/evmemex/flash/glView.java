/*
 * Hosts the engine on a GL surface. The renderer calls Global.init once with the first surface
 * size, Global.resume on each later surface creation, and Global.step once per frame. Touches and
 * messages arriving from other threads are copied into final values and queued with queueEvent, so
 * every engine call made here runs on the GL thread, in the order it was queued. isRunning follows
 * the activity's pause and resume.
 */
package com.evmemex.flash;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's surface. The engine is not thread-safe, so everything that reaches it from other
 * threads is queued onto the GL thread here.
 */
public class glView extends GLSurfaceView {
	/** True between onResume and onPause. */
	public boolean isRunning = false;
	/**
	 * Read and written only on the GL thread by the renderer; stays false until the first
	 * onSurfaceChanged.
	 */
	private boolean isInit = false;

	public glView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				// A surface created after the first one replaces a lost one.
				if (isInit)
					Global.resume();
			}
			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				// onSurfaceChanged also fires on later size changes, but those sizes are not
				// passed on, so the engine keeps the first width and height.
				if (!isInit) {
					isInit = true;
					Global.init(width, height);
				}
			}
			@Override
			public void onDrawFrame(GL10 gl) {
				Global.step();
			}
		});
	}
	@Override
	public void onPause() {
		isRunning = false;
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		isRunning = true;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Read now because the MotionEvent can be reused once this method returns. x and y belong
		// to the pointer that changed and are truncated, so 12.7 becomes 12.
		final int action = event.getActionMasked();
		final int index = event.getActionIndex();
		final int x = (int)event.getX(index);
		final int y = (int)event.getY(index);
		final int ptNums = event.getPointerCount();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				Global.touchEvent(action, x, y, ptNums);
			}
		});
		// Returning true consumes the down event, so the rest of the gesture is delivered here as
		// well.
		return true;
	}
	public void nativeMessage(final int object, final int mess, final String pData) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				Global.nativeMessage(object, mess, pData);
			}
		});
	}
	public void httpMessage(final int object, final int event, final int progress) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				Global.gHttp.HttpMessage(object, event, progress);
			}
		});
	}
	public void socketMessage(final int sock, final int event, final byte[] buf, final int len) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				Global.gSocket.SocketMessage(sock, event, buf, len);
			}
		});
	}
	public void mediaMessage(final int handle) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				Media.MediaCompletJni(handle);
			}
		});
	}
	public void onInputEvent(final String msg) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				Input.Message(msg);
			}
		});
	}
}
