/*
 * Entry points inherited from FrameworkStub that pass requests to MxCSPManagerService.routeRequest
 * only when isCallerMxFramework() accepts the caller. getCodeFor delegates to invokeWithParams
 * with a null map.
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

import java.util.Map;

import com.zalvidor.emdk.mxframework.FrameworkStub;
import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.ProfileUtils;

class CspManagerStub extends FrameworkStub {
	final MxCSPManagerService service;

	CspManagerStub(MxCSPManagerService cspManagerService) {
		super();
		service = cspManagerService;
	}

	@Override
	public String getCodeFor(String request) {
		return invokeWithParams(request, null);
	}

	@Override
	public String invokeWithParams(String request, Map map) {
		if (!service.isCallerMxFramework()) {
			XmlDocument requestDoc = new XmlDocument(
					request);
			// A rejected caller gets the request's CspMgr characteristic carrying an unauthorized
			// message.
			return ProfileUtils.queryCharacteristic(requestDoc,
					"CspMgr", "Caller is Unauthorized").toString();
		} else {
			return service.routeRequest(request);
		}
	}

	@Override
	public String handleRequest(String request) {
		// Unlike invokeWithParams, this returns a rejected caller's request unchanged rather than
		// an error.
		return (!service.isCallerMxFramework()) ? request : service
				.routeRequest(request);
	}
}
