/*
 * Bridges a native game layer to the UC game SDK by turning SDK callbacks into numeric message
 * codes, which it sends through Global.gView.nativeMessage. The constructor starts the native side
 * and then the SDK. Login, enterPlatform and Pay each store the caller's object handle, and the
 * SDK callback later reads that stored handle when it reports back. Every Pay call builds a fresh
 * NdPay. Its own flag stops a cancel report from following a success within that purchase.
 */
package com.evmemex.third;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.evmemex.flash.Global;

import java.util.UUID;

public class NdCom {
	/**
	 * Holds the code of the latest login result, which is then passed to nativeMessage.
	 */
	private int idMessage;
	private Context context;
	/**
	 * Handle that the callbacks read when they fire, not when the call was made. A newer Login or
	 * enterPlatform call overwrites it before an earlier callback arrives.
	 */
	private int object;
	private Handler _handler;
	/**
	 * loginFlag blocks a cancel report after a success within one login attempt. initFlag records
	 * the SDK init result, and the shown code only writes it.
	 */
	private boolean loginFlag, initFlag;

	/**
	 * Message codes sent to the native side. The 8000–8005 range is for login results, and 8006
	 * onward is for the platform and for payments.
	 */
	private static final int LOGIN_SUCCESS = 8000;
	private static final int GUEST_LOGIN_SUCCESS = 8001;
	private static final int GUEST_OFFICIAL_SUCCESS = 8002; 
	private static final int GUEST_OFFICIAL_CANCEL = 8003;
	private static final int LOGIN_CANCEL = 8004;
	private static final int LOGIN_ERROR = 8005;

	private static final int PLATFORM_BACKGROUND = 8006;
	private static final int SESSION_INVALID = 8007;
	private static final int PAY_UNLOGINI= 8008;
	private static final int PAY_ORDERS_PROCESS = 8009;
	private static final int PAY_ERROR = 8010;
	private static final int PAY_CANCEL = 8011;
	private static final int PAY_SUCCESS = 8012;
	private static final int PAY_REQUEST_SUBMITTED = 8013;

