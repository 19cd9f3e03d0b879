/*
 * Drives serialization: it holds the parsed XmlDocument that every Characteristic and Parameter it
 * creates reads through. It walks top-level nodes with firstNode and nextNode and joins each
 * node's output between XmlDocument.header and footer. render, replaceParms, getValuesByName and
 * getFirstValue use the held document, while the build methods walk a source argument. Parm
 * substitution works on the document's text rather than its nodes.
 */
package com.zalvidor.emdk.xml;

import org.w3c.dom.Node;

public class ProfileBuilder {
	XmlDocument document;

	public ProfileBuilder(XmlDocument input) {
		try {
			document = input;
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the whole document, setting the value of each top-level characteristic whose name
	 * equals name, ignoring case; toXml gets null for toFind, so no error tags are added.
	 */
	public XmlDocument render(String name, String value) {

		XmlDocument retDoc = null;
		
		try {
			
			if(document!=null){
				
				
				Node topNode = null;
				final StringBuilder xmlBuilder = new StringBuilder();
				
				xmlBuilder.append(XmlDocument.header());
	
				for (topNode = document.firstNode(null); topNode != null; topNode = document.nextNode(topNode))
				{
					final Characteristic currChar = new Characteristic(this,topNode);
			
					if (document.getName(topNode).equalsIgnoreCase(name)) {
						currChar.setValue(value);
					}
					xmlBuilder.append(currChar.toXml(null, null));
				}
				xmlBuilder.append(XmlDocument.footer());
	
				retDoc = new XmlDocument(xmlBuilder.toString());
			}
		} 
		catch (Exception e) {
		}
		
		return retDoc;
	}

	/**
	 * Same walk as render without any value override, passing find and replace to every
	 * characteristic so that one whose type equals find opens with an error tag carrying replace.
	 */
	public String buildNodeXml(XmlDocument source, String find, String replace) {

		String retVal = null;
		
		try {
			Node currNode = null;
			String xmlString = XmlDocument.header();

			for (currNode = source.firstNode(null); currNode != null; currNode = source.nextNode(currNode)) {

				final Characteristic currChar = new Characteristic(this,currNode);
				xmlString += currChar.toXml(find, replace);

			}

			xmlString += XmlDocument.footer();

			retVal = xmlString;

		} catch (Exception e) {
			retVal = null;
		}
		
		return retVal;
	}

	public String buildFilteredNodeXml(XmlDocument source, String find, String rep,
										String name, String value) {

		String retVal = null;
		
		try {
			Node currNode = null;
			String xmlString = XmlDocument.header();

			for (currNode = source.firstNode(null); currNode != null; currNode = source.nextNode(currNode)) {

				// Only top-level nodes named find, ignoring case, get the filtered form; nodes
				// nested under them are handled by toFilteredXml's own recursion.
				if (source.getName(currNode).equalsIgnoreCase(find)) 
				{
					final Characteristic currChar = new Characteristic(this,currNode);
					xmlString += currChar.toFilteredXml(rep, name, value);
				} 
				else 
				{
					final Characteristic currChar = new Characteristic(this,currNode);
					xmlString += currChar.toXml(null, null);
				}
			}

			xmlString += XmlDocument.footer();

			retVal = xmlString;

		}
		catch (Exception e) {
			retVal = null;
		}
		
		return retVal;
	}

	public XmlDocument buildReplacedDocument(String pNames[], String pValues[]) {

		XmlDocument retDoc = null;
		
		try {

			if (document != null) 
			{
				String insert = replaceParms(pNames, pValues);
				retDoc = new XmlDocument(insert);
			}
		} 
		catch (Exception e) {
			retDoc = null;
		}
		
		return retDoc;
	}

	/**
	 * Text-level substitution on the held document: for each z, the placeholder for pNames[z]
	 * becomes a key/value parm with pValues[z]. Unequal lengths return null, and null arrays throw
	 * and also give null.
	 */
	public String replaceParms(String pNames[], String pValues[]) {

		String insert = null;
		
		try {
			if (document != null) 
			{
				if (pNames.length == pValues.length) 
				{			
					insert = document.toString();
					
					for (int z = 0; z < pNames.length; z++) {
						final String p1 = XmlDocument.placeholder(pNames[z]);
						final String p2 = XmlDocument.keyValueParm(pNames[z], pValues[z]);

						// every occurrence of p1 is replaced by p2, both taken literally
						insert = insert.replace(p1, p2);
					}
				}
			}

		}
		catch (Exception e) {
			insert = null;
		}
		
		return insert;
	}

	/**
	 * Only the first top-level node whose name matches, ignoring case, is used; no match leaves
	 * the result null.
	 */
	public String[] getValuesByName(String search)
	{
		String[] retVal = null;
		
		try 
		{
			Node currNode = null;

			for (currNode = document.firstNode(null); currNode != null; currNode = document.nextNode(currNode)) 
			{
				if (document.getName(currNode).equalsIgnoreCase(search)) 
				{
					final Characteristic currChar = new Characteristic(this,currNode);
					retVal = currChar.getChildValues(null, null);
					break;
				}
			}
		} 
		catch (Exception e) 
		{
			retVal = null;
		}
		
		return retVal;
		
	}

	public XmlDocument buildDocument(XmlDocument source, String find, String rec) {
		
		XmlDocument retDoc = null;
		
		try {
			String xmlString  = buildNodeXml(source, find, rec);
			retDoc = new  XmlDocument(xmlString);
		} 
		catch (Exception e) {
			retDoc = null;
		}
		
		return retDoc;
	}

	/**
	 * Returns the value read by the Characteristic constructor for the first matching top-level
	 * node, not rendered text; no match gives null.
	 */
	public String getFirstValue(String search) {
		
		String retVal = null;
				
		try {
			Node currNode = null;
	
			for (currNode = document.firstNode(null); currNode != null; currNode = document.nextNode(currNode))
			{
				if (document.getName(currNode).equalsIgnoreCase(search)) 
				{
					final Characteristic currChar = new Characteristic(this,currNode);
					retVal = currChar.getValue();
					break;
				}
			}
		} 
		catch (Exception e) {
			retVal = null;
		}
		
		return retVal;
	}
}
