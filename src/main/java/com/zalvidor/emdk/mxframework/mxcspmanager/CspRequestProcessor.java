/*
 * Handles CSP manager XML requests against the registry store. A characteristic-query lists
 * registered CSPs and rewrites their DSD files, while a CspMgr characteristic with CspAction Add
 * or Remove changes the registry. queryCspStatus is the public path: it opens the store, replays
 * every XML file under the assets' xml folder through handleXmlRequest as a built-in request, runs
 * the caller's request with no asset name, then closes the store. A null asset name marks a plugin
 * request, which must pass CspCertVerifier through the certificate installer service and reads its
 * DSD from the file system. Replies are XML strings, and most errors become an error
 * characteristic rather than an exception.
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

import android.content.Context;
import android.util.Log;

import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.ProfileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.List;

public class CspRequestProcessor
{
    private Context context = null;
    private CspDatabase cspStore;
    /**
     * Static, so the asset listing is shared by all processors and keeps the previous call's value
     * if listing fails.
     */
    private static String[] xmlFiles;
    private String xmlContent;
    /**
     * Static and overwritten by every constructor, so all processors use the binder passed to the
     * most recently built one.
     */
    private static CertInstallerBinder certInstallerBinder;
    /**
     * Characteristic type used both to find the request's DSD version and to build the replies.
     */
    static String cspTag = "CspMgr";
    /**
     * Highest DSD version accepted; isDsdVersionSupported compares the request's major and minor
     * numbers against it.
     */
    static String dsdVersion = "4.2";


    protected CspRequestProcessor(Context theContext, CspDatabase theCspStore, CertInstallerBinder theCertInstallerBinder)
    {
        this.context = theContext;
        this.cspStore = theCspStore;
        certInstallerBinder = theCertInstallerBinder;
    }

    /**
     * Deletes each regular file directly inside the DSD folder and leaves subfolders. If the
     * folder is missing, listFiles returns null and the resulting exception is only logged. Called
     * before a query rewrites DSD files, so entries gone from the registry leave no old file
     * behind.
     */
    private void cleanDsdFolder()
    {
        try
        {
            File[] dsdFiles = new File("/enterprise/usr/persist/mxframework/dsd/").listFiles();
            for (int i = 0; i < dsdFiles.length; i++)
            {
                if (dsdFiles[i].isFile())
                {
                    dsdFiles[i].delete();
                }
            }
        }
        catch (Exception writeException)
        {
            Log.d("MxCSPManagerService", "CleanDsdFolder error");
        }
    }

    /**
     * Accepts a request with no version, or one whose major.minor is not above 4.2. "5.0" gives
     * majorDiff 1 and is rejected, and "4.3" has an equal major and minor 3 > 2 and is rejected,
     * while "4.2", "4" and "3.9" pass. A non-numeric part throws NumberFormatException, which
     * handleXmlRequest turns into an input-error reply.
     */
    private boolean isDsdVersionSupported(XmlDocument requestDoc)
    {
        String dsdVersionInRequest = ProfileUtils.getCharacteristicValue(requestDoc, cspTag);
        //DSD version checking
        if (dsdVersionInRequest != null)
        {
            String[] requested = dsdVersionInRequest.split("\\.");
            String[] supported = dsdVersion.split("\\.");
            int majorDiff = Integer.parseInt(requested[0]) - Integer.parseInt(supported[0]);
            if (majorDiff > 0 || (majorDiff == 0 && requested.length > 1
                    && Integer.parseInt(requested[1]) > Integer.parseInt(supported[1])))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true without checking when fileName is set, so asset-replayed requests skip the ETV.
     * Otherwise it reads Alias and ETV from the ETV document and waits up to ten 100 ms intervals
     * for the certificate service. If the service is still absent, it rebinds and waits up to ten
     * more, then verifies with whatever service the binder holds.
     */
    private boolean checkEtvCertificate(XmlDocument etv, String fileName)
    {
        boolean isSuccess = true;
        if (fileName == null)
        {
            String alias = ProfileUtils.findValueByName(etv, "Alias");
            String crypto = ProfileUtils.findValueByName(etv, "ETV");

            int counter = 0;
            while (certInstallerBinder.getCertService() == null)
            {
                if (counter >= 10)
                {
                    break;
                }
                else
                {
                    Log.e("MxCSPManagerService", "Helperconnection is null");
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                counter++;
            }
            if (certInstallerBinder.getCertService() == null)
            {
                // A second bind is requested only after the first ten waits find no service, and
                // the counter is reset so the second wait also allows about one second.
                certInstallerBinder.bind();
                counter = 0;
                while (certInstallerBinder.getCertService() == null)
                {
                    if (counter >= 10)
                    {
                        break;
                    }
                    else
                    {
                        Log.e("MxCSPManagerService", "Helperconnection is null");
                    }
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    counter++;
                }
            }

            CspCertVerifier cspCertVerifier = new CspCertVerifier(certInstallerBinder.getCertService(), context);
            isSuccess = cspCertVerifier.verifyCspCertificate(alias, crypto);
        }
        return isSuccess;
    }

    /**
     * Writes dsdData to <DSD folder>/<characteristic>.dsd. It first creates the mxframework and
     * dsd folders and makes them and the persist folder readable and searchable by everyone.
     * Folder or permission failures are only logged and the write is still attempted, while null
     * data writes nothing.
     */
    private void writeDsdFile(String dsdData, String characteristic)
    {
        String path = "/enterprise/usr/persist/mxframework/dsd/" + characteristic + ".dsd";
        if (dsdData == null)
        {
            Log.e("MxCSPManagerService", "dsd data is empty" + path);
        }
        else
        {
            try
            {   //create dir if not exists
                File dirmxfw = new File("/enterprise/usr/persist/mxframework/");
                dirmxfw.mkdirs();
                dirmxfw.setReadable(true, false);//everyones can read.
                dirmxfw.setWritable(true);
                dirmxfw.setExecutable(true, false);

                File dirdsd = new File("/enterprise/usr/persist/mxframework/dsd/");
                dirdsd.mkdirs();
                dirdsd.setReadable(true, false);//everyones can read.
                dirdsd.setWritable(true);
                dirdsd.setExecutable(true, false);

                File dirpersist = new File("/enterprise/usr/persist/");
                dirpersist.setReadable(true, false);//everyones can read.
                dirpersist.setWritable(true);
                dirpersist.setExecutable(true, false);
            }
            catch (Exception writeException)
            {
                Log.e("MxCSPManagerService", "Error create DSD Folder");
            }

            try
            {
                // Rejects a characteristic that resolves outside the DSD folder, such as "../x",
                // whose canonical path is /enterprise/usr/persist/mxframework/x.dsd. Without this
                // check the characteristic text would decide which directory receives the file.
                if (!isInsideDir(new File("/enterprise/usr/persist/mxframework/dsd/"), new File(path)))
                {
                    Log.e("MxCSPManagerService", "Error Write DSD File" + path);
                    return;
                }
                // overwrites an existing file
                BufferedWriter buf = new BufferedWriter(new FileWriter(path));
                buf.write(dsdData);
                buf.close();
                File dsdfile = new File(path);
                dsdfile.setReadable(true, false);//everyone can read
                dsdfile.setWritable(true);
            }
            catch (Exception writeException)
            {
                Log.e("MxCSPManagerService", "Error Write DSD File" + path);
            }
        }
    }

    /**
     * Compares canonical paths after adding a trailing separator to the folder, so a sibling such
     * as /a/dsd2/x.dsd does not pass as inside /a/dsd merely by sharing a prefix; the folder
     * itself also does not count as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns the file's lines trimmed and joined with no separator, or null when the file does
     * not exist. I/O errors escape as UncheckedIOException, while other exceptions, such as a null
     * path, yield null.
     */
    private String readFileText(String fullpath)
    {
        String text = null;
        try
        {
            File dsdfile = new File(fullpath);
            if (dsdfile.exists())
            {
                BufferedReader bReader = new BufferedReader(new FileReader(fullpath));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = bReader.readLine()) != null)
                {
                    sb.append(line.trim());
                }
                bReader.close();
                text = sb.toString();
            }
        }
        catch (IOException e)
        {   // an unreadable DSD file fails the request rather than storing no DSD
            throw new UncheckedIOException(e);
        }
        catch (Exception e)
        {
            e.getMessage();
        }
        return text;
    }

    /**
     * Reads an asset as trimmed lines joined with no separator and returns null if it cannot be
     * opened or read; used for built-in DSD text.
     */
    private String readAssetText(String path)
    {
        try
        {
            BufferedReader bReader = new BufferedReader(new
                    InputStreamReader(context.getAssets().open(path)));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = bReader.readLine()) != null)
            {
                sb.append(line.trim());
            }
            bReader.close();
            return sb.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the same way as readAssetText, but serves the XML request files that queryCspStatus
     * replays.
     */
    private String readAssetXml(String path)
    {
        try
        {
            BufferedReader bReader = new BufferedReader(new
                    InputStreamReader(context.getAssets().open(path)));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = bReader.readLine()) != null)
            {
                sb.append(line.trim());
            }
            bReader.close();
            return sb.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Each call first replays the asset XML files and discards their replies, so built-in entries
     * are handled before the caller's request runs. The store is closed afterwards even if open
     * returned false.
     */
    public synchronized String queryCspStatus(String requestString)
    {
        if (cspStore.open())
        {   //read xml from asset directory.
            try
            {
                xmlFiles = context.getAssets().list("xml");
            }
            catch (IOException e)
            {
            }
            for (int ix = 0; ix < xmlFiles.length; ix++)
            {
                xmlContent = readAssetXml("xml/" + xmlFiles[ix]);
                handleXmlRequest(xmlContent, "dsd/" + xmlFiles[ix]);
            }
        }

        String responseString = processRequest(requestString);
        cspStore.close();
        return responseString;
    }

    /**
     * Parses the request, rejects unsupported DSD versions and rebuilds the request around cspTag.
     * When getChildNames yields names it is handled as a query, otherwise as an Add or Remove
     * action. assetfile is null for external requests and names the source asset for built-in
     * replays, and it decides the ETV check, the entry type and where DSD text comes from. Any
     * exception produces a CSP MGR Input Error reply.
     */
    public synchronized String handleXmlRequest(String requestString, String assetfile)
    {
        String[] errorTags = new String[1];
        String[] errorValues = new String[1];
        String[] errorAttributes = new String[1];
        XmlDocument requestDoc = null;
        // a successful add or remove hands the request back unchanged
        String replyString = requestString;
        try
        {
            requestDoc = new XmlDocument(requestString);

            //DSD versioning support
            if (!isDsdVersionSupported(requestDoc))
            {
                ProfileUtils.buildXml(requestDoc, cspTag, "The DSD version is higher than current supported DSD");
                Log.e("MxCSPManagerService", "processXmlRequest: DSD Version is not correct");
                replyString = ProfileUtils.buildXml(requestDoc, cspTag, "DSD Version is not correct");

                return replyString;
            }

            XmlDocument docMgr = ProfileUtils.rebuildDocument(requestDoc, cspTag, dsdVersion);

            //check Action supported or not. Process No action and illegal action.
            String action[] = ProfileUtils.getChildNames(docMgr);
            if (action != null)
            {   //query action section
                errorTags[0] = "Reason";
                errorValues[0] = "Not Found";
                errorAttributes[0] = null;
                // Default query reply, kept unless the query names exactly one CspMgr or
                // CspMgrNoDSD child.
                replyString = ProfileUtils.createCharacteristicDocument(null, cspTag, "Query Error", errorTags,
                        errorValues, errorAttributes).toXmlString(false);
                if (1 == action.length)
                {
                    if ((action[0].equalsIgnoreCase(cspTag)) || (action[0].equalsIgnoreCase("CspMgrNoDSD")))
                    {
                        XmlDocument doc = null;
                        boolean storeDsd = true;
                        if (action[0].equalsIgnoreCase("CspMgrNoDSD"))
                        {
                            storeDsd = false;
                        }

                        // Each entry is reported under the store's first three column names, with
                        // its characteristic, package and class as values; the same arrays are
                        // reused for every row.
                        List<CspEntry> list = cspStore.queryAll();
                        String[] columnNames = new String[3];
                        String[] columnValues = new String[3];
                        for (int i = 0; i < 3; i++)
                        {
                            columnNames[i] = cspStore.columns[i];
                        }
                        //clean up dsd folder
                        cleanDsdFolder();

                        // The folder was emptied just above for both query types. A CspMgrNoDSD
                        // query therefore leaves no DSD files at all, while a CspMgr query
                        // rewrites one per entry that has DSD data.
                        for (int i = 0; i < list.size(); i++)
                        {
                            columnValues[0] = list.get(i).getCharacteristic();
                            columnValues[1] = list.get(i).getPackageName();
                            columnValues[2] = list.get(i).getClassName();

                            doc = (ProfileUtils.insertCharacteristic(doc, cspTag, "csp-details",
                                    columnNames, columnValues));

                            if (storeDsd)
                            {   //write dsd data to file
                                writeDsdFile(list.get(i).getDsdData(), columnValues[0]);
                            }

                        }
                        // An empty registry yields a document with only header and footer, not the
                        // Not Found error.
                        return (doc == null) ? XmlDocument.header() + XmlDocument.footer() : doc.toXmlString(false);
                    }
                }
            }
            else
            {   //It's plugin action
                errorTags[0] = "Reason";
                errorValues[0] = "No action or illegal action";
                errorAttributes[0] = null;

                // The first child characteristic holds the entry parameters and an optional second
                // one holds the ETV; with only one child, cmdCspETV stays null.
                String[] childCharacteristics = ProfileUtils.getCharacteristicValues(docMgr, cspTag);
                String cspAction = ProfileUtils.findValueByName(docMgr, "CspAction");
                String versionTags[] = new String[1];
                String versionValues[] = new String[1];
                versionTags[0] = "Version";
                // Action replies carry this app's versionName as a Version parm.
                versionValues[0] = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

                // A CspMgr characteristic with no child characteristics returns only the
                // version-stamped request.
                if (childCharacteristics.length == 0)
                {
                    replyString = ProfileUtils.applyParms(docMgr, versionTags, versionValues).toString();
                    return replyString;
                }

                XmlDocument doc = ProfileUtils.applyParms(docMgr, versionTags, versionValues);
                XmlDocument cmdCspEntry = new XmlDocument(childCharacteristics[0]);
                XmlDocument cmdCspETV = null;
                if (childCharacteristics.length == 2)
                {
                    cmdCspETV = new XmlDocument(childCharacteristics[1]);
                }

                String cspErrorReply = ProfileUtils.createCharacteristicDocument(null, cspTag, "CSP Error", errorTags,
                        errorValues, errorAttributes).toXmlString(false);

                // Slots 0 to 7 hold characteristic, package, class, priority order, version name
                // (default "0"), type, DSD file path and DSD text; slot 8 is left null.
                String[] cspInfo = new String[9];
                if (cspAction != null)
                {
                    if ((cspAction.equalsIgnoreCase("Add")) || (cspAction.equalsIgnoreCase("1")))
                    {
                        cspInfo[0] = ProfileUtils.findValueByName(cmdCspEntry, "Characteristic");
                        cspInfo[1] = ProfileUtils.findValueByName(cmdCspEntry, "Package");
                        cspInfo[2] = ProfileUtils.findValueByName(cmdCspEntry, "Class");
                        cspInfo[3] = ProfileUtils.findValueByName(cmdCspEntry, "PriorityOrder");
                        cspInfo[4] = ProfileUtils.findValueByName(cmdCspEntry, "VersionName");

                        // The ETV check runs before the DSD is read, but the DSD is read even when
                        // the check fails. An unreadable plugin DSD file therefore ends in an
                        // input error rather than an ETV error.
                        boolean validAccess = checkEtvCertificate(cmdCspETV, assetfile);

                        if (cspInfo[4] == null)
                        {
                            cspInfo[4] = "0";
                        }

                        String replace = ProfileUtils.findValueByName(cmdCspEntry, "ReplaceIfExisting");

                        if (assetfile == null)
                        {
                            cspInfo[5] = "PlugIn";
                        }
                        else
                        {
                            cspInfo[5] = "BuiltIn";
                        }
                        cspInfo[6] = ProfileUtils.findValueByName(cmdCspEntry, "DsdFile");
                        if (assetfile != null)
                        {  //read asset dsd content.
                            // For example "dsd/a.xml" becomes "dsd/a.dsd"; replace changes every
                            // ".xml" in the name.
                            cspInfo[7] = readAssetText(assetfile.replace(".xml",
                                    ".dsd"));

                        }
                        else
                        {
                            // Plugin DSD text comes from the DsdFile path in the request; a
                            // missing file gives null, which writeDsdFile later skips.
                            cspInfo[7] = readFileText(cspInfo[6]);

                        }

                        if (validAccess)
                        {
                            // ReplaceIfExisting TRUE deletes any row for the characteristic before
                            // the insert. The braced block below runs in both cases, and a
                            // non-positive insert result becomes a Cannot add CSP reply.
                            if ((replace != null) && (replace.equalsIgnoreCase("TRUE")))
                            {
                                cspStore.deleteByCharacteristic(cspInfo[0]);
                            }
                            {
                                long nID = cspStore.insertIfAbsent(cspInfo);
                                if (nID <= 0)
                                {
                                    replyString = ProfileUtils.buildFilteredXml(ProfileUtils.queryCharacteristic(doc, cspTag,
                                            "CSP registration error"), cspTag, "Characteristic", cspInfo[0],
                                            "Cannot add CSP");
                                }
                            }
                        }
                        else
                        {
                            String etvValue = ProfileUtils.findValueByName(cmdCspETV, "ETV");
                            replyString = ProfileUtils.buildFilteredXml(ProfileUtils.queryCharacteristic(doc, cspTag,
                                    "CSP registration error"), cspTag, "ETV", etvValue, "ETV verification fail");
                        }
                    }
                    else if ((cspAction.equalsIgnoreCase("Remove")) || (cspAction.equalsIgnoreCase("2")))
                    {
                        cspInfo[0] = ProfileUtils.findValueByName(cmdCspEntry, "Characteristic");
                        boolean validAccess = checkEtvCertificate(cmdCspETV, assetfile);
                        if (validAccess)
                        {
                            // A non-positive delete result is reported as Cannot remove CSP.
                            long nID = cspStore.deleteByCharacteristic(cspInfo[0]);
                            if (nID <= 0)
                            {
                                replyString = ProfileUtils.buildFilteredXml(ProfileUtils.queryCharacteristic(doc, cspTag,
                                        "CSP registration error"), cspTag, "Characteristic", cspInfo[0],
                                        "Cannot remove CSP");
                            }
                        }
                        else
                        {
                            String etvValue = ProfileUtils.findValueByName(cmdCspETV, "ETV");
                            replyString = ProfileUtils.buildFilteredXml(ProfileUtils.queryCharacteristic(doc, cspTag,
                                    "CSP registration error"), cspTag, "ETV", etvValue, "ETV verification fail");
                        }
                    }
                    else
                    {
                        replyString = ProfileUtils.buildFilteredXml(ProfileUtils.queryCharacteristic(doc, cspTag,
                                "CSP registration error"), cspTag, "CspAction", cspAction, "Not supported Action");
                    }
                }
                else
                {
                    // A missing CspAction parm gives the generic No action or illegal action
                    // reply.
                    replyString = cspErrorReply;
                }
            }
        }
        catch (Exception exception)
        {
            Log.e("MxCSPManagerService", "Exception");
            errorTags[0] = "Reason";
            errorValues[0] = "CSP MGR Input Error";
            errorAttributes[0] = null;
            replyString = ProfileUtils.createCharacteristicDocument(null, cspTag, "CSP MGR Input Error", errorTags,
                    errorValues, errorAttributes).toXmlString(false);

        }
        return replyString;
    }

    /**
     * Entry point for external requests: the null asset name forces the ETV check and file-system
     * DSD reading.
     */
    public synchronized String processRequest(String xmlRequestString)
    {
        return handleXmlRequest(xmlRequestString, null);
    }
}
