/*
 * A property table editor for an external document: an application profile with a parameter, an
 * optional display name and an encode flag. The read-only text field shows the profile plus the
 * optional name or the parameter. The open button runs the profile on the parameter in a
 * background worker. The edit button opens ExternalDocumentDialog, which is loaded from the
 * current value and, if not cancelled, yields a new ExternalDocument that replaces the value and
 * fires a property change.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.profiles.application.ApplicationProfiles;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.ExternalDocument;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTable;

/**
 * Complex editor to edit ExternalDocument
 * 
 */
public class ExternalDocumentEditor extends ComplexEditor {

  /** value of this editor */
  protected ExternalDocument myValue;

  public ExternalDocumentEditor() {
    super();
    // no text field, only label
    this.getTextField().setEditable(false);
    getTextField().setBorder(null);
    // we can open the folder and files directly from here.
    this.getOpenButton().setVisible(true);
    // the value can be edited in a dialog
    this.getEditButton().setEnabled(true);
    this.getEditButton().setVisible(true);

    getTextField().setBackground(DEFAULT_BACKGROUND_COLOR);

  }

  /**
   * Returns MyValue
   * 
   * @return Object The value
   */
  public Object getValue() {
    return myValue;
  }

  /**
   * Sets MyValue
   * 
   * @param pValue
   *          The value.
   */
  public void setValue(final Object pValue) {
    // The cast means any value that is neither null nor an ExternalDocument throws here.
    this.myValue = (ExternalDocument) pValue;
    // Without a profile there is nothing to show or open, so the text is cleared and the open
    // button disabled.
    if (myValue == null || myValue.getApplicationProfile() == null) {
      this.getTextField().setText("");
      this.getOpenButton().setEnabled(false);
      return;
    }

    StringBuffer buf = new StringBuffer(myValue.getApplicationProfile());
    // The optional name wins over the parameter; for example profile "Viewer" with parameter
    // "a.txt" and no name shows "Viewer: a.txt", and with name "Notes" shows "Viewer: Notes".
    if (StringUtil.isSet(myValue.getParameterOptionalName())) {
      buf.append(": ");
      buf.append(myValue.getParameterOptionalName());
    }

    else if (StringUtil.isSet(myValue.getParameter())) {
      buf.append(": ");
      buf.append(myValue.getParameter());
    }

    this.getTextField().setText(buf.toString());
    this.getOpenButton().setEnabled(true);
  }

  /**
   * Gets the table cell rendered component. This is the text field where the setted object
   * gets displayed.
   * 
   * @param table
   *          The table.
   * @param value
   *          The value.
   * @param isSelected
   *          Is cell selected.
   * @param hasFocus
   *          Does cell have focus.
   * @param row
   *          The row.
   * @param column
   *          The column.
   * @return Component The cell rendered component.
   */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    // The shared editor component is refilled from the cell's value, so it also shows the value in
    // rendering.
    setValue(value);
    getTextField().setBackground(
        ((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));


    return editor;
  }

  /**
   * opens the dialog
   */
  protected void editDialog() {
    // The cast means a subclass that overrides createDialog must still return an
    // ExternalDocumentDialog.
    ExternalDocumentDialog myDialog = (ExternalDocumentDialog) createDialog();
    myDialog.setValue(myValue);
    myDialog.pack();
    // The size is set after pack, so the dialog always opens at 500 by 300.
    myDialog.setSize(500, 300);
    myDialog.setLocationRelativeTo(getOwner());
    myDialog.setVisible(true);
    if (myDialog.isCanceled()) {
      return;
    }
    setValue(myDialog.getValue());
    this.firePropertyChange(null, myValue);
  }

  /**
   * Opens the external doument
   * 
   */
  protected void openDialog() {
    // The profile is run from a SwingWorker, with the parameter and not the optional name.
    new SwingWorker(false) {

      @Override
      public Object construct() {

        ApplicationProfileHelper.runProfileUI(myValue.getApplicationProfile(), myValue
            .getParameter(), false);
        return null;
      }
    }.start();
  }

  /**
   * Factory for the edit dialog, kept separate from editDialog so subclasses can supply their own
   * dialog.
   */
  public AbstractDialog createDialog() {
    return new ExternalDocumentDialog(getOwner());
  }


  /**
   * Dialog for external documents
   * 
   */
  public static class ExternalDocumentDialog extends AbstractDialog {

    private IBISJComboBox myProfiles;
    private IBISJTextField myParameters;
    private IBISJTextField myParameterOptionalName;
    private IBISJCheckBox myEncode;


    /**
     * A placeholder entry that stands for no profile; it is never stored in the document.
     */
    private static final String EMPTY_PROFILE = "   ";

    /**
     * Read only in createInputPane; when false, every input and the browse button are disabled.
     */
    protected boolean isEditable = true;

