/*
 * Base for titled group panels holding length settings. Each subclass must implement setNode to
 * take its values from the selected XML element node.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels;

import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;

public abstract class AbstractLengthPanel extends DialogGroupPanel {
	public AbstractLengthPanel(String title) {
		super(title);
	}
	
	public abstract void setNode(XmlElementTreeNode node);

}
