/* Stand-in for the UC game SDK's payment request; see cn.uc.gamesdk.UCGameSDK. */
package cn.uc.gamesdk.info;

public class PaymentInfo {
	private float amount;
	private String customInfo;

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}
}
