/*
 * Renders the nodes of the workflow trees. Each call lets the base renderer fill in the label
 * first, resets the font to the configured default size, and then picks a path by node kind (tag,
 * version, workflow, user or group root folder, or any other folder) to set the icon, font style,
 * foreground colour, label suffix and tooltip. Tag details come from the owner's tag list in
 * ServerTaglists. When a workflow carries its owner's active tag, the version behind that tag is
 * downloaded through ServerWorkflows and drives the workflow's appearance. The renderer registers
 * for label-size events, so a changed font-size setting is applied without waiting for the next
 * render.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.DecoratedIcon;
import com.velnonex.ibis.configuration.ui.MultiIcon;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;
import com.velnonex.ibis.configuration.versioning.Revision;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.versioning.VersionData;
import com.velnonex.ibis.configuration.workflowtool.DesignerLanguageUtil;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.utils.DiagramBlockedDetector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;

/**
 * One instance is reused as the component for every row, so each branch has to reset any font
 * style or icon it depends on.
 */
public class WorkflowTreeNodeRenderer extends BaseTreeCellRenderer implements ObservationObserver {
	private static final IBISTracer TRACER = IBISTracer.getTracer(WorkflowTreeNodeRenderer.class);

	/**
	 * Version node icons, chosen in prepareForWorkflowVersion: grey for a version without tags,
	 * yellow for a version with tags, and green when one of its tags is the owner's active tag.
	 */
	public static final ImageIcon VERSION_ICON         = ImageServer.getInstance().getImageIcon("16x16/colored/validation_karo_grey_16.png");
	public static final ImageIcon VERSION_TAGS_ICON    = ImageServer.getInstance().getImageIcon("16x16/colored/validation_karo_yellow_16.png");
	public static final ImageIcon VERSION_ACTIVE_TAG_ICON    = ImageServer.getInstance().getImageIcon("16x16/colored/validation_karo_green_16.png");
	/**
	 * Narrow markers placed to the left of a diagram icon: one for the owner's active tag, one for
	 * a server workflow without it, and the plain one for a tag that is not active.
	 */
	private static final ImageIcon ACTIVE_TAGGED_ICON = ImageServer.getInstance().getImageIcon("2x16/colored/tag_tagged_active_2.png");
	private static final ImageIcon NOT_ACTIVE_TAGGED_ICON = ImageServer.getInstance().getImageIcon("2x16/colored/tag_tagged_deactive_2.png");
	private static final ImageIcon TAGGED_ICON = ImageServer.getInstance().getImageIcon("2x16/colored/tag_tagged_2.png");

	/**
	 * Overlay drawn in the centre of the icon of a technical workflow that runs in parallel.
	 */
	public static final ImageIcon RUNS_PARALLEL_ICON = ImageServer.getInstance().getImageIcon("8x8/colored/runs_parallel_8.png");
	/**
	 * One icon per diagram type, selected by getDiagramTypeIcon. Only technical workflows also
	 * have an inactive variant (see TECHNICAL_WORKFLOW_ICON_DEACTIVE).
	 */
	public static final ImageIcon PROCESS_MAP_ICON_ACTIVE = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_process-map_active_16.png");
	public static final ImageIcon BPD_ICON_ACTIVE = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_bpd_active_16.png");
	public static final ImageIcon ORGANIGRAM_ICON_ACTIVE = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_org_active_16.png");
	public static final ImageIcon SYSTEM_DIAGRAM_ICON_ACTIVE = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_system-diagram_active_16.png");
	public static final ImageIcon RESOURCE_DIAGRAM_ICON_ACTIVE = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_bod_active_16.png");
	public static final ImageIcon TECHNICAL_WORKFLOW_ICON_ACTIVE = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_technical-workflow_active_16.png");

	private static final ImageIcon TECHNICAL_WORKFLOW_ICON_DEACTIVE = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_technical-workflow_deactive_16.png");
	/**
	 * Added to the right of a workflow icon when the workflow is protected or blocked.
	 */
	private static final ImageIcon PROTECTED_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/locked-yellow_16.png");

	/**
	 * Maximum amount of characters for the check in comment
	 * in the node label
	 */
	public static final int CHECK_IN_COMMENT_LIMIT = 20;


