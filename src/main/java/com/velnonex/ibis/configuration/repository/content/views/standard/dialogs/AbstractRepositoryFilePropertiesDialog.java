/*
 * Swing dialog that shows and edits the properties of one repository object. Editable values are
 * the name, an optional replacement file from local disk, the description, MIME type, encoding and
 * anonymous read access; path, size, modification data and MD5 are shown read-only. The
 * constructor builds the three input sections, fixes the size and fills the MIME type list.
 * setRepositoryObject then loads an object into the fields, and the getters read the user's edits
 * back. Subclasses supply the repository path used for the name check, whether the object is a
 * repository rule and whether the user may write; these decide which fields are enabled and which
 * buttons appear.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.content.UserNameTableCellRenderer;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.I_FileChangeListener;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.restlet.data.MediaType;

public abstract class AbstractRepositoryFilePropertiesDialog extends AbstractDialog {

	/**
	 * Each component field is assigned only in the create methods reached from createInputPane, so
	 * none can be used before that pane is built.
	 */
	private IBISJTextField txtFileName;
	private FileField filePathBrowser;
	private IBISJTextArea txtDescription;
	private IBISJComboBox cmbMimeType;
	private IBISJComboBox cmbEncoding;
	private IBISJTextField path;
	private IBISJTextField sizeField;
	private IBISJTextField modified;
	private IBISJTextField modifier;
	private IBISJTextField md5;
	private IBISJCheckBox anonymous;

	/**
	 * Null until setRepositoryObject; getRepositoryObjectName turns null into an empty name, so
	 * the title and the name check still work before then.
	 */
	private RepositoryObject fRepositoryObject;

	/**
	 * Builds a button that copies the field's text to the system clipboard and is enabled only
	 * while the field holds text.
	 */
	private static IBISImageButton createCopy2ClipboardButton(
			final IBISJTextField textField) {
		final IBISImageButton button = IBISComponentFactory
				.createImageButton("16x16/colored/context-menu_mini-copy_16.png",
						BasePanel.getLangString("Repository.Copy2Clipboard"))
				.withName("Copy2Clipboard");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The text is trimmed before copying; the null owner means no notice is received
				// when the clipboard content is later replaced.
				String fieldContent = textField.getText().trim();
				StringSelection stringSelection = new StringSelection(
						fieldContent);
				Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
				clp.setContents(stringSelection, null);
			}
		});
		textField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				enableButton();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				enableButton();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				enableButton();
			}

			private void enableButton() {
				button.setEnabled(StringUtil.isSet(textField.getText()));
			}
		});
		// The listener reacts only to later document changes, so the starting state is set here
		// from the current text.
		button.setEnabled(StringUtil.isSet(textField.getText()));
		return button;
	}

	public AbstractRepositoryFilePropertiesDialog(Component parent) {
		super(parent);
		buildDialog();
		setSize(new Dimension(800, 600));
		// prepareComponents runs after buildDialog because it fills cmbMimeType, which only
		// createEncodingComponent assigns.
		prepareComponents();
	}

	@Override
	protected String getDialogTitle() {
		// Before setRepositoryObject the name is empty; setRepositoryObject sets the title again
		// with the real name.
		return getLangString("Repository.Properties.dialog.title",
				new String[] { getRepositoryObjectName() });
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("Repository.Properties.dialog.info");
	}

	@Override
	protected JComponent createButtonPane() {
		JComponent comp = super.createButtonPane();
		// Without write permission the dialog shows a panel with only the cancel button, so edits
		// cannot be confirmed.
		if (hasWritePermissions()) {
			return comp;
		}
		return new DialogButtonsPanel(cancelButton);
	}

	/**
	 * inits the mime type combo box
	 */
	private void prepareComponents() {
		// Replaces any items with the names of RepositoryUtils.REPOSITORY_MIME_TYPES, in that
		// order; other types can still be typed because the box is editable.
		cmbMimeType.removeAllItems();
		for (MediaType mediaType : RepositoryUtils.REPOSITORY_MIME_TYPES) {
			cmbMimeType.addItem(mediaType.getName());
		}
	}

	/**
	 * 
	 * @return the path of a file on the clients disc, selected in the dialog
	 */
	public String getFilePath() {
		// Empty until the user picks a file with the browse button, because setFilePath fills the
		// read-only path field, not this browser.
		return filePathBrowser.getFile();
	}

	/**
	 * 
	 * @return the file name entered in the dialog
	 */
	public String getFileName() {
		// Trimmed, so a name made only of spaces counts as not set in isFileNameSet.
		return txtFileName.getText().trim();
	}

	/**
	 * 
	 * @return the mime type entered or selected in the dialog
	 */
	public String getMIMEType() {
		// The box is editable, so this may be typed text rather than a listed type.
		return ((String) cmbMimeType.getSelectedItem()).trim();
	}

	/**
	 * 
	 * @return the encoding selected in the dialog
	 */
	public String getEncoding() {
		return (String) cmbEncoding.getSelectedItem();
	}

	/**
	 * 
	 * @return true if anonymous has read access to the file
	 */
	public boolean isAnonymousReadable() {
		return anonymous.isSelected();
	}

	/**
	 * 
	 * @return the comment on the file entered in the dialog
	 */
	public String getComment() {
		return txtDescription.getText();
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return filePathBrowser.getBrowseButtonComponent();
	}
	
	@Override
	protected boolean validateDialog() {
		// Checks run in this order and stop at the first failure, whose message is shown against
		// the matching field.
		if (!isValidFileSelected()) {
			return showError(filePathBrowser.getTextField(),
					"Repository.AddFileEntry.dialog.validation.invalidFileSelected");
		}
		if (!isFileNameSet()) {
			return showError(txtFileName,
					"Repository.AddFileEntry.dialog.validation.noFileName");
		}
		if (isFileNameAlreadyUsed()) {
			return showError(txtFileName,
					"Repository.AddFileEntry.dialog.validation.fileNameExistsAlready");
		}
		return true;
	}

	protected boolean isFileNameAlreadyUsed() {
		// A name equal to the current object's name, ignoring case, is the object itself and not a
		// clash; renaming "Report.xml" to "report.xml" skips the server query.
		if (getRepositoryObjectName().equalsIgnoreCase(getFileName())) {
			return false;
		}
		RepositoryClient client;
		try {
			client = new RepositoryClient(IBISClient.getNonBlockingInstance(),
					CurrentUser.getName(), CurrentUser.getClientUID(),
					CurrentUser.getUsedAdditionalUserGroup());
			// Asks the server whether a child with the entered name already exists under the
			// subclass's repository path.
			return client.existsChild(getRepositoryPath(), getFileName());
		} catch (VelnonexException e) {
			// If the query fails, the error is shown and the name is treated as unused, so this
			// check does not block validation.
			IBISMessage.getInstance().showError(e);
			return false;
		}
	}

	protected boolean isFileNameSet() {
		return StringUtil.isSet(getFileName());
	}

	protected boolean isValidFileSelected() {
		// No chosen file means no replacement, which is valid; a chosen path must be an existing,
		// readable regular file, so a directory fails.
		if (StringUtil.isSet(getFilePath())) {
			File selectedFile = new File(getFilePath());
			return selectedFile.isFile() && selectedFile.canRead();
		}
		return true;
	}

	private String getRepositoryObjectName() {
		if (fRepositoryObject == null) {
			return "";
		}
		return fRepositoryObject.getName();
	}

	@Override
	protected JComponent createInputPane() {
		// Three sections are stacked with separators between them: name, file and comment; then
		// MIME type and encoding; then the read-only properties.
		Component addFileComp = createAddFileComponent();
		Component encodingComp = createEncodingComponent();
		Component propertiesComp = createPropertiesComponent();
		
		DialogPanel panel = new DialogPanel();
		panel.setBorder(INPUT_PANE_BORDER);
		panel.addAsRow(addFileComp);
		panel.addLineSeparator();
		panel.addAsRow(encodingComp);
		panel.addLineSeparator();
		panel.addAsRow(propertiesComp);
		return panel;
	}

	private Component createPropertiesComponent() {
		DialogPanel panel = new DialogPanel(){
			@Override
			public String getComponentName() {
				return "Properties";
			}
		};
		// These display fields are borderless and not editable, so they read like labels while
		// their text can still be selected and copied.
		path = IBISComponentFactory.createTextField(40)
				.withName("Path");
		path.setBorder(null);
		path.setEditable(false);

		sizeField = IBISComponentFactory.createTextField(40)
				.withName("Size");
		sizeField.setBorder(null);
		sizeField.setEditable(false);

		modifier = IBISComponentFactory.createTextField(40)
				.withName("Modifier");
		modifier.setBorder(null);
		modifier.setEditable(false);

		modified = IBISComponentFactory.createTextField(40)
				.withName("Modified");
		modified.setBorder(null);
		modified.setEditable(false);

		md5 = IBISComponentFactory.createTextField(40)
				.withName("MD5");
		md5.setBorder(null);
		md5.setEditable(false);

		anonymous = IBISComponentFactory.createCheckBox()
				.withName("Anonymous");
		anonymous.setBorder(null);
		// Anonymous read access is the only editable value in this section, and only when the user
		// may write.
		anonymous.setEnabled(hasWritePermissions());
		
		panel.addAsRow("Repository.Properties.dialog.path",
				DialogPanel.createBoxLayoutPanel(new Component[] { path, createCopy2ClipboardButton(path) }));
		panel.addAsRow("Repository.Properties.dialog.size", sizeField);
		panel.addAsRow("Repository.Properties.dialog.modified", modified);

		panel.addAsRow("Repository.Properties.dialog.modifier", modifier);

		panel.addAsRow(
				"Repository.Properties.dialog.md5",
				DialogPanel.createBoxLayoutPanel(new Component[] { md5,
						createCopy2ClipboardButton(md5) }));

		panel.addLineSeparator();
		panel.addAsRow("Repository.AddFileEntry.dialog.AnonymousReadable",
				anonymous);
		return panel;
	}

	private Component createEncodingComponent() {
		DialogPanel panel = new DialogPanel(){
			@Override
			public String getComponentName() {
				return "Encoding";
			}
		};
		cmbMimeType = (IBISJComboBox) IBISComponentFactory.createComboBox()
				.withName("MimeType");
		cmbMimeType.setEditable(true);
		// MIME type and encoding can be changed only with write permission, and never for a
		// repository rule.
		cmbMimeType.setEnabled(hasWritePermissions() && !isRepositoryRule());

		cmbEncoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("Encoding");
		cmbEncoding.setEnabled(hasWritePermissions() && !isRepositoryRule());
		
		panel.addAsRow("Repository.AddFileEntry.dialog.mimeType", cmbMimeType);
		panel.addAsRow("Repository.AddFileEntry.dialog.encoding", DialogPanel
				.createKeepPreferredSizePane(cmbEncoding));
		return panel;
	}
	

	private Component createAddFileComponent() {
		DialogPanel panel = new DialogPanel(){
			@Override
			public String getComponentName() {
				return "AddFile";
			}
		};
		// txtFileName exists before the browser is created; the browser's listener, which writes
		// to it and to both combo boxes, runs only when a file is picked after the dialog is
		// built.
		txtFileName = createFileNameTextField();
		txtDescription = IBISComponentFactory.createTabTextArea(5).withName("Description");
		txtDescription.setCaretPosition(0);
		txtDescription.setEnabled(hasWritePermissions());
		// The browser is always created, since getFilePath and getFirstFocusComponent read it, but
		// its row is added only when the object is not a repository rule.
		filePathBrowser = createFilePathBrowser();
		panel.addAsRow("Repository.AddFileEntry.dialog.fileName", txtFileName);
		if (!isRepositoryRule()) {
			panel.addAsRow("Repository.Properties.dialog.update", filePathBrowser);
		}
		panel
				.addAsRow("Repository.AddFileEntry.dialog.comment",
						ScrollPaneFactory.createScrollPane(txtDescription));
		return panel;
	}

	protected FileField createFilePathBrowser() {
		FileField fileField = new FileField("");
		// The path can be set only through the browse button; without write permission that button
		// is disabled as well.
		fileField.setEditable(false);
		if (!hasWritePermissions()) {
			fileField.getBrowseButtonComponent().setEnabled(false);
		}
		fileField.setFileChooserDialogTitle(getLangString("Repository.AddFileEntry.dialog.fileButtonTooltip"));
		fileField.getBrowseButtonComponent().setToolTipText(getLangString("Repository.AddFileEntry.dialog.fileButtonTooltip"));
		fileField.addFileChangeListener(new I_FileChangeListener() {
			@Override
			public void fileChanged(File newFile) {
				// Picking a file makes the name and MIME type editable and preselects the encoding
				// read from the file, or UTF-8.
				txtFileName.setEditable(true);
				cmbMimeType.setEditable(true);
				cmbEncoding.setSelectedItem(getFileEncoding(newFile));

			}
		});
		return fileField;
	}

	protected IBISJTextField createFileNameTextField() {
		IBISJTextField fileName = IBISComponentFactory
				.createTextField("", 40).withName("FileName");
		// The pattern matches a leading dot, or any run of characters other than letters, digits,
		// '-', '_', '.' and space; it is paired with the LimitedIdentifierString message, and
		// whitespace is disallowed with a 200-character limit.
		fileName.setFilter(
				"/^\\.|[^-_a-zA-Z0-9\\. ]+/i",
				getLangString("LimitedIdentifierString"));
		fileName.setAllowWhitespaces(false);
		fileName.setMaxChars(200);
		fileName.setEditable(true);
		fileName.setEnabled(hasWritePermissions());
		return fileName;
	}

	private String getFileEncoding(File file) {
		String encoding = null;
		try {
			// Reads the encoding from the file's XML declaration; a file that cannot be opened
			// leaves the encoding null.
			encoding = XmlUtil.getXMLEncoding(new FileInputStream(file));
		} catch (FileNotFoundException e) {}
		return StringUtil.isSet(encoding) ? encoding : "UTF-8";
	}

	public void setRepositoryObject(RepositoryObject repositoryObject) {
		// Stored first because the title and the name lookups below read it.
		fRepositoryObject = repositoryObject;
		
		setTitle(getDialogTitle());
		
		setFileName(getRepositoryObjectName());
		setMimeType(fRepositoryObject.getContentType());
		setEncoding(fRepositoryObject.getContentEncoding());
		// Fills the read-only repository path field, not the replacement-file browser.
		setFilePath(fRepositoryObject.getPath());
		setComment(fRepositoryObject.getDescription());
		setContentSize(getFormattedSize(fRepositoryObject.getContentSize()));
		setModified(fRepositoryObject.getModified());
		setModifier(fRepositoryObject.getModificator());

		setMD5(fRepositoryObject.getContentMD5());

		setAnonymousReadable(fRepositoryObject.isAnonymousReadable());
	}

	public String getFormattedSize(long contentSize) {
		// Kilobytes are rounded up, so any partial KB counts: 1500 bytes gives ceil(1.46) = 2,
		// shown as "2 KB (1,500 Bytes)" with default-locale grouping; 0 bytes gives "0 KB (0
		// Bytes)".
		double size = Math.ceil(contentSize / 1024d);

		NumberFormat format = new DecimalFormat();
		format.setGroupingUsed(true);
		format.setMaximumFractionDigits(0);
		return format.format(size) + " KB (" + format.format(contentSize)
				+ " Bytes)";
	}

	public void setAnonymousReadable(boolean anonymousReadable) {
		anonymous.setSelected(anonymousReadable);
	}

	public void setMD5(String contentMD5) {
		md5.setText(contentMD5);
	}

	public void setModifier(String modificator) {
		// Shows the name that UserNameTableCellRenderer.getUserName gives for the stored modifier
		// value.
		modifier.setText(UserNameTableCellRenderer.getUserName(modificator));
	}

	public void setModified(Date modifiedDate) {
		// Short date with medium time, in the default locale.
		String formattedDate = DateFormat.getDateTimeInstance(
		        DateFormat.SHORT, DateFormat.MEDIUM).format(modifiedDate);
		modified.setText(formattedDate);
	}

	public void setContentSize(String contentSize) {
		sizeField.setText(contentSize);
	}

	public void setComment(String description) {
		txtDescription.setText(description);
	}

	public void setFilePath(String filePath) {
		path.setText(filePath);
	}

	public void setEncoding(String mimeEncoding) {
		// When the object has no encoding, or one that cannot be selected, the box falls back to
		// UTF-8.
		setOrAddItemInComboBox(cmbEncoding, mimeEncoding, "UTF-8");
	}

	public void setMimeType(String mimeType) {
		// No fallback value is given, so an empty type ends on the first listed type, if there is
		// one.
		setOrAddItemInComboBox(cmbMimeType, mimeType);
	}

	private void setOrAddItemInComboBox(IBISJComboBox comboBox, String item) {
		setOrAddItemInComboBox(comboBox, item, "");
	}
	
	private void setOrAddItemInComboBox(IBISJComboBox comboBox, String item, String defaultItem) {
		//no check for empty item because we allow initializing with empty values
		comboBox.setSelectedItem(item);
		// Index -1 means the value did not end up as a list entry; a non-empty value is then
		// appended and selected, so "text/csv" missing from the list is added.
		if (comboBox.getSelectedIndex() == -1) {
			if (StringUtil.isSet(item)) {
				comboBox.addItem(item);
			}
			comboBox.setSelectedItem(item);
			// Still -1 for a null or empty value, which is never added, so the default applies.
			if (comboBox.getSelectedIndex() == -1) {
				setDefaultItemInComboBox(comboBox, defaultItem);
			}
		}
	}

	private void setDefaultItemInComboBox(IBISJComboBox comboBox,
			String defaultItem) {
		// The inner call passes an empty default, so the recursion stops after one level; a
		// "UTF-8" default is itself added if it is missing.
		if (StringUtil.isSet(defaultItem)) {
			setOrAddItemInComboBox(comboBox, defaultItem);
		}
		// With no usable default, the first listed item is chosen; an empty list leaves nothing
		// selected.
		if (comboBox.getSelectedIndex() == -1 && comboBox.getItemCount() > 0) {
			comboBox.setSelectedIndex(0);
		}
	}

	public void setFileName(String fileName) {
		txtFileName.setText(fileName);
	}

	public abstract String getRepositoryPath();
	
	public abstract boolean isRepositoryRule();
	
	public abstract boolean hasWritePermissions();
}
