/*
 * Runs the repository data export: it hosts a single ExportRepositoryDataFilePanel and, on finish,
 * reads the chosen file and tag from the wizard model. It then starts a multipart download of the
 * given repository paths into that file. The download thread is handed to the shared export
 * finish, and a failure while creating the export is logged and shown to the user.
 */
package com.velnonex.ibis.configuration.wizards.exports.repository;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizard;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Dimension;
import java.io.File;
import java.util.List;

public class ExportRepositoryDataWizard extends ExportWizard {
	private static final IBISTracer Tracer = IBISTracer.getTracer(ExportRepositoryDataWizard.class);
	private static final String EXPORT_REPOSITORY_DATA_PANEL = "ExportRepositoryDataFilePanel";
	/**
	 * Repository paths sent to the server for export, kept as passed to the constructor.
	 */
	private final List<String> paths;

	public ExportRepositoryDataWizard(final String exportFileName, final List<String> paths,
			final List<RepositoryObject> repositoryObjectList, final List<RepositoryTreeNode> nodes) {
		this.paths = paths;
		addPanel(EXPORT_REPOSITORY_DATA_PANEL, new ExportRepositoryDataFilePanel(getWizardTitle(),
				repositoryObjectList, nodes, exportFileName));
	}

	@Override
	protected Dimension getWizardSize() {
		if (CurrentUser.hasVersioningLicensed()) {
			// The taller size leaves room for the tag panel, which the file panel only shows with
			// a versioning license.
			return new Dimension(500, 400);
		} else {
			return new Dimension(500, 180);
		}
	}

	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString("ExportRepositoryDataWizard.Title");
	}

	@Override
	protected void finishWizard() {
		String tagName = getModel().getProperty("tag_name", "");
		// An unset tag and HEAD both become null, so the export is requested without a tag.
		if (StringUtil.isNotSet(tagName) || tagName.equals("HEAD")) {
			tagName = null;
		}

		final String exportFile = getModel().getProperty("export_file", "");
		try {
			RepositoryClient client = new RepositoryClient(IBISClient.getNonBlockingInstance(),
					CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
			// The client is built from the current user's name, client id and additional group on
			// the non-blocking connection.
			MultipartDownloadThread dlThread = client.exportElement(new File(exportFile), paths, tagName);

			finishExportWizard(dlThread, "Repository.Export.DialogTitle", "Repository.Export.DialogDescription");
		} catch (VelnonexException e) {
			Tracer.error("loadWizard()", e);
			IBISMessage.getInstance().showError(e);
		}
	}

	@Override
	public String getComponentName() {
		return "RepositoryDataExport";
	}
}
