package com.velnonex.ibis.configuration.repository.tree;

import org.dom4j.Element;

/**
 * Special repository tree node with the fixed name "Attic".
 */
@SuppressWarnings("serial")
public class AtticTreeNode extends RepositoryTreeNode {

	public AtticTreeNode(Element xmlNode) {
		super(xmlNode);
		// Assigned after the super constructor, so the fixed name replaces any name set there.
		this.name = "Attic";
	}

	/**
	 * This method checks if this attic directory has any children and
	 * directly assigned files.
	 *
	 * @return
	 * 		true if the attic does not contain anything.
	 * 		false if the attic contains child nodes AND/OR files.
	 */
	public boolean isEmpty() {
		// Empty only when there are no child nodes and no directly assigned objects.
		return (getChildCount() == 0 && getNumberOfObjects() == 0);
	}
}