	public NdCom(Activity activity) {
		_handler = new Handler();
		context = activity;
		// Runs before SDK init, so the native side is ready before any SDK callback can report to
		// it.
		NdComInitJni();

		try {
			// 设置应用信息
			GameParamInfo gpi = new GameParamInfo();
			gpi.setCpId(751);
			gpi.setGameId(502648);
			gpi.setServerId(1555);
			// 初始化
			UCGameSDK.defaultSDK().initSDK(context, UCLogLevel.ERROR, false,
					gpi, new UCCallbackListener<String>() {
						@Override
						public void callback(int code, String msg) {
							switch (code) {
							// Only code 0 counts as a successful init. Any other code, or an
							// exception thrown below, leaves initFlag false.
							case 0: // success
								initFlag = true;
								break;
							default:
								initFlag = false;
								break;
							}
						}
					});
		} catch (UCCallbackListenerNullException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the native side that the constructor set up, when this object is garbage collected.
	 */
	protected void finalize() {
		NdComUninitJni();
	}

	public String getVersion() {
		return "UC:ANDROID";
	}

	public void Login(int object, boolean isGuest) {
		this.object = object;
		// The login is posted to the Handler, so it runs on the looper of the thread that built
		// this object rather than on the caller's thread.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				// 登陆
				try {
					UCCallbackListener<String> loginCallbackListener = new UCCallbackListener<String>() {
						@Override
						public void callback(int code, String msg) {
							if (code == 0) { // success
								idMessage = LOGIN_SUCCESS;
								loginFlag = true;
							} else if (code == -10) { // not initialized
								idMessage = LOGIN_ERROR;
							} else if (code == -600) { // login screen exited
								// A screen exit that follows a success in the same attempt is
								// ignored, so the native side never gets LOGIN_CANCEL after
								// LOGIN_SUCCESS.
								if (loginFlag)
									return;
								idMessage = LOGIN_CANCEL;
							} else {
								idMessage = LOGIN_ERROR;
							}
							Global.Printf.println(msg);
							Global.gView.nativeMessage(NdCom.this.object, idMessage, null);
						}
					};
					UCGameSDK.defaultSDK().login(context, loginCallbackListener);
					// Resets the flag for each new login request. Without this, a later cancel
					// would be dropped because an older attempt succeeded.
					loginFlag = false;
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns 0 when the SDK has no session id and 2 when it has one. No other value is returned.
	 */
	public int getLoginStatus() {
		String sid = UCGameSDK.defaultSDK().getSid();
		int statusCode;
		if (sid == null)
			statusCode = 0;
		else
			statusCode = 2;
		return statusCode;
	}

	public void guestRegist(final int object) {

	}

	public String getSessionId() {
		return UCGameSDK.defaultSDK().getSid();
	}

	public String getLoginUin() {
		return "0";
	}

	public String getLoginNickName() {
		return "0";
	}

	public void Logout() {

	}

	public void enterApp(int object) {

	}

	public void enterPlatform(final int object) {
		this.object = object;
		try {
			UCGameSDK.defaultSDK().enterUserCenter(context,
					new UCCallbackListener<String>() {
						@Override
						public void callback(int statuscode, String data) {
							switch (statuscode) {
							case 0: // success
								// Only a success status is forwarded, as PLATFORM_BACKGROUND. All
								// other statuses are dropped without telling the native side.
								Global.gView.nativeMessage(NdCom.this.object,
										PLATFORM_BACKGROUND, null);
								break;
							default:
								break;
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void enterBBS() {
	}

	public void share(String desc, String imagePath, String imageDesc) {

	}

	/**
	 * Strips the hyphens from a random UUID, which leaves a 32-character hex string.
	 */
	public String getOrderSerial() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString().replaceAll("-", "");
	}

	public void Pay(final int object, final String custominfo,
			String itemName, String itemDesc, double price,
			double originalPrice, int itemCount, boolean onLine) {
		new NdPay(context, _handler).Pay(object, custominfo, itemName,
				itemDesc, price, originalPrice, itemCount, onLine);
	}

	public void PayForCoin(final int object, final String custominfo,
			String itemName, int needMoney) {
		new NdPay(context, _handler).PayForCoin(object, custominfo, itemName,
				needMoney);
	}

	private native void NdComInitJni();

	private native void NdComUninitJni();

	private native int NdComGetAppID();

	private native String NdComGetAppKey();

	class NdPay {
		private boolean payFlag;
		private int idMessage;
		private Context context;
		private int object;

		public NdPay(Context curcontext, Handler handler) {
			context = curcontext;
		}

		public void PayForCoin(final int object, String custominfo,
				String itemName, int needMoney) {
		}

		public void Pay(final int object, final String custominfo, String itemName,
				String itemDesc, double price, double originalPrice,
				int itemCount, boolean onLine) {
			this.object = object;
			PaymentInfo paymentInfo = new PaymentInfo();
			// The total is computed in double and then narrowed to float. For example, 3 items at
			// 1.5 give 4.5f.
			paymentInfo.setAmount((float)(itemCount*price));
			// The SDK's custom info gets itemDesc. The caller's custominfo goes only to the native
			// messages.
			paymentInfo.setCustomInfo(itemDesc);
			try {
				UCGameSDK.defaultSDK().pay(context, paymentInfo, new UCCallbackListener<OrderInfo>() {
					@Override
					public void callback(int statudcode, OrderInfo orderInfo) {
						String buf = "";
						switch(statudcode){
							case -10: // not initialized
								buf = "未初始化";
								idMessage = PAY_UNLOGINI;
								break;
							case -500: // user left the payment screen
								//订单支付成功或用户退出游戏支付台
								if(payFlag)
									return;
								buf = "购买取消";
								idMessage = PAY_CANCEL;
								break;
							case 0: // success
								if (orderInfo != null) {
									//本次交易的所产生的订单信息
									payFlag = true;
									buf = "购买成功";
									idMessage = PAY_SUCCESS;
									Toast.makeText(context, buf,Toast.LENGTH_SHORT).show();
									// On success, the order id is appended as
									// "custominfo:orderId", and the method returns so that the
									// generic report below is skipped.
									Global.gView.nativeMessage(NdPay.this.object, idMessage, custominfo+":"+orderInfo.getOrderId());
									return;
								} else {
									buf = "购买失败";
									idMessage = PAY_ERROR;
								}
								break;
							default:
								buf = "购买失败";
								idMessage = PAY_ERROR;
								break;
						}
						Toast.makeText(context, buf,Toast.LENGTH_SHORT).show();
						Global.gView.nativeMessage(NdPay.this.object, idMessage, custominfo);
					}
				});
				// PAY_ORDERS_PROCESS is sent as soon as pay() returns, so the native side hears of
				// it before the final result callback arrives.
				payFlag = false;	
				Global.gView.nativeMessage(object, PAY_ORDERS_PROCESS, custominfo);			
			} catch (Exception e) {
				String buf = "购买异常";
				Toast.makeText(context, buf,Toast.LENGTH_SHORT).show();
				Global.gView.nativeMessage(object, PAY_ERROR, custominfo);
			}			
		}
	}
}
