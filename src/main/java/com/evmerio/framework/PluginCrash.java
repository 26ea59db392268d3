/*
 * Becomes the default uncaught-exception handler in onCreate, keeping the one it replaced, and
 * logs each crash's stack trace through the manager before delegating. onDestroy restores the old
 * handler only if this one is still the default.
 */
package com.evmerio.framework;

import android.util.Log;

/**
 * 捕获未处理的异常，把堆栈交给日志插件链，再交给原来的处理器
 */
public class PluginCrash extends PluginBase implements Thread.UncaughtExceptionHandler
{

	private Thread.UncaughtExceptionHandler	mDefaultHandler	= null;

	@Override
	public void onCreate()
	{
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void onDestroy()
	{
		if (Thread.getDefaultUncaughtExceptionHandler() == this)
		{
			Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		mManager.log(Log.getStackTraceString(ex));
		if (mDefaultHandler != null)
		{
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

}
