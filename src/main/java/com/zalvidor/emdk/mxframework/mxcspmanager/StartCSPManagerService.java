/*
 * Starts MxCSPManagerService on any broadcast this receiver gets; the incoming intent's action and
 * extras are ignored.
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartCSPManagerService extends BroadcastReceiver {
	public StartCSPManagerService(){}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Names the service class directly, so no intent filter matching is involved.
		Intent service = new Intent(context,MxCSPManagerService.class);
		context.startService(service);						
	}
}
