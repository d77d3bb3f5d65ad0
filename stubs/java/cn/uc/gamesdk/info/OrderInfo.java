/* Stand-in for the UC game SDK's paid order; see cn.uc.gamesdk.UCGameSDK, which never makes one. */
package cn.uc.gamesdk.info;

public class OrderInfo {
	private String orderId;

	public String getOrderId() {
		return orderId;
	}
}
