/*
 * Single-page wizard that uploads a metadata archive to the server. Its only panel stores the
 * chosen file and the overwrite choice in the wizard model. finishWizard delegates to the
 * inherited importServer, and doImportOnServer sends the given file through a MetadataClient built
 * for the current user, together with the saved overwrite flag.
 */
package com.velnonex.ibis.configuration.wizards.imports.metadata;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.metadataregistry.MetadataClient;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.configuration.wizards.imports.AbstractImportServerWizard;

import java.io.File;

/**
 * Wizard for importing metadata to the server.
 */
public class ImportMetadataWizard extends AbstractImportServerWizard {

	/**
	 * Key under which the file panel is registered with addPanel.
	 */
	private static final String IMPORT_METADATA_FILE_PANEL = "ImportMetadataFilePanel"; //$NON-NLS-1$

	/**
	 * Initializes a new import metadata wizard.
	 */
	public ImportMetadataWizard() {
		super();
		addPanel(IMPORT_METADATA_FILE_PANEL, new ImportMetadataPanel(getWizardTitle()));
    }

	/**
	 * @see com.velnonex.ibis.configuration.wizards.imports.AbstractImportServerWizard#getWizardTitle()
	 */
	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString("MetadataImportTitle"); //$NON-NLS-1$
	}

	/**
	 * @see com.velnonex.ibis.configuration.wizards.imports.AbstractImportServerWizard#finishWizard()
	 */
	@Override
	protected void finishWizard() {
		importServer();
	}

	/**
	 * @see com.velnonex.ibis.configuration.wizards.imports.AbstractImportServerWizard#getFileType()
	 */
	@Override
	protected String getFileType() {
		return null;
	}

	/**
	 * @see com.velnonex.ibis.configuration.wizards.imports.AbstractImportServerWizard#getAffectedReportFile()
	 */
	@Override
	protected File getAffectedReportFile() {
		// Reads back the file saved by ImportMetadataPanel.savePanel; with no saved value, the
		// empty default gives a File with an empty path.
		String metadataArchFile = getModel().getProperty(ImportMetadataPanel.PROPERTY_KEY_SELECTED_METADATA_FILE, "");
		return new File(metadataArchFile);
	}

	/**
	 * @see com.velnonex.ibis.configuration.wizards.imports.AbstractImportServerWizard#doImportOnServer(java.io.File, java.lang.String)
	 */
	@Override
	protected Object doImportOnServer(File fileToImport,
			final String fileType) {
		MetadataClient client = new MetadataClient(IBISClient.getInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
		try {
			// The flag defaults to false when the panel never saved it; the returned upload thread
			// is started behind a worker dialog labelled with the file name.
			MultipartUploadThread importThread = client.importMetadata(fileToImport, getModel().getBoolProperty(ImportMetadataPanel.PROPERTY_KEY_OVERWRITE_EXISTING_METADATA_ON_IMPORT, false));
			startUploadThreadWithWorkerDialog(fileToImport.getName(), importThread);
		} catch (Exception e) {
			// Failures are returned, not thrown, so the caller receives the exception as the
			// result; null signals that the upload started without error.
			return e;
        }
		return null;
	}

	@Override
	public String getComponentName() {
		return "ImportMetadata"; //$NON-NLS-1$
	}
}
