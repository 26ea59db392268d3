/*
 * Holds the current uid and context from init, plus a list of accounts. The uid is null until
 * init. add keeps duplicates, and getAccounts returns the live list, so changes made through it
 * affect this holder.
 */
package com.evmerio.framework;

import android.content.Context;

import com.evmerio.ISdkAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前用户的账号，以及各插件为其建立的账号
 */
public class SdkAccountMgr implements ISdkAccount
{

	private String				mUid		= null;
	private Context				mContext	= null;
	private List<ISdkAccount>	mAccounts	= new ArrayList<ISdkAccount>();

	public void init(String uid, Context context)
	{
		this.mUid = uid;
		this.mContext = context;
	}

	public void add(ISdkAccount account)
	{
		mAccounts.add(account);
	}

	public void removeAll()
	{
		mAccounts.clear();
	}

	public List<ISdkAccount> getAccounts()
	{
		return mAccounts;
	}

	@Override
	public String getUid()
	{
		return mUid;
	}

}
