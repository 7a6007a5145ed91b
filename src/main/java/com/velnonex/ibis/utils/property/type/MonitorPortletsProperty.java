/*
 * Holds a portlet configuration as XML text while exposing it as a dom4j Element: setValue accepts
 * only an Element and stores its asXML form, and getValue parses that text back on every call.
 * Serialization writes and reads the raw text through asXml and fromXml, which skip both the parse
 * and the type check. getEnabledMonitorPortlets filters the parsed tree, and createDefault builds
 * a starting tree with one enabled system log portlet.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MonitorPortletsProperty extends IBISProperty {

	/**
	 * Stylesheet text placed as CDATA inside the StyleSheets element of the default portlet built
	 * by createDefault.
	 */
	public static final String MONITOR_DEFAULT_CSS = 
		".monPortletIS { overflow:scroll; width:100%; max-width:800px; margin: 3 }\n" +
		".monHeaderIS { margin-left:4; margin-right:4; white-space: nowrap; border-right:1px solid #dddddd; background-color: #dddddd; text-align:center; cursor:pointer;}\n" +
		".monOddIS { background-color: #ffffff }\n" +
		".monEvenIS { background-color: #f4f4f4 }\n" +
		".monHighlightIS { background-color: #dddddd }\n" +
		".monFilterIS { border-style: none; background-color:#ffffcc; width:100% }\n" +
		".monToolBarIS { margin-bottom: 3; }\n" +
		" .monTableIS { empty-cells:show; font-size:9; margin-bottom: 5; margin-right: 5;}\n" +
		".monTdIS { border-right:1px solid #dddddd; padding-left:4; padding-right:4; }\n" +
		".monCellIS { color:#444444; white-space: nowrap; }\n" +
		".monSizeIS { vertical-align: middle; text-align: right; width: 40; }\n" +
		".monButtonIS { vertical-align: middle; }\n" +
		".monPositionIS { vertical-align: middle; text-align: right; width: 70; }\n" +
		".monCountIS { background-color: #eeeeee; vertical-align: middle; text-align: right; width: 70;} \n";
			
	
	private static final long serialVersionUID = 1L;
	
	public MonitorPortletsProperty() {
		setType(MonitorPortletsProperty.class);
	}
	
	public MonitorPortletsProperty(String name) {
		this();
		setName(name);
	}
	
	@Override
	public String getDisplayName() {
		return BasePanel.getLangString("MonitorPortletsPropertyName");
	}
	
	@Override
	public String getShortDescription() {
		return BasePanel.getLangString("MonitorPortletsPropertyInfo");
	}
	
	@Override
	public void setValue(Object value) {
		// A null value is ignored and leaves the stored text unchanged; any value that is not an
		// Element throws IllegalValueException.
		if(value != null){
			if(! (value instanceof Element) ){
				throw new IllegalValueException(value,this);
			} else {
				super.setValue(((Element)value).asXML());
			}
		} 
	}
	
	@Override
	public Object getValue() {
		String value = (String) super.getValue();
		
		if (value == null) {
			return null;
		}
		
		// The returned Element is built from the stored text, so edits to it are kept only if it
		// is passed back to setValue.
		return XmlUtil.parseTextAsElement(value);
	}
	
	@Override
	public boolean valueIsNull() {
		// Tests the raw text so that a null check costs no XML parse.
		return super.getValue() == null;
	}
	
	@Override
	protected void setValueFromElementText(String elementText) throws IllegalValueException {
		this.fromXml(elementText);
	}

	@Override
	protected String getStringForSerializationElementContent() {
		return this.asXml();
	}
	
	/**
	 * Returns the MonitorPortlets Element.
	 * 
	 * @return {@link Element}
	 */
	public Element getMonitorPortlets() {
		return (Element)getValue();
	}
	
	/**
	 * Returns all portlet options that are enabled.
	 */
	public List<Element> getEnabledMonitorPortlets() {
		ArrayList<Element> list = new ArrayList<Element>();
		
		// Precondition: a value must be set, since getMonitorPortlets returns null otherwise; only
		// direct Portlet children are visited.
		Iterator it = getMonitorPortlets().elementIterator("Portlet");
		while (it.hasNext()){
			Element envelope = (Element)it.next();
			// A portlet without an enabled attribute counts as disabled, and only the exact
			// lowercase text true enables it, so TRUE does not.
			if ("true".equals(envelope.attributeValue("enabled", "false"))) {
				list.add(envelope);
			}
		}
		return list;
	}
	
	public void fromXml(String xml) {
		// Stores the text as given with no parse, unlike setValue, which accepts only an Element.
		super.setValue(xml);
	}
	
	
	public String asXml() {
		return (String) super.getValue();
	}
	


	@Override
	public String toString() {
		return TasklistsProperty.getViewString(getMonitorPortlets());
	}


	/**
	 * Creates a default element for this property.
	 */
	public static Element createDefault() {

		Element root = DocumentHelper.createElement("MonitorPortlets");
		Element portlet = root.addElement("Portlet");
		portlet.addAttribute("enabled", "true");
		portlet.addAttribute("type", "systemLog");
		portlet.addAttribute("name", "System Log");
		portlet.addAttribute("id", "systemLog");
		portlet.addAttribute("category", "velnonex");
		portlet.addAttribute("login", "root");
		portlet.addElement("StyleSheets").addCDATA(MONITOR_DEFAULT_CSS);
		return root;
	}


	
}
