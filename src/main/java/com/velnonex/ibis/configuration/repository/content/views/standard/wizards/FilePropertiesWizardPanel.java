/*
 * Wizard step for adding one file to a repository directory, built around a
 * RepositoryFilePropertiesPanel. When the model already holds a file path from an earlier pass,
 * the step restores the saved values; otherwise it can preset and lock a given file. On save it
 * writes the values back as model properties. The step also decides whether the wizard continues
 * to the file content editor or straight to commit, and it repeats that decision whenever the
 * file, MIME type or encoding changes. When the content panel is next, it flags that panel to
 * reload its file.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.wizards;

import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.ui.I_FileChangeListener;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

public class FilePropertiesWizardPanel extends DefaultWizardBasePanel{

	/**
	 * Model property keys written by savePanel and read back by prepareElementsForModeNew when the
	 * step is revisited.
	 */
	public static final String PROPERTY_KEY_ENCODING = "encoding";
	public static final String PROPERTY_KEY_FILENAME = "file_name";
	public static final String PROPERTY_KEY_FILEPATH = "file_path";
	public static final String PROPERTY_KEY_MIMETYPE = "mime_type";
	public static final String PROPERTY_KEY_ANONYMOUSREADABLE = "anonymous_readable";
	public static final String PROPERTY_KEY_COMMENT = "comment";
	public static final String PROPERTY_KEY_PARENTPATH = "parent_path";

	private String parentPath = "";
	private File fileToAdd = null;
	private RepositoryFilePropertiesPanel propertiesPanel;
	
	public FilePropertiesWizardPanel(String parentPath, File fileToAdd) {
		this.parentPath = parentPath;
		this.fileToAdd  = fileToAdd;
		setTitle(getTitle());
	}
	
	@Override
	public String getDescription() {
		return getLangString("Repository.AddFileEntry.dialog.description");
	}

	@Override
	protected void initializePanel() {
		propertiesPanel = createPropertiesPanel(parentPath);
		// A file or encoding change re-decides the next step using the current MIME type. The MIME
		// listener instead passes the newly selected item. Filtering on SELECTED skips the
		// matching DESELECTED event that a combo box also fires.
		propertiesPanel.getFileField().addFileChangeListener(new I_FileChangeListener() {
			public void fileChanged(File newFile) {
				setNextPanel();
				setFileContentPanelReloadNeeded();
			}
		});
		propertiesPanel.addMimeTypeListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					setNextPanel((String) e.getItem());
					setFileContentPanelReloadNeeded();
				}
			}
		});
		propertiesPanel.addEncodingListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					setNextPanel();
					setFileContentPanelReloadNeeded();
				}
			}
		});
		addCentered(propertiesPanel);
	}
	
	/**
	 * Factory hook that lets subclasses supply their own properties panel. It receives the parent
	 * repository path.
	 */
	protected RepositoryFilePropertiesPanel createPropertiesPanel(String filePath) {
		return new RepositoryFilePropertiesPanel(filePath);
	}

	protected void prepareComponents() {
		// Focuses the first field, then computes the next step for the initial values.
		ComponentUtils.requestFocus(propertiesPanel.getFirstFocusComponent());
		setNextPanel();
	}
	
	public void prepareElementsForModeNew() {
		propertiesPanel.prepareComponents();
		// A saved file path means the user has returned to this step, so all values are restored
		// from the model. A preset file is applied only on the first visit.
		if (getModel().containsProperty(PROPERTY_KEY_FILEPATH)) {
			propertiesPanel.setFile(new File(getModel().getProperty(PROPERTY_KEY_FILEPATH)));
			propertiesPanel.setFileName(getModel().getProperty(PROPERTY_KEY_FILENAME));
			propertiesPanel.setAnonymousReadable(getModel().getBoolProperty(PROPERTY_KEY_ANONYMOUSREADABLE));
			propertiesPanel.setComment(getModel().getProperty(PROPERTY_KEY_COMMENT));
			propertiesPanel.setMimeType(getModel().getProperty(PROPERTY_KEY_MIMETYPE));
			propertiesPanel.setEncoding(getModel().getProperty(PROPERTY_KEY_ENCODING));
			
		} else if (fileToAdd != null) {
				propertiesPanel.setFile(fileToAdd);
				// a preset file can't be exchanged
				propertiesPanel.getFileField().setEnabled(false);
			}
	}
	
	public void savePanel() {
		getModel().setProperty(PROPERTY_KEY_COMMENT, propertiesPanel.getComment());
		getModel().setProperty(PROPERTY_KEY_ENCODING, propertiesPanel.getEncoding());
		getModel().setProperty(PROPERTY_KEY_FILENAME, propertiesPanel.getFileName());
		getModel().setProperty(PROPERTY_KEY_FILEPATH, propertiesPanel.getFilePath());
		getModel().setProperty(PROPERTY_KEY_MIMETYPE, propertiesPanel.getMimeType());
		// Stored as a boolean property, which prepareElementsForModeNew reads back with
		// getBoolProperty.
		getModel().setProperty(PROPERTY_KEY_ANONYMOUSREADABLE, propertiesPanel.isAnonymousReadable());
		getModel().setProperty(PROPERTY_KEY_PARENTPATH, parentPath);
	}
	
	/**
	 * sets next panel depending on decision whether content panel should be bypassed or not
	 */
	protected void setNextPanel() {
		setNextPanel(propertiesPanel.getMimeType());
	}


	/**
	 * sets next panel depending on decision whether content panel should be bypassed or not
	 * @param mimeType the selected mime type
	 */
	void setNextPanel(String mimeType) {
		// The content panel is next if the MIME type is editable and the size check passes, or if
		// the file name has a watch-point extension, whatever its MIME type. Otherwise the wizard
		// skips straight to commit.
		if (shouldShowContent(mimeType) || WatchPointRepositoryUtil.isWatchPointFileExtension(propertiesPanel.getFileName())) {
			getSequenceManager().setNext(FilePropertiesWizardPanel.class.getSimpleName(), FileContentWizardPanel.class.getSimpleName());
	    } else {
			getSequenceManager().setNext("FilePropertiesWizardPanel", "CommitWizardPanel");
		}
	}

	/**
	 * sets the reload flag in content panel if next panel is content panel
	 */
	void setFileContentPanelReloadNeeded() {
		// Acts only if the content panel is next. It looks that panel up in the wizard deck by its
		// simple class name, so the panel must have been added under that name.
		if (FileContentWizardPanel.class.getSimpleName().equals(getSequenceManager().getNext(FilePropertiesWizardPanel.class.getSimpleName()))) {
			FileContentWizardPanel fileContentWizardPanel = (FileContentWizardPanel) getWizard().getDeck().getComponent(FileContentWizardPanel.class.getSimpleName());
			fileContentWizardPanel.setFileReloadNeeded();
		}
	}

	private boolean isFileSelected() {
        // True only for a non-empty path that names an existing regular file.
        String selectedFile = propertiesPanel.getFilePath();
        if (StringUtil.isSet(selectedFile)){
            File f = new File(selectedFile);
            return f.isFile();
        } else {
            return false;
        }
    }
    
	private boolean shouldShowContent(String mimetype) {
		// The MIME type must be editable. For an existing file, the size check on the properties
		// panel then decides. With no path at all, the file counts as new and its content is
		// written in the next step. A path that names a directory or a missing file gives false.
		return RepositoryUtils.isEditableMimeType(mimetype)
			&& (isFileSelected() ? propertiesPanel.isEditableFileSize() :
				isNewFile());
	}

	private boolean isNewFile() {
		return StringUtil.isNotSet(propertiesPanel.getFilePath());
	}

	@Override
	public WizardErrors validatePanel() {
		// Validation is delegated to the properties panel; null means there are no errors.
		WizardErrors errors = propertiesPanel.validatePanel();
		if (errors.existErrors()) {
			return errors;
		}
		return null;
	}

	public void setInitialMimeType(String mimeType) {
		// propertiesPanel is created in initializePanel, so this must not be called before then.
		propertiesPanel.setMimeType(mimeType);
	}

}
