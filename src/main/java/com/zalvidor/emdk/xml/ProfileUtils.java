package com.zalvidor.emdk.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Static helpers over XmlDocument. Every method catches all exceptions and reports failure as
 * null, so callers must test for null rather than expect a throw.
 */
public class ProfileUtils {

	/**
	 * The insertCharacteristic method adds a characteristic to an existing
	 * XmlDocument object.
	 * 
	 * @return A new XmlDocument object with characteristic added (success), or
	 *         null (failure)
	 */
	public static XmlDocument insertCharacteristic(XmlDocument source,
													String charName, String paramName, String[] pNames,
													String[] pValues) {

		XmlDocument retDoc = null;
		
		try {
			if (source != null) {

				if (!source.isValid()) {
					retDoc = null;
				}
				else {
					final String start = source.toXmlString(false);
					final String insert = buildCharacteristicXml(charName, paramName, pNames, pValues);
					// Cuts the text from the last '<' onward, i.e. the root's closing tag, so the
					// new characteristic lands inside the root before footer() closes it again.
					// This relies on the serialized text ending with that closing tag.
					final String head = start.substring(0, start.lastIndexOf("<"));
					final String foot = XmlDocument.footer();
					// The spliced text is parsed again; a result that does not validate is
					// returned as null.
					retDoc = new XmlDocument(head + insert + foot);

					if (insert == null || !retDoc.isValid()) {
						retDoc = null;
					}
				}
			}

			else {

				// With no source, a new document is made from header() and footer() around the
				// single characteristic.
				final String head = XmlDocument.header();
				final String insert = buildCharacteristicXml(charName, paramName, pNames, pValues);
				final String foot = XmlDocument.footer();

				retDoc = new XmlDocument(head + insert + foot);

				if (insert == null || !retDoc.isValid()) {
					retDoc = null;
				}
			}
		}
		catch (Exception e) {
			retDoc = null;
		}

		return retDoc;
	}
 
	/**
	 * The applyParms method applies values to parms within the XmlDocument
	 * parameter, using names and value arrays.
	 * 
	 * @return A new XmlDocument object with populated parms (success), or null
	 *         (failure).
	 */
	public static XmlDocument applyParms(XmlDocument source, String[] pNames,
										String[] pValues) {

		XmlDocument retDoc = null;
		
		try {
			if (source != null)
			{
				// An invalid source leaves retDoc null, the same as a null source.
				if (source.isValid()) 
				{
					ProfileBuilder xmlBuilder = new ProfileBuilder(source);
					retDoc = xmlBuilder.buildReplacedDocument(pNames, pValues);
				}
			}
			else{
				retDoc = null;
			}	
		}
		catch (Exception e) {
			retDoc = null;
		}

		return retDoc;
	}

	/**
	 * The findValueByName method searches for and returns values contained in a
	 * characteristic parm.
	 * 
	 * @return String representing value (success), or null (failure).
	 */
	public static String findValueByName(XmlDocument source, String search) {

		String retVal = null;
		
		try {
			if (source != null && source.isValid()) {

				Node node;
				Node child;

				// Only parms that are direct children of the nodes walked by firstNode/nextNode
				// are checked; deeper parms are not reached.
				for (node = source.firstNode(null); node != null; node = source.nextNode(node)) {

					for (child = source.firstChild(node); child != null; child = source.nextChild(child)) {

						if (source.isParm(child)) 
						{
							String name = source.getParmName(child);
							
							if (name.equalsIgnoreCase(search)) 
							{
								// The first parm whose name matches, ignoring case, wins.
								// Null means no match or an invalid source.
								return source.getParmValue(child);
							}
						}
					}
				}
			}
		}

		catch (Exception e) {
			retVal = null;
		}

		return retVal;

	}

	/**
	 * The buildXml method builds XML for the source document.
	 * 
	 * @return XML string (success), or null (failure)
	 */
	public static String buildXml(XmlDocument source, String search, String value) {
		
		String retStr = null;
		
		try {
			if (source != null && source.isValid()) {
				ProfileBuilder xmlBuilder = new ProfileBuilder(source);
				retStr = xmlBuilder.buildNodeXml(source, search, value);
			}
			else
			{
				retStr = null;
			}
		}
		catch(Exception e){
			retStr = null;
		}
		
		return retStr;
	}

	/**
	 * The buildFilteredXml method builds XML for the source document using a
	 * filter.
	 * 
	 * @return XML string (success), or null (failure)
	 */
	public static String buildFilteredXml(XmlDocument source, String data,
											String match, String filter, String fValue) {
		
		String retStr = null;
		
		try {
			
			if (source != null && source.isValid())
			{
				ProfileBuilder xmlBuilder = new ProfileBuilder(source);
				retStr = xmlBuilder.buildFilteredNodeXml(source, data, match, filter, fValue);
			}
			else{
				retStr = null;
			}
		} 
		catch (Exception e) {
			retStr = null;
		}
		
		return retStr;
	}
	
