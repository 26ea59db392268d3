/*
 * Gives plugins a do-nothing default for each plugin callback and keeps the manager passed to
 * init, so subclasses override only the events they handle. The protected helpers forward to that
 * manager, so they work only after init, which the manager's addPlugin calls before storing the
 * plugin. Callbacks that return a boolean return false here, which lets the manager pass the event
 * on to the next plugin.
 */
package com.evmerio.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evmerio.ISdkAccount;
import com.evmerio.ISdkManager;
import com.evmerio.ISdkPlugin;

import java.util.Map;

/**
 * 请扩充本类，那么本类需要实现 {@link ISdkPlugin}每个方法 <br>
 * 注意：如果有需要扩充本类的方法或者变量，请继承本类<br>
 * 
 */
public class PluginBase implements ISdkPlugin
{

	/**
	 * 请扩充下面的变量，如果有需要，请不要将其设置私有，以方便其他插件使用
	 */
	protected ISdkManager	mManager	= null;

	public PluginBase()
	{
	}

	/**
	 * @param clazzForRequire 传递进来的类名，传入此参数可以使得该插件只在特定条件下使用，如果传进来的类不存在，则抛异常
	 * @throws ClassNotFoundException 找不到指定的类
	 */
	public PluginBase(String clazzForRequire) throws ClassNotFoundException
	{
		// Only loads the named class to test that it is present; the ClassNotFoundException
		// escapes the constructor, so the plugin cannot be built where that dependency is absent.
		Class.forName(clazzForRequire);
	}

	@Override
	public void init(ISdkManager manager)
	{
		// Stored for the protected helpers below; until this runs they would dereference a null
		// manager.
		this.mManager = manager;
	}

	@Override
	public void onCreate()
	{
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onActivityResume(Activity activity)
	{
	}

	@Override
	public void onActivityPause(Activity activity)
	{
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// false means not handled, so the manager keeps offering the result to later plugins.
		return false;
	}

	/**
	 * 打印日志
	 * 
	 * @return true  表示处理完成，本次事件不再传递到下一个插件
	 */
	@Override
	public boolean onLog(String logMsg)
	{
		return false;
	}

	@Override
	public boolean onShowAd(int adType)
	{
		return false;
	}
	
	/**
	 * 判断是否处于debug模式
	 */
	protected boolean isDebuggable()
	{
		return mManager.isDebuggable();
	}

	/**
	 * @return the current activity orientation. Possible return value: {@link ISdkManager#SCREEN_ORIENTATION_LANDSCAPE}
	 *         or {@link ISdkManager#SCREEN_ORIENTATION_PORTRAIT}
	 */
	protected int getOrientation()
	{
		return mManager.getOrientation();
	}

	/**
	 * 根据key获取 meta string的value
	 */
	protected String getMetaValue(String key)
	{
		return mManager.getMetaValue(key);
	}

	/**
	 * 根据key获取 meta value
	 */
	protected int getMetaIntValue(String key)
	{
		return mManager.getMetaIntValue(key);
	}

	/**
	 * @return Returns the base android context.
	 */
	protected Context getContext()
	{
		return mManager.getContext();
	}

	@Override
	public void onPay(String cp, String productID, String priceM, String productName, String extInfo)
	{

	}

	@Override
	public void onPay(String orderId, String productID, Double price, String currencyType, String productName, Double virtualCoinCount, String payType, String extInfo)
	{

	}

	@Override
	public void onEvent(String eventName, Map<String, Object> parms)
	{

	}

	@Override
	public void onAcknowledgePayOrder()
	{
	}

	@Override
	public ISdkAccount initUserAccount(String uid)
	{
		return null;
	}

}
