/*
 * Builds the defaults for the module export's file chooser: a zip file name, dialog texts, an
 * initially selected tag and the tags a user can choose. All of these come from the module tree
 * nodes handed to the constructor. The base panel calls the overridden hooks. The tag list comes
 * either from the subtree of a single tag, version or server module node, or from the server tag
 * list of the first node's owner. getExportFileName and getUserOrUserGroupName read the first node
 * with no null or empty check, so they expect at least one node.
 */
package com.velnonex.ibis.configuration.wizards.exports.module;

import com.velnonex.ibis.configuration.module.ModuleTagTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleVersionTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTreeNode;
import com.velnonex.ibis.configuration.module.UserGroupModulesTreeNode;
import com.velnonex.ibis.configuration.module.UserModulesTreeNode;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizardBaseFilePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;
import java.util.Vector;

/**
 * A file chooser panel for the export wizard of the module tree.
 */
public class ExportModuleFilePanel extends ExportWizardBaseFilePanel {

	private List<ModuleTreeNode> fModuleTreeNodes = null;

	public ExportModuleFilePanel(String title, List<ModuleTreeNode> moduleTreeNodes) {
		super(title);
		this.fModuleTreeNodes = moduleTreeNodes;
	}

	@Override
	protected String getExportFileName() {
		// The timestamp name stays only when several nodes are given, e.g. three nodes give
		// "<millis>.modules.zip".
		String fileName = String.valueOf(System.currentTimeMillis());
		String fileExtension = ".modules";

		// With exactly one node, isModule is checked first. A module gives "<moduleName>.module",
		// a user or user group node gives "<owner>.modules", and any other node gives
		// "<toString>.modulegroup".
		if (fModuleTreeNodes.size() == 1) {
			ModuleTreeNode moduleTreeNode = fModuleTreeNodes.get(0);
			if (moduleTreeNode.isModule()) {
				fileName = moduleTreeNode.getModuleData().getModuleName();
				fileExtension = ".module";
			} else if (moduleTreeNode instanceof UserModulesTreeNode || moduleTreeNode instanceof UserGroupModulesTreeNode) {
				fileName = moduleTreeNode.getOwnerName();
			} else {
				fileName = moduleTreeNode.toString();
				fileExtension = ".modulegroup";
			}
		}

		// The tag check looks at the first node whatever the count. For example, name "Orders",
		// tag "v2" and extension ".module" give "Orders.v2.module.zip".
		if (fModuleTreeNodes.get(0) instanceof ModuleTagTreeNode) {
			String exportTagName = ((ModuleTagTreeNode) fModuleTreeNodes.get(0)).getTagname();
			if (StringUtil.isSet(exportTagName)) {
				fileName += "." + exportTagName;
			}
		}
		// The compound assignment only builds the returned string; nothing else reads fileName
		// afterwards.
		return fileName += fileExtension + ".zip";
	}

	@Override
	protected String getFileChooserTitle() {
		return getLangString("ModuleExport");
	}

	@Override
	protected String getInitialSelectedTagName() {
		// A tag is preselected only when exactly one node is given and it is a tag node; otherwise
		// the base class decides.
		if ((fModuleTreeNodes != null) && (fModuleTreeNodes.size() == 1)) {
			ModuleTreeNode selectedTreeNode = fModuleTreeNodes.get(0);
			if (selectedTreeNode instanceof ModuleTagTreeNode) {
				return ((ModuleTagTreeNode) selectedTreeNode).getTagname();
			}
		}
		return super.getInitialSelectedTagName();
	}

	@Override
	protected String getTagPanelTitleWithRevision() {
		return getLangString("ModuleExport.dialog.tagsTitle.Revision");
	}

	@Override
	protected String getTagPanelTitle() {
		return getLangString("ModuleExport.dialog.tagsTitle");
	}

	@Override
	public String getDescription() {
		// The revision variant of the description is chosen from the server configuration on each
		// call, not cached.
		if (ServerConfiguration.isRevisionEnabled()) {
			return getLangString("ModuleExport.dialog.description.Revision");
		}
		return getLangString("ModuleExport.dialog.description");
	}

	@Override
	protected List<String> getTagNames() {
		// A null node list gives an empty, modifiable list rather than null.
		if (fModuleTreeNodes == null) {
			return new Vector<String>(0);
		}
		// A single tag, version or server module node supplies tags from its own subtree. Anything
		// else uses the owner's server-side tag list, and an empty list is returned when the
		// server has none.
		if (isSingleModuleTreeNodeSelected()) {
			return getTagNames(fModuleTreeNodes.get(0));
		} else {
			TagList tagList = ServerTaglists.getInstance().getTaglist(getUserOrUserGroupName());
			if (tagList != null) {
				return tagList.getTagNames();
			} else {
				return new Vector<String>(0);
			}
		}
	}

	/**
	 * Works recursively: a tag node contributes just its own name, and any other node collects its
	 * children's results in child order. Duplicates are kept, and a leaf that is not a tag node
	 * yields an empty list.
	 */
	private List<String> getTagNames(ModuleTreeNode moduleTreeNode) {
		if (moduleTreeNode instanceof ModuleTagTreeNode) {
			List<String> tagNames = new Vector<String>(1);
			String tagName = ((ModuleTagTreeNode) moduleTreeNode).getTagname();
			tagNames.add(tagName);
			return tagNames;
		}
		List<String> tagNames = new Vector<String>();
		for (int i = 0; i < moduleTreeNode.getChildCount(); i++) {
			ModuleTreeNode childTreeNode = (ModuleTreeNode) moduleTreeNode.getChildAt(i);
			tagNames.addAll(getTagNames(childTreeNode));
		}
		return tagNames;
	}

	@Override
	protected String getUserOrUserGroupName() {
		// Only the first node's owner is used, so in a multi-selection the owners of the other
		// nodes are ignored.
		return fModuleTreeNodes.get(0).getOwnerName();
	}

	/**
	 * True only for exactly one node that is a tag, version or server module node.
	 */
	private boolean isSingleModuleTreeNodeSelected() {
		if (isSingleNodeSelected()) {
			final ModuleTreeNode selectedNode = fModuleTreeNodes.get(0);
			boolean isTagNode = selectedNode instanceof ModuleTagTreeNode;
			boolean isVersionNode = selectedNode instanceof ModuleVersionTreeNode;
			boolean isServerModuleNode = selectedNode instanceof ServerModuleTreeNode;
			return isTagNode || isVersionNode || isServerModuleNode;
		}
		return false;
	}

	private boolean isSingleNodeSelected() {
		if (isModuleSelected()) {
			return fModuleTreeNodes.size() == 1;
		}
		return false;
	}

	private boolean isModuleSelected() {
		return (fModuleTreeNodes != null) && !fModuleTreeNodes.isEmpty();
	}
}