    public ExternalDocumentDialog(Component pOwner) {
      super(pOwner);
      buildDialog();
    }

    @Override
    protected String getDialogTitle() {
      return getLangString("ExternalDocumentEditorDialogTitle");
    }

    @Override
    protected String getDialogDescription() {
      return getLangString("ExternalDocumentEditorDialogInfo");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
      return myProfiles;
    }

    @Override
    protected boolean validateDialog() {
      return true;
    }

    @Override
    protected JComponent createInputPane() {

      myProfiles = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Profiles");
      myProfiles.setEditable(false);
      myProfiles.addItem(EMPTY_PROFILE);
      // The placeholder comes first, followed by each profile from the shared profile list in
      // order.
      Vector<String> apps = ApplicationProfiles.getInstance().getProfileList();
      for (int i = 0; i < apps.size(); i++) {
        myProfiles.addItem(apps.elementAt(i));
      }
      myProfiles.setSelectedItem(EMPTY_PROFILE);

      myParameters = IBISComponentFactory.createTextField().withName("Parameters");
      BrowsableTextComponent browseFileComponent = new BrowsableTextComponent(myParameters, null,
          // Browse file for parameter button action
          new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
              openFileDialog();
            }
          });

      myParameterOptionalName = IBISComponentFactory.createTextField().withName(
          "ParameterOptionalName");

      myEncode = IBISComponentFactory.createCheckBox(
          getLangString("ExternalDocumentEditorDialogEncode")).withName("Encode");

      // Layout
      DialogGroupPanel panel = new DialogGroupPanel("");
      panel.setBorder(INPUT_PANE_BORDER);
      panel.addAsRow("ExternalDocumentEditorDialogProfile", myProfiles);
      panel.addAsRow("ExternalDocumentEditorDialogParamater", browseFileComponent);
      panel.addAsRow("ExternalDocumentEditorDialogOptionalName", myParameterOptionalName);
      panel.addAsRow(myEncode);

      // Not editable configuration
      if (!isEditable) {
        myProfiles.setEnabled(false);
        myParameters.setEditable(false);
        myParameterOptionalName.setEditable(false);
        browseFileComponent.getBrowseButton().setEnabled(false);
        myEncode.setEnabled(false);
      }
      return panel;
    }

    /**
     * Show the given value in the dialog.
     * 
     * @param value
     *          The value.
     */
    public void setValue(ExternalDocument value) {
      if (value == null) {
        return;
      }

      if (value.getApplicationProfile() != null) {
        // Removing the profile before adding it makes it appear once, and lets a profile not in
        // the list still be selected.
        myProfiles.removeItem(value.getApplicationProfile());
        myProfiles.addItem(value.getApplicationProfile());
        myProfiles.setSelectedItem(value.getApplicationProfile());
      } else {
        myProfiles.setSelectedItem(EMPTY_PROFILE);
      }

      myEncode.setSelected(value.encodeParameter());

      // Null parameter and name leave their fields as they are, empty on a new dialog.
      if (value.getParameter() != null) {
        myParameters.setText(value.getParameter());
      }

      if (value.getParameterOptionalName() != null) {
        myParameterOptionalName.setText(value.getParameterOptionalName());
      }
    }

    /**
     * Returns the value the user has changed.
     * 
     * @return ExternalDocument The external document value.
     */
    public ExternalDocument getValue() {
      // A new document is built each time from the current inputs; the parameter and name are
      // stored as typed, so they may be empty strings.
      ExternalDocument doc = new ExternalDocument();

      // Only a real profile is stored; the placeholder leaves the document's profile unset.
      if (!myProfiles.getSelectedItem().equals(EMPTY_PROFILE)) {
        doc.setApplicationProfile((String) myProfiles.getSelectedItem());
      }

      doc.setParameter(myParameters.getText());
      doc.setEncodeParameter(myEncode.isSelected());
      doc.setParameterOptionalName(myParameterOptionalName.getText());

      return doc;
    }

    private void openFileDialog() {
      IBISFileChooser chooser = new IBISFileChooser(getLangString("OpenButtonToolTip"));
      chooser.memorizeLastDirectory(false);
      // The chooser starts in the location given by the current parameter text, if any, and
      // doesn't remember it afterwards.
      if (myParameters != null && StringUtil.isSet(myParameters.getText())) {
        chooser.setCurrentDirectory(new File(myParameters.getText()));
      }
      if (chooser.showOpenDialog(getOwner()) != JFileChooser.APPROVE_OPTION) {
        return;
      }

      File file = chooser.getSelectedFile();
      // Only an approved choice replaces the parameter, always with its absolute path.
      myParameters.setText(file.getAbsolutePath());
    }

    @Override
    public String getComponentName() {
      return "ExternalDocument";
    }
  }
}
