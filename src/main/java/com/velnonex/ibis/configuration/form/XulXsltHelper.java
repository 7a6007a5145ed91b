package com.velnonex.ibis.configuration.form;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class XulXsltHelper {

	public static final String STYLESHEET_SUFFIX = ".xslt";

	/**
	 * Builds one stylesheet per ajaxGroup value, keyed by the value plus ".xslt". For example,
	 * ajaxGroup="addr" gives "addr.xslt". A repeated value overwrites its own entry.
	 */
	public static HashMap<String, Document> generateGroupOnlyXslts(Document xslt) {
		HashMap<String, Document> xslts = new HashMap<String, Document>();

		// look for all groups
		List<Node> ajaxGroups = xslt.selectNodes("//@ajaxGroup");

		for (Node ajaxGroup : ajaxGroups) {
			xslts.put(ajaxGroup.getText() + STYLESHEET_SUFFIX,
					generateGroupOnlyXslt(xslt, ajaxGroup.getText()));
		}

		return xslts;
	}

	private static Document generateGroupOnlyXslt(Document xslt, String groupName) {

		// Works on a copy, so the passed stylesheet is not modified.
		Element root = xslt.getRootElement().createCopy();
		Element form = (Element) root.selectSingleNode(".//Form");

		Element group = (Element) root.selectSingleNode(".//Group[@name='"
				+ groupName + "']");

		// If no Group has this name, the full, unchanged copy is returned.
		if (group != null) {
			// now we got the group
			// so first, remove all elements BEFORE this group
			// then remove all elements AFTER this group
			// then go to parent and remove all siblings
			// and parent sibling, until cancel
			XulBoard.deepRemoveIdAttributes(group);

			// If possible, copy metric attribute from <Form> element to <Group> element to keep
			// layout information used while rendering which is not stored in separate elements and attributes
			if (form != null) {
				String formMetric = form.attributeValue("metric");
				if (formMetric != null) {
					group.addAttribute("metric",formMetric);
				}
			}

			Element parent = group.getParent();

			while (parent != null) {

				Iterator iter = parent.elementIterator();
				boolean afterGroup = false;

				while (iter.hasNext()) {
					Element child = (Element) (iter.next());
					// Before the group only XSLT elements survive. After the group every element
					// is removed, including XSLT ones.
					if (afterGroup || (child != group && !isXslt(child))) {
						child.detach();
					}

					if (child == group) {
						afterGroup = true;
					}
				}

				// now go up
				if (!isXslt(parent)) {

					Element grandParent = parent.getParent();

					if (grandParent != null) {

						// position of the parent
						List<Element> grandParentList = grandParent.elements();
						int parentIdx = grandParentList.indexOf(parent);

						// now remove all after parent
						while (grandParentList.size() - 1 >= parentIdx) {
							grandParentList.remove(parentIdx);
						}

						// now append the current Layer
						List<Element> myTempLayer = parent.elements();
						for (Element ele : myTempLayer) {
							Element detach = (Element) ele.detach();
							grandParent.add(detach);
						}
					}

					parent = grandParent;
				} else {
					// XSLT ancestors are kept as wrappers; the walk simply moves up.
					parent = parent.getParent();
				}
			}
		}

		return DocumentHelper.createDocument(root);
	}

	private static boolean isXslt(Element ele) {
		return ele.getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform");
	}
}
