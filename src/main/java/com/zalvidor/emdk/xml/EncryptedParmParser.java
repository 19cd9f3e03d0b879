/*
 * Scans raw XML text for parm start tags marked encrypt="1" and returns their name attribute
 * values joined by commas.
 */
package com.zalvidor.emdk.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EncryptedParmParser
{
	
	String marker = "&amp;#127";
	
	int markerLength = marker.length();
	
	public String extractEncryptedNames(String checkStr)
	{
		String encryptedNames = null;
		
		ArrayList<String> nodes = new ArrayList<String>();
		
		try
		{
			//remove all whitespace chars from source xml
			checkStr = checkStr.replaceAll("\\s+", "");
			
			List<String> parmElements = new ArrayList<String>();
	
			// Reluctant match from each "<parm" to the nearest '>', so each hit is one start tag;
			// with whitespace gone, attributes run together, as in <parmname="Pwd"encrypt="1"/>.
			Pattern p = Pattern.compile("(\\<parm.*?\\>)");
	
			Matcher m = p.matcher(checkStr);
	
			while (m.find()) 
			{
				parmElements.add(m.group());
			}
	
			for (int i = 0; i < parmElements.size(); i++) 
			{
				if (parmElements.get(i).indexOf("encrypt=\"1\"") != -1) 
				{
					int fromIndex = parmElements.get(i).indexOf("name=\"");
	
					String elementChunk = parmElements.get(i);
	
					// Adding 6 skips the characters of name=" so the value starts here and runs to
					// the next quote.
					String elementName = elementChunk.substring(fromIndex + 6);
	
					fromIndex = elementName.indexOf("\"");
	
					elementName = elementName.substring(0, fromIndex);
	
					nodes.add(elementName);
				} 
			}
	
			String[] array = nodes.toArray(new String[nodes.size()]);
	
			StringBuilder builder = new StringBuilder();
	
			// Commas go only between names; no encrypted parms gives an empty string.
			for (int z = 0; z < array.length; z++) 
			{
				builder.append(array[z]);
				
				if (z < array.length-1)
				{
					builder.append(",");
				}
			}
			
			encryptedNames = builder.toString();
		}
		catch(Exception e)
		{
			encryptedNames = null;
		}

		return encryptedNames;
	}
}
