/*
 * Passes each ISdkObserver callback to every registered observer. registerObserver ignores null
 * and any observer already present by equals. The copy-on-write list lets an observer unregister
 * during a callback without breaking the loop.
 */
package com.evmerio.framework;

import com.evmerio.ISdkObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 把每个回调转发给所有已注册的观察者
 */
public class SdkObserverMgr implements ISdkObserver
{

	private final List<ISdkObserver>	mObservers	= new CopyOnWriteArrayList<ISdkObserver>();

	public void registerObserver(ISdkObserver observer)
	{
		if (observer != null && !mObservers.contains(observer))
		{
			mObservers.add(observer);
		}
	}

	public void unregisterObserver(ISdkObserver observer)
	{
		mObservers.remove(observer);
	}

	@Override
	public void onEarned(String productId, boolean success)
	{
		for (ISdkObserver observer : mObservers)
		{
			observer.onEarned(productId, success);
		}
	}

	@Override
	public void onEarned(PurchaseInfo info)
	{
		for (ISdkObserver observer : mObservers)
		{
			observer.onEarned(info);
		}
	}

}
