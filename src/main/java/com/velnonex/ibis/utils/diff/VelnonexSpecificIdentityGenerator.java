/*
 * Builds one XPath step per element from domain keys. Tags listed in the map are keyed by the
 * value of their key child or attribute. Property elements are keyed by @id, or failing that by
 * @name plus their rank among same-named siblings. Any other element is keyed by its 1-based
 * position among same-named siblings.
 */
package com.velnonex.ibis.utils.diff;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.dom4j.Element;

public class VelnonexSpecificIdentityGenerator implements IdentityGenerator {

	/**
	 * Maps a tag name to the XPath expression, evaluated relative to the element, whose value
	 * identifies it.
	 */
	HashMap<String, String> specificTags = new HashMap<String, String>();

	public VelnonexSpecificIdentityGenerator() {
		specificTags.put("Workflow", "WorkflowUId");
		specificTags.put("WorkflowModule", "ModuleId");
		specificTags.put("WorkflowGroup", "WorkflowGroupName");
		specificTags.put("Connection", "ConnectionId");
		specificTags.put("Variable", "@name");
		specificTags.put("ModuleGroup", "@name");
		specificTags.put("Module", "ModuleName");
	}

	@Override
	public String getIdentityPath(Element element) {
		String path = element.getQualifiedName();
		String specific = specificTags.get(path);
		if (specific != null) {
			// Example: a Connection whose ConnectionId child holds 7 becomes
			// Connection[ConnectionId='7'].
			path += "[" + specific + "=" + UnsortedIdentityGenerator.toXPathLiteral(element.valueOf(specific)) + "]";
		} else if (path.equals("Property")) {
			if (element.attribute("id") != null) {
				path += "[@id=" + UnsortedIdentityGenerator.toXPathLiteral(element.attributeValue("id")) + "]";
			} else {
				String name = element.attributeValue("name");
				// A Property without a name gets [not(@name)], and its rank counts only earlier
				// siblings that also lack a name, because Objects.equals treats two nulls as
				// equal.
				path += name != null ? "[@name=" + UnsortedIdentityGenerator.toXPathLiteral(name) + "]" : "[not(@name)]";
				Element parent;
				if ((parent = element.getParent()) != null) {
					int idx = 1;
					List<Element> children = parent.elements(element.getName());
					for (Element child : children) {
						if (element == child) {
							break;
						}
						if (Objects.equals(name, child.attributeValue("name"))) {
							idx++;
						}
					}
					path += "[" + idx + "]";
				}
			}
		} else {
			Element parent;
			if ((parent = element.getParent()) != null) {
				// Elements without a parent keep their bare qualified name.
				int idx = parent.elements(element.getName()).indexOf(element);
				path += "[" + (idx + 1) + "]";
			}
		}

		return path;
	}

	@Override
	public Object getIdentityValue(Element element) {
		return null;
	}

}
