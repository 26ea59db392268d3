package com.evmerio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * SDK 提供主体类，管理各种接口
 * 请参考framework中的设计，每次添加接口的话，请添加到对应的类中（详细请参考接口注释），类具体实现在framework中的实现类<br>
 * 具体每个接口使用方式，有具体插件的代码实现进行实现<br>
 * 注意：请不要修改接口定义，如果有问题或者确实想要修改才可以添加新的接口
 */
public interface ISdkManager
{

	public static final String META_KEY_CHANNEL = "sdkmng_prod_channel";

	public static final int	AD_TYPE_UNKNOWN		= 0;
	public static final int	AD_TYPE_POPUP		= 1;
	public static final int	AD_TYPE_OFFERWALL	= 2;
	public static final int	AD_TYPE_LOOPME		= 3;

	public static final int	SCREEN_ORIENTATION_LANDSCAPE	= 0;
	public static final int	SCREEN_ORIENTATION_PORTRAIT		= 1;

	
	/**
	 * @return 取得本类构造时候传入进去的上下文
	 */
	Context getContext();

	/**
	 * 注册一个观察对象
	 */
	void registerObserver(ISdkObserver observer);

	/**
	 * 删除一个观察对象
	 */
	void unregisterObserver(ISdkObserver observer);

	/**
	 * 是否处于调试状态，该方法不建议子类重写
	 */
	boolean isDebuggable();

	/**
	 * 设置是否处于调试状态
	 */
	void setDebuggable(boolean isDebuggable);

	/**
	 * @return 返回屏幕的横竖屏状态，返回值为 {@link #SCREEN_ORIENTATION_LANDSCAPE} or {@link #SCREEN_ORIENTATION_PORTRAIT}
	 */
	int getOrientation();

	/**
	 * @param orientation 设置屏幕的横竖屏，可设置值{@link #SCREEN_ORIENTATION_LANDSCAPE} or {@link #SCREEN_ORIENTATION_PORTRAIT}
	 */
	void setOrientation(int orientation);

	/**
	 * 添加一个插件进来，插件的方法应该都在插件内执行
	 */
	void addPlugin(ISdkPlugin plugin);

	/**
	 * 该方法的回调应该等同于Activity中的onCreate。<br>
	 * 调用此方式之前需要先调用 {@link #addPlugin}
	 */
	void onCreate();

	/**
	 * 该方法的回调应该等同于Activity中的onDestroy。<br>
	 * 调用此方式之前需要先调用 {@link #addPlugin}
	 */
	void onDestroy();

	/**
	 * 该方法的回调应该等同于Activity中的onStart。<br>
	 * 调用此方式之前需要先调用 {@link #addPlugin}
	 */
	void onStart();

	/**
	 * 该方法的回调应该等同于Activity中的onStop。<br>
	 * 调用此方式之前需要先调用 {@link #addPlugin}
	 */
	void onStop();

	/**
	 * 该方法的回调应该等同于Activity中的onResume。<br>
	 * 调用此方式之前需要先调用 {@link #addPlugin}
	 */
	void onActivityResume(Activity activity);

	/**
	 * 该方法的回调应该等同于Activity中的onPause。<br>
	 * 调用此方式之前需要先调用 {@link #addPlugin}
	 */
	void onActivityPause(Activity activity);

	/**
	 * 该方法的回调应该等同于Activity中的onActivityResult。<br>
	 * 调用此方式之前需要先调用 {@link #addPlugin}
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * 打印日志
	 */
	void log(String logMsg);

	/**
	 * 显示广告
	 */
	void showAd(int adType);

	/**
	 * 统计一个事件
	 */
	void onEvent(String eventName, Map<String, Object> parms);

	/**
	 * 初始化支付插件
	 */
	void initGooglePay(String googlePayBase64Key);
	
	/**
	 * 获取Gp key
	 */
	String getGpBase64Key();

	/**
	 * 进行支付
	 */
	@Deprecated
	void pay(String cp, String productID, String priceM, String productName, String extInfo);

	/**
	 * 进行支付
	 * 
	 * @param extInfo
	 *            建议给出游戏id
	 */
	void pay(String orderId, String productID, Double price, String currencyType, String productName, Double virtualCoinCount, String payType, String extInfo);

	/**
	 * 表示主工程同意安卓服务器验证订单，如需验证订单必须在客户端先调用本方法，再由安卓服务器验证订单
	 */
	void acknowledgePayOrder();

	/**
	 * 注册登录
	 */
	ISdkAccount initAccount(String uid);

	/**
	 * 根据名字获取meta值
	 */
	String getMetaValue(String metaName);

	/**
	 * 根据名字获取meta整形值
	 */
	int getMetaIntValue(String metaName);
	
	/**
	 * @return SDK观察者对象
	 */
	ISdkObserver getSdkObserver();

}
