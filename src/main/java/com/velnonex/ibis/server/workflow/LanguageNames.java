/*
 * Turns a property XML string into a table of names keyed by property name, read back through
 * asMap and isEmpty. The only way to build one is the static factory, which parses the string
 * once. The table is then kept for the object's life and, being a Hashtable, is serialized along
 * with the object.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Document;

public class LanguageNames implements Serializable {

	private final Hashtable<String, String> namesMap;

	private LanguageNames(Hashtable<String, String> namesMap) {

		this.namesMap = namesMap;
		
	}
	
	public static LanguageNames createFromPropertyXMLString(String languageNamesPropertyXMLString) throws VelnonexException {

		return new LanguageNames(parseLanguageNamesPropertyXMLString(languageNamesPropertyXMLString));
		
	}
	
	private static Hashtable<String, String> parseLanguageNamesPropertyXMLString(String languageNamesPropertyXMLString) throws VelnonexException {

		Hashtable<String, String> languageWorkflowGroupNames = new Hashtable<String, String>();
		
		// A null or unset string, a document that does not load, or a null map property all give
		// an empty table rather than an error.
		if(StringUtil.isSet(languageNamesPropertyXMLString)) {
			Document doc = XmlUtil.getDocument(new StringReader(languageNamesPropertyXMLString));
			if (doc != null) {
				// The cast throws ClassCastException if the root element yields a property that is
				// not a map property.
				MapProperty mp = (MapProperty)PropertyHelper.fromElement(doc.getRootElement());
				if(mp != null) {
					List<String> propertyNameList = mp.getPropertyNames();
					for(String propName : propertyNameList) {
						IBISProperty property = mp.get(propName);
						String propValue = property.getStringValue();
						// Hashtable rejects null values, so properties with no string value are
						// left out instead of making the put fail.
						if(propValue != null) {
							languageWorkflowGroupNames.put(propName, propValue);
						}
					}
				}
			}
		}
		
		return languageWorkflowGroupNames;

	}
	
	/**
	 * Returns the table this object holds, so changes made through it also change what isEmpty
	 * reports.
	 */
	public Hashtable<String, String> asMap() {

		return namesMap;
		
	}
	
	public boolean isEmpty() {

		return namesMap.isEmpty();
		
	}
	
}
