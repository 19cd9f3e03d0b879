/*
 * Android service that exposes the CSP manager through a CspManagerStub binder. onCreate binds the
 * certificate installer, creates the registry store and starts the MX framework service.
 * routeRequest sends a CspAction of 3 or "Wait for register" to queryNoDsd and everything else to
 * processXmlRequest. Each request gets a fresh CspRequestProcessor sharing this service's store
 * and binder, and processXmlRequest is synchronized on the service so processing runs one request
 * at a time.
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zalvidor.emdk.mxframework.FrameworkStub;
import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.ProfileUtils;

public class MxCSPManagerService extends Service
{
    private final FrameworkStub binder;
    private static CertInstallerBinder certInstallerBinder;
    private CspDatabase cspStore;

    /**
     * True only when the binder caller's UID maps to the MX framework package name, compared
     * ignoring case.
     */
    final boolean isCallerMxFramework()
    {
        final int callerUid = Binder.getCallingUid();
        final PackageManager packageManager = getPackageManager();
        final String callerPackage = packageManager.getNameForUid(callerUid);
        return callerPackage.equalsIgnoreCase("com.zalvidor.emdk.mxframework");
    }

    public MxCSPManagerService()
    {
        this.binder = new CspManagerStub(this);
    }

    /**
     * Hands the request to a CspRegistrationWatcher, then runs a CspMgrNoDSD query, which lists
     * registered entries without writing DSD files. The watcher builds the reply from the request
     * and that result. Any exception becomes a CSP MGR Input Error reply built on the original
     * request.
     */
    public String queryNoDsd(String request)
    {
        String replyString = request;
        try
        {
            CspRegistrationWatcher watcher = new CspRegistrationWatcher(this);
            watcher.registerCsp(request);
            String requestString = "<wap-provisioningdoc><characteristic-query type=\"CspMgrNoDSD\" /></wap-provisioningdoc>";
            replyString = watcher.resolveResult(request, processXmlRequest(requestString));

        }
        catch (Exception exception)
        {
            Log.e("MxCSPManagerService", "ON hold expcetion");
            replyString = ProfileUtils.buildXml(new XmlDocument(request), "CspMgr", "CSP MGR Input Error");
        }
        return replyString;
    }

    public String routeRequest(String requestString)
    {
        String replyString = null;
        XmlDocument requestDoc = new XmlDocument(requestString);
        String cspAction = ProfileUtils.findValueByName(requestDoc, "CspAction");
        if ((cspAction != null) && (cspAction.equalsIgnoreCase("3") || cspAction.equalsIgnoreCase("Wait for register")))//wait for register
        {
            replyString = queryNoDsd(requestString);
        }
        else
        {
            replyString = processXmlRequest(requestString);
        }
        return replyString;
    }

    public synchronized String processXmlRequest(String requestString)
    {
        CspRequestProcessor cspRequestProcessor = new CspRequestProcessor(this, cspStore, certInstallerBinder);
        return cspRequestProcessor.queryCspStatus(requestString);
    }


    @Override
    public IBinder onBind(Intent intent)
    {

        return this.binder;
    }


    @Override
    public void onCreate()
    {
        certInstallerBinder = new CertInstallerBinder(this);
        certInstallerBinder.bind();

        cspStore = new CspDatabase(this);

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.zalvidor.emdk.mxframework", "com.zalvidor.emdk.mxframework.MxFrameworkService"));
        startService(intent);
    }

    @Override
    public void onDestroy()
    {
        certInstallerBinder.unbind();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With START_NOT_STICKY the system does not recreate the service after killing it unless a
        // new start or bind arrives.
        return START_NOT_STICKY;
    }
}
