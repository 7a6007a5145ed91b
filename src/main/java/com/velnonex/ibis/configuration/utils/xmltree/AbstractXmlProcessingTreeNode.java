/*
 * Combines Swing's mutable tree node with the XmlProcessingTreeNode contract and adds nothing of
 * its own.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractXmlProcessingTreeNode extends DefaultMutableTreeNode implements XmlProcessingTreeNode {

}
