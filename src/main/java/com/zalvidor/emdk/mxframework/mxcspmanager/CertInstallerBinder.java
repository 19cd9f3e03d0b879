/*
 * Binds to a certificate-installer service in the proxyframework package and keeps the resulting
 * proxy in a static field that the connection callbacks fill. Callers run bind() and then read
 * getCertService(), which stays null until the connection reports the service as connected.
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.zalvidor.emdk.proxyframework.ICertInstallerService;

public class CertInstallerBinder {
	/**
	 * Static, so it is shared by every instance; CertInstallerConnection writes it on connect and
	 * clears it on disconnect.
	 */
	static ICertInstallerService certService = null;
	private static String logTag = "MxCSPManagerService";
	private Context context;
	public CertInstallerBinder(Context context) {
		this.context = context;
		
	}	

	public ICertInstallerService getCertService()
	{
		return certService;
	}
	
	public ServiceConnection connection = new CertInstallerConnection(this);

	private boolean bound = false;

	public boolean bind() {
		boolean flag = false;
		try {
			
			Log.d(logTag, "### Intent name is" + ICertInstallerService.class.getName());
			Log.d(logTag, "### Intent simple name is" + ICertInstallerService.class.getSimpleName());
			// Explicit intent whose action is the interface's class name, limited to that package;
			// BIND_AUTO_CREATE starts the service if needed.
			flag = context.bindService(new Intent(ICertInstallerService.class.getName())
					.setPackage("com.zalvidor.emdk.proxyframework"), connection, Context.BIND_AUTO_CREATE);
			// Set whenever bindService returns without throwing, whatever its result, so unbind()
			// will then call unbindService.
			bound = true;
			Log.d(logTag, "### bind test result " + flag);
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		return flag;
	}

	public void unbind() {
		if (bound) {
			context.unbindService(connection);
			bound = false;
		}
	}
}
