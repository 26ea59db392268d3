package com.evmerio.payplugin.google_play_billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases owned by the user whose signatures verified.
 */
public class Inventory
{

	private final List<Purchase>	mPurchases	= new ArrayList<Purchase>();

	void addPurchase(Purchase p)
	{
		mPurchases.add(p);
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(mPurchases);
	}

}
