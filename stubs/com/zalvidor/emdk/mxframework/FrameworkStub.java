/*
 * Stand-in for the MX framework's plug-in binder (part of the MX framework, another program):
 * the three calls that the framework makes on a plug-in service such as the CSP manager.
 */
package com.zalvidor.emdk.mxframework;

import android.os.Binder;

import java.util.Map;

public abstract class FrameworkStub extends Binder {
	public abstract String getCodeFor(String request);

	public abstract String invokeWithParams(String request, Map map);

	public abstract String handleRequest(String request);
}
