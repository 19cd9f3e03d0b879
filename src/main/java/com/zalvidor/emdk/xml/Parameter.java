/*
 * Wraps one DOM parm element, reading its name, value, desc flags and encryption flag through the
 * owning ProfileBuilder's document, and renders it as one of several parm tag forms chosen by the
 * serializing Characteristic. Encrypted parms render as a placeholder, which
 * ProfileBuilder.replaceParms later swaps for a key/value parm.
 */
package com.zalvidor.emdk.xml;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Parameter {

	private String name;
	private String value;
	private String description;
	private boolean descOnly;
	private boolean descAlt;
	private boolean encrypted;
	final ProfileBuilder owner;
	/**
	 * Position among the parent's parms and characteristics, assigned through
	 * Characteristic.addParm and read directly by its serializer.
	 */
	int index;

	public Parameter(ProfileBuilder b, Node source) {
		owner = b;
		index = 0;

		try {
			if (owner.document.isParm(source)) {
				name = owner.document.getParmName(source);
				value = owner.document.getParmValue(source);
				descOnly = owner.document.isDescOnly(source);
				descAlt = owner.document.isDescAlt(source);

				// description is assigned only here, so a parm with neither desc flag keeps it
				// null.
				if (descOnly || descAlt) {
					final NamedNodeMap attributes = source.getAttributes();
					final Node attribute = attributes.getNamedItem("desc");
					description = attribute.getNodeValue();
				}

				encrypted = owner.document.isEncrypted(source);
			} else {
				name = "";
				value = "";
				descOnly = false;
				description = "";
				encrypted = false;
				descAlt = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Filtered form: a parm whose name equals toFind gets value and filter in an error tag, or
	 * only filter when descAlt is set; other parms render as a placeholder if encrypted and as
	 * key/value otherwise.
	 */
	public String toXml(String toFind, String value, String filter) {

		String retVal = null;
		
		try {
			if (this.name.equals(toFind)) {
				if (descAlt == false) {
					retVal = XmlDocument.parmErrorTag(toFind, value, filter);
				} else {
					retVal = XmlDocument.altParmErrorTag(toFind, filter);
				}
			} else if (encrypted)
			{
				retVal = XmlDocument.placeholder(this.name);
			} 
			else {
				retVal = XmlDocument.keyValueParm(this.name, this.value);
			}
		}
		catch(Exception e)
		{
			retVal = null;
		}
		
		return retVal;
	}

	public void setIndex(int index) {
		try {
			this.index = index;
		} catch (Exception e) {

		}
	}

	public boolean isDescOnly() {
		boolean returnValue = false;
		
		try 
		{
			returnValue = this.descOnly;
		}
		catch(Exception e){
			returnValue = false;
		}
		
		return returnValue;
	}

	public boolean isDescAlt() {
		boolean returnValue = false;
		
		try 
		{
			returnValue = this.descAlt;
		}
		catch(Exception e){
			returnValue = false;
		}
		
		return returnValue;
	}

	public String toXmlSimple() {
		String returnValue = null;
				
		try 
		{
			// An encrypted parm that is also descAlt matches neither branch and gets the plain
			// key/value form.
			if (encrypted && descAlt == false) 
			{
				returnValue = XmlDocument.placeholder(this.name);
			} 
			else if (encrypted == false && descAlt) 
			{
				returnValue = XmlDocument.altParmErrorTag(this.name,description);
			} 
			else 
			{
				returnValue = XmlDocument.keyValueParm(this.name, value);
			}
		}
		catch(Exception e){
			returnValue = null;
		}
		
		return returnValue;
	}

	public String toXmlValue() {
		String retVal = null;
		
		try 
		{
			retVal = XmlDocument.parmErrorTag(this.name, this.value,this.description);
		}
		catch(Exception e){
			retVal = null;
		}
		
		return retVal;
	}

	public String toXmlDescription() {
		String retVal = null;
		
		try 
		{
			retVal = XmlDocument.altParmErrorTag(this.name, description);
		}
		catch(Exception e){
			retVal = null;
		}
		
		return retVal;
	}

	@Override
	public String toString() {
		String retVal = null;
		
		try 
		{
			retVal = "Parm: name=" + this.name + ", value=" + this.value;
		}
		catch(Exception e){
			retVal = null;
		}
		
		return retVal;
	}
}
