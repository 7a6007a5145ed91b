/*
 * Fills one shared properties form from several repository objects at once. setRepositoryObjects
 * folds the list into a single value per field. Sizes are summed. Text fields take the first value
 * met, and a later object with a different or missing value blanks the field to an empty string.
 * The anonymous-read flag ends up true only when every object has it. The name field and path
 * browse button are disabled because many files are edited together. isRepositoryRule reports
 * whether any object in the last list was a RepositoryRule.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.dialogs;

import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;

import java.awt.Component;
import java.util.List;

/**
 * {@link RepositoryFilesEditDialog} allows user to alter the properties of multiple {@link RepositoryObject} at a time.
 */
public abstract class RepositoryFilesEditDialog extends AbstractRepositoryFilePropertiesDialog {

	/**
	 * Reset on each setRepositoryObjects call so a previous list's rule flag does not carry over.
	 */
	private boolean fContainsRepositoryRule = false;

	public RepositoryFilesEditDialog(Component parent) {
		super(parent);
	}

	@Override
	protected IBISJTextField createFileNameTextField() {
		final IBISJTextField txtFileName = super.createFileNameTextField();
		txtFileName.setEnabled(false);
		return txtFileName;
	}

	@Override
	protected FileField createFilePathBrowser() {
		final FileField fileField = super.createFilePathBrowser();
		fileField.getBrowseButtonComponent().setEnabled(false);
		return fileField;
	}
	
	@Override
	protected String getDialogDescription() {
		return "";
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("RepositoryFilesEditDialog.title");
	}

	public void setRepositoryObjects(final List<RepositoryObject> repositoryObjects) {
		long sizeSum = 0;
		String mimeType = null;
		String encoding = null;
		String description = null;
		Boolean anonymous = null;

		fContainsRepositoryRule = false;

		for (RepositoryObject repositoryObject : repositoryObjects) {
			// Sizes are summed into a long. For example, objects of 100 and 250 bytes give 350,
			// which is then formatted for display.
			sizeSum += repositoryObject.getContentSize();

			String mType = repositoryObject.getContentType();
			if (mimeType == null) {
				mimeType = mType;
			} else if (mType == null || !mType.equals(mimeType)) {
				mimeType = "";
			}
			final String enc = repositoryObject.getContentEncoding();
			if (encoding == null) {
				encoding = enc;
			} else if (enc == null || !enc.equals(encoding)) {
				encoding = "";
			}
			final String descr = repositoryObject.getDescription();
			if (description == null) {
				description = descr;
			} else if (descr == null || !descr.equals(description)) {
				description = "";
			}
			final boolean anonym = repositoryObject.isAnonymousReadable();
			if (anonymous == null) {
				anonymous = anonym;
			} else if (anonymous.booleanValue() != anonym) {
				anonymous = Boolean.FALSE;
			}
			if (repositoryObject instanceof RepositoryRule) {
				fContainsRepositoryRule = true;
			}
		}
		String formattedSize = getFormattedSize(sizeSum);
		setComment(description);
		// For three objects the label reads as "3", the localized files word, a comma, then the
		// formatted total size.
		setContentSize(repositoryObjects.size() + " " + getLangString("RepositoryTagListWizardPanel.Type.Files") + ", " + formattedSize);
		setMimeType(mimeType);
		setEncoding(encoding);
		// The path is taken from the first object only. An empty list leaves the path field
		// untouched and, with anonymous still null, skips the flag as well.
		if (repositoryObjects.size() > 0) {
			setFilePath(repositoryObjects.get(0).getParentPath());
		}
		if (anonymous != null) {
			setAnonymousReadable(anonymous);
		}
	}

	@Override
	public boolean isRepositoryRule() {
		return fContainsRepositoryRule;
	}

	@Override
	protected boolean isFileNameSet() {
		// Always reports a file name as set; the name field is disabled in this dialog.
		return true;
	}

}
