package com.zalvidor.emdk.mxframework.mxcspmanager;

import java.util.Map;

import com.zalvidor.emdk.mxframework.FrameworkStub;
import com.zalvidor.emdk.xml.AddonServiceManagerStub;
import com.zalvidor.emdk.xml.ProfileUtils;

class CspManagerStub extends FrameworkStub {
	final MxCSPManagerService service;

	CspManagerStub(MxCSPManagerService mxcspmanagerservice) {
		super();
		service = mxcspmanagerservice;
	}

	@Override
	public String getCodeFor(String s) {
		return service.dispatchRequest(s);
	}

	@Override
	public String invokeWithParams(String s, Map map) {
		if (!service.isCallerMxFramework()) {
			AddonServiceManagerStub addonservicemanagerstub = new AddonServiceManagerStub(
					s);
			return ProfileUtils.queryCharacteristic(addonservicemanagerstub,
					"CspMgr", "Caller is Unauthorized").toString();
		} else {
			return service.dispatchRequest(s);
		}
	}

	@Override
	public String handleRequest(String s) {
		return (!service.isCallerMxFramework()) ? s : service
				.dispatchRequest(s);
	}
}
