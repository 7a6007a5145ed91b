/*
 * Collects a new repository file's properties, content and commit comment across three wizard
 * panels that write into the shared wizard model, then imports the file on finish. finishWizard
 * reads each value back from the model by key, configures a RepositoryFileImporter with them and
 * supplies the content either from a file on disk or from text typed in the wizard. Import errors
 * are traced and shown to the user. The content stream is closed and pending events are fetched
 * whatever the outcome.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.wizards;

import com.velnonex.ibis.configuration.ui.DialogBounds;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.options.RepositoryOptions;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class AddRepositoryFileWizard extends DefaultWizard {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(AddRepositoryFileWizard.class);

	public static final String PANEL_FILE_PROPERTIES = "FilePropertiesWizardPanel";
	public static final String PANEL_FILE_CONTENT = "FileContentWizardPanel";
	public static final String PANEL_FILE_COMMIT = "CommitWizardPanel";

	/**
	 * Repository location the new file is added under; it is passed to the properties panel and,
	 * on finish, to the importer.
	 */
	private final String parentPath;

	public AddRepositoryFileWizard(String parentPath) {
		// Starts with no local file preselected.
		this(parentPath, null);
	}

	public AddRepositoryFileWizard(String parentPath, File fileToAdd) {
		super(WizardMode.NEW);
		this.parentPath = parentPath;

		// Panels are registered in the order properties, content, commit; the first two come from
		// the overridable factory methods below.
		addPanel(PANEL_FILE_PROPERTIES,
				createFilePropertiesPanel(parentPath, fileToAdd));
		addPanel(PANEL_FILE_CONTENT, createFileContentPanel());
		addPanel(PANEL_FILE_COMMIT, new CommitWizardPanel());
	}

	protected FilePropertiesWizardPanel createFilePropertiesPanel(
			String parentPath, File fileToAdd) {
		return new FilePropertiesWizardPanel(parentPath, fileToAdd);
	}

	protected FileContentWizardPanel createFileContentPanel() {
		return new FileContentWizardPanel();
	}

	@Override
	protected DialogBounds getDialogBounds() {
		return new DialogBounds(RepositoryOptions.FileWizardBounds);
	}

	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString("Repository.AddFileEntry.wizard.title");
	}

	@Override
	protected void finishWizard() {
		// Declared outside the try so the finally block can close whichever stream was opened, or
		// receive null when none was.
		InputStream is = null;
		try {

			String filePath = getFilePath();
			RepositoryFileImporter importer = new RepositoryFileImporter(
					new File(filePath), parentPath);

			importer.setAnonymous(getIsAnonymousReadable());
			importer.setCommitComment(getCommitComment());
			importer.setComment(getComment());
			importer.setEncoding(getEncoding());
			importer.setFileName(getFileName());
			importer.setMimeType(getMimeType());
			importer.setWpfVariables(getWpfVariables());

			// With a path given, content is attached only when the path names a regular file; an
			// empty path means the text typed in the content panel is encoded and used instead.
			if (StringUtil.isSet(filePath)) {
				if (new File(filePath).isFile()) {
					is = getRepositoryFileInputStream();
					importer.setContent(is);
				}
			} else {
				is = getRepositoryFileInputStream(getContent(), getEncoding());
				importer.setContent(is);
			}

			importer.doImport();

		} catch (VelnonexException e) {
			Tracer.error("addExistingFileToRepository()", e);
			// Shows the wrapped cause when there is one, otherwise the VelnonexException itself,
			// under its short message.
			IBISMessage.getInstance().showErrorStackTrace(
					this,
					e.getShortMessage(),
					e.getNestedException() != null ? e.getNestedException()
							: e);
		} finally {
			FileUtil.close(is);
			// Runs after success and failure alike.
			IBISEventWorkerThread.getInstance().getEventsImmediately();
		}
	}

	/**
	 * Typed content takes priority over the file on disk. A missing file becomes an
	 * VelnonexException.
	 */
	private InputStream getRepositoryFileInputStream() throws VelnonexException {
		try {
			String content = getContent();
			if (StringUtil.isSet(content)) {
				return getRepositoryFileInputStream(content, getEncoding());
			} else {
				return new FileInputStream(getFilePath());
			}
		} catch (FileNotFoundException e) {
			Tracer.error("loadWizard()", e);
			throw new VelnonexException("IError", e);
		}
	}

	/**
	 * An unknown encoding name becomes an VelnonexException rather than a checked encoding error.
	 */
	private static InputStream getRepositoryFileInputStream(String content,
			String encoding) throws VelnonexException {
		try {
			return new ByteArrayInputStream(content.getBytes(encoding));
		} catch (UnsupportedEncodingException e) {
			Tracer.error("loadWizard()", e);
			throw new VelnonexException("IError", e);
		}
	}

	/**
	 * Assumes the model entry stored under wpfVariables is a MapProperty.
	 */
	private IBISPropertyHandler getWpfVariables() {
		return new IBISPropertyHandler(
				(MapProperty) getModel().get("wpfVariables"));
	}

	private String getContent() {
		// Each getter below reads one model key and falls back to an empty string, or to false for
		// the flag, when the key is unset.
		return getModel().getProperty("content", "");
	}

	private String getFilePath() {
		return getModel().getProperty("file_path", "");
	}

	private boolean getIsAnonymousReadable() {
		return getModel().getBoolProperty("anonymous_readable", false);
	}

	private String getFileName() {
		return getModel().getProperty("file_name", "");
	}

	private String getEncoding() {
		return getModel().getProperty("encoding", "");
	}

	private String getComment() {
		return getModel().getProperty("comment", "");
	}

	private String getCommitComment() {
		return getModel().getProperty("commit_comment", "");
	}

	private String getMimeType() {
		return getModel().getProperty("mime_type", "");
	}

	@Override
	public String getComponentName() {
		return "AddRepositoryFile";
	}

}
