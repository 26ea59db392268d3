/*
 * Contract for a plugin driven by ISdkManager. init hands it the manager; it then receives
 * lifecycle and activity callbacks, two forms of onPay, named events with a parameter map, and
 * initUserAccount, which returns an ISdkAccount for a uid.
 */
package com.evmerio;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

/**
 * 插件接口，每个插件都由 {@link ISdkManager} 管理
 */
public interface ISdkPlugin
{

	void init(ISdkManager manager);

	void onCreate();

	void onDestroy();

	void onStart();

	void onStop();

	void onActivityResume(Activity activity);

	void onActivityPause(Activity activity);

	/**
	 * @return true 表示处理完成，本次事件不再传递到下一个插件
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * @return true 表示处理完成，本次事件不再传递到下一个插件
	 */
	boolean onLog(String logMsg);

	/**
	 * @return true 表示处理完成，本次事件不再传递到下一个插件
	 */
	boolean onShowAd(int adType);

	void onPay(String cp, String productID, String priceM, String productName, String extInfo);

	void onPay(String orderId, String productID, Double price, String currencyType, String productName, Double virtualCoinCount, String payType, String extInfo);

	void onEvent(String eventName, Map<String, Object> parms);

	void onAcknowledgePayOrder();

	ISdkAccount initUserAccount(String uid);

}
