/*
 * Swing form that collects the properties of a file or directory to add under parentPath in the
 * repository. The fields are source file, repository name, mime type, encoding, comment and
 * anonymous-read flag. Choosing a source file fills in a cleaned name and, for regular files, a
 * guessed mime type and an encoding taken from the file. Typing a name with an extension updates
 * the mime type, except while setFileName writes the name. Selection and typed changes in the
 * mime-type box, and selection changes in the encoding box, are forwarded to the listeners
 * registered through the add methods. validatePanel checks readability, name presence and name
 * collisions in the repository, and asks the user before overwriting.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.wizards;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.GridBagConstraintsFactory;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.util.DeferredTextComponentUpdateNotifier;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.XMLEditorDialogOptions;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.mime.IBISContentType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.restlet.data.MediaType;

public class RepositoryFilePropertiesPanel extends JPanel {

    /**
     * Receives both combo selections and synthetic events built from the text typed into the
     * editable mime-type box.
     */
    private final List<ItemListener> mimeTypeListenerList = new ArrayList<>(0);
    private final List<ItemListener> encodingListenerList = new ArrayList<>();

    private IBISJTextField txtFileName;
    private IBISJComboBox<String> cmbMimeType;
    private IBISJComboBox<String> cmbEncoding;
    private IBISJTextArea txtComment;
    private IBISJCheckBox ckbAnonymous;
    private FileField txtFile;
    /**
     * Repository directory in which validatePanel looks for name collisions.
     */
    private String parentPath = "";
    /**
     * True only while setFileName writes the name field, so that write does not re-derive the mime
     * type.
     */
    private boolean disableAdoptMimeTypeFromFileNameField = false;

    /**
     * All child components exist after construction, but the mime-type list is only filled by
     * prepareComponents.
     */
    public RepositoryFilePropertiesPanel(String parentPath) {
        super(new GridBagLayout());
        this.parentPath = parentPath;
        init();
    }

    /**
     * Registers the specified listener to the mime-type combo box of this panel.
     *
     * @param listener The listener to be registered.
     */
    public void addMimeTypeListener(ItemListener listener) {
        mimeTypeListenerList.add(listener);
    }


    /**
     * Unregisters the specified listener from the mime-type combo box of this panel.
     *
     * @param listener The listener to be unregistered.
     */
    public void removeMimeTypeListener(ItemListener listener) {
        mimeTypeListenerList.remove(listener);
    }

    /**
     * Listeners here receive every item event from the encoding combo box, including the initial
     * UTF-8 selection made in init.
     */
    public void addEncodingListener(ItemListener listener) {
        encodingListenerList.add(listener);
    }

    public void removeEncodingListener(ItemListener listener) {
        encodingListenerList.remove(listener);
    }

    public String getComment() {
        return txtComment.getText();
    }

    public String getEncoding() {
        return cmbEncoding.getSelectedItemString();
    }

    public FileField getFileField() {
        return txtFile;
    }

    public String getFileName() {
        //use trim for removing whitespaces at the beginning and end of the file name
        return txtFileName.getText().trim();
    }

    public String getFilePath() {
        return txtFile.getFile();
    }

    public JComponent getFirstFocusComponent() {
        return txtFileName;
    }

    /**
     * The typed or selected mime type is trimmed, so surrounding spaces never reach the caller.
     */
    public String getMimeType() {
        return cmbMimeType.getSelectedItemString().trim();
    }

    private void init() {
        txtFile = createFileField();
        // Every file chosen in the file field runs fileChanged, which refills the name, type and
        // encoding.
        txtFile.addFileChangeListener(this::fileChanged);

        txtFileName = IBISComponentFactory.createTextField("", 40).withName("FileName");
        // The pattern matches a leading dot or any run of characters other than letters, digits,
        // '-', '_', '.' and space; the message is shown with it.
        txtFileName.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", BasePanel.getLangString("LimitedIdentifierString"));
        txtFileName.setAllowWhitespaces(false);
        txtFileName.setMaxChars(200);

        // Edits to the name field trigger an extension-based mime-type update through the deferred
        // notifier.
        DeferredTextComponentUpdateNotifier.installListener(txtFileName, e -> adoptMimeTypeFromFileNameField());

        cmbMimeType = IBISComponentFactory.createComboBox(String.class).withName("MimeType");
        cmbMimeType.setEditable(true);
        cmbMimeType.addItemListener(this::fireMimeTypeChanged);

        // this will only work in combination with the mime type combo-box as editable
        ((JTextField)cmbMimeType.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                textChanged();
            }

            private void textChanged() {
                try {
                    Document doc = ((JTextField)cmbMimeType.getEditor().getEditorComponent()).getDocument();
                    String mimeType = doc.getText(0, doc.getLength());
                    // The event id is 0 rather than an ItemEvent constant, and the item is the raw
                    // editor text.
                    fireMimeTypeChanged(new ItemEvent(cmbMimeType, 0, mimeType, ItemEvent.SELECTED));
                } catch (BadLocationException ignored) {}
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                textChanged();
            }
        });

        cmbEncoding = IBISComponentFactory.createEncodingComboBox().withName("Encoding");
        cmbEncoding.addItemListener(this::fireEncodingChanged);
        // The item listener is already registered, so selecting UTF-8 here notifies any encoding
        // listeners added by then.
        cmbEncoding.setSelectedItem("UTF-8");

        txtComment = IBISComponentFactory.createTabTextArea(5).withName("Comment");

        ckbAnonymous = IBISComponentFactory.createCheckBox().withName("Anonymous");
        ckbAnonymous.setBorder(null);

        // Each row pairs a label with its component, in the order file, name, mime type, encoding,
        // comment, anonymous. Only the comment area takes vertical weight, so it absorbs extra
        // height.
        add(new JLabel(BasePanel.getLangString("Repository.AddFileEntry.dialog.file")), GridBagConstraintsFactory.create(0, 0, GridBagConstraints.WEST));
        add(txtFile, GridBagConstraintsFactory.create(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 5, 5));

        add(new JLabel(BasePanel.getLangString("Repository.AddFileEntry.dialog.fileName")), GridBagConstraintsFactory.create(1, 0, GridBagConstraints.WEST));
        add(txtFileName, GridBagConstraintsFactory.create(1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 5, 5));

        add(new JLabel(BasePanel.getLangString("Repository.AddFileEntry.dialog.mimeType")), GridBagConstraintsFactory.create(2, 0, GridBagConstraints.WEST));
        add(cmbMimeType, GridBagConstraintsFactory.create(2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 5, 5));

        add(new JLabel(BasePanel.getLangString("Repository.AddFileEntry.dialog.encoding")), GridBagConstraintsFactory.create(3, 0, GridBagConstraints.WEST));
        add(cmbEncoding, GridBagConstraintsFactory.create(3, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 5, 5));

        add(new JLabel(BasePanel.getLangString("Repository.AddFileEntry.dialog.comment")), GridBagConstraintsFactory.create(4, 0, GridBagConstraints.NORTHWEST));
        add(ScrollPaneFactory.createScrollPane(txtComment), GridBagConstraintsFactory.create(4, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 5, 5));

        add(new JLabel(BasePanel.getLangString("Repository.AddFileEntry.dialog.AnonymousReadable")), GridBagConstraintsFactory.create(5, 0, GridBagConstraints.WEST));
        add(ckbAnonymous, GridBagConstraintsFactory.create(5, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 5, 5));

    }

    void fireEncodingChanged(ItemEvent e) {
        for (ItemListener listener : encodingListenerList) {
            listener.itemStateChanged(e);
        }
    }

    /**
     * The path field is read-only, so a path only comes from the chooser or setFile. Folders are
     * selectable so that whole directories can be imported.
     */
    protected FileField createFileField() {
        FileField fileField = new FileField("", FileField.FILECHOOSER_TYPE_OPEN);
        fileField.setEditable(false);
        fileField.setFolderSelectable(true);
        return fileField;
    }

    void fireMimeTypeChanged(ItemEvent e) {
        for (ItemListener listener : mimeTypeListenerList) {
            listener.itemStateChanged(e);
        }
    }

    void fileChanged(File file) {
        // Umlauts are replaced first, then any other character outside letters, digits, '_', '.'
        // and '-' becomes '_'. For example, "my report(1).xml" becomes "my_report_1_.xml".
        String fileName = file.getName();
        fileName = StringUtil.replaceUmlauts(fileName);
        fileName = fileName.replaceAll("[^a-zA-Z0-9_\\.-]", "_");
        // setFileName suppresses the extension-based update, so the mime type set below comes from
        // the file itself.
        setFileName(fileName);
        txtFileName.setEditable(true);

        // Only regular files get a type, an encoding and a comment. For a directory these controls
        // are disabled and the comment is cleared.
        if (file.isFile()) {
            cmbMimeType.setSelectedItem(IBISContentType.newInstance(file).toString());
            cmbMimeType.setEditable(true);
            cmbMimeType.setEnabled(true);
            cmbEncoding.setEnabled(true);
            // The encoding comes from the XML declaration, or UTF-8 when none is found.
            cmbEncoding.setSelectedItem(getFileEncoding(file));
            txtComment.setEnabled(true);
        }
        else {
            cmbMimeType.setEnabled(false);
            cmbEncoding.setEnabled(false);
            txtComment.setText("");
            txtComment.setEnabled(false);
        }
    }

    /**
     * Controlled correction of mime type after the file name field was changed.
     */
    void adoptMimeTypeFromFileNameField() {
        if (disableAdoptMimeTypeFromFileNameField) { // the file name is being set programmatically
            return;
        }
        String fileName = txtFileName.getText();
        int dotPos = fileName.lastIndexOf('.');
        // The type is updated only when a dot exists and is not the last character. For example,
        // "a.xml" (dot at 1, length 5) updates it, while "a." and "abc" leave it unchanged.
        if (dotPos > -1 && dotPos < fileName.length() - 1) {
            cmbMimeType.setSelectedItem(IBISContentType.newInstance(fileName).toString());
        }
    }

    /**
     * Returns the encoding of XML file from the encoding attribute e.g.
     * "&lt;?xml version="1.0" encoding="UTF-8"?&gt;".
     *
     * @param file The XML file, whose encoding is to be returned.
     * @return The encoding of the specified XML file. By default "UTF-8" will be returned.
     */
    private String getFileEncoding(File file) {
        String encoding = null;
        try {
            encoding = XmlUtil.getXMLEncoding(new FileInputStream(file));
        }
        catch (FileNotFoundException ignored) {}
        return StringUtil.isSet(encoding) ? encoding : "UTF-8";
    }

    /**
     * Checks if the size of the selected file is below the maximum file size of the XML editor.
     *
     * @return TRUE if a file is selected and it is smaller than the configured maximum file size,
     * else FALSE.
     */
    public boolean isEditableFileSize() {
        if (StringUtil.isSet(getFilePath())) {
            // The comparison is strict, so a file exactly at the configured maximum counts as too
            // large.
            return new File(getFilePath()).length() < WorkSpace.getProperty(XMLEditorDialogOptions.MaxFileSize).longValue();
        }
        return false;
    }

    public boolean isAnonymousReadable() {
        return ckbAnonymous.isSelected();
    }

    public void setFile(File file) {
        // A path that does not exist is ignored without any message.
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // A directory only triggers an information message and is still accepted as the
            // selection.
            IBISMessage.getInstance().showInformation(BasePanel.getLangString("Repository.AddFileEntry.dialog.questionDirectory"));
        }
        getFileField().setFilePath(file.getAbsolutePath());
    }

    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors();
        if (StringUtil.isSet(getFilePath())) {
            File selectedFile = new File(getFilePath());
            if (StringUtil.isSet(getFilePath()) && !selectedFile.canRead()) {
                return errors.addError(BasePanel.getLangString("Repository.AddFileEntry.dialog.validation.invalidFileSelected"), txtFile);
            }
        }
        // A name is required even when no source file has been chosen.
        if (StringUtil.isNotSet(getFileName())) {
            return errors.addError(BasePanel.getLangString("Repository.AddFileEntry.dialog.validation.noFileName"), txtFileName);
        }
        try {
            RepositoryClient client = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(),
                    CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
            // Collision handling covers four cases. An existing file with a chosen file asks
            // whether to overwrite the file. An existing file with a chosen directory asks whether
            // to overwrite the directory. An existing directory with a chosen directory also asks
            // about the directory. An existing directory with anything else is an error.
            if (client.existsChild(parentPath, getFileName())) {
                File newFile = new File(getFilePath());
                try {
                    client.getObject(parentPath + "/" + getFileName());
                    // When the chosen path is neither a file nor a directory, this falls through
                    // and the panel counts as valid.
                    if (newFile.isFile()) {
                        String question = BasePanel.getLangString("Repository.AddFileEntry.dialog.validation.fileNameExistsAlreadyFileOverwrite");
                        return askForOverwrite(question);
                    }
                    else if (newFile.isDirectory()) {
                        String question = BasePanel.getLangString("Repository.AddFileEntry.dialog.validation.fileNameExistsAlreadyDirOverwrite");
                        return askForOverwrite(question);
                    }
                }
                catch (Exception e) {
                    // getObject fails for an existing directory, so that case is handled here
                    if (newFile.isDirectory()) {
                        String question = BasePanel.getLangString("Repository.AddFileEntry.dialog.validation.fileNameExistsAlreadyDirOverwrite");
                        return askForOverwrite(question);
                    }
                    else {
                        String message = BasePanel.getLangString("Repository.AddFileEntry.dialog.validation.directoryNameExistsAlready");
                        return errors.addError(message, txtFileName);
                    }
                }
            }
        }
        catch (VelnonexException ex) {
            // Any repository access failure is reported as a validation error on the name field.
            return errors.addError(ex.getFormattedMessageForLog(), txtFileName);
        }
        // An empty error set means the panel is valid and no collision was found.
        return errors;
    }

    private WizardErrors askForOverwrite(String question) {
        int res = IBISMessage.getInstance().showQuestion(this, question);
        // Every answer other than OK, including closing the dialog, turns into an error asking for
        // a different name.
        if (res != JOptionPane.OK_OPTION) {
            WizardErrors errors = new WizardErrors();
            return errors.addError(BasePanel.getLangString("Repository.AddFileEntry.dialog.validation.chooseDifferentFileName"), txtFileName);
        }
        return new WizardErrors();
    }

    public void prepareComponents() {
        // Clearing first means repeated calls do not duplicate entries; application/xml is
        // selected afterwards as the default.
        cmbMimeType.removeAllItems();
        for (MediaType mediaType : RepositoryUtils.REPOSITORY_MIME_TYPES) {
            cmbMimeType.addItem(mediaType.getName());
        }
        cmbMimeType.setSelectedItem(MediaType.APPLICATION_XML.getName());
    }

    public void setAnonymousReadable(boolean isAnonymousReadable) {
        ckbAnonymous.setSelected(isAnonymousReadable);
    }

    public void setComment(String comment) {
        txtComment.setText(comment);
    }

    public void setEncoding(String encoding) {
        cmbEncoding.setSelectedItem(encoding);
    }

    public void setFileName(String fileName) {
        // The flag is raised around the write so that the name listener skips the extension-based
        // mime-type update.
        disableAdoptMimeTypeFromFileNameField = true;
        txtFileName.setText(fileName);
        disableAdoptMimeTypeFromFileNameField = false;
    }

    public void setMimeType(String mimeType) {
        cmbMimeType.setSelectedItem(mimeType);
    }
}
