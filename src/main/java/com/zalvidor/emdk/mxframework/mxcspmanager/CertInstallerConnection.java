package com.zalvidor.emdk.mxframework.mxcspmanager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalvidor.emdk.proxyframework.AppLockoutServiceStub;

class CertInstallerConnection implements ServiceConnection {
	final CertInstallerBinder binder;

	CertInstallerConnection(CertInstallerBinder certinstallerbinder) {
		super();
		binder = certinstallerbinder;
	}

	@Override
	public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		CertInstallerBinder.certService = AppLockoutServiceStub
				.asInterface2(ibinder);
	}

	@Override
	public void onServiceDisconnected(ComponentName componentname) {
		CertInstallerBinder.certService = null;
	}
}
