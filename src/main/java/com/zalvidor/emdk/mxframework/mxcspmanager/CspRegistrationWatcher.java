/*
 * Starts the CSP service named in a CspMgr request and later checks a CSP list for it. registerCsp
 * reads the first CspMgr characteristic into target (characteristic, package, class), starts that
 * component if package and class are present, then blocks for 20 seconds so the CSP can register.
 * resolveResult depends on target having been filled by an earlier registerCsp call. It returns
 * the request as it stands when all three values occur in the list, and otherwise a CspMgr
 * time-out error naming target[0].
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.ProfileUtils;

public class CspRegistrationWatcher
{
	/**
	 * Index 0 holds the characteristic, 1 the package and 2 the class; each stays null until
	 * registerCsp sets it.
	 */
	String[] target = new String[3];
	private final long timeoutMillis = 20000L;

	protected CspRegistrationWatcher(Context context)
	{
		this.context = context;
	}

	// Returns request unchanged if the stored CSP list contains the target, else a time-out error
	String resolveResult(String request, String cspList) {
		XmlDocument requestDoc = new XmlDocument(
				request);
		boolean found = true;
		if (target.length != 3 || target[0] == null || target[1] == null
				|| target[2] == null) {
			found = false;
		} else if (!cspList.contains(target[0]) || !cspList.contains(target[1])
				|| !cspList.contains(target[2])) {
			found = false;
		} else {
			Log.d("MxCSPManagerService", "### Found CSP in database");
		}
		if (!found) {
			request = ProfileUtils.buildFilteredXml(ProfileUtils.queryCharacteristic(
					requestDoc, "CspMgr",
					"CSP registration error"), "CspMgr", "Characteristic",
					target[0], "Time out");
		}
		Log.d("MxCSPManagerService", "### on hold return" + request);
		return request;
	}
 
	public void registerCsp(String request)
	{
		try {
			String[] cspValues = ProfileUtils.getCharacteristicValues(
					new XmlDocument(request), "CspMgr");
			XmlDocument cspDetails = new XmlDocument(
					cspValues[0]);
			target[0] = ProfileUtils.findValueByName(cspDetails,
					"Characteristic");
			target[1] = ProfileUtils.findValueByName(cspDetails,
					"Package");
			target[2] = ProfileUtils.findValueByName(cspDetails,
					"Class");

			// If the package or class is missing, no service is started, but the wait below still
			// happens.
			if (target[2] != null && target[1] != null) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(target[1], target[2]));
				// Start the service based on that component
				context.startService(intent);
			}
			// Give the started CSP time to register itself
			Thread.sleep(timeoutMillis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	Context context;
}
