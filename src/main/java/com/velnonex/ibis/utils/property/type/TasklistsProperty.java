/*
 * Keeps a tasklists XML tree as serialized text in the base value and parses it back into a dom4j
 * Element on each getValue. setValue accepts only an Element, which it stores as asXML() text,
 * while fromXml and asXml set and read that raw text directly. udateDefaultTaskListsFromFile
 * parses the tree, replaces the content of the Tasklist with id "tasklist" by the root of an XSL
 * file in the configuration directory, and stores the result back. getViewString sums up a tree as
 * enabled children over all children.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class TasklistsProperty extends IBISProperty {
	private static final IBISTracer Tracer = IBISTracer.getTracer(TasklistsProperty.class);

	/** Java Serialization UID. */
	private static final long serialVersionUID = 1L;

	public TasklistsProperty() {
		super();
		setType(TasklistsProperty.class);
	}

	public TasklistsProperty(String name) {
		this();
		setName(name);
	}

	@Override
	public String getDisplayName() {
		return BasePanel.getLangString("TasklistPropertyName");
	}

	@Override
	public String getShortDescription() {
		return BasePanel.getLangString("TasklistPropertyInfo");
	}

	@Override
	public void setValue(Object value) {
		// A null value is ignored, so the current text stays in place.
		if (value != null) {
			if (!(value instanceof Element)) {
				throw new IllegalValueException(value, this);
			}
			super.setValue(((Element) value).asXML());
		}
	}

	@Override
	protected void setValueFromElementText(String elementText)
			throws IllegalValueException {
		fromXml(elementText);
	}

	@Override
	protected String getStringForSerializationElementContent() {
		return asXml();
	}

	@Override
	public Object getValue() {
		// Because the value is kept as text and parsed here, edits to the returned element reach
		// the property only through setValue, as udateDefaultTaskListsFromFile does.
		Element element = getTaskListElement();

		return element;
	}

	private Element getTaskListElement() {
		Element element = null;
		String value = (String) super.getValue();

		// When no text is stored, a debug message is logged and null is returned.
		if (value != null) {
			element = XmlUtil.parseTextAsElement(value);
	} else if (Tracer.isDebugEnabled()){
	    Tracer.debug("Empty task list property - potential merge.");
    }

		return element;
	}

	private void updateElementWithDefaultTaskListsFromFile(Element element) {
		if (element == null) {
			return;
		}

		// Looks for a direct child Tasklist whose id is "tasklist"; when none exists the result is
		// null and setElementContentFromFile leaves the tree unchanged.
		Element tasklist = (Element) element
				.selectSingleNode("Tasklist[@id='tasklist']");

		setElementContentFromFile(tasklist, getTaskListToHtmlPortletExtFileName());
	}

	public void udateDefaultTaskListsFromFile() {
	    Element el = getTaskListElement();
		updateElementWithDefaultTaskListsFromFile(el);
		// If there was no stored tree, el is null and setValue ignores it, so the property is
		// unchanged.
		setValue(el);
	}

	private static String getTaskListToHtmlPortletExtFileName() {
		// The file is named TasklistToHtmlPortletExt6.xsl and lives in the "form" folder under the
		// configuration directory.
		return IBISController.getIBISConfDirectory() + File.separator
				+ "form" + File.separator + "TasklistToHtmlPortletExt6.xsl";
	}

	private void setElementContentFromFile(Element taskList,
			String taskListFileName) {
		if (taskList != null) {
			Document document = XmlUtil.getDocument(taskListFileName);

			// If the file cannot be loaded, the existing content stays; otherwise the root is
			// detached first, because dom4j refuses to add a node that still has a parent.
			if (document != null) {
			    taskList.clearContent();
	            taskList.add(document.getRootElement().detach());
			}
		}
	}

	@Override
	public boolean valueIsNull() {
		// Checks the raw text, so no parsing happens.
		return super.getValue() == null;
	}

	public Element getTaskslists() {
		return (Element) getValue();
	}
	
	public List<Element> getEnabledTasklists() {
		ArrayList<Element> list = new ArrayList<Element>();
		Iterator <Element> it = getTaskslists().elementIterator("Tasklist");
		while(it.hasNext()) {
			Element envelope = it.next();
			// Only an "enabled" attribute equal to "true" counts; a missing attribute defaults to
			// "false".
			if("true".equals(envelope.attributeValue("enabled", "false")))
				list.add(envelope);
		}
		return list;
	}

	public void fromXml(String xml) {
		super.setValue(xml);
	}

	public String asXml() {
		return (String) super.getValue();
	}

	@Override
	public IBISProperty copy() {
		return DeepCopy.copy(this);
	}

	@Override
	public String toString() {
		return getViewString(getTaskslists());
	}

	public static String getViewString(Element tasklists) {
		// Every child element is counted, not only Tasklist ones. Example: three children, two
		// with enabled="true", give "2/3"; a null tree gives "0/0".
		int count = 0;
		int enabled = 0;
		if (tasklists != null) {
			for (Iterator it = tasklists.elementIterator(); it.hasNext();) {
				Element child = (Element) it.next();
				if ("true".equals(child.attributeValue("enabled", "false"))) {
					enabled++;
				}
				count++;
			}
		}
		return enabled + "/" + count;
	}

	/** @return default <Tasklists> element */
	public static Element createDefault() {
		Element root = DocumentHelper.createElement("Tasklists");
		root.addAttribute("collect", "");
		Element defaultEnvelopeExt = createTasklistElement("tasklist", "Tasklist");
		root.add(defaultEnvelopeExt);
		Document defaultTasklistExt = XmlUtil.getDocument(getTaskListToHtmlPortletExtFileName());
		// If the file is missing or has no root, the default Tasklist element is left without
		// content.
		if (defaultTasklistExt != null && defaultTasklistExt.getRootElement() != null) {
    		defaultEnvelopeExt.add(defaultTasklistExt.getRootElement().detach());
		}
		return root;
	}

	public static Element createTasklistElement(String id, String name) {
		Element defaultEnvelope = DocumentHelper.createElement("Tasklist");
		defaultEnvelope.addAttribute("enabled", "true");
		defaultEnvelope.addAttribute("name", name);
		defaultEnvelope.addAttribute("id", id);
		defaultEnvelope.addAttribute("category", "velnonex");
		return defaultEnvelope;
	}
}
