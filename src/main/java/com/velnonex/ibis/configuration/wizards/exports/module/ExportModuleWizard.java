/*
 * Exports the selected module tree nodes to a local zip file through the single file panel added
 * in the constructor. On finish, it reads the target path and tag from the wizard model. It then
 * encodes the node names, owners, export kind and tag into one request string and streams the
 * server's download into the file. Failures to open the file or to download are logged and shown
 * as an error message, and the stream is closed in every case.
 */
package com.velnonex.ibis.configuration.wizards.exports.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.PluginGroupTreeNode;
import com.velnonex.ibis.configuration.module.PluginTreeNode;
import com.velnonex.ibis.configuration.module.UserGroupModulesTreeNode;
import com.velnonex.ibis.configuration.module.UserModulesTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizard;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Export wizard for exporting selected modules from the module tree.
 */
public class ExportModuleWizard extends ExportWizard {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ExportModuleWizard.class);

	private static final String CHOOSE_EXPORT_FILE_PANEL = "ExportModuleFilePanel";

	private final List<ModuleTreeNode> moduleTreeNodes;

	public ExportModuleWizard(List<ModuleTreeNode> moduleTreeNodes) {
		this.moduleTreeNodes = moduleTreeNodes;
		// The panel gets the same node list, so the file name and tag choices it offers match what
		// finishWizard exports.
		addPanel(CHOOSE_EXPORT_FILE_PANEL, new ExportModuleFilePanel(getWizardTitle(), moduleTreeNodes));
	}

	@Override
	protected Dimension getWizardSize() {
		// The dialog is taller when the current user has versioning licensed and shorter
		// otherwise.
		if (CurrentUser.hasVersioningLicensed()) {
			return new Dimension(500, 400);
		}
		return new Dimension(500, 180);
	}

	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString("ModuleExport.dialog.title");
	}

	@Override
	protected void finishWizard() {
		// The target path and tag name are read from the wizard model under these property keys.
		String exportFile = getModel().getProperty("property_export_file", "");
		File file = new File(exportFile);

		String exportTagName = getModel().getProperty("property_export_tagname", "");

		FileOutputStream fos = null;
		try {
			String moduleName;
			String moduleUser;
			String moduleExportType;

			// For one node, the export type depends on the node kind, checked in this order:
			// module, plugin, plugin group, user or user group, and any other node as a group.
			if (moduleTreeNodes.size() == 1) {
				ModuleTreeNode moduleTreeNode = moduleTreeNodes.get(0);

				if (moduleTreeNode.isModule()) {
					moduleName = moduleTreeNode.getModuleData().getModuleName();
					moduleUser = moduleTreeNode.getOwnerName();
					moduleExportType = "module_export";
				} else if (moduleTreeNode instanceof PluginTreeNode) {
					moduleName = moduleTreeNode.toString();
					moduleUser = moduleTreeNode.getOwnerName();
					moduleExportType = "module_plugin_export";
				} else if (moduleTreeNode instanceof PluginGroupTreeNode) {
					moduleName = moduleTreeNode.toString();
					moduleUser = moduleTreeNode.getOwnerName();
					moduleExportType = "module_plugingroup_export";
				} else if (moduleTreeNode instanceof UserModulesTreeNode || moduleTreeNode instanceof UserGroupModulesTreeNode) {
					moduleName = moduleTreeNode.getOwnerName();
					moduleUser = moduleTreeNode.getOwnerName();
					moduleExportType = "module_user_export";
				} else {
					moduleName = moduleTreeNode.toString();
					moduleUser = moduleTreeNode.getOwnerName();
					moduleExportType = "module_group_export";
				}
			} else {
				// For several nodes, names are joined with "@@@" and owners with "|", and the type
				// is always module_export. For example, A owned by u1 and B owned by u2 give
				// "A@@@B" and "u1|u2".
				List<String> moduleNames = new ArrayList<String>();
				List<String> moduleUsers = new ArrayList<String>();

				for (ModuleTreeNode moduleTreeNode : moduleTreeNodes) {
					moduleNames.add(moduleTreeNode.toString());
					moduleUsers.add(moduleTreeNode.getOwnerName());
				}

				moduleName = StringUtil.implode("@@@", moduleNames);
				moduleUser = StringUtil.implode("|", moduleUsers);
				moduleExportType = "module_export";
			}

			// An unset tag or exactly "HEAD" keeps "@@@NO_EXPORT_TAG", while "v2" gives
			// "@@@EXPORT_TAG_v2". The HEAD comparison is case-sensitive.
			String exportTagIdentifier = "@@@NO_EXPORT_TAG";
			if (StringUtil.isSet(exportTagName)) {
				if (!exportTagName.equals("HEAD")) {
					exportTagIdentifier = "@@@EXPORT_TAG_" + exportTagName;
				}
			}
			// The repository marker is always appended after the tag part.
			String exportRepositoryReferencesIdentified = "@@@EXPORT_REPOSITORY";

			// The file is opened before the download starts; a path that cannot be opened raises
			// FileNotFoundException, which is handled below.
			fos = new FileOutputStream(file);
			// Example third argument: "module_export@@@u1@@@EXPORT_TAG_v2@@@EXPORT_REPOSITORY".
			// The second argument joins the name and the client UID with "###".
			IBISClient.getBlockingInstance().downloadFile(CurrentUser.getName(),
					moduleName + "###" + CurrentUser.getClientUID(),
					moduleExportType + "@@@" + moduleUser + exportTagIdentifier + exportRepositoryReferencesIdentified, fos);

		} catch (FileNotFoundException e) {
			// Both failure paths log, show the same localized error and return without further
			// steps.
			Tracer.error("Could not export the module(s) from the server.", e);
			IBISMessage.getInstance().showErrorByKey("InternalErrorModuleExport", e);
			return;
		} catch (VelnonexException e) {
			Tracer.error("Could not export the module(s) from the server.", e);
			IBISMessage.getInstance().showErrorByKey("InternalErrorModuleExport", e);
			return;
		} finally {
			// The stream is passed to FileUtil.close on success and on both error paths.
			FileUtil.close(fos);
		}
	}

	@Override
	public String getComponentName() {
		return "ModuleExport";
	}
}