	/**
	 * The buildUpdateXml method builds XML with an added characteristic.
	 * 
	 * @return XML string (success), or null (failure)
	 */
	public static String buildUpdateXml(XmlDocument source, String charName,
										String paramName, String[] pNames, String[] pValues,
										String[] fallback) {

		String retVal = null;
		
		try {

			if (source != null) 
			{
				// Unlike insertCharacteristic, the string is not parsed here;
				// createCharacteristicDocument does that. An invalid source yields null.
				if (source != null && source.isValid()) {

					final String start = source.toXmlString(false);
					final String insert = buildCharacteristicXmlWithEncryption(
							charName, paramName, pNames, pValues, fallback);

					// Same splice as in insertCharacteristic: drop the closing root tag, add the
					// characteristic, then close with footer().
					final String head = start.substring(0, start
							.lastIndexOf("<"));
					final String foot = XmlDocument.footer();
					retVal = head + insert + foot;
				}
			} 
			else {

				final String head = XmlDocument.header();
				final String insert = buildCharacteristicXmlWithEncryption(
						charName, paramName, pNames, pValues, fallback);
				final String foot = XmlDocument.footer();
				retVal = head + insert + foot;

			}
		} catch (Exception e1) {
		}
		
		return retVal;

	}

	/**
	 * The getElementParms method returns a string containing all encrypted parm
	 * names. Each name is delimited by a comma.
	 * 
	 * @return String containing all encrypted parm names (success), or null
	 *         (failure).
	 */
	public static String getElementParms(String XMLDoc) {

		String retVal = null;
		
		try {
			EncryptedParmParser parser = new EncryptedParmParser();

			retVal = parser.extractEncryptedNames(XMLDoc);
		} catch (Exception ex) {
			retVal = null;
		}

		return retVal;
	}

	/**
	 * The buildCharacteristicXml method build XML for a characteristic element.
	 * 
	 * @return XML string (success), or null (failure)
	 */
	private static String buildCharacteristicXml(String charName, String paramName,
												String[] pNames, String[] pValues) {

		String retVal = null;
		
		try {
			final StringBuilder insert = new StringBuilder();

			// Mismatched array lengths and null arrays give null, which the caller reports as failure.
			if (pNames.length == pValues.length) 
			{
				insert.append(XmlDocument.openTag(charName));
				insert.append(XmlDocument.openTag(paramName));

				for (int z = 0; z < pNames.length; z++) {
					insert.append(XmlDocument.keyValueParm(pNames[z],
							pValues[z]));
				}

				// One close for each of the two opens above.
				insert.append(XmlDocument.closeTag());
				insert.append(XmlDocument.closeTag());
				retVal = insert.toString();
			} 
			else {
				retVal = null;
			}
		} 
		catch (Exception e1) {
			retVal = null;
		}
		
		return retVal;
	}
	
	/**
	 * The buildCharacteristicXmlWithEncryption method build XML for a
	 * characteristic element.
	 * 
	 * @param charName
	 *            the value for the name attribute used in the characteristic
	 *            element
	 * @param paramName
	 *            the value for the parm element
	 * @param pNames
	 *            array of parameter names
	 * @param pValues
	 *            array of parameter values
	 * @return XML string (success), or null (failure)
	 */
	private static String buildCharacteristicXmlWithEncryption(String charName,
																String paramName, String[] pNames, String[] pValues,
																String[] fallback) {

		String retVal = null;
		
		try {
			final StringBuilder insert = new StringBuilder();

			// All three arrays must have the same length; otherwise an empty string is returned.
			if (pNames.length == pValues.length && fallback.length == pNames.length && fallback.length == pValues.length) 
			{
				// openErrorTag pairs with closeErrorTag below, and openTag pairs with
				// closeTag; keep both branches in step.
				if (paramName != null) 
				{
					insert.append(XmlDocument.openErrorTag(charName, null, paramName));
				} 
				else {
					insert.append(XmlDocument.openTag(charName));
				}

				for (int z = 0; z < pNames.length; z++) 
				{
					// A null fallback writes a plain key/value parm; otherwise parmErrorTag also
					// carries the fallback.
					if (fallback[z] == null) 
					{
						insert.append(XmlDocument.keyValueParm(pNames[z],
								pValues[z]));
					} 
					else {
						insert.append(XmlDocument.parmErrorTag(pNames[z],
								pValues[z], fallback[z]));
					}
				}

				if (paramName != null) 
				{
					insert.append(XmlDocument.closeErrorTag());
				} 
				else {
					insert.append(XmlDocument.closeTag());
				}
				retVal = insert.toString();
			} 
			else {
				retVal = "";
			}
		} 
		catch (Exception e1) {
			retVal = null;
		}
		
		return retVal;
	}

