/*
 * Refreshes the stored network state on each received broadcast and then re-announces it as a
 * "NetworkState" intent.
 */
package com.smart.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmartInternetConnectionStateChangeReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		SmartUtils.setNetworkStateAvailability(context);
		// Sent only after the state has been refreshed by the call above.
		context.sendBroadcast(new Intent("NetworkState"));
		
		SmartUtils.isNetworkAvailable();
	}
}
