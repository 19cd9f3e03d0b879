/*
 * Receives binding callbacks for CertInstallerBinder and publishes the service proxy into its
 * static certService field, converting the raw binder with the stub's asInterface on connect.
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalvidor.emdk.proxyframework.CertInstallerServiceStub;

class CertInstallerConnection implements ServiceConnection {
	final CertInstallerBinder binder;

	CertInstallerConnection(CertInstallerBinder certInstallerBinder) {
		super();
		binder = certInstallerBinder;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		CertInstallerBinder.certService = CertInstallerServiceStub
				.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// From here getCertService() returns null until the service connects again.
		CertInstallerBinder.certService = null;
	}
}
