/*
 * Builds an in-memory tree from a DOM characteristic element and writes it back out as XML text
 * through the static XmlDocument tag helpers. The constructor reads the element's flags and value
 * through the owning ProfileBuilder's document. It then recurses into child characteristics and
 * wraps child parms as Parameter objects, giving each a position index from one shared sequence.
 * toXml and toFilteredXml walk that index, so parms and sub-characteristics come out in their
 * source order, and each picks its open and close tags from the same flag combination. A node that
 * is not a characteristic leaves the child lists unset, so both serializers return null for it.
 */
package com.zalvidor.emdk.xml;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Characteristic {
	private String type;
	private String value;
	private String description;
	private String fallbackValue;
	/**
	 * Set when the raw start tag ends in "/>"; it picks the self-closing tag forms and decides
	 * whether a close tag is written.
	 */
	private boolean selfClosing;

	/**
	 * descOnly and descAlt come from the source element; when either is set, description holds the
	 * element's desc attribute.
	 */
	private boolean descOnly;
	private boolean descAlt;
	private boolean encrypted;

	/**
	 * Parms and children share one index sequence: each entry gets the combined count of both
	 * lists at the moment it is added, so indexes run 0, 1, 2 in document order across both lists.
	 */
	private ArrayList<Parameter> parms;
	private ArrayList<Characteristic> children;
	/**
	 * index is this characteristic's position among its parent's parms and children, read directly
	 * by the parent's serializer.
	 */
	private int index, counter;
	/**
	 * Gives access to the document whose DOM queries this object and every Parameter and
	 * Characteristic it creates rely on.
	 */
	final ProfileBuilder owner;

	/**
	 * Serves both as the next free index when adding and as the loop bound when serializing.
	 */
	private int getChildCount() {
		return parms.size() + children.size();
	}

	public String getValue() 
	{
		String retVal = null;
		
		try 
		{
			retVal = value;
		}
		catch(Exception e)
		{
			retVal = null;
		}
		
		return retVal;
	}

	/**
	 * Serializes this characteristic and its subtree; a characteristic whose type equals toFind
	 * opens with an error tag carrying value, and the same pair is passed to every nested
	 * characteristic. With toFind null, as render passes, type.equals(null) is false, so no
	 * type-match branch is taken.
	 */
	public String toXml(String toFind, String value) {
		
		String retVal = null;
		
		try {
			int childCount, z, k;
			final StringBuilder elemBuilder = new StringBuilder();
	
			// Branch order matters: an unencrypted type match wins over the desc flags, and the
			// encrypted query cases are tried before the plain fallback.
			if (type.equals(toFind) && encrypted == false) 
			{
				elemBuilder.append(XmlDocument.openErrorTag(type,this.value, value));
			} 
			else if (descOnly && encrypted == false && descAlt == false) 
			{
				elemBuilder.append(XmlDocument.openErrorTag(type,this.value, description));
			} 
			else if (type.equals(toFind) && encrypted == true) 
			{
				if (selfClosing) 
				{
					elemBuilder.append(XmlDocument.altErrorTag(type, value));
				} 
				else {
					elemBuilder.append(XmlDocument.openAltErrorTag(type, value));
				}
			} 
			else if (descOnly == false && encrypted == false && descAlt == true) 
			{
				if (selfClosing) 
				{
					elemBuilder.append(XmlDocument.altErrorTag(type,description));
				} 
				else {
					elemBuilder.append(XmlDocument.openAltErrorTag(type, description));
				}
			} 
			else if (encrypted == true && descOnly == false && descAlt == false && selfClosing == true) 
			{
				// An encrypted, self-closing element without desc flags becomes a single query tag
				// and returns at once, so its children are never written and no close tag is
				// added.
				if (fallbackValue == null) 
				{
					elemBuilder.append(XmlDocument.queryTag(type));
				} 
				else {
					elemBuilder.append(XmlDocument.queryTagWithValue(type, fallbackValue));
				}
				return elemBuilder.toString();
			} 
			else if (encrypted == true && descOnly == false && descAlt == false && selfClosing == false) 
			{
				if (fallbackValue == null) {
					elemBuilder.append(XmlDocument.openQueryTag(type));
				} 
				else {
					elemBuilder.append(XmlDocument.openQueryTagWithValue(type, fallbackValue));
				}
			} 
			else {

				// Plain case: for example, an unencrypted element with no desc flags and toFind
				// null opens with openTagWithValue when a value was read, and the closing chain
				// below ends it with closeTag.
				if (this.value == null) 
				{
					elemBuilder.append(XmlDocument.openTag(type));
				} 
				else {
					elemBuilder.append(XmlDocument.openTagWithValue(type,this.value));
				}
			}

			// For each position z, the parms are searched first and then the children for the
			// entry holding that index; indexes are unique across both lists, so at most one entry
			// matches per position.
			childCount = getChildCount();

			for (z = 0; z < childCount; z++) 
			{
				boolean found = false;
	
				for (k = 0; k < parms.size(); k++) 
				{
					if (parms.get(k).index == z) 
					{
						found = true;
	
						// descAlt parms write their description form, descOnly parms write their
						// value-with-description form, and all others write their simple form.
						if (parms.get(k).isDescOnly() || parms.get(k).isDescAlt()) 
						{
							if (parms.get(k).isDescAlt()) 
							{
								elemBuilder.append(parms.get(k).toXmlDescription());
							} 
							else {
								elemBuilder.append(parms.get(k).toXmlValue());
							}
						} 
						else 
						{
							elemBuilder.append(parms.get(k).toXmlSimple());
						}
						break;
					}
				}
	
				if (!found) 
				{
					for (k = 0; k < children.size(); k++) 
					{
						if (children.get(k).index == z) 
						{
		
							elemBuilder.append(children.get(k).toXml(toFind, value));
							break;
						}
					}
				}
			}

			// Must mirror the opening branch taken above; e.g. an openErrorTag open needs
			// closeErrorTag here.
			if (encrypted == false && (type.equals(toFind) || (descOnly && descAlt == false))) {
				elemBuilder.append(XmlDocument.closeErrorTag());
			} else if ((type.equals(toFind) || descAlt) && descOnly == false && selfClosing == false) {
				elemBuilder.append(XmlDocument.closeAltErrorTag());
			} else if (encrypted == true && descOnly == false && descAlt == false && selfClosing == false) {
				elemBuilder.append(XmlDocument.closeQueryTag());
			} else {
				// only the self-closing altErrorTag form needs no close; openTag always does
				if (selfClosing == false || (encrypted == false && descAlt == false)) {
					elemBuilder.append(XmlDocument.closeTag());
				}
			}
			retVal = elemBuilder.toString();
		}
		catch (Exception e){
			// An exception raised here, such as from a null child list, makes the whole call
			// return null.
			retVal = null;
		}
		
		return retVal;
	}

	/**
	 * Like toXml, but the characteristic's own value is kept. Parms go through Parameter.toXml,
	 * so the parm named data gets the value match together with filter.
	 */
	public String toFilteredXml(String data, String match, String filter) {

		String retVal = null;

		try {

			int childCount, z, k;
			final StringBuilder elemBuilder = new StringBuilder();

			// No branch compares type here, so this element's own tags depend only on its flags
			// and stored value.
			if (descOnly == true && encrypted == false && descAlt == false) 
			{
				elemBuilder.append(XmlDocument.openErrorTag(type, value,description));
			} 
			else if (descOnly == false && encrypted == false && descAlt == true) 
			{
				if (selfClosing) 
				{
					elemBuilder.append(XmlDocument.altErrorTag(type, description));
				} 
				else {
					elemBuilder.append(XmlDocument.openAltErrorTag(type, description));
				}
			} 
			else if (encrypted == true && descOnly == false && descAlt == false && selfClosing == true) 
			{
				// As in toXml, an encrypted self-closing element is one query tag and returns
				// before any children are written.
				if (fallbackValue == null) 
				{
					elemBuilder.append(XmlDocument.queryTag(type));
				} 
				else {
					elemBuilder.append(XmlDocument.queryTagWithValue(type, fallbackValue));
				}
				retVal = elemBuilder.toString();
				return retVal;
			} 
			else if (encrypted == true && descOnly == false && descAlt == false && selfClosing == false) 
			{
				if (fallbackValue == null) 
				{
					elemBuilder.append(XmlDocument.openQueryTag(type));
				} 
				else {
					elemBuilder.append(XmlDocument.openQueryTagWithValue(type, fallbackValue));
				}
			} 
			else {

				// Elements with descAlt set that miss the branches above (descOnly also set, or
				// encrypted) open nothing here, and the closing chain below appends nothing for
				// them either.
				if (descAlt == false) 
				{
					if (this.value == null) 
					{
						elemBuilder.append(XmlDocument.openTag(type));
					} 
					else {
						elemBuilder.append(XmlDocument.openTagWithValue(type,
								this.value));
					}
				}
			}

			childCount = getChildCount();

			for (z = 0; z < childCount; z++) 
			{
				boolean found = false;

				for (k = 0; k < parms.size(); k++) 
				{
					if (parms.get(k).index == z) 
					{
						found = true;

						if (parms.get(k).isDescOnly() || parms.get(k).isDescAlt()) 
						{
							if (parms.get(k).isDescAlt()) 
							{
								elemBuilder.append(parms.get(k).toXmlDescription());
							} 
							else {
								elemBuilder.append(parms.get(k).toXmlValue());
							}
						} 
						else 
						{
							elemBuilder.append(parms.get(k).toXml(data, match, filter));
						}
						break;
					}
				}

				if (!found) 
				{
					for (k = 0; k < children.size(); k++) 
					{
						if (children.get(k).index == z) 
						{
							// Nested characteristics receive the same three arguments, so the parm
							// filter applies at every depth.
							elemBuilder.append(children.get(k).toFilteredXml(data, match, filter));
							break;
						}
					}
				}
			}

			// Each close branch matches one opening flag combination above; self-closing descAlt
			// elements and the cases that opened nothing match none of the four and get no close.
			if (descOnly == false && encrypted == false && descAlt == false) 
			{
				elemBuilder.append(XmlDocument.closeTag());
			} 
			else if (descOnly == true && encrypted == false && descAlt == false) 
			{
				elemBuilder.append(XmlDocument.closeErrorTag());
			} 
			else if (encrypted == true && descOnly == false && descAlt == false && selfClosing == false) 
			{
				elemBuilder.append(XmlDocument.closeQueryTag());
			} 
			else if (encrypted == false && descOnly == false && descAlt == true && selfClosing == false) 
			{
				elemBuilder.append(XmlDocument.closeAltErrorTag());
			}

			retVal = elemBuilder.toString();
		} 
		catch (Exception e) {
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

	/**
	 * The index is taken before the add, so a parm, then a child, then a parm receive 0, 1 and 2.
	 */
	public void addChild(Characteristic child) {
		try {
			child.setIndex(getChildCount());
			children.add(child);
		} catch (Exception e) {
		}
	}

	/**
	 * Same numbering as addChild, counted over both lists.
	 */
	public void addParm(Parameter parm) {
		try {
			parm.setIndex(getChildCount());
			parms.add(parm);
		} catch (Exception e) {
		}
	}

	/**
	 * Fields get empty-string defaults first, so a node that is not a characteristic, or a read
	 * that throws partway, still leaves them set; the child lists exist only once the reads below
	 * succeed.
	 */
	public Characteristic(ProfileBuilder b, Node source) {

		owner = b;
		description = "";
		fallbackValue = "";
		selfClosing = false;
		value = "";
		index = 0;
		counter = 0;

		try {
			if (owner.document.isCharacteristic(source)) {

				type = owner.document.getName(source);
				descOnly = owner.document.isDescOnly(source);
				descAlt = owner.document.isDescAlt(source);

				// If the desc attribute is absent, getNamedItem returns null and getNodeValue
				// throws; the catch below then ends construction with the remaining fields and the
				// lists unset.
				if (descOnly || descAlt) {
					final NamedNodeMap attributes = source.getAttributes();
					Node attribute = attributes.getNamedItem("desc");
					description = attribute.getNodeValue();
				}

				encrypted = owner.document.isEncrypted(source);
				fallbackValue = owner.document.getFallback(source);
				value = owner.document.getValueOf(source);

				// If the raw text has no '>', indexOf gives -1 and charAt(-2) throws, which
				// likewise ends construction before the lists exist.
				final String data = XmlDocument.getRawXml(source);

				// a '/' right before the first '>' marks a self-closing element
				if (data.charAt(data.indexOf(">") - 1) == '/') 
				{
					selfClosing = true;
				} 
				else 
				{
					selfClosing = false;
				}

				Node currNode = null;
				Characteristic currChar = null;
				Parameter currParm = null;

				// Both lists must exist before the loop, since addParm and addChild count both to
				// assign indexes.
				children = new ArrayList<>();
				parms = new ArrayList<>();

				// Each child characteristic builds its own subtree in its constructor, so the
				// whole tree is read in this one pass.
				for (currNode = owner.document.firstChild(source); currNode != null; currNode = owner.document.nextChild(currNode)) 
				{
					if (owner.document.isParm(currNode)) 
					{
						currParm = new Parameter(owner, currNode);
						addParm(currParm);
					} 
					else if (owner.document.isCharacteristic(currNode)) 
					{
						currChar = new Characteristic(owner, currNode);
						addChild(currChar);
					}
				}
			}
		} 
		catch (Exception e) {
		}
	}

	/**
	 * Overrides the value read from the source; ProfileBuilder.render uses this on matching
	 * top-level characteristics before serializing.
	 */
	public void setValue(String arg) {
		try {
			value = arg;
		} catch (Exception e) {

		}
	}

	/**
	 * Produces one standalone XML document string per direct child characteristic, each wrapped in
	 * header and footer; this element's parms are not included. The builder is cleared after each
	 * child so strings do not accumulate, and no children give an empty array.
	 */
	public String[] getChildValues(String search, String value) {
		String[] retVal = null;
		
		try 
		{
			int z;
			final StringBuilder representationBuilder = new StringBuilder();
			final ArrayList<String> valueList = new ArrayList<>();
	
			for (z = 0; z < children.size(); z++) 
			{
				representationBuilder.append(XmlDocument.header());
				final String resp = children.get(z).toXml(search, value);
				representationBuilder.append(resp);
				representationBuilder.append(XmlDocument.footer());
				valueList.add(representationBuilder.toString());
				representationBuilder.setLength(0);
			}
			retVal = valueList.toArray(new String[valueList.size()]);
		}
		catch(Exception e){
			retVal = null;
		}
		
		return retVal;
	}

	/**
	 * Debug text: each parm line and each nested characteristic's text is prefixed with this
	 * element's header, so type Wifi with parm ssid=x gives "Char: Type=Wifi; Parm: name=ssid,
	 * value=x".
	 */
	@Override
	public String toString() {
		
		String retVal = null;
		
		try {
			final StringBuilder xmlBuilder = new StringBuilder();
			String hdr = "Char: Type=" + type;
			xmlBuilder.append(hdr + "\n\n");

			for (int k = 0; k < parms.size(); k++) {
				final String parm = parms.get(k).toString();
				final String add = hdr + "; " + parm;
				xmlBuilder.append(add);
				xmlBuilder.append("\n");
				xmlBuilder.append("\n");
			}

			for (int k = 0; k < children.size(); k++) {
				final String subChar = children.get(k).toString();
				xmlBuilder.append(hdr + "; " + subChar);
			}

			return xmlBuilder.toString();
		}
		catch (Exception e) 
		{
			retVal = null;
		}
		
		return retVal;
	}
}
