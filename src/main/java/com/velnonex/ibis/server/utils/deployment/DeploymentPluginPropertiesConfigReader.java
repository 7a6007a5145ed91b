/*
 * Reads a dom4j deployment configuration and maps each plugin name to the names of its configured
 * properties. Only root children named Property, in any letter case, that have a name attribute
 * count as plugins. Their children of any element name that carry a name attribute add property
 * names, in document order. Plugins that end with no property names are left out of the map.
 */
package com.velnonex.ibis.server.utils.deployment;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * reads the property names configured per plugin from a deployment configuration document
 *
 */
public class DeploymentPluginPropertiesConfigReader {

	private static final IBISTracer Tracer = IBISTracer.getTracer(DeploymentPluginPropertiesConfigReader.class);
	
	/**
	 * Returns a new Hashtable on each call, and a later plugin with the same name replaces an
	 * earlier one. For example, a Property element named x with two children named a and b maps x
	 * to [a, b].
	 */
	public Hashtable<String, Vector<String>> parseDeployXML(Document deployConfigDocument) {
		Hashtable<String, Vector<String>> pluginDeployList = new Hashtable<String, Vector<String>>();
		// A null document throws NullPointerException here.
		Element rootNode = deployConfigDocument.getRootElement();

		for (Iterator<Element> pluginIterator = rootNode.elementIterator(); pluginIterator.hasNext();) {
			Element pluginNode = pluginIterator.next();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("pluginNode.getName()==" + pluginNode.getName());
			}
			if (pluginNode.getName().equalsIgnoreCase("Property")) {
				Attribute nameAttribute = pluginNode.attribute("name");
				if (nameAttribute != null) {
					String pluginName = nameAttribute.getText();
					Vector<String> propertyList = new Vector<String>();
					for (Iterator<Element> propertyIterator = pluginNode.elementIterator(); propertyIterator.hasNext();) {
						Element propertyElement = propertyIterator.next();
						if (propertyElement != null) {
							Attribute propertyNameAttribute = propertyElement.attribute("name");
							if (propertyNameAttribute != null) {
								String propertyName = propertyNameAttribute.getText();
								propertyList.add(propertyName);

								// displayName is read only for the debug trace and is not stored
								// in the result.
								Attribute textAttribute = propertyElement.attribute("displayName");
								String propertyText = null;
								if (textAttribute != null) {
									propertyText = textAttribute.getText();
								}
								if (Tracer.isDebugEnabled()) {
									Tracer.debug(pluginName + ": propertyName=" + propertyName + ", propertyText=" + propertyText);
								}
							} else {
								if (Tracer.isDebugEnabled()) {
									Tracer.debug("nameAttribute == null");
								}
							}
						} else {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("propertyElement == null");
							}
						}
					}
					if (propertyList.size() > 0) {
						pluginDeployList.put(pluginName, propertyList);
					}
				} else {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("nameAttribute == null");
					}
				}
			} else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("pluginNode.getName() != Property");
				}
			}
		}
		return pluginDeployList;
	}
}
