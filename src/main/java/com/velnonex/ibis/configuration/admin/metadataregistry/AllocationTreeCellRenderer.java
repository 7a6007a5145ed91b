/*
 * Renders rows of an allocation tree. After the base renderer sets its defaults, an allocation
 * node gets a fixed allocation icon, and a highlight colour when it is new. A diagram-object node
 * gets its text from a language lookup of its object name. Its icon is chosen by the string key
 * held as its user object. Six is-tests run in a fixed order: resource diagram, organigram,
 * system, technical, BPD and process map. The first test that matches sends the key to the paired
 * icon getter, and five families share the comment, label and repository-image helpers.
 */
package com.velnonex.ibis.configuration.admin.metadataregistry;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNodeRenderer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;

/**
 * Tree cell renderer for {@link AllocationTreeNode}s and {@link DiagramObjectTreeNode}s
 */
public class AllocationTreeCellRenderer extends BaseTreeCellRenderer {

	/**
	 * Called by the JTree for every visible row on every repaint, so this method must set or reset
	 * each property it changes for each call. The returned component is this renderer, so no
	 * per-row state survives beyond one paint.
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
		// Must run first: the base call fills in the default text, icon and colours. The setters
		// below then overwrite only what each branch needs, and anything left untouched keeps the
		// base value.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);
		// Any other kind of node reaches neither branch and is drawn exactly as the base renderer
		// set it up.
		if (value instanceof AllocationTreeNode) {

			// Every allocation node gets the same icon, whatever its state. The icon is looked up
			// by its path on the image server on each paint.
			setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/edit_allocation_16.png"));

			AllocationTreeNode allocation = (AllocationTreeNode) value;
			// Only new allocations get recoloured; existing ones keep the base foreground. The
			// selected or unselected variant is read from the workspace colour settings, so
			// selected rows stay readable against the selection background.
			if (allocation.isNew()) {
				setForeground(selected ?
						WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemSelectedForeground) :
							WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemForeground));
			}
		} else if (value instanceof DiagramObjectTreeNode) {
			// The node's text and its icon key are separate values: the object name drives the
			// label, the user object drives the icon.
			DiagramObjectTreeNode objNode = (DiagramObjectTreeNode)value;
			// Replaces the text set by the base call with the localized string for the object
			// name.
			setText(IBISConfigurationSuite.getLangString(objNode.getObjectName()));
			// The six key lists share no entry, so at most one branch matches any key and the
			// order of the tests does not change the result. A key found in no list keeps the icon
			// set by the base call.
			if (isResourceDiagramNode(objNode)) {
				ImageIcon icon = getResourceDiagramIcon(objNode);
				// A null from the getter leaves the base icon in place instead of clearing it. In
				// each family every key the test accepts also has a mapping in its getter, so a
				// getter only returns null when its image lookup yields nothing.
				if (icon != null) {
					setIcon(icon);
				}
			} else if (isOrganigramNode(objNode)) {
				ImageIcon icon = getOrganigramDiagramIcon(objNode);
				if (icon != null) {
					setIcon(icon);
				}
			} else if (isSystemDiagramNode(objNode)) {
				ImageIcon icon = getSystemDiagramIcon(objNode);
				if (icon != null) {
					setIcon(icon);
				}
			} else if (isTechnicalDiagramNode(objNode)) {
				ImageIcon icon = getTechnicalDiagramIcon(objNode);
				if (icon != null) {
					setIcon(icon);
				}
			} else if (isBPDNode(objNode)) {
				ImageIcon icon = getBPDIcon(objNode);
				if (icon != null) {
					setIcon(icon);
				}
			} else if (isProcessMapNode(objNode)) {
				ImageIcon icon = getProcessMapIcon(objNode);
				if (icon != null) {
					setIcon(icon);
				}
			}
		}
		// Returning the renderer itself is the usual Swing pattern: one component is reconfigured
		// and stamped for each row in turn.
		return this;
	}

	/**
	 * Returns the correct Icon for a given Process Map node
	 */
	private ImageIcon getProcessMapIcon(DiagramObjectTreeNode objNode) {
		// The user object must be a String, or this cast throws ClassCastException. The string
		// constants are on the left of each equals call, so a null key matches nothing and falls
		// through to the final null return.
		String key = (String)objNode.getUserObject();
		if("PropertyAllocationProcessMap".equals(key)){
			// The key for the diagram itself reuses the active process-map icon constant of the
			// workflow tree renderer. That way this tree and the workflow tree show the same
			// picture for the same diagram type.
			return WorkflowTreeNodeRenderer.PROCESS_MAP_ICON_ACTIVE;
		} else if(("PropertyAllocationProcessMapComment").equals(key)) {
			// Comment, label and repository-image keys go to shared helpers, so those three
			// artifact icons look the same in every diagram family that has them.
			return getCommentIcon();
		} else if("PropertyAllocationProcessMapLabel".equals(key)) {
			return getLabelIcon();
		} else if ("PropertyAllocationProcessMapProcess".equals(objNode.getUserObject())) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/ProcessMap-tool_process_16.png");
		} else if ("PropertyAllocationProcessMapProcessGroup".equals(objNode.getUserObject())) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/ProcessMap-tool_process-group_16.png");
		} else if ("PropertyAllocationProcessMapRoundRectangle".equals(objNode.getUserObject())) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/ProcessMap-tool_process-group_round_16.png");
		} else if ("PropertyAllocationProcessMapArrowDown".equals(objNode.getUserObject())) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/ProcessMap-tool_process-group_down_16.png");
		} else if ("PropertyAllocationProcessMapArrowUp".equals(objNode.getUserObject())) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/ProcessMap-tool_process-group_up_16.png");
		} else if ("PropertyAllocationProcessMapProcessUser".equals(objNode.getUserObject())) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/ProcessMap-tool_process-user_16.png");
		} else if ("PropertyAllocationProcessMapRepositoryImage".equals(key)) {
			return getRepositoryImageIcon();
		}
		// Reached only by a key that is not one of the ten process-map keys; the caller then keeps
		// the base icon.
		return null;
	}

	/**
	 * Returns true, if the given {@link DiagramObjectTreeNode} represents an diagram object from the process map.
	 */
	private boolean isProcessMapNode(DiagramObjectTreeNode objNode) {
		// Must list exactly the keys handled by getProcessMapIcon. A key added to only one of the
		// two either gets the base icon here, or is never routed to its mapping.
		return StringUtil.isOneOf(
				(String)objNode.getUserObject(),
				"PropertyAllocationProcessMap",
				"PropertyAllocationProcessMapComment",
				"PropertyAllocationProcessMapLabel",
				"PropertyAllocationProcessMapProcess",
				"PropertyAllocationProcessMapProcessGroup",
				"PropertyAllocationProcessMapRoundRectangle",
				"PropertyAllocationProcessMapArrowDown",
				"PropertyAllocationProcessMapArrowUp",
				"PropertyAllocationProcessMapRepositoryImage",
				"PropertyAllocationProcessMapProcessUser");
	}

	/**
	 * Returns the correct icon for the given bpd node
	 */
	private ImageIcon getBPDIcon(DiagramObjectTreeNode objNode) {
		// Uses the same cast and null behaviour as the process-map getter: the key must be a
		// String, and an unmatched or null key ends at the final null return.
		String key = (String)objNode.getUserObject();
		if("PropertyAllocationDiagramBPD".equals(key)){
			return WorkflowTreeNodeRenderer.BPD_ICON_ACTIVE;
		} else if(("PropertyAllocationDiagramBPDStartEvent").equals(key)) {
			// Most BPD element icons are 16x16 GIF files from the legacy image folder, unlike the
			// PNG icons of the other families.
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_startevent.gif");
		} else if("PropertyAllocationDiagramBPDIntermediateEvent".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_intermediateevent.gif");
		} else if("PropertyAllocationDiagramBPDStopEvent".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_stopevent.gif");
		}  else if("PropertyAllocationDiagramBPDGateway".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_gateway.gif");
		} else if("PropertyAllocationDiagramBPDCallActivity".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_callactivity.gif");
		} else if("PropertyAllocationDiagramBPDTask".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_task.gif");
		} else if("PropertyAllocationDiagramBPDSubProcess".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_subprocess.gif");
		} else if("PropertyAllocationDiagramBPDPool".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_pool.gif");
		} else if("PropertyAllocationDiagramBPDPoolLane".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_pool_lane.gif");
		} else if("PropertyAllocationDiagramBPDDataObject".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_dataobject.gif");
		} else if("PropertyAllocationDiagramBPDDataStore".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_datastore.gif");
		} else if("PropertyAllocationDiagramBPDDataInput".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_datainput.gif");
		} else if("PropertyAllocationDiagramBPDDataOutput".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_dataoutput.gif");
		} else if("PropertyAllocationDiagramBPDMessage".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_message.gif");
		} else if("PropertyAllocationDiagramBPDCommunication".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_communication.gif");
		} else if("PropertyAllocationDiagramBPDSubConversation".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_subconversation.gif");
		} else if("PropertyAllocationDiagramBPDCallConversation".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_callconversation.gif");
		} else if("PropertyAllocationDiagramBPDChoreographyTask".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_choreography_task.gif");
		} else if("PropertyAllocationDiagramBPDChoreographySubProcess".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_choreography_subprocess.gif");
		} else if("PropertyAllocationDiagramBPDCallChoreographyActivity".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/legacy/icon_16x16_bpd_call_choreography_activity.gif");
		} else if("PropertyAllocationDiagramBPDRepositoryImage".equals(key)) {
			return getRepositoryImageIcon();
		} else if("BPD_Group".equals(key)) {
			// Group and text annotation have only 22x22 images, so they are scaled to 16 by 16 to
			// line up with the icons on the other rows.
			return ImageServer.getInstance().getScaledImageIcon("22x22/colored/BPD-tool_Artifact_group_22.png", 16, 16);
		} else if("BPD_TextAnnotation".equals(key)) {
			return ImageServer.getInstance().getScaledImageIcon("22x22/colored/BPD-tool_Artifact_text-annotation_22.png", 16, 16);
		}
		// Reached only when the key is none of the twenty-four BPD keys.
		return null;
	}

	/**
	 * Returns true, if the given {@link DiagramObjectTreeNode} represents an diagram object from the BPD.
	 */
	private boolean isBPDNode(DiagramObjectTreeNode objNode) {
		// The list is in a different order from the getter's chain, which is harmless because this
		// is only a membership test. Besides the PropertyAllocationDiagramBPD keys it also admits
		// the two keys starting with BPD_, and both are mapped by getBPDIcon.
		return StringUtil.isOneOf(
				(String)objNode.getUserObject(),
				"PropertyAllocationDiagramBPD",
				"PropertyAllocationDiagramBPDCallActivity",
				"PropertyAllocationDiagramBPDCallConversation",
				"PropertyAllocationDiagramBPDCallChoreographyActivity",
				"PropertyAllocationDiagramBPDChoreographySubProcess",
				"PropertyAllocationDiagramBPDChoreographyTask",
				"PropertyAllocationDiagramBPDCommunication",
				"PropertyAllocationDiagramBPDDataInput",
				"PropertyAllocationDiagramBPDDataObject",
				"PropertyAllocationDiagramBPDDataOutput",
				"PropertyAllocationDiagramBPDDataStore",
				"PropertyAllocationDiagramBPDStopEvent",
				"PropertyAllocationDiagramBPDGateway",
				"BPD_Group",
				"PropertyAllocationDiagramBPDIntermediateEvent",
				"PropertyAllocationDiagramBPDMessage",
				"PropertyAllocationDiagramBPDPool",
				"PropertyAllocationDiagramBPDPoolLane",
				"PropertyAllocationDiagramBPDRepositoryImage",
				"PropertyAllocationDiagramBPDStartEvent",
				"PropertyAllocationDiagramBPDSubConversation",
				"PropertyAllocationDiagramBPDSubProcess",
				"PropertyAllocationDiagramBPDTask",
				"BPD_TextAnnotation");
	}


	/**
	 * Returns the correct icon for the given Technical diagram node
	 */
	private ImageIcon getTechnicalDiagramIcon(DiagramObjectTreeNode objNode) {
		// The technical family is the smallest: the diagram itself, a module, a comment and a
		// label. It has no repository-image key.
		String key = (String)objNode.getUserObject();
		if("PropertyAllocationDiagramTechnical".equals(key)){
			// The diagram key reuses the active technical workflow icon constant from the workflow
			// tree renderer.
			return WorkflowTreeNodeRenderer.TECHNICAL_WORKFLOW_ICON_ACTIVE;
		} else if("PropertyAllocationDiagramTechnicalModule".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/leaf_work_deactive_16.png");
		} else if("PropertyAllocationDiagramTechnicalComment".equals(key)) {
			return getCommentIcon();
		} else if ("PropertyAllocationDiagramTechnicalLabel".equals(key)) {
			return getLabelIcon();
		}
		// Reached only when the key is none of the four technical keys.
		return null;
	}

	/**
	 * Returns true, if the given {@link DiagramObjectTreeNode} represents an diagram object from the Technical diagram.
	 */
	private boolean isTechnicalDiagramNode(DiagramObjectTreeNode objNode) {
		// Must stay in step with the four keys handled by getTechnicalDiagramIcon.
		return StringUtil.isOneOf(
				(String)objNode.getUserObject(),
				"PropertyAllocationDiagramTechnical",
				"PropertyAllocationDiagramTechnicalComment",
				"PropertyAllocationDiagramTechnicalLabel",
				"PropertyAllocationDiagramTechnicalModule");
	}

	/**
	 * Returns the correct icon for the given System diagram node
	 */
	private ImageIcon getSystemDiagramIcon(DiagramObjectTreeNode objNode) {
		// Maps eleven system-diagram keys, each to a 16x16 colored PNG or one of the shared
		// artifact icons.
		String key = (String)objNode.getUserObject();
		if ("PropertyAllocationDiagramSystem".equals(key)) {
			// The diagram key reuses the active system diagram icon constant from the workflow
			// tree renderer.
			return WorkflowTreeNodeRenderer.SYSTEM_DIAGRAM_ICON_ACTIVE;
		} else if ("PropertyAllocationDiagramSystemCommunicationCloud".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/system-diagram-tool_communicationcloud_16.png");
		} else if ("PropertyAllocationDiagramSystemExtSystem".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/system-diagram-tool_system_16.png");
		} else if ("PropertyAllocationDiagramSystemFirewall".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/system-diagram-tool_firewall_16.png");
		} else if ("PropertyAllocationDiagramSystemUserTask".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/system-diagram-tool_usertask_16.png");
		} else if ("PropertyAllocationDiagramSystemVelnonexIS".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/system-diagram-tool_inubitis_16.png");
		} else if ("PropertyAllocationDiagramSystemVelnonexRC".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/system-diagram-tool_inubitrc_16.png");
		} else if ("PropertyAllocationDiagramSystemPartner".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/system-diagram-tool_partner_16.png");
		} else if ("PropertyAllocationDiagramSystemComment".equals(key)) {
			return getCommentIcon();
		} else if ("PropertyAllocationDiagramSystemLabel".equals(key)) {
			return getLabelIcon();
		} else if ("PropertyAllocationDiagramSystemRepositoryImage".equals(key)) {
			return getRepositoryImageIcon();
		}
		// Reached only when the key is none of the eleven system keys.
		return null;
	}

	/**
	 * Returns true, if the given {@link DiagramObjectTreeNode} represents an diagram object from the System diagram.
	 */
	private boolean isSystemDiagramNode(DiagramObjectTreeNode objNode) {
		// Lists the same eleven keys that getSystemDiagramIcon maps.
		return StringUtil.isOneOf(
				(String)objNode.getUserObject(),
				"PropertyAllocationDiagramSystem",
				"PropertyAllocationDiagramSystemComment",
				"PropertyAllocationDiagramSystemCommunicationCloud",
				"PropertyAllocationDiagramSystemExtSystem",
				"PropertyAllocationDiagramSystemFirewall",
				"PropertyAllocationDiagramSystemVelnonexIS",
				"PropertyAllocationDiagramSystemVelnonexRC",
				"PropertyAllocationDiagramSystemLabel",
				"PropertyAllocationDiagramSystemPartner",
				"PropertyAllocationDiagramSystemRepositoryImage",
				"PropertyAllocationDiagramSystemUserTask");
	}

	/**
	 * Returns the correct icon for the given Organigram diagram node
	 */
	private ImageIcon getOrganigramDiagramIcon(DiagramObjectTreeNode objNode) {
		// Maps nine organigram keys. The keys ending in Pro get their own images, the
		// supervisor-role and substitute icons, instead of sharing the plain role and person
		// icons.
		String key = (String)objNode.getUserObject();
		if ("PropertyAllocationOrganigram".equals(key)) {
			// The organigram key itself reuses the active organigram icon constant from the
			// workflow tree renderer.
			return WorkflowTreeNodeRenderer.ORGANIGRAM_ICON_ACTIVE;
		} else if ("PropertyAllocationOrganigramUnit".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/ORG-tool_unit_16.png");
		} else if ("PropertyAllocationOrganigramRole".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/ORG-tool_role_16.png");
		} else if ("PropertyAllocationOrganigramRolePro".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/ORG-tool_supervisor-role_16.png");
		} else if ("PropertyAllocationOrganigramPerson".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/ORG-tool_person_16.png");
		} else if ("PropertyAllocationOrganigramPersonPro".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/ORG-tool_substitute_16.png");
		} else if ("PropertyAllocationOrganigramComment".equals(key)) {
			return getCommentIcon();
		} else if ("PropertyAllocationOrganigramLabel".equals(key)) {
			return getLabelIcon();
		} else if ("PropertyAllocationOrganigramRepositoryImage".equals(key)) {
			return getRepositoryImageIcon();
		}
		// Reached only when the key is none of the nine organigram keys.
		return null;
	}

	/**
	 * Returns true, if the given {@link DiagramObjectTreeNode} represents an diagram object from the Organigram diagram.
	 */
	private boolean isOrganigramNode(DiagramObjectTreeNode objNode) {
		// Must list the same nine keys that getOrganigramDiagramIcon maps.
		return StringUtil.isOneOf(
				(String)objNode.getUserObject(),
				"PropertyAllocationOrganigram",
				"PropertyAllocationOrganigramComment",
				"PropertyAllocationOrganigramLabel",
				"PropertyAllocationOrganigramPerson",
				"PropertyAllocationOrganigramPersonPro",
				"PropertyAllocationOrganigramRepositoryImage",
				"PropertyAllocationOrganigramRole",
				"PropertyAllocationOrganigramRolePro",
				"PropertyAllocationOrganigramUnit");
	}

	/**
	 * Returns the correct icon for the given {@link DiagramObjectTreeNode} representing a object from the ResourceDiagram.
	 * @return the correct icon for the given {@link DiagramObjectTreeNode} representing a object from the ResourceDiagram. May be <tt>null</tt>.
	 */
	private ImageIcon getResourceDiagramIcon(DiagramObjectTreeNode objNode) {
		// The resource diagram has one element icon of its own, for classes; the rest is the
		// diagram icon plus the three shared artifact icons.
		String key = (String)objNode.getUserObject();
		if ("PropertyAllocationResourceDiagram".equals(key)) {
			// The diagram key reuses the active resource diagram icon constant from the workflow
			// tree renderer.
			return WorkflowTreeNodeRenderer.RESOURCE_DIAGRAM_ICON_ACTIVE;
		} else if ("PropertyAllocationResourceDiagramClass".equals(key)) {
			return ImageServer.getInstance().getImageIcon("16x16/colored/BOD-tool_class_16.png");
		} else if ("PropertyAllocationResourceDiagramComment".equals(key)) {
			return getCommentIcon();
		} else if ("PropertyAllocationResourceDiagramLabel".equals(key)) {
			return getLabelIcon();
		} else if ("PropertyAllocationResourceDiagramRepositoryImage".equals(key)) {
			return getRepositoryImageIcon();
		}
		// As the Javadoc allows, a key outside the five resource keys yields null, and the caller
		// keeps the base icon.
		return null;
	}

	/**
	 * Returns true, if the given {@link DiagramObjectTreeNode} represents an diagram object from the ResourceDiagram.
	 */
	private boolean isResourceDiagramNode(DiagramObjectTreeNode objNode) {
		// This test runs first in the renderer's chain, so a key listed here is never offered to
		// the other five families.
		return StringUtil.isOneOf(
				(String)objNode.getUserObject(),
				"PropertyAllocationResourceDiagram",
				"PropertyAllocationResourceDiagramClass",
				"PropertyAllocationResourceDiagramComment",
				"PropertyAllocationResourceDiagramLabel",
				"PropertyAllocationResourceDiagramRepositoryImage");
	}

	/**
	 * Create and return the icon for comments
	 * @return the icon for comments
	 */
	private ImageIcon getCommentIcon() {
		// Shared by the comment keys of five families: process map, technical, system, organigram
		// and resource diagram. The BPD family has no comment key.
		return ImageServer.getInstance().getImageIcon("16x16/colored/Diagram-tool_Artifact_comment_16.png");
	}

	/**
	 * Create and return the icon for labels (Frames)
	 * @return the icon for labels (Frames)
	 */
	private ImageIcon getLabelIcon() {
		// Shared by the label keys of the same five families as the comment icon.
		return ImageServer.getInstance().getImageIcon("16x16/colored/Diagram-tool_Artifact_frame_16.png");
	}

	/**
	 * Create and return the icon for repository images
	 * @return the icon for repository images
	 */
	private ImageIcon getRepositoryImageIcon() {
		// Shared by the repository-image keys of five families: process map, BPD, system,
		// organigram and resource diagram. The technical family has no repository-image key.
		return ImageServer.getInstance().getImageIcon("16x16/colored/Diagram-tool_Artifact_image_16.png");
	}
}