	/**
	 * Subject the constructor registers for; eventOccurred answers it by applying the configured
	 * font size again.
	 */
	public static String LABEL_SIZE_CHANGE_EVENT = "TreePane.LabelSize";


	public WorkflowTreeNodeRenderer() {
		super();
		// Registers every new renderer instance, so each one receives label-size events.
		ObservationManager.register(LABEL_SIZE_CHANGE_EVENT, this);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object nodeObject, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		// Must run first: it sets the node text, and the prepare methods below add their suffixes
		// to getText().
		super.getTreeCellRendererComponent(tree, nodeObject, sel, expanded, leaf, row, hasFocus);
		// reset the Font size defined in the settings
		changeCurrentFontSizeTo(WorkSpace.getIntegerProperty(SystemUserOptions.DefaultFontSize.getName(), 14));
		// Cleared on every call because the component is shared between rows; only version nodes
		// with tags set a tooltip again.
		setToolTipText(null);

		// Objects that are not workflow tree nodes keep exactly what the base renderer set.
		if (nodeObject instanceof WorkflowTreeNode) {
			WorkflowTreeNode workflowTreeNode = (WorkflowTreeNode) nodeObject;
			// The kinds are tested in this order, and only the first match is prepared.
			if (workflowTreeNode.isWorkflowTag()) {
				// the parent of a tag node is its version node
				WorkflowTreeNode workflowVersionTreeNode = (WorkflowTreeNode) workflowTreeNode.getParent();
				// The tag's icon uses the parent version's workflow to decide the diagram type.
				prepareForWorkflowTag((WorkflowTagTreeNode) workflowTreeNode,
									  workflowVersionTreeNode.getWorkflow());
			} else if (workflowTreeNode.isWorkflowVersion()) {
				prepareForWorkflowVersion((WorkflowVersionTreeNode) workflowTreeNode);
			} else if (workflowTreeNode.isWorkflow()) {
				prepareForWorkflow(workflowTreeNode);
				// Only nodes that carry workflow data have their label replaced with the
				// translated workflow name.
				if (workflowTreeNode.isNodeWithWorkflowData()) {
					// show the translated workflow name
					setLabel(workflowTreeNode.getWorkflow().getTranslatableName());
				}
			} else if (workflowTreeNode.isRootUserOrUsergroupFolder()){
				prepareForUserOrUserGroupFolder(workflowTreeNode,expanded);
			}else {
				prepareForWorkflowFolder(workflowTreeNode);
				// Workflow group folders show the group's translated name in place of the base
				// text.
				if (workflowTreeNode instanceof WorkflowGroupTreeNode) {
					setLabel(((WorkflowGroupTreeNode) workflowTreeNode).getWorkflowGroup().getTranslatableName());
				}
			}
			// Leaves without workflow data, such as empty folders, get the closed folder icon so
			// they still look like folders.
			if (workflowTreeNode.isLeaf() && !workflowTreeNode.isNodeWithWorkflowData()) {
				setLeafIcon(closedIcon);
			}
		}
		return this;
	}

	/**
	 * Sets the label of the current rendered node using the given translatable text, if possible.
	 * @param translatableText
	 */
	private void setLabel(TranslatableText translatableText) {
		// A null text leaves the label the base renderer set.
		if (translatableText != null) {
			// Get the string from the display name
			String textToUse = translatableText.getText(DesignerLanguageUtil.getUsedLanguage());
			// if no name present use the default language text
			if (StringUtil.isSet(textToUse)) {
				// Uses the designer language text when it is set and otherwise the default
				// language text. For example, an empty text in the designer language shows the
				// default language name.
				setText(textToUse);
			} else {
				setText(translatableText.getDefaultLanguageText());
			}
		}
	}

