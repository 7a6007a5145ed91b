/*
 * Assigns icons to type-tree nodes after the base renderer has set the text and default look. Type
 * nodes get an icon by kind, using a separate icon for element and type message parts. Schema
 * nodes get the schema icon and the root gets none. Any other node keeps whatever icon the base
 * renderer chose.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Renders the node of the <code>VariableTypeTree</code>
 *
 */
public class VariableTypeTreeCellRenderer extends BaseTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	private final Icon messagePartTypeIcon;
	private final Icon messagePartElementIcon;
	private final Icon schemaIcon;

	public VariableTypeTreeCellRenderer() {
		super();
		ImageServer server = ImageServer.getInstance();
		schemaIcon = server.getImageIcon("16x16/colored/icon_schema-file_16.png");
		messagePartTypeIcon = server.getImageIcon("14x14/colored/message-part_type_14.png");
		messagePartElementIcon = server.getImageIcon("14x14/colored/message-part_element_14.png");
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// The base call must come first so that the icons set below override the default icon.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

		if (value instanceof VariableTypeTreeNode) {
			VariableTypeTreeNode typeNode = (VariableTypeTreeNode) value;
			// A Message-kind node has one icon regardless of isMessagePart. A type node of any
			// other kind keeps the base icon.
			if (typeNode.getKind() == VariableType.Kind.SchemaElement) { // element
				if (typeNode.isMessagePart()) {
					setIcon(messagePartElementIcon);
				} else {
					setIcon(VariableDefinitionsTable.ELEMENT_ICON);
				}
			} else if (typeNode.getKind() == VariableType.Kind.SchemaType) { // type
				if (typeNode.isMessagePart()) {
					setIcon(messagePartTypeIcon);
				} else {
					setIcon(VariableDefinitionsTable.TYPE_ICON);
				}
			} else if (typeNode.getKind() == VariableType.Kind.Message) {
				setIcon(VariableDefinitionsTable.MESSAGE_ICON);
			}
		} else if (value instanceof VariableTypeTreeSchemaNode) {
			setIcon(schemaIcon);
		} else if (value instanceof DefaultMutableTreeNode
				&& ((DefaultMutableTreeNode) value).isRoot()) {
			setIcon(null);
		}

		return this;
	}

}
