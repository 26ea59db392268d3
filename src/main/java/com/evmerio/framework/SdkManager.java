/*
 * Fans each lifecycle, payment, event and ad call out to a list of plugins in the order they were
 * added. It also holds the state that plugins read back through the manager: context, debug flag,
 * orientation, billing key and observer. A crash plugin is added in the constructor, so it is
 * always first in the list. Broadcast calls reach every plugin, while activity results, logs and
 * ads stop at the first plugin that returns true. Plugins added after onCreate has run do not
 * receive that earlier onCreate.
 */
package com.evmerio.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.evmerio.ISdkAccount;
import com.evmerio.ISdkManager;
import com.evmerio.ISdkObserver;
import com.evmerio.ISdkPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SdkManager implements ISdkManager
{

	protected SdkAccountMgr		mSdkAccountMgr	= null;

	protected SdkObserverMgr	mSdkObserverMgr	= new SdkObserverMgr();

	protected Context			mContext		= null;

	protected List<ISdkPlugin>	mListPlugins	= new ArrayList<ISdkPlugin>();

	protected boolean			mDebuggable		= false;
	protected int				mOrientation	= SCREEN_ORIENTATION_PORTRAIT;

	protected String			mGpBase64key	= "";

	public SdkManager(Context context)
	{
		this.mContext = context;
		this.addPlugin(new PluginCrash());
	}

	@Override
	public Context getContext()
	{
		return this.mContext;
	}

	@Override
	public void registerObserver(ISdkObserver observer)
	{
		this.mSdkObserverMgr.registerObserver(observer);
	}

	@Override
	public void unregisterObserver(ISdkObserver observer)
	{
		this.mSdkObserverMgr.unregisterObserver(observer);
	}

	@Override
	public boolean isDebuggable()
	{
		return this.mDebuggable;
	}

	@Override
	public void setDebuggable(boolean isDebuggable)
	{
		this.mDebuggable = isDebuggable;
	}

	@Override
	public int getOrientation()
	{
		return mOrientation;
	}

	@Override
	public void setOrientation(int orientation)
	{
		// Any other value, such as 2, is ignored and the previous orientation is kept.
		if (orientation == SCREEN_ORIENTATION_LANDSCAPE || orientation == SCREEN_ORIENTATION_PORTRAIT)
		{
			this.mOrientation = orientation;
		}
	}

	@Override
	public void addPlugin(ISdkPlugin plugin)
	{
		if (plugin != null)
		{
			// init runs before the plugin joins the list, so its manager reference is set before
			// any lifecycle call reaches it; null plugins are dropped silently.
			plugin.init(this);
			this.mListPlugins.add(plugin);
		}
	}

	@Override
	public void onCreate()
	{
		for (ISdkPlugin plugin : this.mListPlugins)
		{
			plugin.onCreate();
		}
	}

	@Override
	public void onDestroy()
	{
		for (ISdkPlugin plugin : this.mListPlugins)
		{
			plugin.onDestroy();
		}
	}

	@Override
	public void onStart()
	{
		for (ISdkPlugin plugin : this.mListPlugins)
		{
			plugin.onStart();
		}
	}

	@Override
	public void onStop()
	{
		for (ISdkPlugin plugin : this.mListPlugins)
		{
			plugin.onStop();
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (ISdkPlugin plugin : this.mListPlugins)
		{
			// The first plugin that handles the result ends the loop, so later plugins never see
			// it; false means no plugin claimed it.
			if (plugin.onActivityResult(requestCode, resultCode, data))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void log(String logMsg)
	{
		for (ISdkPlugin plugin : this.mListPlugins)
		{
			if (plugin.onLog(logMsg))
			{
				break;
			}
		}
	}

	@Override
	public void showAd(int adType)
	{
		for (ISdkPlugin plugin : this.mListPlugins)
		{
			if (plugin.onShowAd(adType))
			{
				break;
			}
		}
	}

	@Override
	public String getMetaValue(String metaName)
	{
		String metaValue = null;

		// A null name, a package that cannot be found and a key missing from the manifest metadata
		// all give null.
		if (metaName == null)
			return metaValue;

		ApplicationInfo appInfo;
		try
		{
			appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo != null ? appInfo.metaData : null;
			if (bundle != null)
				metaValue = bundle.getString(metaName);
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return metaValue;
		}

		return metaValue;
	}

	@Override
	public int getMetaIntValue(String metaName)
	{
		int metaIntValue = 0;
		if (metaName == null)
		{
			return metaIntValue;
		}

		ApplicationInfo appInfo;
		try
		{
			appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo != null ? appInfo.metaData : null;
			// Bundle.getInt gives 0 for a missing key or a non-int value, so callers cannot tell a
			// stored 0 from an absent entry.
			if (bundle != null)
				metaIntValue = bundle.getInt(metaName);
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return metaIntValue;
	}

	@Override
	public ISdkObserver getSdkObserver()
	{
		return this.mSdkObserverMgr;
	}

	@Override
	@Deprecated
	public void pay(String cp, String productID, String priceM, String productName, String extInfo)
	{
		for (ISdkPlugin plugin : this.mListPlugins)
		{
			// Every plugin receives the payment; each plugin decides for itself whether to act on
			// it.
			plugin.onPay(cp, productID, priceM, productName, extInfo);
		}
	}

	@Override
	public void pay(String orderId, String productID, Double price, String currencyType, String productName, Double virtualCoinCount, String payType, String extInfo)
	{
		for (ISdkPlugin plugin : this.mListPlugins)
		{
			plugin.onPay(orderId, productID, price, currencyType, productName, virtualCoinCount, payType, extInfo);
		}
	}

	@Override
	public void acknowledgePayOrder()
	{
		for (ISdkPlugin plugin : this.mListPlugins)
		{
			plugin.onAcknowledgePayOrder();
		}
	}

	@Override
	public void initGooglePay(String googlePayBase64Key)
	{
		// Plugins read this through getGpBase64Key during their onCreate, so it has to be set
		// before onCreate is dispatched.
		this.mGpBase64key = googlePayBase64Key;
	}
	
	@Override
	public String getGpBase64Key()
	{
		return this.mGpBase64key;
	}

	@Override
	public ISdkAccount initAccount(String uid)
	{
		// The account manager is created once and then reused; later calls clear its accounts
		// before re-initialising it with the new uid, so accounts do not pile up across logins.
		if (this.mSdkAccountMgr == null)
		{
			this.mSdkAccountMgr = new SdkAccountMgr();
		}
		else
		{
			this.mSdkAccountMgr.removeAll();
		}

		this.mSdkAccountMgr.init(uid, getContext());

		// Each plugin may contribute one account; plugins returning null are skipped, and the
		// returned manager holds whatever was collected.
		for (ISdkPlugin plugin : this.mListPlugins)
		{
			ISdkAccount account = plugin.initUserAccount(uid);
			if (account != null)
			{
				this.mSdkAccountMgr.add(account);
			}
		}

		return this.mSdkAccountMgr;
	}

	@Override
	public void onActivityResume(Activity act)
	{
		for (ISdkPlugin plugin : this.mListPlugins)
		{
			plugin.onActivityResume(act);
		}
	}

	@Override
	public void onActivityPause(Activity act)
	{
		for (ISdkPlugin plugin : this.mListPlugins)
		{
			plugin.onActivityPause(act);
		}
	}

	@Override
	public void onEvent(String eventName, Map<String, Object> parms)
	{
		for (ISdkPlugin plugin : this.mListPlugins)
		{
			plugin.onEvent(eventName, parms);
		}
	}

}
