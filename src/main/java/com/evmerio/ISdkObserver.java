/*
 * Receives purchase results, either as a product id plus a success flag or as a PurchaseInfo
 * record.
 */
package com.evmerio;

/**
 * SDK 观察者，接收支付结果
 */
public interface ISdkObserver
{

	void onEarned(String productId, boolean success);

	void onEarned(PurchaseInfo info);

	public static class PurchaseInfo
	{
		public String	productId;
		public String	orderId;
		public String	extraData;
	}

}
