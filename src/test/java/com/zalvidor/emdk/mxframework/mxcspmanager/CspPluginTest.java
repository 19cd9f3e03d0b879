/*
 * Tests adding and removing plug-in CSPs, each request signed with an ETV from a key whose
 * certificate is made fresh for the run. Before each test, a three-level chain is installed in the
 * stub and the service is booted through CspManagerHost.start, so every test begins with the same
 * stores. request builds a CspMgr document with an action, csp-details parms and an ETV
 * characteristic. A successful request is expected to come back unchanged, and a failure to come
 * back with the offending parm marked. Rows and DSD files are read back through helpers in
 * MxCSPManagerServiceTest.
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

import static com.zalvidor.emdk.mxframework.mxcspmanager.MxCSPManagerServiceTest.FOOT;
import static com.zalvidor.emdk.mxframework.mxcspmanager.MxCSPManagerServiceTest.HEAD;
import static com.zalvidor.emdk.mxframework.mxcspmanager.MxCSPManagerServiceTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import com.zalvidor.emdk.mxframework.FrameworkStub;
import com.zalvidor.emdk.proxyframework.CertInstallerServiceStub;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plug-in CSPs added and removed behind ETV verification, with certificates made at run time. */
@RunWith(RobolectricTestRunner.class)
public class CspPluginTest {
	/**
	 * Listing query whose reply is expected to hold one csp-details characteristic per stored CSP.
	 */
	static final String QUERY = HEAD + "<characteristic-query type=\"CspMgr\"/>" + FOOT;
	/**
	 * Parm names are capitalised here, but the query reply is expected to list them in lower case
	 * (characteristic, package, class).
	 */
	static final String DETAILS = parm("Characteristic", "Acme") + parm("Package", "com.acme") + parm("Class", "com.acme.AcmeCsp");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * A new stub for each test instance, so certificates installed in one test do not carry over
	 * to another.
	 */
	final CertInstallerServiceStub certInstaller = new CertInstallerServiceStub();
	/**
	 * Private keys kept for signing ETVs: leaf for the AcmeCsp alias, mx for issuing further
	 * certificates under MXFRAMEWORKCA.
	 */
	KeyPair leaf, mx;
	FrameworkStub binder;

	/** MXMOTCA (trusted) signs MXFRAMEWORKCA (key store), which signs the third-party alias AcmeCsp. */
	@Before
	public void installChainAndBoot() throws Exception {
		KeyPair root = rsa();
		mx = rsa();
		leaf = rsa();
		certInstaller.installCertificate("MXMOTCA", certificate("MXMOTCA", root.getPublic(), "MXMOTCA", root.getPrivate()), "TrustedStore");
		certInstaller.installKeyStoreCertificate("MXFRAMEWORKCA", certificate("MXFRAMEWORKCA", mx.getPublic(), "MXMOTCA", root.getPrivate()));
		certInstaller.installKeyStoreCertificate("AcmeCsp", certificate("AcmeCsp", leaf.getPublic(), "MXFRAMEWORKCA", mx.getPrivate()));
		binder = CspManagerHost.start(certInstaller);
	}

