package com.zalvidor.emdk.mxframework.mxcspmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.ProfileUtils;

public class CspRegistrationWatcher
{
	String[] target = new String[3];
	private final long timeoutMillis = 20000L;

	protected CspRegistrationWatcher(Context context)
	{
		this.context = context;
	}

	// Returns s unchanged if the stored CSP data s1 contains the target, else a time-out error
	String resolveResult(String s, String s1) {
		XmlDocument addonservicemanagerstub = new XmlDocument(
				s);
		boolean flag = true;
		if (target.length != 3 || target[0] == null || target[1] == null
				|| target[2] == null) {
			flag = false;
		} else if (!s1.contains(target[0]) || !s1.contains(target[1])
				|| !s1.contains(target[2])) {
			flag = false;
		} else {
			Log.d("MxCSPManagerService", "### Found CSP in database");
		}
		if (!flag) {
			s = ProfileUtils.buildFilteredXml(ProfileUtils.queryCharacteristic(
					addonservicemanagerstub, "CspMgr",
					"CSP registration error"), "CspMgr", "Characteristic",
					target[0], "Time out");
		}
		Log.d("MxCSPManagerService", "### on hold return" + s);
		return s;
	}
 
	public void registerCsp(String s)
	{
		try {
			String[] cspValues = ProfileUtils.getCharacteristicValues(
					new XmlDocument(s), "CspMgr");
			XmlDocument addonservicemanagerstub = new XmlDocument(
					cspValues[0]);
			target[0] = ProfileUtils.findValueByName(addonservicemanagerstub,
					"Characteristic");
			target[1] = ProfileUtils.findValueByName(addonservicemanagerstub,
					"Package");
			target[2] = ProfileUtils.findValueByName(addonservicemanagerstub,
					"Class");

			if (target[2] != null && target[1] != null) {
				Intent intent1 = new Intent();
				intent1.setComponent(new ComponentName(target[1], target[2]));
				// Start the service based on that component
				context.startService(intent1);
			}
			// Give the started CSP time to register itself
			Thread.sleep(timeoutMillis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	Context context;
}
