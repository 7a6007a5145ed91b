/*
 * Renders the diagram comparison tree. After the base renderer draws a row, it picks an icon by
 * node type, colors diagram rows by their comparison results, and replaces a type node's raw key
 * with a localized label. Diagram rows choose their icon from their grandparent's text, so the
 * label written into a type node decides which icon its leaves get.
 */
package com.velnonex.ibis.configuration.compare.tree.diagrams;

import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerInformationTreeNode;
import com.velnonex.ibis.configuration.compare.CompareResultUtil;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;

public class DiagramCompareTreeCellRenderer extends BaseTreeCellRenderer {

	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
		
		// The base call sets text, colors and the default icon first; the branches below only
		// override the icon and foreground.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
				focus);
		if (value instanceof ServerInformationTreeNode) {
			setIcon(UIManager.getIcon("Tree.closedIcon"));
		} else if (value instanceof DiagramTypeNode || value instanceof DiagramGroupNode) {
			if(value instanceof DiagramTypeNode) {
				DiagramTypeNode diagramTypeNode = (DiagramTypeNode) value;
				// Overwrites the node's user object on every render. getTypeInfo returns unmatched
				// strings as they are, so a label already translated stays unchanged when it
				// matches no key.
				diagramTypeNode.setUserObject(getTypeInfo((String) diagramTypeNode.getUserObject()));
			}
			this.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/folder_workflow-controls_open_16.png"));
		} else if (value instanceof DiagramNode) {
			// The parent is the group node and the grandparent the type node, so text such as
			// "Process Maps" or "Prozesslandkarten" selects the icon; any unlisted text keeps the
			// base renderer's icon.
			String nodeVal = ((DiagramNode) value).getParent().getParent().toString();
			DiagramNode diagramNode = (DiagramNode) value;
			// The foreground color is derived by CompareResultUtil from this diagram's own result
			// list.
			setForeground(CompareResultUtil.setColorCoding(diagramNode.getResults()));
			switch (nodeVal) {
			case "Technical Workflows":
				this.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_technical-workflow_active_16.png"));
				break;
			case "Business Process Diagrams", "Business Process Diagramme":
				this.setIcon(
						ImageServer.getInstance().getImageIcon("16x16/colored/leaf_bpd_active_16.png"));
				break;
			case "Organization Diagrams", "Organigramme":
				this.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_org_active_16.png"));
				break;
			case "Process Maps", "Prozesslandkarten":
				this.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_process-map_active_16.png"));
				break;
			case "System Diagrams", "Systemdiagramme":
				this.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_system-diagram_active_16.png"));
				break;
			case "Business Object Diagrams", "Business Object Diagramme":
				this.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_bod_active_16.png"));
				break;
			default:
				break;
			}
		}
		return this;
	}
	
	/**
	 * Maps a raw type key, ignoring case, to its localized directory label: "BPD" becomes the
	 * BPDDirectory text, while an unknown key comes back unchanged. A null type throws on
	 * toLowerCase.
	 */
	private String getTypeInfo(String type) {
		String tempType = type.toLowerCase();
		switch (tempType) {
		case "technical":
			type = BasePanel.getLangString("TechnicalDirectory");
			break;
		case "organigram":
			type = BasePanel.getLangString("OrganigramDirectory");
			break;
		case "systemdiagram":
			type = BasePanel.getLangString("SystemDiagramDirectory");
			break;
		case "constraintsdiagram":
			type = BasePanel.getLangString("ConstraintsDiagramDirectory");
			break;
		case "bpd":
			type = BasePanel.getLangString("BPDDirectory");
			break;
		case "processmap":
			type = BasePanel.getLangString("ProcessMapDirectory");
			break;
		default:
			break;
		}
		return type;
	}
}
