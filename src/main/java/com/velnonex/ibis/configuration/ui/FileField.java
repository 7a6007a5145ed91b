package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 *
 * A file field component. This component provides selection of a file or a directory.
 * 
 * 
 */

public class FileField extends IBISJPanel {

	/**
	 * Fixed serial form version for this panel.
	 */
	private static final long serialVersionUID = 8734570142803701939L;

	/**
	 * Passed to the constructors to pick the chooser dialog. Any value other than OPEN or SAVE is
	 * shown as an open dialog.
	 */
	public static final int FILECHOOSER_TYPE_OPEN = 0;

	public static final int FILECHOOSER_TYPE_SAVE = 1;

	/**
	 * FileChangeListener to notify on change of file or directory path.
	 */
	private final List<I_FileChangeListener> listeners = new ArrayList<I_FileChangeListener>();

	/**
	 * FileFilters to be used by filechooser
	 */
	private final List<FileFilter> fileFilterList = new ArrayList<FileFilter>();

	/**
	 * The label text.
	 */
	private String labelText = "";
	/**
	 * the label.
	 */
	private IBISJLabel label = null;
	/**
	 * the text field.
	 */
	private IBISJTextField txtFile = null;
	
	/**
	 * the browse button as JComponent
	 */
	private JComponent browseButtonComponent = null; 

	/**
	 * true if folder can be selected (together with files).
	 */
	private boolean isFolderSelectable = false;

	/**
	 * true if only folder can be selected.
	 */
	private boolean isFolderSelectableOnly = false;

	/**
	 * File Chooser Dialog Title
	 */
	private String fileChooserDialogTitle = BasePanel.getLangString("REWizardSelectFile");

	/**
	 * Decides which dialog opens, whether a chosen name is corrected (SAVE only) and which
	 * validation runs.
	 */
	private int fileChooserType = FILECHOOSER_TYPE_OPEN;

	/**
	 * While true, fireFileChanged returns at once. Set around programmatic setText calls so that
	 * the document events they raise do not reach listeners.
	 */
	private boolean disableListener = false;

	/**
	 * Creates a new file field.
	 */
	public FileField() {
		this(FILECHOOSER_TYPE_OPEN);
	}

	/**
	 * creates a new file field for choosing type, the label is the localized 'File:' text
	 * 
	 * @param fileChooserType chooser type open/save
	 */
	public FileField(int fileChooserType) {
		// The default label is the localized "File" text plus a colon.
		this(BasePanel.getLangString("File") + ":", fileChooserType);
	}

	/**
	 * Creates a new file field with a label.
	 * 
	 * @param label The label text.
	 */
	public FileField(String label) {
		this(label, FILECHOOSER_TYPE_OPEN);
	}

	/**
	 * Creates a new file field for choosing filetype with a label.
	 * 
	 * @param label The label text.
	 * @param fileChooserType chooser type open/save
	 */
	public FileField(String label, int fileChooserType) {
		// Horizontal gap of 5 pixels between the label (WEST) and the browse component (CENTER).
		super(new BorderLayout(5, 0));
		this.labelText = label;
		this.fileChooserType = fileChooserType;
		initFileField();
	}

	/**
	 * Adds a FileListener.
	 * 
	 * @param fileListener The FileListener to add.
	 */
	public void addFileChangeListener(I_FileChangeListener fileListener) {
		listeners.add(fileListener);
	}

	/**
	 * Adds a FileFilter.
	 * 
	 * @param fileFilter The FileFilter to add.
	 */
	public void addFileFilter(FileFilter fileFilter) {
		fileFilterList.add(fileFilter);
	}

	/**
	 * Creates the label and add it to the filed.
	 * 
	 * @return A label or null, if <code>labeText<code> is not set.
	 */
	private IBISJLabel createLabel() {
		// With no label text, no label is added and getLabel() returns null.
		if (StringUtil.isNotSet(labelText)) {
			return null;
		}
		IBISJLabel label = new IBISJLabel(labelText);
		add(label, BorderLayout.WEST);
		return label;
	}

	/**
	 * Creates the text field and adds a buttopn to choose a file or directory.
	 * 
	 * @return The created text field.
	 */
	private IBISJTextField createTextField() {
		IBISJTextField txtFile = IBISComponentFactory.createTextField("").withName("ChooseFile");
		// Every document change notifies listeners, so a single typed character raises one
		// notification.
		txtFile.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				fireFileChanged();
			}

