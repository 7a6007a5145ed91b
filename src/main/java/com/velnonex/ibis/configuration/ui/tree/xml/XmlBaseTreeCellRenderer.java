/*
 * Renders XML tree nodes as multi-colour labels that show the node text, an icon chosen by node
 * kind, and a background that alternates by row. Icons and the alternate colour are loaded once
 * per renderer. Each call for an XML node builds a new label from them, while any other value
 * falls back to the base renderer's component.
 */
package com.velnonex.ibis.configuration.ui.tree.xml;

import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlAttributeTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlCommentTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlProcessingInstructionTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlTextTreeNode;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.multicolorlabel.MultiColorLabel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

/**
 * Extension of {@link BaseTreeCellRenderer} that renders custom {@link XmlBaseTreeNode} nodes.
 */
public class XmlBaseTreeCellRenderer extends BaseTreeCellRenderer {
	private static final int DELTA_BRIGHT_ATTRIBUTES = 70;
	
	private static final byte[] DELTA_TO_ZERO = new byte[]{
		(byte) -60, 
		(byte) -60, 
		(byte) -60};
	
	private Icon fIconElement;
	private Icon fIconAttribute;
	private Icon fIconText;
	private Icon fIconComment;
	private Icon fIconPI;
	private Color fSecondBackground;

	/**
	 * Icons are looked up once here, so rendering each row does not go back to the image server.
	 */
	public XmlBaseTreeCellRenderer() {
		this.fIconElement = ImageServer.getInstance().getImageIcon("16x16/colored/xml_element-group_16.png");
		this.fIconAttribute = ImageServer.getInstance().getImageIcon("16x16/colored/xml_attribute_16.png");
		this.fIconText = ImageServer.getInstance().getImageIcon("16x16/colored/xml_text_16.png");
		this.fIconComment = ImageServer.getInstance().getImageIcon("16x16/colored/xml_comment_16.png");
		this.fIconPI = ImageServer.getInstance().getImageIcon("16x16/colored/xml_pi_16.png");
		// Alternate background used on even, unselected rows; see getBackground.
		this.fSecondBackground = new Color(210, 130, 130);
	}
	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean isSelected, boolean expanded, boolean isLeaf, int row,
			boolean focus) {
		// The base call runs first for every value, so its component is ready for values that are
		// not XML nodes.
		Component component = super.getTreeCellRendererComponent(tree, value, isSelected, expanded, isLeaf, row, focus);
		if (value instanceof XmlBaseTreeNode) {
			XmlBaseTreeNode xmlTreeElement = (XmlBaseTreeNode)value;
			
			// A fresh label is made on each call, so no state carries over between rows; doLayout
			// is called on it before it is returned.
			MultiColorLabel renderer = new MultiColorLabel(xmlTreeElement.toString());
			renderer.setFont(tree.getFont());
			renderer.setIcon(getIcon(tree, xmlTreeElement, isLeaf));
			renderer.setForeground(getForeground(row, isSelected));
			renderer.setBackground(getBackground(row, isSelected));
			renderer.doLayout();
			
			return renderer;
		}
		
		return component;
	}
	
	/**
	 * The icon depends only on the node's class, and the first matching branch wins. Any other
	 * XmlBaseTreeNode gets the element icon, and tree and isLeaf are not consulted.
	 */
	protected Icon getIcon(JTree tree, XmlBaseTreeNode xmlTreeElement, boolean isLeaf) {
		if (xmlTreeElement instanceof XmlElementTreeNode) {
			return fIconElement;
		} else if (xmlTreeElement instanceof XmlAttributeTreeNode) {
			return fIconAttribute;
		} else if (xmlTreeElement instanceof XmlTextTreeNode) {
			return fIconText;
		} else if (xmlTreeElement instanceof XmlCommentTreeNode) {
			return fIconComment;
		} else if (xmlTreeElement instanceof XmlProcessingInstructionTreeNode) {
			return fIconPI;
		} else {
			return fIconElement;
		}
	}
	
	/**
	 * Returns the renderer's current foreground whatever the row or selection; subclasses can
	 * override this for per-row colours.
	 */
	protected Color getForeground(int row, boolean isSelected) {
		return getForeground();
	}
	
	protected Color getBackground(int row, boolean isSelected) {
		// Selection takes priority. Otherwise even rows (0, 2, 4) get the second background and
		// odd rows get the normal non-selection colour.
		if (isSelected) {
			return getBackgroundSelectionColor();
		} else if ((row) % 2 == 0) {
			return getSecondBackground(); 
		} else {
			return getBackgroundNonSelectionColor();
		}
	}

	public Color getSecondBackground() {
		return fSecondBackground;
	}
}
