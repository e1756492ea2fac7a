/*
 * Holds a public static instance slot; the package-private constructor creates an Android Handler.
 */
package com.obtera.ds.tytanbt;

import android.os.Handler;

public class MainHandler
{
	public static MainHandler instance;
	
	MainHandler()
	{
		new Handler();
	}
}