			public void insertUpdate(DocumentEvent e) {
				fireFileChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				fireFileChanged();
			}
		});
		

		browseButtonComponent = new BrowsableTextComponent(txtFile, BasePanel.getLangString("BrowseFile"), new AbstractAction() {			
			public void actionPerformed(ActionEvent e) {
				openChooseFileDialog();
			}
		});
		
		ComponentUtils.setEnableComponents(browseButtonComponent, true);
		add(browseButtonComponent, BorderLayout.CENTER);
		return txtFile;
	}

	/**
	 * Notifies all <code>FileListener</code>s attached to this <code>FileField</code> on a file change.
	 */
	void fireFileChanged() {
		if (disableListener) {
			return;
		}
		// Listeners run in the order they were added. Each one gets a new File built from the
		// current text.
		for (I_FileChangeListener listener : listeners) {
			listener.fileChanged(getSelectedFile());
		}
	}

	/**
	 * @return the browseButtonComponent the browse button as JComponent
	 */
	public JComponent getBrowseButtonComponent() {
		return browseButtonComponent;
	}

	/**
	 * Process te passed parameter and corrects the name of a file, if the default file type for
	 * this field must differ from the default file type, the file chooser provides.
	 *
	 * @param file the file to correct
	 * @return the absolute path of the corrected filename or empty string, if <code>file<code> is null
	 */
	protected String getCorrectFileName(File file) {
		// A null file gives an empty path.
		if (file == null) {
			return("");
		}
		// A file name, existing or new, has its name corrected. A directory is returned as its
		// absolute path unchanged.
		if (!file.isDirectory()) {
			String fileName = file.getName();
			final List<FileFilter> filterList = getFileFilterList();
			String newFileName;
			if (filterList.isEmpty()) {
				// With no filters, no extension is passed.
				newFileName = FileUtil.getCorrectFileName(fileName, "");
			} else {
				// The extension comes from the first filter only, whatever filter the user picked
				// in the dialog.
				newFileName = FileUtil.getCorrectFileName(fileName,
						getFileExtension(getFileFilterList().get(0)));
			}
			return new File(file.getParentFile(), newFileName).getAbsolutePath();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Returns the file path or the folder path, depending on <code>isFolderSelectable</code>.
	 * 
	 * @return The file path or the folder path.
	 */
	public String getFile() {
		return txtFile.getText();
	}

	protected IBISFileChooser getFileChooser() {
		IBISFileChooser fileChooser = new IBISFileChooser();
		if (StringUtil.isSet(getFileChooserTitle())) {
			fileChooser.setDialogTitle(getFileChooserTitle());
		}
		// Only the filters of this field are offered. The accept-all filter is then added back,
		// and the first filter is preselected.
		fileChooser.resetChoosableFileFilters();
		for (FileFilter filter : getFileFilterList()) {
			fileChooser.addChoosableFileFilter(filter);
		}
		fileChooser.setAcceptAllFileFilterUsed(true);
		if (!getFileFilterList().isEmpty()) {
			fileChooser.setFileFilter(getFileFilterList().get(0));
		}
		String filePath = getFile();
		// An empty text leaves the chooser at its default location.
		if (StringUtil.isSet(filePath)) {
			fileChooser.setSelectedFile(new File(filePath));
		}
		// FILES_ONLY is the default. If both folder flags are set, isFolderSelectable wins and
		// files stay selectable.
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (isFolderSelectable()) {
			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		} else if (isFolderSelectableOnly()) {
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		return fileChooser;
	}

	public String getFileChooserTitle() {
		return fileChooserDialogTitle;
	}

	/**
	 * Reads the extension from the description text. "XML (*.xml, *.xsd)" gives ".xml", "XML
	 * (*.xml)" gives ".xml", and "(*.*)" or "(*)" give "". Without "(", or without "," or ")"
	 * after it, the result is "".
	 */
	private String getFileExtension(FileFilter fileFilter) {
		String fileFilterDescription = fileFilter.getDescription();
		int idx = fileFilterDescription.indexOf("(");
		if (idx == -1) {
			return "";
		}
		String description = fileFilterDescription.substring(idx + 1);
		idx = description.indexOf(",");
		if (idx == -1) {
			idx = description.indexOf(")");
		}
		if (idx == -1) {
			return "";
		}
		String fileExt = description.substring(0, idx);
		// A wildcard extension means no extension to enforce.
		if (fileExt.endsWith("*")) {
			return "";
		}
		return fileExt.substring(1);
	}

	/**
	 * This is the live list. Changes made by callers affect the next chooser and the next name
	 * correction.
	 */
	public List<FileFilter> getFileFilterList() {
		return fileFilterList;
	}

	public IBISJLabel getLabel() {
		return label;
	}

	/**
	 * Returns a new <code>File</code> instance of the current file path.
	 * 
	 * @return The selected file.
	 */
	public File getSelectedFile() {
		// Empty text gives new File(""), not null.
		return new File(txtFile.getText());
	}

	public IBISJTextField getTextField() {
		return txtFile;
	}

	/**
	 * Creates the label and the text field.
	 */
	private void initFileField() {
		label = createLabel();
		txtFile = createTextField();
	}

	/**
	 * Returns true if folder can be selected (together with files).
	 * 
	 * @return true if folder can be selected (together with files).
	 */
	public boolean isFolderSelectable() {
		return isFolderSelectable;
	}

	/**
	 * Returns true if only folder can be selected.
	 * 
	 * @return true if only folder can be selected.
	 */
	public boolean isFolderSelectableOnly() {
		return isFolderSelectableOnly;
	}

	/**
	 * opens up the filechooser dialog
	 */
	protected void openChooseFileDialog() {
		IBISFileChooser fileChooser = getFileChooser();
		int result = showFileChooser(fileChooser);
		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			String fileName = selectedFile.getAbsolutePath();
			// Name correction applies only to save dialogs and never to a chosen directory.
			if ((getFileChooserType() == FILECHOOSER_TYPE_SAVE) &&
					(!selectedFile.isDirectory())) {
				fileName = getCorrectFileName(selectedFile);
			}
			// Goes through setFilePath, so listeners get exactly one notification, and only if the
			// path changed.
			setFilePath(fileName);
			repaint();
		}
	}

	private int showFileChooser(IBISFileChooser fileChooser) {
		switch (getFileChooserType()) {
			case FILECHOOSER_TYPE_OPEN:
				return showOpenDialog(fileChooser);
			case FILECHOOSER_TYPE_SAVE:
				return showSaveDialog(fileChooser);
			default:
				return showOpenDialog(fileChooser);
		}
	}

	/**
	 * return the type of the file chooser
	 *
	 * @return the fileChooserType
	 */
	protected int getFileChooserType() {
		return fileChooserType;
	}

	/**
	 * Removes a FileListener.
	 * 
	 * @param fileListener The FileListener to remove.
	 */
	public void removeFileChangeListener(I_FileChangeListener fileListener) {
		listeners.remove(fileListener);
	}

	/**
	 * Removes a FileFilter.
	 * 
	 * @param fileFilter The FileFilter to remove.
	 */
	public void removeFileFilter(FileFilter fileFilter) {
		fileFilterList.remove(fileFilter);
	}

	/**
	 * Requests focus for the text field.
	 */
	@Override
	public void requestFocus() {
		txtFile.requestFocus();
	}

	/**
	 * Enables or disables editing of text.
	 * 
	 * @param editable True or false.
	 */
	public void setEditable(boolean editable) {
		txtFile.setEditable(editable);
	}

	/**
	 * Enables or disables this component and all components which belongs to this.
	 * 
	 * @param enabled True or false.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (label != null) {
			label.setEnabled(enabled);
		}
		txtFile.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public void setFileChooserDialogTitle(String newTitle) {
		fileChooserDialogTitle = newTitle;
	}

	/**
	 * Sets a FileFilter.
	 * If you want several FileFilters, use the method {@link #addFileFilter(javax.swing.filechooser.FileFilter)}.
	 * 
	 * @param fileFilter The FileFilter to set.
	 */
	public void setFileFilter(FileFilter fileFilter) {
		fileFilterList.clear();
		addFileFilter(fileFilter);
	}

	/**
	 * Sets the name of a file, which lies in the default directory. The
	 * default directory is the directory that is used if no other directory is
	 * given.
	 * 
	 * @param fileName - the name of the file
	 */
	public void setFileName(String fileName) {
		// A fresh chooser is used only to obtain its default current directory.
		String directoryPath = new IBISFileChooser().getCurrentDirectory().getAbsolutePath();
		// Adds a separator only when one is missing, e.g. "/tmp" and "a.txt" give "/tmp/a.txt".
		if (!directoryPath.endsWith(File.separator)) {
			directoryPath += File.separator;
		}
		setFilePath(directoryPath + fileName);
	}

	/**
	 * Sets the file path.
	 * 
	 * @param filePath The file path to set.
	 */
	public void setFilePath(String filePath) {
		// An unchanged path returns here, so listeners are not notified.
		if (txtFile.getText().equals(filePath)) {
			return;
		}
		// setText can raise both a remove and an insert event. Listeners are muted during it, and
		// one notification is sent afterwards.
		disableListener = true;
		txtFile.setText(filePath);
		disableListener = false;
		fireFileChanged();
	}
	/**
	 * Clears the Text in the TextField (the path) 
	 */
	public void clear() {
		// Unlike setFilePath, clearing never notifies listeners.
		disableListener = true;
		txtFile.setText("");
		disableListener = false;
	}

	/**
	 * Sets true if folder can be selected (together with files).
	 * 
	 * @param isFolderSelectable True or false.
	 */
	public void setFolderSelectable(boolean isFolderSelectable) {
		this.isFolderSelectable = isFolderSelectable;
	}

	/**
	 * Sets true if only folder can be selected.
	 * 
	 * @param isFolderSelectableOnly True or false.
	 */
	public void setFolderSelectableOnly(boolean isFolderSelectableOnly) {
		this.isFolderSelectableOnly = isFolderSelectableOnly;
		if (isFolderSelectableOnly) {
			// When switching to folder-only mode, a path that is not an existing directory is
			// replaced by its parent.
			if (!getSelectedFile().isDirectory()) {
				setFilePath(getSelectedFile().getParent());
			}
		}
	}

	private int showOpenDialog(IBISFileChooser fileChooser) {
		fileChooser.setApproveButtonText(BasePanel.getLangString("PropertySheetPanelOpenButton"));
		return fileChooser.showOpenDialog(this);
	}

	private int showSaveDialog(IBISFileChooser fileChooser) {
		fileChooser.setApproveButtonText(BasePanel.getLangString("Save"));
		return fileChooser.showSaveDialog(this);
	}

	public WizardErrors validateFileFieldWizardErrors() {
		// The returned object is always non-null. It holds no errors when the input is valid.
		final WizardErrors errors = new WizardErrors(BasePanel.getLangString("MissingInput"));
		final String file = getFile();
		if (StringUtil.isNotSet(file)) {
			// Folder-only is checked before folder-selectable, so the folder-only message wins
			// when both flags are set.
			if (isFolderSelectableOnly()) {
				errors.addError(BasePanel.getLangString("FileField.Error.FolderNotSet"), this);				
			} else if (isFolderSelectable()) {
				errors.addError(BasePanel.getLangString("FileField.Error.FileOrFolderNotSet"), this);				
			} else {
				errors.addError(BasePanel.getLangString("FileField.Error.FileNotSet"), this);								
			}
			return errors;
		}
		final File testFile = new File(file);
		if (getFileChooserType() == FILECHOOSER_TYPE_OPEN) {
			validateOpenFileChooserSelection(errors, testFile);
		} else if (getFileChooserType() == FILECHOOSER_TYPE_SAVE) {
			validateSaveFileChooserSelection(errors, testFile);
		}
		return errors;
	}
	private void validateSaveFileChooserSelection(WizardErrors errors, File testFile) {
		// A save target that does not exist yet is accepted. Only an existing file that cannot be
		// written is an error.
		if (testFile.exists() && !testFile.canWrite()) {
			errors.addError(BasePanel.getLangString("FileField.Error.FileNotWritable"), this);
		}
	}
	private void validateOpenFileChooserSelection(WizardErrors errors, File testFile) {
		// An open target must exist. Files and directories are both accepted.
		if (!testFile.exists()) {
			errors.addError(BasePanel.getLangString("FileField.Error.FileNotExists"), this);
		}
	}
}