	private void prepareForWorkflowTag(WorkflowTagTreeNode node, I_Workflow workflow) {
		// The active flag only matters when the diagram is a technical workflow; the other types
		// have a single icon.
		Icon workflowIcon = getDiagramTypeIcon(workflow, workflow.isActive());
		TagList tagList = ServerTaglists.getInstance().getTaglist(node.getOwnerName());
		// The tag is treated as active only when the owner has a tag list, an active tag name is
		// set, and that name equals this node's tag name. Without a tag list the plain tagged
		// marker is used.
		boolean activeTaggedDiagram = tagList != null
										&& tagList.isActiveTagNameSet()
										&& tagList.getActiveTagName().equals(node.getTagName());

		setIcon(new MultiIcon(MultiIcon.Alignment.HORIZONTAL,
								(activeTaggedDiagram) ? ACTIVE_TAGGED_ICON : TAGGED_ICON,
				workflowIcon));
		// Resets to plain because the shared component may still carry bold or italic from another
		// row.
		changeCurrentFontStyleTo(Font.PLAIN);
		if (tagList != null) {
			// The suffix comes from the language key "Revision.TagState." plus the release state.
			// A tag with no recorded state gets no suffix.
			Revision.TagReleaseState tagReleaseState = tagList.getTagReleaseStates().get(node.getTagName());
			if (tagReleaseState != null) {
				setText(getText() + " [" +
						BasePanel.getLangString("Revision.TagState." + tagReleaseState) +
						"]");
			}
		}
	}

	private void prepareForWorkflowVersion(WorkflowVersionTreeNode node) {
		VersionData versionData = node.getVersionData();
		// Tag icons and the tooltip require both tags on the version and a versioning licence;
		// otherwise the grey icon is shown.
		if (versionData.hasTags() && CurrentUser.hasVersioningLicensed()) {
			TagList tagList = ServerTaglists.getInstance().getTaglist(node.getOwnerName());
			if (tagList != null &&
					tagList.isActiveTagNameSet() &&
					versionData.getTags().contains(tagList.getActiveTagName())) {
				// This version has also the active tag
				setIcon(VERSION_ACTIVE_TAG_ICON);
				changeCurrentFontStyleTo(Font.PLAIN);
			} else {
				// This version has at least one tag
				setIcon(VERSION_TAGS_ICON);
				changeCurrentFontStyleTo(Font.PLAIN);

			}
			// Sorts a copy, so the version data's own tag collection keeps its order. For example,
			// tags beta and Alpha give the tooltip "Alpha, beta".
			ArrayList<String> tagNames = new ArrayList<String>(versionData.getTags());
			Collections.sort(tagNames, String.CASE_INSENSITIVE_ORDER);
			setToolTipText(StringUtil.implode(", ", tagNames));
		} else {
			// This version has no tags
			setIcon(VERSION_ICON);
			changeCurrentFontStyleTo(Font.PLAIN);
		}
		//check if checkin comment exists
		String checkInComment = versionData.getTranslatedCheckinComment();
		if (StringUtil.isSet(checkInComment)) {
			// Example: a 25-character comment keeps its first 20 characters plus "...", which is
			// 23 characters. A comment of exactly 20 characters is shown unchanged.
			if (checkInComment.length() > CHECK_IN_COMMENT_LIMIT) {
				checkInComment = checkInComment.substring(0, CHECK_IN_COMMENT_LIMIT);
				checkInComment += "...";
			}
			// Example: label 1.3 with the comment Fix becomes "1.3 [Fix]".
			setText(getText() + " [" +
					checkInComment +
					"]");
		}
	}

