/*
 * Holds one registry row in memory: the characteristic name that keys CSPTABLE, the package and
 * class that implement it, and its DSD text and metadata. Only characteristic, package, class and
 * DSD data have getters; the other fields can be set but not read back through this class.
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

public class CspEntry
{
    private String characteristic;
    private String packageName;
    private String className;
    private String priorityOrder;
    /**
     * DSD text that the request processor writes to <characteristic>.dsd when it answers a CspMgr
     * query.
     */
    private String dsdData;

    private String versionName;
    private String type;
    private String dsdPath;

    public String getCharacteristic()
    {
        return this.characteristic;
    }

    public void setCharacteristic(String characteristic)
    {
        this.characteristic = characteristic;
    }

    public String getPackageName()
    {
        return this.packageName;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public String getClassName()
    {
        return this.className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public String getDsdData()
    {
        return this.dsdData;
    }

    public void setPriorityOrder(String order)
    {
        priorityOrder = order;
    }

    public void setDsdData(String data)
    {
        this.dsdData = data;
    }

    public void setVersionName(String versionName)
    {
        this.versionName = versionName;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setDsdPath(String dsdPath)
    {
        this.dsdPath = dsdPath;
    }
}
