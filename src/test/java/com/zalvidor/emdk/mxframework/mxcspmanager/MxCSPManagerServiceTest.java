/*
 * Tests the CSP manager service as booted by CspManagerHost.start before each test. They cover the
 * boot-time starts, checks on who is calling, version and listing queries, error replies, and the
 * wait-for-register action. Replies are compared as whole strings, so attribute order and the
 * self-closing forms matter. Stored rows are read straight from the SQLite database, and DSD files
 * from a fixed absolute folder on the file system. That folder is shared with CspPluginTest, whose
 * helpers row, HEAD and FOOT are defined here.
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import com.zalvidor.emdk.mxframework.FrameworkStub;
import com.zalvidor.emdk.proxyframework.CertInstallerServiceStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class MxCSPManagerServiceTest {
	/**
	 * Root tags of every request and reply, written without any XML declaration.
	 */
	static final String HEAD = "<wap-provisioningdoc>", FOOT = "</wap-provisioningdoc>";
	/**
	 * An absolute path, so the tests create and empty this folder on the machine that runs them.
	 */
	static final File DSD_DIR = new File("/enterprise/usr/persist/mxframework/dsd");
	/**
	 * Expected listing reply when only the built-in CspMgr row exists. The parm names are in lower
	 * case.
	 */
	static final String CSP_MGR_ROW = HEAD + "<characteristic type=\"CspMgr\"><characteristic type=\"csp-details\">"
			+ "<parm name=\"characteristic\" value=\"CspMgr\"/>"
			+ "<parm name=\"package\" value=\"com.zalvidor.emdk.mxframework.mxcspmanager\"/>"
			+ "<parm name=\"class\" value=\"com.zalvidor.emdk.mxframework.mxcspmanager.MxCSPManagerService\"/>"
			+ "</characteristic></characteristic>" + FOOT;
	/**
	 * The empty parm-query is the slot the service is expected to fill with the version.
	 */
	static final String VERSION_QUERY = HEAD + "<characteristic type=\"CspMgr\"><parm-query name=\"Version\"/></characteristic>" + FOOT;

	final Application app = RuntimeEnvironment.getApplication();
	final CertInstallerServiceStub certInstaller = new CertInstallerServiceStub();
	FrameworkStub binder;

	@Before
	public void boot() {
		binder = CspManagerHost.start(certInstaller);
	}

	String send(String request) {
		return binder.invokeWithParams(request, new HashMap());
	}

	static String dsdAsset() throws Exception {
		StringBuilder text = new StringBuilder();
		// Lines are trimmed and joined, which is the form the service is expected to store and to
		// write back out.
		for (String line : Files.readAllLines(new File("src/main/assets/dsd/CspMgr.dsd").toPath())) {
			text.append(line.trim());
		}
		return text.toString();
	}

	static File staleDsd() throws Exception {
		DSD_DIR.mkdirs();
		// A leftover file that a listing query is expected to delete.
		return Files.write(new File(DSD_DIR, "Stale.dsd").toPath(), "old".getBytes()).toFile();
	}

	@Test
	public void bootCreatesServiceThatBindsCertInstallerAndStartsFramework() {
		// CertInstallerBinder's static field is expected to hold the very stub passed to start.
		assertSame(certInstaller, CertInstallerBinder.certService);
		// start already took the boot-started service, so these are the next two queued starts, in
		// this order.
		assertEquals("com.zalvidor.emdk.proxyframework.ICertInstallerService", shadowOf(app).getNextStartedService().getAction());
		assertEquals(new ComponentName("com.zalvidor.emdk.mxframework", "com.zalvidor.emdk.mxframework.MxFrameworkService"),
				shadowOf(app).getNextStartedService().getComponent());
	}

	@Test
	public void binderRoutesFrameworkCallsAndRefusesOtherCallers() {
		String answer = HEAD + "<characteristic type=\"CspMgr\" version=\"4.2\"><parm name=\"Version\" value=\"1.0.0\"/></characteristic>" + FOOT;
		assertEquals(answer, binder.getCodeFor(VERSION_QUERY));
		assertEquals(answer, binder.handleRequest(VERSION_QUERY));

		// Process.myUid maps to this app's own package, so the caller no longer looks like the MX
		// framework.
		ShadowBinder.setCallingUid(Process.myUid()); // the app's own package, not the MX framework
		// Unauthorized replies put desc before type, and the original characteristic content is
		// kept inside the error.
		String unauthorized = HEAD + "<characteristic-error desc=\"Caller is Unauthorized\" type=\"CspMgr\"><parm-query name=\"Version\"/>"
				+ "</characteristic-error>" + FOOT;
		assertEquals(unauthorized, send(VERSION_QUERY));
		assertEquals(unauthorized, binder.getCodeFor(VERSION_QUERY));
		// handleRequest from an unauthorized caller returns the request unchanged rather than an
		// error.
		assertEquals(VERSION_QUERY, binder.handleRequest(VERSION_QUERY));
	}

	@Test
	public void versionQueryIsAnsweredWithVersionName() {
		assertEquals(HEAD + "<characteristic type=\"CspMgr\" version=\"4.2\"><parm name=\"Version\" value=\"1.0.0\"/></characteristic>" + FOOT,
				send(VERSION_QUERY));
	}

	/** The stored type and DSD text of a CSP's row. */
	static String[] row(String characteristic) {
		// Opens the service's database file directly. The second argument is null and the flags
		// are 0, which opens it for reading and writing.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("cspdata.db").getPath(), null, 0);
		Cursor cursor = database.rawQuery("select type, dsdfile from CSPTABLE where characteristic = ?", new String[] { characteristic });
		String[] row = cursor.moveToFirst() ? new String[] { cursor.getString(0), cursor.getString(1) } : null;
		cursor.close();
		database.close();
		return row;
	}

	@Test
	public void builtInCspIsStoredOnFirstOpen() throws Exception {
		// Any request is enough to open the database and store the built-in row.
		send(VERSION_QUERY);
		assertArrayEquals(new String[] { "BuiltIn", dsdAsset() }, row("CspMgr"));
	}

	@Test
	public void listQueryWritesEachDsdIntoEmptiedFolder() throws Exception {
		File stale = staleDsd();
		assertEquals(CSP_MGR_ROW, send(HEAD + "<characteristic-query type=\"CspMgr\"/>" + FOOT));
		// A listing query first empties the DSD folder, so only files for the current rows remain.
		assertFalse(stale.exists());
		Path dsd = new File(DSD_DIR, "CspMgr.dsd").toPath();
		assertEquals(dsdAsset(), new String(Files.readAllBytes(dsd), StandardCharsets.UTF_8));
		// The copied DSD must not be writable by other users.
		assertFalse(Files.getPosixFilePermissions(dsd).contains(PosixFilePermission.OTHERS_WRITE)); // other apps may only read it
	}

	@Test
	public void listQueryWithoutDsdWritesNoFile() throws Exception {
		staleDsd();
		// The CspMgrNoDSD query gives the same listing, but the folder is left empty, including
		// removal of the stale file.
		assertEquals(CSP_MGR_ROW, send(HEAD + "<characteristic-query type=\"CspMgrNoDSD\"/>" + FOOT));
		assertArrayEquals(new File[0], DSD_DIR.listFiles());
	}

	@Test
	public void errorReplies() {
		// An unsupported version gets an error that keeps that version (5.0 here) and leaves the
		// parm unmarked.
		assertEquals(HEAD + "<characteristic-error type=\"CspMgr\" version=\"5.0\" desc=\"DSD Version is not correct\">"
				+ "<parm name=\"CspAction\" value=\"1\"/></characteristic-error>" + FOOT,
				send(HEAD + "<characteristic type=\"CspMgr\" version=\"5.0\"><parm name=\"CspAction\" value=\"1\"/></characteristic>" + FOOT));

		String details = "<characteristic type=\"csp-details\"><parm name=\"Characteristic\" value=\"Acme\"/></characteristic>";
		// An unknown action marks the CspAction parm, and csp-details is copied unchanged into the
		// error.
		assertEquals(HEAD + "<characteristic-error type=\"CspMgr\" version=\"4.2\" desc=\"CSP registration error\">"
				+ "<parm-error name=\"CspAction\" value=\"9\" desc=\"Not supported Action\"/>" + details + "</characteristic-error>" + FOOT,
				send(HEAD + "<characteristic type=\"CspMgr\"><parm name=\"CspAction\" value=\"9\"/>" + details + "</characteristic>" + FOOT));

		assertEquals(error("CSP Error", "No action or illegal action"),
				send(HEAD + "<characteristic type=\"CspMgr\">" + details + "</characteristic>" + FOOT));
		assertEquals(error("Query Error", "Not Found"), send(HEAD + "<characteristic-query type=\"Other\"/>" + FOOT));
		// Unparsable input gets the same text as both desc and reason.
		assertEquals(error("CSP MGR Input Error", "CSP MGR Input Error"), send("<wap-provisioningdoc><characteristic"));
	}

	static String error(String desc, String reason) {
		return HEAD + "<characteristic-error desc=\"" + desc + "\" type=\"CspMgr\"><parm name=\"Reason\" value=\"" + reason + "\"/>"
				+ "</characteristic-error>" + FOOT;
	}

	@Test
	public void waitForRegisterStartsCspThenAnswersOrTimesOut() {
		// Clears earlier starts so the next read of the queue is the start made by this request.
		shadowOf(app).clearStartedServices();
		String registered = waitRequest("CspMgr", "com.zalvidor.emdk.mxframework.mxcspmanager.MxCSPManagerService");
		assertEquals(registered, send(registered));
		assertEquals("com.zalvidor.emdk.mxframework.mxcspmanager.MxCSPManagerService",
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// A CSP that does not register in time gets Time out on its Characteristic parm. This
		// error carries no version attribute.
		assertEquals(HEAD + "<characteristic-error type=\"CspMgr\" desc=\"CSP registration error\"><parm name=\"CspAction\" value=\"3\"/>"
				+ "<characteristic type=\"csp-details\"><parm-error name=\"Characteristic\" value=\"Acme\" desc=\"Time out\"/>"
				+ "<parm name=\"Package\" value=\"com.acme\"/><parm name=\"Class\" value=\"com.acme.AcmeService\"/></characteristic>"
				+ "</characteristic-error>" + FOOT, send(waitRequest("Acme", "com.acme.AcmeService")));
		// The component is still started even though the wait times out.
		assertEquals(new ComponentName("com.acme", "com.acme.AcmeService"), shadowOf(app).getNextStartedService().getComponent());
	}

	static String waitRequest(String characteristic, String className) {
		// The package is the class name up to its last dot, so com.acme.AcmeService gives
		// com.acme.
		String packageName = className.substring(0, className.lastIndexOf('.'));
		return HEAD + "<characteristic type=\"CspMgr\"><parm name=\"CspAction\" value=\"3\"/><characteristic type=\"csp-details\">"
				+ "<parm name=\"Characteristic\" value=\"" + characteristic + "\"/><parm name=\"Package\" value=\"" + packageName + "\"/>"
				+ "<parm name=\"Class\" value=\"" + className + "\"/></characteristic></characteristic>" + FOOT;
	}
}
