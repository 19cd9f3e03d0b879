/*
 * Stand-in for the cert installer service's interface (part of the proxy framework, another
 * program): the calls that CspCertVerifier makes on it.
 */
package com.zalvidor.emdk.proxyframework;

import java.util.List;

public interface ICertInstallerService {
	boolean installCertificate(String alias, byte[] data, String store);

	boolean installKeyStoreCertificate(String alias, byte[] data);

	List<String> getStoreAliases(String store);

	List<String> getAliases();

	byte[] getStoreCertificate(String alias, String store);

	byte[] getCertificate(String alias);
}
