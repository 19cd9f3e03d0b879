package com.zalvidor.emdk.mxframework.mxcspmanager;

import java.util.Map;

import com.zalvidor.emdk.mxframework.FrameworkStub;
import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.ProfileUtils;

class CspManagerStub extends FrameworkStub {
	final MxCSPManagerService service;

	CspManagerStub(MxCSPManagerService mxcspmanagerservice) {
		super();
		service = mxcspmanagerservice;
	}

	@Override
	public String getCodeFor(String s) {
		return invokeWithParams(s, null);
	}

	@Override
	public String invokeWithParams(String s, Map map) {
		if (!service.isCallerMxFramework()) {
			XmlDocument addonservicemanagerstub = new XmlDocument(
					s);
			return ProfileUtils.queryCharacteristic(addonservicemanagerstub,
					"CspMgr", "Caller is Unauthorized").toString();
		} else {
			return service.routeRequest(s);
		}
	}

	@Override
	public String handleRequest(String s) {
		return (!service.isCallerMxFramework()) ? s : service
				.routeRequest(s);
	}
}