	private void prepareForWorkflow(WorkflowTreeNode node) {
		I_Workflow workflow = node.getWorkflow();
		String workflowName = workflow.getName();
		String ownerName = node.getOwnerName();
		// Both kinds of group owner count as a group when the tagged version is downloaded.
		boolean ownerIsGroup = node.getOwner().isUserGroup()
					|| node.getOwner().isSuperUserGroup();
		// This is checked first so a download only happens when the owner's active tag really
		// marks this workflow.
		boolean workflowHasActiveTag = workflowHasActiveTag(workflowName, ownerName);
		I_Workflow workflowForIcon;
		if (workflowHasActiveTag) {
			// May download a workflow version while the row is being painted. A null result, from
			// a missing tag list or version name, is logged and falls back to the node's own
			// workflow.
			workflowForIcon = getActiveTagVersion(workflowName, ownerName, ownerIsGroup);
			if (workflowForIcon == null) {
				TRACER.error("Could not get tag information for workflow " + workflowName);
				workflowForIcon = workflow;
			}
		} else {
			workflowForIcon = workflow;
		}
		// Everything below reads workflowForIcon. For an actively tagged workflow, the tagged
		// version's type, protection, modification state and version number therefore decide how
		// the row looks.
		Icon workflowIcon = getDiagramTypeIcon(workflowForIcon,
				workflowForIcon.isActive());
		// Only technical workflows get the parallel overlay.
		if (workflowForIcon.isOfType("technical") && workflowForIcon.runsParallel()) {
			workflowIcon = new DecoratedIcon(workflowIcon, RUNS_PARALLEL_ICON, DecoratedIcon.Location.CENTER);
		}
		// Server workflow nodes show the active or not-active tag marker, but only for users with
		// a versioning licence.
		if (node instanceof ServerWorkflowTreeNode &&
			CurrentUser.hasVersioningLicensed()) {
			ImageIcon activeTagDecoratorIcon = workflowHasActiveTag ? ACTIVE_TAGGED_ICON : NOT_ACTIVE_TAGGED_ICON;
			workflowIcon = new MultiIcon(MultiIcon.Alignment.HORIZONTAL,
											activeTagDecoratorIcon,
											workflowIcon);
		}
		// A single detector feeds the protection marker, the italic style and the disabled colour,
		// so all three use the same blocked result.
		DiagramBlockedDetector detector = new DiagramBlockedDetector(workflowForIcon);
		if (canNotEditWorkflow(workflowForIcon, detector)) {
			workflowIcon = new MultiIcon(MultiIcon.Alignment.HORIZONTAL,
										 workflowIcon,
										 PROTECTED_ICON);
		}
		setIcon(workflowIcon);
		// Blocked diagrams are shown in italics; all others are reset to plain.
		if (detector.isBlocked()) {
			changeCurrentFontStyleTo(Font.ITALIC);
		} else {
			changeCurrentFontStyleTo(Font.PLAIN);
		}
		// Modified takes precedence over new, and new over blocked. Selected rows use the
		// selected-foreground variant. If none of these apply, the base renderer's foreground
		// stays.
		if (workflowForIcon.isModified()) {
			setForeground(selected
					? WorkSpace.getColorProperty(WorkbenchTreeColors.ModifiedItemSelectedForeground)
							: WorkSpace.getColorProperty(WorkbenchTreeColors.ModifiedItemForeground));
		} else if (workflowForIcon.isNew()) {
			setForeground(selected
					? WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemSelectedForeground)
							: WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemForeground));
		} else if (detector.isBlocked()) {
			setForeground(Colors.textFieldDisabledColor);
		}
		// Non-head versions get a version suffix. For example, version 4 tagged release gives
		// "[4/release]", and an untagged version 4 gives "[4]".
		if (!workflowForIcon.isHeadVersion()) {
			setText(getText() + " [" + workflowForIcon.getVersion() + (workflowForIcon.isTagged() ? "/" + workflowForIcon.getTag() : "") + "]");
		}
	}

	/**
	 * Returns true for a protected workflow, and otherwise returns whatever the detector reports
	 * as blocked.
	 */
	private boolean canNotEditWorkflow(I_Workflow workflowForIcon, DiagramBlockedDetector detector) {
		if (workflowForIcon.isProtected()) {
			return true;
		} else {
			return detector.isBlocked();
		}
	}

	/**
	 * Downloads the version that the owner's tag list names as the active-tagged one for this
	 * workflow. Returns null when there is no tag list or no version name.
	 */
	private I_Workflow getActiveTagVersion(String workflowName,
			String ownerName, boolean ownerIsGroup) {
		TagList tagList = ServerTaglists.getInstance().getTaglist(ownerName);
		if (tagList != null) {
			String versionName = tagList.getActiveTaggedDiagramVersion(workflowName);
			if (versionName != null) {
				return ServerWorkflows.getInstance().downloadWorkflowVersion(workflowName,
						ownerName,
						ownerIsGroup,
						versionName);
			}
		}
		return null;
	}

	/**
	 * All three conditions must hold: a tag list exists, an active tag name is set, and the list
	 * marks this workflow as actively tagged.
	 */
	private boolean workflowHasActiveTag(String workflowName, String ownerName) {
		TagList tagList = ServerTaglists.getInstance().getTaglist(ownerName);
		return tagList != null &&
				tagList.isActiveTagNameSet() &&
				tagList.isActiveTaggedDiagram(workflowName);
	}

	private void prepareForWorkflowFolder(WorkflowTreeNode node) {
		// Compares translated strings, so only the folder whose text equals the translated
		// local-diagrams name is shown in bold.
		if (BasePanel.getLangString(WorkflowTypeTreeNode.DIRNAME_LOCAL_DIAGRAMS).equals(node.toString())) {
			changeCurrentFontStyleTo(Font.BOLD);
		} else {
			changeCurrentFontStyleTo(Font.PLAIN);
		}
	}

	private void prepareForUserOrUserGroupFolder (WorkflowTreeNode node, boolean expanded) {
		WorkflowAndModuleOwner workflowTreeNodeOwner = node.getOwner();
		// The owner kind chooses the icon set, and expanded chooses open or closed. An owner of
		// none of these kinds keeps the base renderer's icon.
		if (workflowTreeNodeOwner.isUser()) {
			setIcon(ImageServer.getInstance().getImageIcon((expanded
					? "16x16/colored/leaf_user_folder_open_16.png"
					: "16x16/colored/leaf_user_folder_closed_16.png")));
		} else if (workflowTreeNodeOwner.isUserGroup()) {
			setIcon(ImageServer.getInstance().getImageIcon((expanded
					? "16x16/colored/leaf_group_folder_open_16.png"
					: "16x16/colored/leaf_group_folder_closed_16.png")));
		} else if (workflowTreeNodeOwner.isSuperUserGroup()) {
			setIcon(ImageServer.getInstance().getImageIcon((expanded
					? "16x16/colored/leaf_supergroup_folder_open_16.png"
					: "16x16/colored/leaf_supergroup_folder_closed_16.png")));
		}
		if (CurrentUser.hasVersioningLicensed()) {
			TagList tagList = ServerTaglists.getInstance().getTaglist(node.getOwnerName());
			if (tagList != null &&
				tagList.isActiveTagNameSet()) {
				// Example: the folder Sales with active tag T1 is labelled "Sales [T1]".
				setText(getText() + " [" + tagList.getActiveTagName() + "]");
			}
		}
		// Root user and group folders are always shown in bold.
		changeCurrentFontStyleTo(Font.BOLD);
	}

	private void changeCurrentFontStyleTo(int fontType) {
		Font font = getFont();
		// A new font is derived only when the style actually differs; a null font is left alone.
		if (font != null && font.getStyle() != fontType) {
			setFont(font.deriveFont(fontType));
		}
	}

	@Override
	public void setIcon(Icon icon) {
		super.setIcon(icon);
		// Sets the same icon as the disabled icon, so a disabled tree shows these icons in place
		// of the greyed version Swing would otherwise derive.
		setDisabledIcon(icon);
	}

	/**
	 * The type checks run in order, and any diagram that is not one of the five named types gets
	 * the technical icon. Only in that case does active matter; for example, an inactive bpd still
	 * gets the BPD icon.
	 */
	public static ImageIcon getDiagramTypeIcon(I_Workflow diagram, boolean active) {
		if (diagram.isType("organigram")) {
			return ORGANIGRAM_ICON_ACTIVE;
		} else if (diagram.isType("systemdiagram")) {
			return SYSTEM_DIAGRAM_ICON_ACTIVE;
		} else if (diagram.isType("constraintsdiagram")) {
			return RESOURCE_DIAGRAM_ICON_ACTIVE;
		} else if (diagram.isType("bpd")) {
			return BPD_ICON_ACTIVE;
		} else if (diagram.isType("processmap")) {
			return PROCESS_MAP_ICON_ACTIVE;
		} else if (active) {
			return TECHNICAL_WORKFLOW_ICON_ACTIVE;
		} else {
			return TECHNICAL_WORKFLOW_ICON_DEACTIVE;
		}
	}


	@Override
	public void eventOccurred(String subject, Object object) {
		// Falls back to size 14 when the option is not set, the same default that
		// getTreeCellRendererComponent uses.
		int newLabelSize = WorkSpace.getIntegerProperty(SystemUserOptions.DefaultFontSize.getName(), 14);
		changeCurrentFontSizeTo(newLabelSize);
	}


	private void changeCurrentFontSizeTo(int size) {
		Font font = getFont();
		if (font != null && font.getStyle() != size) {
			// Keeps the current style and replaces only the point size.
			Font newFont = font.deriveFont(font.getStyle(), size);
			setFont(newFont );
		}
	}
}
