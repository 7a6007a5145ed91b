package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Tree model for the user tree. Reads the users and user groups directly from a
 * parsed XML document.
 * 
 */
public class UserTreeModel extends AbstractBaseTreeModel<UserTreeNode> {
	private final static IBISTracer Tracer = IBISTracer.getTracer(UserTreeModel.class);

	/**
	 * Public constructor
	 * 
	 * @param userXML
	 *            The parsed XML document containig the users, groups and the
	 *            hierarchy
	 */
	public UserTreeModel(Document userXML) {
		// The root is always a group node with no parent, labelled with the localized "Users"
		// text.
		super(new UserTreeNode(null, true, BasePanel.getLangString("Users")));

		// This is the root element which contains all other elements
		Element groupElement = userXML.getRootElement();

		// This is a vector to hold all the vectors we need to sort
		Vector<Vector<UserTreeNode>> sortThese = new Vector<Vector<UserTreeNode>>();

		// Add the children of the top root ("Users") to be sorted
		Vector<UserTreeNode> rootChilds = ((UserTreeNode) root).getChildren();
		// The root's own child vector is registered, so sorting it in place reorders the visible
		// tree directly.
		sortThese.add(rootChilds);

		// Parse all the children from the XML document
		parseUserGroup(groupElement, (UserTreeNode) root, sortThese);

		// Sort each of the above found vectors
		for (Iterator<Vector<UserTreeNode>> i = sortThese.iterator(); i.hasNext();) {
			Vector<UserTreeNode> tmp = i.next();
			// Sorting runs only after the whole document is parsed, so every vector is complete.
			// Within each level, users come first, then groups, each by name.
			Collections.sort(tmp);
		}
	}

	/**
	 * Creates a model which only contains the root node
	 */
	public UserTreeModel() {
		// No XML is read, so the root stays without children.
		super(new UserTreeNode(null, true, BasePanel.getLangString("Users")));
	}

	/**
	 * Recrusive method to parse the Children of the passed element and put them
	 * to the tree
	 * 
	 * @param element
	 *            The element to read the children from
	 * @param treeNode
	 *            The tree node to add the children to
	 * @param sortThese
	 *            A {@link Vector} of {@link Vector}s which is to sort (The
	 *            nested vectors are automatically collected if passed on the
	 *            "upper" call)
	 */
	private void parseUserGroup(Element element, UserTreeNode treeNode, Vector<Vector<UserTreeNode>> sortThese) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("parseUserGroup: ");
		}
		// For all subelements of current group
		for (Iterator<Element> d = element.elementIterator(); d.hasNext();) {
			Element userGroupElement = d.next();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("parseUserGroup: element.getName() = " + userGroupElement.getName() + ", name = "
						+ userGroupElement.getText());
			}
			// Only "user" and "group" elements become nodes. Any other element is skipped together
			// with everything below it.
			if (userGroupElement.getName().equals("user")) {
				// We found a user: add it to the tree
				treeNode.addChild(new UserTreeNode(treeNode, false, userGroupElement.getText().trim()));
			} else if (userGroupElement.getName().equals("group")) {
				// We found a group: add it to the tree
				UserTreeNode newNode = new UserTreeNode(treeNode, true, userGroupElement.getText().trim());
				treeNode.addChild(newNode);
				// Each group's child vector is registered exactly once, when the group is created.
				// Registration order does not matter because sorting waits for the full parse.
				sortThese.add(newNode.getChildren());
				// And parse it
				parseUserGroup(userGroupElement, newNode, sortThese);
			}
		}
	}

	@Override
	protected Class<UserTreeNode> getNodeClass() {
		return UserTreeNode.class;
	}
}
