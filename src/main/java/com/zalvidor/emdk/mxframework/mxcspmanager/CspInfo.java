/*
 * Holds nine string values describing one entry, written through setters and read back through
 * getters with no checking or conversion; any field stays null until its setter runs, and setting
 * it again simply replaces the previous value.
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

public class CspInfo {
	 private String characteristic;
	 private String versionName;
	 private String packageName;
	 private String priorityOrder;
	 private String dsdFileName;
	 /**
	  * Stored as given, so getDsdData returns the same reference that setDsdData last received.
	  */
	 private String dsdData;
	 private String checksum;
	 private String description;
	 private String etv;
	public String getCharacteristic() {
		return characteristic;
	}
	public void setCharacteristic(String characteristic) {
		this.characteristic = characteristic;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getDsdData() {
		return dsdData;
	}
	public void setPriorityOrder(String priorityOrder) {
		this.priorityOrder = priorityOrder;
	}
	/**
	 * Returns null if setEtv has not yet been called on this instance.
	 */
	public String getEtv() {
		return etv;
	}	
	public void setDsdData(String dsdData) {
		this.dsdData = dsdData;
	}
	public void setDsdFileName(String dsdFileName) {
		this.dsdFileName = dsdFileName;
	}
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setEtv(String etv) {
		this.etv = etv;
	}	
}
