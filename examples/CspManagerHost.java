/*
 * Runs the CSP manager service under Robolectric with no device. start puts a cert installer stub
 * behind the shadow application's bind, sends the boot broadcast, builds the service from the
 * Intent that boot queued, and returns its binder. installCerts loads PEM files into the same
 * stub. In run, certificates are installed before start, and every request file then goes through
 * one binder in the order given. The test classes beside this one call start in their setup to get
 * the same wiring.
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zalvidor.emdk.mxframework.FrameworkStub;
import com.zalvidor.emdk.proxyframework.CertInstallerServiceStub;
import com.zalvidor.emdk.proxyframework.ICertInstallerService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * The Android host's part, under Robolectric: hands the cert installer to the Intent that
 * CertInstallerBinder binds, boots, creates and binds the service that the boot started, and calls
 * it as the MX framework, printing each reply.
 * mvn -q test -Dtest=CspManagerHost -Drequest=FILE[,FILE...] [-Dcerts=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class CspManagerHost {
	static final String MX_FRAMEWORK = "com.zalvidor.emdk.mxframework";

	static FrameworkStub start(CertInstallerServiceStub certInstaller) {
		Application app = RuntimeEnvironment.getApplication();
		// Makes any bind to the cert installer's action, limited to its package, connect to this
		// stub. It is set before the broadcast and service creation below so that a bind made
		// during either one gets the stub.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ICertInstallerService.class.getName()).setPackage("com.zalvidor.emdk.proxyframework"),
				new ComponentName("com.zalvidor.emdk.proxyframework", CertInstallerServiceStub.class.getName()), certInstaller);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the queued main-looper work so the broadcast reaches its receivers before the
		// started-services queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Removes the oldest queued start from the queue, so later reads of the queue in tests see
		// only the starts that follow it.
		Intent started = shadowOf(app).getNextStartedService();
		if (started == null) {
			throw new IllegalStateException("BOOT_COMPLETED started no service");
		}
		MxCSPManagerService service = Robolectric.buildService(MxCSPManagerService.class, started).create().get();
		// This uid, given the framework's package name on the next line, makes binder calls look
		// as if they come from the MX framework. A test that sets another uid afterwards gets
		// refusals.
		ShadowBinder.setCallingUid(12345);
		shadowOf(app.getPackageManager()).setNameForUid(12345, MX_FRAMEWORK);
		// onBind receives the same Intent that created the service.
		return (FrameworkStub) service.onBind(started);
	}

	/** DIR/trusted/ALIAS.pem go to the trusted store, DIR/keystore/ALIAS.pem to the key store. */
	static void installCerts(CertInstallerServiceStub certInstaller, String dir) throws IOException {
		for (String store : new String[] { "trusted", "keystore" }) {
			// listFiles gives null for a missing subfolder, so a certs directory with only one of
			// the two folders still works.
			File[] files = new File(dir, store).listFiles((folder, name) -> name.endsWith(".pem"));
			for (File pem : files == null ? new File[0] : files) {
				// Only a trailing .pem is stripped, so a file named ca.pem installs under the
				// alias ca.
				String alias = pem.getName().replaceFirst("\\.pem$", "");
				byte[] data = Files.readAllBytes(pem.toPath());
				boolean installed = store.equals("trusted") ? certInstaller.installCertificate(alias, data, "TrustedStore")
						: certInstaller.installKeyStoreCertificate(alias, data);
				System.out.println((installed ? "installed " : "refused ") + store + "/" + pem.getName());
			}
		}
	}

	@Test
	public void run() throws Exception {
		CertInstallerServiceStub certInstaller = new CertInstallerServiceStub();
		if (System.getProperty("certs") != null) {
			installCerts(certInstaller, System.getProperty("certs"));
		}
		FrameworkStub binder = start(certInstaller);
		// The request property must be set. It is split on commas, so a.xml,b.xml sends two
		// requests in that order, each with an empty map.
		for (String file : System.getProperty("request").split(",")) {
			String request = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
			System.out.println(binder.invokeWithParams(request, new HashMap()));
		}
	}
}
