/*
 * Decides whether an ETV value proves a caller may change the CSP registry. It decrypts the ETV's
 * hex text with an RSA public key and accepts it only if the result is a "yyyy-MM-dd HH:mm:ss"
 * timestamp within five minutes of the device clock. verifyCspCertificate is the entry point: an
 * alias with a .pem file in the cert directory, or one of five fixed names, goes to
 * verifyBuiltInCert, which uses the alias's own certificate from the trusted store. Every other
 * alias goes to verifyThirdPartyCert, which first checks a chain from MXMOTCA through
 * MXFRAMEWORKCA to the alias's certificate. Both paths install missing default certificates
 * through the shared installer service, reading PEM bytes from the cert directory or the app
 * assets, and exceptions inside either path end in false.
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.zalvidor.emdk.proxyframework.ICertInstallerService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

@SuppressLint("SimpleDateFormat")
public class CspCertVerifier
{
    private static String logTag = "MxCSPManagerService";
    /**
     * Held in a static field, so each new verifier replaces the service used by every instance;
     * the verification methods read this shared field rather than a per-instance copy.
     */
    private static ICertInstallerService certInstaller = null;
    /**
     * Searched first, both to pick the built-in path in verifyCspCertificate and to read default
     * certificate PEM files before falling back to assets.
     */
    private String certDir = "/etc/mx/cspmanager/cert";
    Context context = null;

    protected CspCertVerifier(ICertInstallerService certService, Context context)
    {
        certInstaller = certService;
        this.context = context;
    }

    /**
     * Installs MXMOTCA into the trusted store and MXFRAMEWORKCA through
     * installKeyStoreCertificate, both from assets. The second is tried only once the first
     * reports success, and true means both succeeded. verifyThirdPartyCert calls it when either CA
     * is missing.
     */
    private boolean installDefaultCerts()
    {
        boolean setupOk = false;

        try
        {
            Log.i(logTag, "Installed default Certificate (MOT/MXCA) ");

            if (!certInstaller.installCertificate("MXMOTCA", readAssetBytes("mot.pem"), "TrustedStore"))
            {
                Log.e(logTag, "Error MXMOTCA TrustedStore");
            }
            else if (!certInstaller.installKeyStoreCertificate("MXFRAMEWORKCA", readAssetBytes("mxca.pem")))
            {
                Log.e(logTag, "Error MXFRAMEWORKCA");
            }
            else
            {
                setupOk = true;
            }
        }
        catch (Exception exception)
        {
            Log.e(logTag, "Error in Cert Service:" + exception.getMessage());
        }

        return setupOk;

    }

    /**
     * Turns each pair of hex digits into one byte, high digit first; for example "1f" gives (1 <<
     * 4) + 15 = 31. An odd-length string reads past its end and throws
     * StringIndexOutOfBoundsException, which the callers catch as a failed verification.
     */
    private static byte[] hexToBytes(String string)
    {
        int length = string.length();
        byte[] byteData = new byte[length / 2];
        for (int i = 0; i < length; i += 2)
        {
            byteData[i / 2] = (byte) ((Character.digit(string.charAt(i), 16) << 4) + Character.digit(string.charAt(i + 1), 16));
        }
        return byteData;
    }

    /**
     * Installs the certificate for alias into the trusted store from <certDir>/<alias>.pem when
     * that file can be read, otherwise from the asset of the same name. readEtcBytes returning
     * null for a missing file is what selects the asset branch. Returns true only when the install
     * call succeeds.
     */
    private boolean installDefaultCert(String alias)
    {
        boolean setupOk = false;
        String aliasfile = alias + ".pem";

        try
        {
            if (readEtcBytes(aliasfile) != null)
            {
                Log.i(logTag, "Installing default Certificate from /etc to trust store " + aliasfile);

                if (!certInstaller.installCertificate(alias, readEtcBytes(aliasfile), "TrustedStore"))
                {
                    Log.e(logTag, "Not exist " + alias);
                    return setupOk;
                }
            }
            else
            {   //read from asset.
                Log.i(logTag, "Installing default Certificate from asset to trust store " + aliasfile);
                if (!certInstaller.installCertificate(alias, readAssetBytes(aliasfile), "TrustedStore"))
                {
                    Log.e(logTag, "Not exist " + alias);
                    return setupOk;
                }
            }
            setupOk = true;
        }
        catch (Exception exception)
        {
            Log.e(logTag, "Error in Certificate Service (Trusted Store):" + exception.getMessage());
        }

        return setupOk;
    }

    /**
     * Checks an ETV for a built-in alias against that alias's own certificate. The alias is
     * installed from defaults first if the trusted store lacks it, and the store is queried again,
     * so an install that reports success but leaves no entry still fails.
     */
    private boolean verifyBuiltInCert(String alias, String etv)
    {
        boolean valid = false;

        try
        {
            if (certInstaller.getStoreAliases("TrustedStore").contains(alias) || installDefaultCert(alias))
            {
                if (certInstaller.getStoreAliases("TrustedStore").contains(alias))
                {
                    byte[] certderdata = certInstaller.getStoreCertificate(alias, "TrustedStore");
                    ByteArrayInputStream baiStream = new ByteArrayInputStream(certderdata);
                    CertificateFactory cfFactory = CertificateFactory.getInstance("X.509");
                    Certificate cert = cfFactory.generateCertificate(baiStream);
                    PublicKey publicKey = cert.getPublicKey();

                    // The ETV is hex text of RSA ciphertext, and decrypting it with the public key
                    // succeeds only for data produced with the matching private key.
                    byte[] messageb = hexToBytes(etv);
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
                    cipher.init(Cipher.DECRYPT_MODE, publicKey);
                    byte[] plainMessageB = cipher.doFinal(messageb);

                    String DecrypttedString = new String(plainMessageB, "UTF-8");

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // parse throws if the decrypted text does not begin with a timestamp in this
                    // pattern, and the catch below then leaves valid false.
                    Date date = format.parse(DecrypttedString);

                    Date current = new Date(System.currentTimeMillis());
                    // The window is symmetric: 300000 ms is five minutes, so a timestamp 4 minutes
                    // in the past (dift 240000) or in the future (dift -240000) passes, while one
                    // exactly 5 minutes off does not.
                    long dift = current.getTime() - date.getTime();
                    if (Math.abs(dift) < 300000)
                    { //5*60*1000
                        valid = true;
                    }
                }
                else
                {
                    Log.e(logTag, "### Installed Certificate not present in trust KeyStore");
                }
            }
            else
            {
                Log.e(logTag, "installDefaultCert fail");
            }
        }
        catch (Exception exception)
        {
            Log.i(logTag, "Exception" + exception.getMessage());
        }

        return valid;
    }

    /**
     * Checks an ETV for a third-party alias through a two-level chain. MXFRAMEWORKCA must be
     * within its validity dates and signed by the MXMOTCA key, and the alias's certificate must be
     * within its dates and signed by the MXFRAMEWORKCA key. Only then is the ETV decrypted with
     * the alias's key and time-checked. A failed check throws and is caught as false, and with no
     * installer service the method returns false at once.
     */
    private boolean verifyThirdPartyCert(String alias, String etv)
    {
        boolean valid = false;

        try
        {
            if (certInstaller != null)
            {
                List<String> trustList = certInstaller.getStoreAliases("TrustedStore");
                List<String> list = certInstaller.getAliases();

                // Evaluated as (MXMOTCA trusted && MXFRAMEWORKCA present) ||
                // installDefaultCerts(), so the defaults are installed only when one of the two is
                // missing.
                if ((trustList.contains("MXMOTCA")) && (list.contains("MXFRAMEWORKCA")) || installDefaultCerts())
                {
                    // The alias must already be in the key store; this method never installs it.
                    if (certInstaller.getAliases().contains(alias))
                    {
                        byte[] certderdata = certInstaller.getStoreCertificate("MXMOTCA", "TrustedStore");
                        ByteArrayInputStream baiStream = new ByteArrayInputStream(certderdata);
                        CertificateFactory cfFactory = CertificateFactory.getInstance("X.509");
                        Certificate certMot = cfFactory.generateCertificate(baiStream);
                        PublicKey keyMot = certMot.getPublicKey();

                        certderdata = certInstaller.getCertificate("MXFRAMEWORKCA");
                        baiStream = new ByteArrayInputStream(certderdata);
                        cfFactory = CertificateFactory.getInstance("X.509");
                        Certificate certMx = cfFactory.generateCertificate(baiStream);

                        Log.i(logTag, "### check user's cert date");
                        ((X509Certificate) certMx).checkValidity(new Date());
                        Log.i(logTag, "### cert date is OK.");

                        certMx.verify(keyMot);

                        PublicKey keyMx = certMx.getPublicKey();

                        // An empty array from getCertificate counts as an unknown alias and fails
                        // with no further checks.
                        certderdata = certInstaller.getCertificate(alias);

                        // Check if given alias exists or not.
                        if (certderdata.length == 0)
                        {
                            Log.e(logTag, alias + " Alias does not exist");
                            valid = false;
                        }
                        else
                        {
                            // Check if cert is signed with our cert or not.
                            baiStream = new ByteArrayInputStream(certderdata);
                            cfFactory = CertificateFactory.getInstance("X.509");
                            Certificate certUser = cfFactory.generateCertificate(baiStream);
                            ((X509Certificate) certUser).checkValidity(new Date());
                            PublicKey keyUser = certUser.getPublicKey();
                            // verify throws if the user certificate was not signed by
                            // MXFRAMEWORKCA, so the ETV is never decrypted with the key of an
                            // unchained certificate.
                            certUser.verify(keyMx);

                            // Check if etv is signed with user certificate's private key.
                            byte[] messageB = hexToBytes(etv);//decode hex
                            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
                            cipher.init(Cipher.DECRYPT_MODE, keyUser);
                            byte[] plainMessageB = cipher.doFinal(messageB);

                            String DecrypttedString = new String(plainMessageB, "UTF-8");

                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = format.parse(DecrypttedString);

                            Date current = new Date(System.currentTimeMillis());
                            long dift = current.getTime() - date.getTime();

                            if (Math.abs(dift) < 300000)
                            {
                                valid = true;
                            }
                        }
                    }
                    else
                    {
                        Log.e(logTag, "### Installed Certificate not present in KeyStore");
                    }
                }
                else
                {
                    Log.e(logTag, "installDefaultCert fail");
                }
            }
        }
        catch (Exception exception)
        {
            Log.i(logTag, "Exception" + exception.getMessage());
            valid = false;
        }

        return valid;
    }

    /**
     * Returns the whole asset as bytes, sizing the array from available() and filling it with a
     * single read. Returns null if the asset cannot be opened; used for default certificates when
     * the cert directory lacks them.
     */
    private byte[] readAssetBytes(String assetfile)
    {
        byte[] bArray = null;

        try
        {
            InputStream asset = context.getAssets().open(assetfile);
            bArray = new byte[asset.available()];

            BufferedInputStream bStream = new BufferedInputStream(asset);
            bStream.read(bArray, 0, bArray.length);
            bStream.close();
        }

        catch (IOException e)
        {

        }

        return bArray;
    }

    /**
     * Works like readAssetBytes but reads <certDir>/<name> from the file system. A missing file
     * throws FileNotFoundException inside and yields null, which installDefaultCert uses to fall
     * back to assets.
     */
    private byte[] readEtcBytes(String etofile)
    {
        byte[] bArray = null;

        try
        {
            InputStream eto = new FileInputStream(certDir + "/" + etofile);
            bArray = new byte[eto.available()];
            BufferedInputStream bStream = new BufferedInputStream(eto);
            bStream.read(bArray, 0, bArray.length);
            bStream.close();
        }

        catch (IOException e)
        {

        }

        return bArray;
    }

    /**
     * Routes by alias in three steps. A regular file named <alias>.pem in the cert directory wins
     * first. Then the five fixed MxFramework aliases use the built-in check, and anything else
     * uses the third-party chain. If the directory cannot be listed, listFiles returns null, the
     * loop throws, the exception is ignored and routing continues with the name check.
     */
    public boolean verifyCspCertificate(String alias, String etv)
    {
        boolean success = false;
        Log.d(logTag, "verifyCspCertificate " + alias);

        try
        {
            File cDir = new File(certDir);
            File[] files = cDir.listFiles();
            for (final File file : files)
            {
                if (file.isFile())
                {
                    if (file.getName().equals(alias + ".pem"))
                    {
                        Log.d(logTag, "### File in ETC " + file.getName());
                        return verifyBuiltInCert(alias, etv);
                    }
                }
            }
        }
        catch (Exception exception)
        {

        }

        if (alias.equals("MxFrameworkBuildin") ||
                alias.equals("MxFrameworkWiFi") ||
                alias.equals("MxFrameworkGprs") ||
                alias.equals("MxFrameworkDataWedge") ||
                alias.equals("MxFrameworkTouch"))
        {
            Log.i(logTag, "Verify device buildin");
            success = verifyBuiltInCert(alias, etv);
        }
        else
        {
            Log.i(logTag, "Verify third part");
            success = verifyThirdPartyCert(alias, etv);
        }

        return success;
    }
}
