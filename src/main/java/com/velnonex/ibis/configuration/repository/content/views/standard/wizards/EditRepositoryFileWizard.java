/*
 * Edits the content of an existing repository object and saves it back, either through the
 * watch-point helper or through the generic repository access. The constructor pre-fills the
 * commit panel with the object's last version comment. It leaves that panel out for read-only
 * system files, which also puts the wizard into view mode. showAsDialog opens the wizard; only
 * when it finishes does it read content, commit comment and variables from the model and save
 * them. After each save attempt the object is reloaded by UUID and passed to an overridable hook.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.wizards;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.ui.DialogBounds;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.options.RepositoryOptions;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class EditRepositoryFileWizard extends DefaultWizard {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(EditRepositoryFileWizard.class);

	/** @see FileContentWizardPanel */
	public static final String PANEL_CONTENT = "FileContentWizardPanel";
	public static final String PANEL_COMMIT = "CommitWizardPanel";

	private final RepositoryObject repositoryObject;
	private final FileContentWizardPanel contentWizardPanel;
	private final CommitWizardPanel commitWizardPanel;

	public EditRepositoryFileWizard(RepositoryObject repositoryObject) {
		super(WizardMode.NEW);
		this.repositoryObject = repositoryObject;
		contentWizardPanel = createFileContentWizardPanel(repositoryObject);
		commitWizardPanel = new CommitWizardPanel();
		// A null version comment becomes an empty string so the commit text area starts blank.
		commitWizardPanel
				.setComment(repositoryObject.getVersionComment() != null ? repositoryObject
						.getVersionComment() : "");

		addPanel(PANEL_CONTENT, contentWizardPanel);
		// Read-only system files get no commit step, leaving the content panel as the only page.
		if (!RepositoryUtils.isReadonlySystemFile(repositoryObject)) {
			addPanel(PANEL_COMMIT, commitWizardPanel);
		}
	}

	@Override
	public boolean isModeView() {
		return repositoryObject != null
				&& RepositoryUtils.isReadonlySystemFile(repositoryObject);
	}

	@Override
	protected boolean isContentChanged() {
		// Counts as changed only when the base wizard reports a change and the content panel is
		// dirty too.
		return super.isContentChanged() && contentWizardPanel.isDirty();
	}

	public void showAsDialog() {
		// Starts on the first page, the content panel.
		setFirst();
		DialogBounds dialogBounds = new DialogBounds(
				RepositoryOptions.FileWizardBounds);
		showAsFrame(BasePanel.getLangString("Repository.EditFileEntry.Title"),
				dialogBounds, BasePanel.myIBISConfigurationSuite.getParentFrame(),
				false);
		// Nothing is saved when the wizard is closed without finishing.
		if (finished()) {
			String content = getModel().getProperty("content", "");
			String comment = getModel().getProperty("commit_comment", "");
			IBISProperty variaableProperty = getModel().get("wpfVariables");
			// A missing wpfVariables entry leaves the handler wrapping null.
			MapProperty variablesMapProperty = (variaableProperty != null) ? (MapProperty) variaableProperty
					: null;
			IBISPropertyHandler variablesPropertyHandler = new IBISPropertyHandler(
					variablesMapProperty);
			updateRepositoryObject(repositoryObject, variablesPropertyHandler,
					content, comment);
		}
	}

	protected FileContentWizardPanel createFileContentWizardPanel(
			RepositoryObject repObj) {
		return new FileContentWizardPanel(repObj);
	}

	protected void updateRepositoryObject(RepositoryObject repObj,
			IBISPropertyHandler variablesPropertyHandler, String content,
			String comment) {

		WatchPointFile watchPointFile = null;
		InputStream is = null;

		// Content is encoded with the object's own content encoding, not an encoding from the
		// model; an object without one is encoded as UTF-8.
		try {
			String encoding = repositoryObject.getContentEncoding();
			is = new ByteArrayInputStream(content.getBytes(encoding != null ? encoding : "UTF-8"));

			// A non-null watch-point file selects the watch-point save path, which also receives
			// the variables; other objects go to the generic save, which does not use them.
			watchPointFile = WatchPointRepositoryUtil.getWatchPointFile(repObj);

			if (watchPointFile != null) {
				WatchPointRepositoryUtil.saveToRepository(repObj, is,
						variablesPropertyHandler, comment);
			} else {
				updateRepositoryObject(repObj, is, comment);
			}
		} catch (VelnonexException | UnsupportedEncodingException e) {
			Tracer.error("updateRepositoryObject()", e);
			IBISMessage.getInstance().showError(this, e);
		} finally {

			if (watchPointFile != null) {
				watchPointFile.close();
			}
			FileUtil.close(is);

			// Reloading runs in finally, so the hook receives the object fetched by UUID even
			// after a failed save; a failure to reload is only traced as a warning.
			RepositoryObject updatedRepObj;
			try {

				updatedRepObj = GenericRepositoryAccess.getInstance(
						CurrentUser.getName()).getRepositoryObject(
						repObj.getUUID());

				afterRepositoryObjectUpdated(updatedRepObj);

			} catch (VelnonexException e) {
				Tracer.warn("updateRepositoryObject()", e);
			}
		}
	}

	/**
	 * The default hook ignores the reloaded object and only fetches pending events; subclasses can
	 * override it.
	 */
	protected void afterRepositoryObjectUpdated(RepositoryObject repObj) {
		IBISEventWorkerThread.getInstance().getEventsImmediately();
	}

	private void updateRepositoryObject(
			final RepositoryObject repObj,
			InputStream repositoryObjectInputStream, String comment) {

		try {
			GenericRepositoryAccess.getInstance().saveRepositoryObject(repObj,
					repositoryObjectInputStream, comment);

		} catch (VelnonexException e) {
			Tracer.error("updateRepositoryObject()", e);
			// Unlike the caller's error path, this message is shown without a parent component.
			IBISMessage.getInstance().showError(e);
		}

	}

	@Override
	public String getComponentName() {
		return "EditRepositoryFile";
	}

}
