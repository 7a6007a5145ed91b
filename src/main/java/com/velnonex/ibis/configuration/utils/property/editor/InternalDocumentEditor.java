/*
 * Edits an InternalDocumentProperty inside a property sheet. The table cell shows a bracketed
 * summary of the document. The edit button opens a dialog for name, content type, application
 * profile and an uploaded file. The open button writes the document's bytes into a temporary
 * directory and hands that file to the profile's UI. setValue stores the property in myValue,
 * which editDialog changes in place and openDialog reads, so a value must be set before either
 * button is used.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.profiles.application.ApplicationProfiles;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.mime.IBISContentType;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTable;

public class InternalDocumentEditor extends ComplexEditor
{
    /**
     * Used by openDialog to log a failed delete of the temporary directory and any error while
     * opening.
     */
    private static final IBISTracer TRACER = IBISTracer
                                                    .getTracer(InternalDocumentEditor.class);

    /**
     * The property being edited. Accepted dialog changes are written into this same object, never
     * into a replacement, so getValue returns the instance that was passed in.
     */
    private InternalDocumentProperty myValue;
    /**
     * Three-space placeholder shown first in the profile combo box. When it is the selected item,
     * editDialog leaves the document's stored profile as it was.
     */
    private final static String EMPTY_PROFILE = "   ";

    public InternalDocumentEditor()
    {
        super();
        // The summary is display only; all changes go through the dialog opened by the edit
        // button.
        getTextField().setEditable(false);
        getTextField().setBorder(null);
        getEditButton().setVisible(true);
        getEditButton().setEnabled(true);
        getOpenButton().setVisible(true);
        getOpenButton().setEnabled(true);
        getTextField().setBackground(DEFAULT_BACKGROUND_COLOR);
    }

    public Object getValue()
    {
        return myValue;
    }

    public void setValue(Object value)
    {
        // Any non-null value that is not an InternalDocumentProperty fails this cast. Null is
        // allowed and handled by the else branch below.
        myValue = ((InternalDocumentProperty) value);
        StringBuffer buf = new StringBuffer();
        if (myValue != null)
        {
            String appProfile = myValue.getDocAppProfile();
            String docName = myValue.getDocName();
            int docSize = myValue.getDocSize();
            buf.append("[");
            if (StringUtil.isSet(appProfile))
            {
                buf.append(appProfile);
            }
            // The name takes priority over the size. "P" with "a.txt" shows "[P: a.txt]", a name
            // alone shows "[a.txt]", and no profile and no name with 512 bytes shows "[512
            // Bytes]".
            if (StringUtil.isSet(docName))
            {
                if (StringUtil.isSet(appProfile))
                {
                    buf.append(": ");
                }
                buf.append(docName);
            }
            else
            {
                buf.append(docSize).append(" ").append("Bytes");
            }
            buf.append("]");
            // A zero-size document has nothing to open, so the open button is disabled. A
            // non-empty document enables it again.
            if(docSize == 0)
            {
                getOpenButton().setEnabled(false);
            }
            else
            {
                getOpenButton().setEnabled(true);
            }
        }
        else
        {
            // With no value the text becomes empty and the open button is disabled, because
            // openDialog reads myValue.
            getOpenButton().setEnabled(false);
        }
        getTextField().setText(buf.toString());
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
    {
        // The renderer reuses the editor's own component and calls setValue, so myValue always
        // follows the row rendered most recently.
        setValue(value);
        getTextField().setBackground(
                ((IBISPropertySheetTable) table)
                        .getPropertyBackgroundColorForRow(row));
        return editor;
    }

    public AbstractDialog createDialog()
    {
        return new DocumentDialog(getOwner());
    }

    @Override
    protected void editDialog()
    {
        // A new dialog is built for each edit, so upload choices and profile list changes never
        // carry over between edits.
        DocumentDialog myDialog = (DocumentDialog) createDialog();
        myDialog.setValue(myValue);
        myDialog.setLocationRelativeTo(getOwner());
        myDialog.pack();
        myDialog.pack();
        myDialog.setVisible(true);
        // A cancelled dialog leaves myValue untouched.
        if (!myDialog.isCanceled())
        {
            // Name and content type are copied even when nothing was uploaded, so editing only the
            // text fields changes just the metadata.
            myValue.setDocContentType(myDialog.myTypeField.getText());
            myValue.setDocName(myDialog.myNameField.getText());
            // Selecting the placeholder does not clear an existing profile; it only skips the
            // assignment.
            if(!EMPTY_PROFILE.equals(myDialog.myProfiles.getSelectedItem()))
            {
                myValue.setDocAppProfile((String)myDialog.myProfiles.getSelectedItem());
            }
            // myFile is set only by the upload button. When it is null the stored bytes stay as
            // they are.
            if (myDialog.myFile != null)
            {
                try
                {
                    // The chosen file's bytes are copied into the property's own output stream. A
                    // failure here is shown, but the metadata set above remains and the change
                    // below still fires.
                    IBISPluginStreamUtils.readStream(new FileInputStream(
                            myDialog.myFile), myValue.getOutputStream());
                }
                catch (Exception t)
                {
                    IBISMessage.getInstance().showError(t);
                }
            }

            // The old value passed is null because the new value is the same mutated object, which
            // would not count as a change if passed as both values.
            firePropertyChange(null, myValue);
        }
    }

    /**
     * Dialog to edit an InternalDocument with application profiles
     */
    protected static class DocumentDialog extends AbstractDialog
    {
        protected IBISJTextField myNameField;
        protected IBISJTextField myTypeField;
        protected IBISJTextField mySizeField;
        private IBISJButton myUploadButton;
        protected IBISJComboBox myProfiles;
        /**
         * Set by the upload listener to the file the user picked; read by editDialog after the
         * dialog closes.
         */
        protected File myFile;

        InternalDocumentProperty myDoc;

        /**
         * When false, createInputPane makes every field read-only, disables the profile box and
         * hides the upload button.
         */
        protected boolean isEditable = true;

        /**
         * Creates new DocumentDialog.
         *
         * @param owner Component: the owner component
         */
        public DocumentDialog(Component owner )
        {
            super(owner);
            buildDialog();
        }

        /* (non-Javadoc)
         * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
         */
        protected String getDialogTitle()
        {
            return getLangString("PropertyEditorInternalDocumentTitle");
        }

        /* (non-Javadoc)
         * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
         */
        protected String getDialogDescription()
        {
            return null;
        }

        /* (non-Javadoc)
         * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
         */
        protected JComponent getFirstFocusComponent()
        {
            // Focus starts on the upload button, the usual way to give the document its content.
            return myUploadButton;
        }

        /* (non-Javadoc)
         * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
         */
        protected boolean validateDialog()
        {
            // No check is made, so OK is always accepted, even with empty fields.
            return true;
        }

        /* (non-Javadoc)
         * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
         */
        protected JComponent createInputPane()
        {
            myNameField = IBISComponentFactory.createTextField("", 30).withName("Name");
            myTypeField = IBISComponentFactory.createTextField().withName("Type");
            mySizeField = IBISComponentFactory.createTextField().withName("Size");
            myProfiles = (IBISJComboBox)IBISComponentFactory.createComboBox().withName("Profiles");
            myProfiles.setEditable(false);
            // The placeholder goes in before the known profiles, so it is always the first entry.
            myProfiles.addItem(EMPTY_PROFILE);
            Vector<String> profiles = ApplicationProfiles.getInstance().getProfileList();
            for (int i = 0; i < profiles.size(); i++)
            {
                myProfiles.addItem(profiles.elementAt(i));
            }

            myUploadButton = IBISComponentFactory.createButton(
                    getLangString("PropertyEditorInternalDocumentUploadButton")).withName("Upload");

            // Picking a file fills the name, detected content type and byte length from that file.
            // Nothing is read until editDialog runs after OK.
            myUploadButton.addActionListener(e ->
              {
                  try{
                      IBISFileChooser fileChooser = new IBISFileChooser(
                              getLangString("PropertyEditorInternalDocumentUploadButton"));
                      // Only an explicit cancel returns early and keeps the previous selection.
                      if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION)
                        {
                            return;
                        }
                      myFile = fileChooser.getSelectedFile();
                      myTypeField.setText(IBISContentType.newInstance(myFile).toString());
                      myNameField.setText(myFile.getName());
                      mySizeField.setText(String.valueOf(myFile.length()));
                  }catch (Exception ex) {
                      IBISMessage.getInstance().showError(ex);
                  }

              });

            if(!isEditable)
            {
                myNameField.setEditable(false);
                myTypeField.setEditable(false);
                mySizeField.setEditable(false);
                myProfiles.setEnabled(false);

                myUploadButton.setVisible(false);
            }

            DialogGroupPanel panel = new DialogGroupPanel("");
            panel.setBorder(INPUT_PANE_BORDER);
            panel.addAsRow("PropertyEditorInternalDocumentName", myNameField);
            panel.addAsRow("PropertyEditorInternalDocumentType", myTypeField);
            panel.addAsRow("PropertyEditorInternalDocumentSize", mySizeField);
            panel.addAsRow("PropertyEditorInternalDocumentProfile", myProfiles);
            panel.addAsRow(DialogPanel.createBoxLayoutPanel(new Component[]{ myUploadButton}));

            return panel;
        }

        /**
         * sets the given value
         *
         * @param doc InternalDocumentProperty
         */
        public void setValue(InternalDocumentProperty doc)
        {
            // An exception while reading or setting the name or type is swallowed and leaves that
            // field as it was. The size line below is not guarded.
            try{
                myNameField.setText(doc.getDocName());
            }catch(Exception e){
            }
            try{
            myTypeField.setText(doc.getDocContentType());
            }catch(Exception e){
            }
            mySizeField.setText(String.valueOf(doc.getDocSize()));
            // Remove-then-add keeps the profile listed exactly once, even when ApplicationProfiles
            // does not know it, and puts it at the end before selecting it.
            if (doc.getDocAppProfile() != null)
            {
                myProfiles.removeItem(doc.getDocAppProfile());
                myProfiles.addItem(doc.getDocAppProfile());
                myProfiles.setSelectedItem(doc.getDocAppProfile());
            }
            else
            {
                // A document without a profile shows the placeholder.
                myProfiles.setSelectedItem(EMPTY_PROFILE);
            }
        }

        @Override
        public String getComponentName()
        {
            return "Document";
        }
    }

    protected void openDialog()
    {
        try
        {
        	// clear the temporary store directory before writing the document
        	File storeDir = new File(WorkSpace.getDirectoryUserTmp() + "PropertyData" + File.separator);
            // if the directory exists then delete it recursively
            if (storeDir.isDirectory())
            {
            	IBISFileHandler.deleteDirectoryRecursive(storeDir.getAbsolutePath());
            }
            // if the path exists but is no directory delete it
            else
            {
	            try
				{
					// The path exists but is not a directory, or does not exist at all.
					// deleteIfExists covers both cases.
					Files.deleteIfExists(storeDir.toPath());
				}
				catch(IOException ex)
				{
					TRACER.warn("Unable to delete :" + storeDir.getAbsolutePath());
				}
            }
            // check if the directory still exists, if not create it
            if (!storeDir.exists())
            {
            	// If mkdirs fails, the FileOutputStream below throws and the error is reported by
            	// the catch block.
            	storeDir.mkdirs();
            }
        	
            // The file is named after the property's name, not its document name.
            final File documentFile = new File(storeDir.getAbsolutePath() + File.separator + myValue.getName());

            FileOutputStream fos = new FileOutputStream(documentFile);
            IBISPluginStreamUtils.readStream(myValue.getInputStream(), fos);
            fos.close();


            // The profile UI is launched through SwingWorker, so the caller returns without
            // waiting for it.
            new SwingWorker(false)  {
                public Object construct()
                {
                    ApplicationProfileHelper.runProfileUI(myValue.getDocAppProfile(),
                            documentFile, false);
                    return null;
                }
            }.start();
        }
        catch (Exception ex)
        {
            TRACER.error("openDialog()", ex);
            // The error is shown relative to the custom editor component.
            IBISMessage.getInstance().showError(getCustomEditor(), ex);
        }
    }

}
