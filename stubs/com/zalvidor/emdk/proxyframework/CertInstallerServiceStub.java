/*
 * Stand-in for the cert installer service (part of the proxy framework, another program): a local
 * Binder that keeps X.509 certificates in memory, a trusted store per store name and one key store.
 */
package com.zalvidor.emdk.proxyframework;

import android.os.Binder;
import android.os.IBinder;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CertInstallerServiceStub extends Binder implements ICertInstallerService {
	private final Map<String, Map<String, byte[]>> trustedStores = new HashMap<>();
	private final Map<String, byte[]> keyStore = new LinkedHashMap<>();

	public static ICertInstallerService asInterface(IBinder binder) {
		return binder instanceof ICertInstallerService ? (ICertInstallerService) binder : null;
	}

	private static boolean put(Map<String, byte[]> store, String alias, byte[] data) {
		try {
			// PEM or DER in, DER kept; null or unreadable bytes are refused
			store.put(alias, CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(data)).getEncoded());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static byte[] get(Map<String, byte[]> store, String alias) {
		byte[] data = store == null ? null : store.get(alias);
		return data == null ? new byte[0] : data;
	}

	@Override
	public synchronized boolean installCertificate(String alias, byte[] data, String store) {
		return put(trustedStores.computeIfAbsent(store, name -> new LinkedHashMap<>()), alias, data);
	}

	@Override
	public synchronized boolean installKeyStoreCertificate(String alias, byte[] data) {
		return put(keyStore, alias, data);
	}

	@Override
	public synchronized List<String> getStoreAliases(String store) {
		Map<String, byte[]> certificates = trustedStores.get(store);
		return certificates == null ? new ArrayList<>() : new ArrayList<>(certificates.keySet());
	}

	@Override
	public synchronized List<String> getAliases() {
		return new ArrayList<>(keyStore.keySet());
	}

	@Override
	public synchronized byte[] getStoreCertificate(String alias, String store) {
		return get(trustedStores.get(store), alias);
	}

	@Override
	public synchronized byte[] getCertificate(String alias) {
		return get(keyStore, alias);
	}
}