	/**
	 * The getChildNames method returns child element names for a
	 * characteristic-query element.
	 * 
	 * @param source
	 *            XmlDocument object
	 * @return Child element names (success) or null (failure)
	 */
	public static String[] getChildNames(XmlDocument source) {

		String[] retVal = null;
		
		try {
			final ArrayList<String> names = new ArrayList<String>();
			Node node = null;
			String name = "";
			boolean valid = false;

			if (source != null && source.isValid()) {

				// Collects getName of every walked node whose local name is characteristic-query,
				// in any case.
				for (node = source.firstNode(null); node != null; node = source
						.nextNode(node)) {

					name = node.getLocalName();

					if (name.equalsIgnoreCase("characteristic-query")) {

						valid = true;
						name = source.getName(node);
						names.add(name);
					}
				}

				if (valid) {

					// Returns null rather than an empty array when no such node exists.
					return names.toArray(new String[names
							.size()]);
				}
				
				return null;

			} else {
				return null;
			}
		} catch (Exception e1) {
			retVal = null;
		}
		
		return retVal;
	}

	/**
	 * The queryCharacteristic method returns a new document containing a query
	 * characteristic.
	 * 
	 * @param source
	 *            XmlDocument object
	 * @return Valid XmlDocument object (success), or null (failure)
	 */
	public static XmlDocument queryCharacteristic(XmlDocument source,
													String charName, String paramName) {

		XmlDocument retDoc = null;
		
		try {
			if (source != null && source.isValid()) {

				ProfileBuilder builder = new ProfileBuilder(source);
				retDoc = builder.buildDocument(source, charName, paramName);
			}
			
		}
		catch(Exception e){
			retDoc = null;
		}
		
		return retDoc;
		
	}

	/**
	 * The createCharacteristicDocument method creates a new XmlDocument object
	 * containing the specified characteristic.
	 * 
	 * @param source
	 *            The source XmlDocument.
	 * @param charName
	 *            The characteristic name.
	 * @param paramName
	 *            (optional) The characteristic value.
	 * @param pNames
	 *            parm names
	 * @param pValues
	 *            parm values
	 * @return Valid XmlDocument object (success), or null (failure).
	 */
	public static XmlDocument createCharacteristicDocument(XmlDocument source,
															String charName, String paramName, String[] pNames,
															String[] pValues, String[] fallback) {

		XmlDocument retDoc = null;
		
		try 
		{
			// A null source builds a new document; an invalid one yields null.
			if (source == null || source != null && source.isValid()) 
			{
				final String xmlInsert = buildUpdateXml(
						source, charName, paramName, pNames, pValues, fallback);
				// The built text is kept only if it parses into a valid document.
				final XmlDocument doc = new XmlDocument(xmlInsert);

				if (doc != null && doc.isValid()) {
					retDoc = doc;
				}
			}	
		} 
		catch (Exception e1) {
			retDoc = null;
		}
		
		return retDoc;
	}

	/**
	 * The getCharacteristicValues method returns the child characteristics of
	 * the characteristic with the given name, each as an XML string.
	 * 
	 * @param source
	 *            XmlDocument object
	 * @return An array of XML strings (success), or null (failure)
	 */
	public static String[] getCharacteristicValues(XmlDocument source, String name) {

		String[] retVal = null;
		
		try {

			if (source != null && source.isValid()) {

				ProfileBuilder builder = new ProfileBuilder(source);
				retVal = builder.getValuesByName(name);
			}
		} 
		catch (Exception e) {
			retVal = null;
		}
		
		return retVal;
	}

	/**
	 * The rebuildDocument method returns a new document containing a
	 * characteristic with a specified value.
	 * 
	 * @param source
	 *            The source XmlDocument.
	 * @param charName
	 *            The characteristic name.
	 * @param value
	 *            The characteristic value.
	 * @return Valid XmlDocument object (success), or null (failure).
	 */
	public static XmlDocument rebuildDocument(XmlDocument source, String charName,
												String value) {

		XmlDocument retDoc = null;
		
		try {
			if (source != null && source.isValid()) {
				ProfileBuilder builder = new ProfileBuilder(source);
				retDoc = builder.render(charName, value);
			}
		}
		catch (Exception e) {
			retDoc = null;
		}
		
		return retDoc;
	}

	/**
	 * The getCharacteristicValue method returns a characteristic value.
	 * 
	 * @param source
	 *            XmlDocument object
	 * @return Characteristic value (success), or null (failure)
	 */
	public static String getCharacteristicValue(XmlDocument source,String name) 
	{
		String retVal = null;
		
		try 
		{
			if (source != null && source.isValid()) 
			{
				ProfileBuilder builder = new ProfileBuilder(source);
				retVal = builder.getFirstValue(name);
			}
		} 
		catch (Exception e) 
		{
			retVal = null;
		}
		
		return retVal;
	}

}