	static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// The 1024-bit keys give 128-byte RSA output, so each ETV is 256 hex characters.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	static byte[] certificate(String subject, PublicKey key, String issuer, PrivateKey signer) throws Exception {
		return certificate(subject, key, issuer, signer, 3600000);
	}

	/** Valid from a minute ago to notAfterMillis from now. */
	static byte[] certificate(String subject, PublicKey key, String issuer, PrivateKey signer, long notAfterMillis) throws Exception {
		long now = System.currentTimeMillis();
		// The serial is the current time in milliseconds. The issuer and subject each become a
		// single CN. The notBefore of a minute ago allows for small clock differences.
		return new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer), BigInteger.valueOf(now), new Date(now - 60000),
				new Date(now + notAfterMillis), new X500Name("CN=" + subject), key)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded();
	}

	/** The hex of the key's PKCS#1 block of the time, offsetMillis from now. */
	static String etv(PrivateKey key, long offsetMillis) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// The formatted time is 19 characters, for example 2020-01-02 03:04:05. A positive offset
		// dates the ETV in the future.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offsetMillis));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(time.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static String parm(String name, String value) {
		return "<parm name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	/**
	 * The ETV characteristic is nested inside CspMgr after csp-details, and both are closed before
	 * the footer.
	 */
	static String request(String action, String details, String alias, String etv) {
		return HEAD + "<characteristic type=\"CspMgr\">" + parm("CspAction", action) + "<characteristic type=\"csp-details\">" + details
				+ "</characteristic><characteristic type=\"ETV\">" + parm("Alias", alias) + parm("ETV", etv) + "</characteristic></characteristic>" + FOOT;
	}

	String send(String request) {
		return binder.invokeWithParams(request, new HashMap());
	}

	/**
	 * Checks only the opening of the error characteristic and one parm-error, so other parms in
	 * the reply can be in any form.
	 */
	void assertParmError(String reply, String name, String value, String desc) {
		assertTrue(reply, reply.startsWith(HEAD + "<characteristic-error type=\"CspMgr\" version=\"4.2\" desc=\"CSP registration error\">"));
		assertTrue(reply, reply.contains("<parm-error name=\"" + name + "\" value=\"" + value + "\" desc=\"" + desc + "\"/>"));
	}

	@Test
	public void addStoresPlugInWithItsDsdAndRefusesDuplicates() throws Exception {
		// The file is written with line breaks and indentation, and dsdText is the same content
		// with each line trimmed and joined. That is the form expected in both the row and the
		// copied DSD file.
		File dsd = Files.write(folder.newFile("Acme.dsd").toPath(), "<dsd characteristic=\"Acme\">\n    <parm name=\"Mode\"/>\n</dsd>\n".getBytes()).toFile();
		String dsdText = "<dsd characteristic=\"Acme\"><parm name=\"Mode\"/></dsd>";
		String add = request("1", DETAILS + parm("DsdFile", dsd.getPath()), "AcmeCsp", etv(leaf.getPrivate(), 0));
		// A successful add echoes the request exactly.
		assertEquals(add, send(add));
		assertArrayEquals(new String[] { "PlugIn", dsdText }, row("Acme"));
		assertTrue(send(QUERY).contains("<characteristic type=\"csp-details\">" + parm("characteristic", "Acme") + parm("package", "com.acme")
				+ parm("class", "com.acme.AcmeCsp") + "</characteristic>"));
		// The DSD is expected to be copied, in its stored form, into the shared DSD folder under
		// the characteristic's name.
		assertEquals(dsdText, new String(Files.readAllBytes(new File(MxCSPManagerServiceTest.DSD_DIR, "Acme.dsd").toPath()), StandardCharsets.UTF_8));

		// A second add for the same characteristic, without ReplaceIfExisting, is refused on the
		// Characteristic parm.
		assertParmError(send(add), "Characteristic", "Acme", "Cannot add CSP");
		// The replace only changes the class, since com.acme.AcmeCsp becomes com.acme.AcmeCsp2
		// while Acme and com.acme are unchanged. It uses the action Add where the first add used
		// 1, and both are expected to succeed.
		String replace = request("Add", DETAILS.replace("AcmeCsp", "AcmeCsp2") + parm("ReplaceIfExisting", "true"), "AcmeCsp", etv(leaf.getPrivate(), 0));
		assertEquals(replace, send(replace));
		assertTrue(send(QUERY).contains(parm("class", "com.acme.AcmeCsp2")));
	}

	@Test
	public void removeDeletesRowAndRefusesAbsentCsp() throws Exception {
		String add = request("1", DETAILS, "AcmeCsp", etv(leaf.getPrivate(), 0));
		assertEquals(add, send(add));
		// Remove needs only the Characteristic parm in csp-details.
		String remove = request("Remove", parm("Characteristic", "Acme"), "AcmeCsp", etv(leaf.getPrivate(), 0));
		assertEquals(remove, send(remove));
		assertFalse(send(QUERY).contains("Acme"));
		// Removing a characteristic that has no row fails on the Characteristic parm.
		assertParmError(send(remove), "Characteristic", "Acme", "Cannot remove CSP");
	}

	@Test
	public void builtInAliasVerifiesWithItsTrustedCert() throws Exception {
		KeyPair wifi = rsa();
		// A self-signed certificate in the trusted store is expected to be enough for this alias,
		// with no chain through MXFRAMEWORKCA.
		certInstaller.installCertificate("MxFrameworkWiFi", certificate("MxFrameworkWiFi", wifi.getPublic(), "MxFrameworkWiFi", wifi.getPrivate()),
				"TrustedStore");
		String add = request("1", DETAILS, "MxFrameworkWiFi", etv(wifi.getPrivate(), 0));
		assertEquals(add, send(add));
	}

	@Test
	public void etvFailures() throws Exception {
		// An ETV dated six minutes ahead is expected to fail even with a valid key.
		String late = etv(leaf.getPrivate(), 6 * 60 * 1000);
		assertParmError(send(request("1", DETAILS, "AcmeCsp", late)), "ETV", late, "ETV verification fail");

		KeyPair rogue = rsa(); // in the key store, but signed by itself
		certInstaller.installKeyStoreCertificate("Rogue", certificate("Rogue", rogue.getPublic(), "Rogue", rogue.getPrivate()));
		String rogueEtv = etv(rogue.getPrivate(), 0);
		assertParmError(send(request("1", DETAILS, "Rogue", rogueEtv)), "ETV", rogueEtv, "ETV verification fail");

		KeyPair expired = rsa(); // signed by MXFRAMEWORKCA, but no longer valid
		// notAfter is 30 seconds in the past and notBefore a minute in the past, so the
		// certificate has already expired when it is used.
		certInstaller.installKeyStoreCertificate("Expired", certificate("Expired", expired.getPublic(), "MXFRAMEWORKCA", mx.getPrivate(), -30000));
		String expiredEtv = etv(expired.getPrivate(), 0);
		assertParmError(send(request("1", DETAILS, "Expired", expiredEtv)), "ETV", expiredEtv, "ETV verification fail");

		String current = etv(leaf.getPrivate(), 0);
		// An alias with no certificate in either store fails verification, whatever the action.
		assertParmError(send(request("2", DETAILS, "Unknown", current)), "ETV", current, "ETV verification fail");

		// Disconnecting every bound connection takes the cert installer away from the service
		// without rebinding it.
		for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
			connection.onServiceDisconnected(null); // the cert installer goes away
		}
		// With no cert installer, even a valid alias and a current ETV fail, and no row is stored.
		assertParmError(send(request("1", DETAILS, "AcmeCsp", current)), "ETV", current, "ETV verification fail");
		assertFalse(send(QUERY).contains("Acme"));
	}
}
