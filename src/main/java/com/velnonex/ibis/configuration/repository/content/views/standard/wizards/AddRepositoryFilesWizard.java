/*
 * Imports a given list of local files into one repository directory in a single pass on finish.
 * The file-list panel stores one comma-separated record per local path in the model under
 * file_list, and the commit panel stores one commit comment that all files share. finishWizard
 * builds a RepositoryFileImporter for each entry from these values.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.wizards;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Dimension;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * wizard for adding external files to the repository
 * 
 */
public class AddRepositoryFilesWizard extends DefaultWizard {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AddRepositoryFilesWizard.class);

	/** @see FileListPropertiesWizardPanel */
	public static final String PANEL_FILELIST = "FileListPropertiesWizardPanel";
	
	public static final String PANEL_COMMIT = "CommitWizardPanel";

	private final String repositoryDirectoryPath;

	public AddRepositoryFilesWizard(List<File> files, String repositoryDirectoryPath) {
		super(WizardMode.NEW);
		this.repositoryDirectoryPath = repositoryDirectoryPath;

		addPanel(PANEL_FILELIST, new FileListPropertiesWizardPanel(files, repositoryDirectoryPath));
		addPanel(PANEL_COMMIT, new CommitWizardPanel());
	}

	@Override
	protected Dimension getWizardSize() {
		// Keeps the preferred width but fixes the height at 400 pixels.
		return new Dimension(getPreferredSize().width, 400);
	}

	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString("Repository.AddFileEntry.wizard.title");
	}

	@Override
	protected void finishWizard() {

		String commitComment = getModel().getProperty("commit_comment", "");

		MapProperty prop = (MapProperty) getModel().get("file_list");

		Map<String, String> map = prop.toMap();
		Set<Map.Entry<String, String>> entries = map.entrySet();

		for (Map.Entry<String, String> entry : entries) {

			File fileToImport = new File(entry.getKey());
			// Record fields are positional: target file name, MIME type, encoding, then the
			// anonymous-read flag. For example, a.txt,text/plain,UTF-8,true yields those four
			// values in that order.
			String[] values = entry.getValue().split(",");

			RepositoryFileImporter importer = new RepositoryFileImporter(fileToImport, repositoryDirectoryPath);

			importer.setFileName(values[0]);
			importer.setMimeType(values[1]);
			importer.setEncoding(values[2]);
			// Boolean.valueOf yields true only for the text true, ignoring case; any other text
			// gives false.
			importer.setAnonymous(Boolean.valueOf(values[3]));
			importer.setCommitComment(commitComment);

			// A failed import is reported and the loop goes on with the next entry, so one bad
			// file does not stop the rest.
			try {
				importer.doImport();
			} catch (VelnonexException e) {
				Tracer.error("Failed to write repository file: ", e);
				IBISMessage.getInstance().showErrorStackTrace(this,
						"Failed to write repository object " + "[" + fileToImport.getAbsolutePath() + "]!", e);
			}
		}
	}

	@Override
	public String getComponentName() {
		return "AddRepositoryFiles";
	}

}
