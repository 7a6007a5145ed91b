package com.velnonex.ibis.utils.diff;

import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Applies a Diff element forward onto a master document, or backward onto a second document.
 */
public class XmlPatch {

	public void patchMaster(Document masterDocument, Document diff) {
		// Removals run last to first, so removing a later sibling does not shift the positional
		// paths of earlier entries.
		List<Element> diffs = diff.getRootElement().elements(XmlDiff.REMOVED);
		Element diffElement;
		for (int i = diffs.size()-1; i>=0; i--) {
			diffElement = diffs.get(i);
			String path = diffElement.attributeValue(XmlDiff.PATH);
			Node node = XPathUtil.selectUniqueXPathNode(masterDocument, path);
			node.detach();
		}

		diffs = diff.getRootElement().elements();
		for (Element diffElement1 : diffs) {
			diffElement = diffElement1;
			String name = diffElement.getName();
			String path = diffElement.attributeValue(XmlDiff.PATH);

			if (name.equals(XmlDiff.CHANGED)) {
				Node node = XPathUtil.selectUniqueXPathNode(masterDocument, path);
				// "to" is not necessarily an identical copy of the new value
				node.setText(diffElement.attributeValue(XmlDiff.TO));
			} else if (name.equals(XmlDiff.INSERTED)) {
				Element branch = diffElement.element(XmlDiff.BRANCH);
				// Needs a diff made with inserted branches output.
				if (branch==null) throw new RuntimeException("Branches of inserted elements in diff needed!");

				// containing element
				path = path.substring(0, path.lastIndexOf("/"));
				Element container = (Element)XPathUtil.selectUniqueXPathNode(masterDocument, path);

				List<Element> branchChilds = branch.elements();

				if (branchChilds.size()>0) {
					// INDEX is 1-based while List.add is 0-based. Entries run in document order,
					// so earlier inserts are in place before later indices apply.
					int index = Integer.parseInt(diffElement.attributeValue(XmlDiff.INDEX));
					// Detaching moves the branch out of the diff document, so the same diff cannot
					// be applied twice.
					container.elements().add(index-1, (Element)branchChilds.get(0).detach());
				} else {
					// An empty branch means an inserted attribute.
					List<Attribute> attributes = branch.attributes();
					for (Attribute attribute : attributes) {
	                    container.add(((Attribute)attribute.clone()).detach());
                    }
				}
			} else if (name.equals(XmlDiff.REMOVED)) {
				//branch containing only needed for second patch
			} else {
				//nothing to be done
			}
		}
	}

	/**
	 * Turns the second document back toward the master. Inserted entries are detached last to
	 * first, the other entries run in document order.
	 */
	public void patchSecond(Document secondDocument, Document diff) {
		// Inserted nodes are detached last to first, so detaching a later sibling does not shift
		// the positional paths of earlier entries.
		List<Element> inserted = diff.getRootElement().elements(XmlDiff.INSERTED);
		for (int i = inserted.size()-1; i>=0; i--) {
			String insertedPath = inserted.get(i).attributeValue(XmlDiff.PATH);
			Node insertedNode = XPathUtil.selectUniqueXPathNode(secondDocument, insertedPath);
			insertedNode.detach();
		}

		List<Element> diffs = diff.getRootElement().elements();
		for (Element diffElement : diffs) {
			String name = diffElement.getName();
			String path = diffElement.attributeValue(XmlDiff.PATH);

			if (name.equals(XmlDiff.CHANGED)) {
				Node node = XPathUtil.selectUniqueXPathNode(secondDocument, path);
				// "from" is not necessarily an identical copy of the masters value
				node.setText(diffElement.attributeValue(XmlDiff.FROM));
			} else if (name.equals(XmlDiff.INSERTED)) {
				//already detached above
			} else if (name.equals(XmlDiff.REMOVED)) {
				Element branch = diffElement.element(XmlDiff.BRANCH);
				// Needs a diff made with deleted branches output.
				if (branch==null) throw new RuntimeException("Branches of removed elements in diff needed!");

				// containing element
				path = path.substring(0, path.lastIndexOf("/"));
				Element parent = (Element)XPathUtil.selectUniqueXPathNode(secondDocument, path);

				List<Element> branchChilds = branch.elements();

				if (branchChilds.size()>0) {
					int index = Integer.parseInt(diffElement.attributeValue(XmlDiff.INDEX));
					// This also moves the branch out of the diff document.
					parent.elements().add(index-1, (Element)branchChilds.get(0).detach());
				} else {
					List<Attribute> attributes = branch.attributes();
					for (Attribute attribute : attributes) {
	                    parent.add(((Attribute)attribute.clone()).detach());
                    }
				}
			} else {
				//nothing to be done
			}
		}
	}
}
