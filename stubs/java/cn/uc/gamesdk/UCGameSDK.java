/*
 * Stand-in for the UC game SDK (sign-in and billing), which no registry here serves and which is
 * not rebuilt. It answers in the SDK's codes, always later on the main thread as a platform screen
 * would: init 0; login -10 before init, else 0 with a new random session id; the user centre 0
 * once signed in; pay -10 before init, else -500 (the player left the payment screen, unpaid).
 * Nothing here ever answers paid.
 */
package cn.uc.gamesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.UUID;

public class UCGameSDK {
	private static final UCGameSDK sdk = new UCGameSDK();

	private boolean initialised;
	private String sid;

	public static UCGameSDK defaultSDK() {
		return sdk;
	}

	public void initSDK(Context context, UCLogLevel level, boolean debug, GameParamInfo info,
			final UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		post(new Runnable() {
			@Override
			public void run() {
				initialised = true;
				listener.callback(0, "init");
			}
		});
	}

	public void login(Context context, final UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		if (!initialised) {
			answer(listener, -10, "not initialised");
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				sid = UUID.randomUUID().toString();
				listener.callback(0, "login");
			}
		});
	}

	public String getSid() {
		return sid;
	}

	public void enterUserCenter(Context context, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		answer(listener, sid != null ? 0 : -11, null);
	}

	public void pay(Context context, PaymentInfo info, UCCallbackListener<OrderInfo> listener) throws UCCallbackListenerNullException {
		check(listener);
		answer(listener, initialised ? -500 : -10, null);
	}

	private static void check(UCCallbackListener<?> listener) throws UCCallbackListenerNullException {
		if (listener == null)
			throw new UCCallbackListenerNullException();
	}

	private static <T> void answer(final UCCallbackListener<T> listener, final int code, final T data) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.callback(code, data);
			}
		});
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
