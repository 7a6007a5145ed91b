/*
 * Wizard page that edits the plugin's three settings: the source path in a text field, the
 * original-file action as two exclusive radio buttons, and the compression code in a combo box.
 * initializePanel creates these components, so it has to run before setFields or savePanel use
 * them. The new, edit and view modes all load the stored values through the same setFields.
 * validatePanel only requires a path, and savePanel writes the values back under the
 * TiffToolboxOptions keys that TiffToolbox reads at run time.
 */
package com.velnonex.ibis.plugins.tifftoolbox;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class TiffToolboxWizardPanel extends ModuleEditorWizardBasePanel {

  private IBISJTextField directory;
  private IBISJRadioButton renameOriginalFile;
  private IBISJRadioButton deleteOriginalFile;
  private IBISJComboBox compressionMethod;

  public TiffToolboxWizardPanel() {
    setTitle(getLangString("tifftoolbox.wizard.title"));
    setDescription(getLangString("tifftoolbox.wizard.description"));
  }

  /**
   * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#initializePanel()
   */
  protected void initializePanel() {
    JPanel wizardPanel = new JPanel(new RowLayout());
    wizardPanel.add(createSettingsPanel());
    addScrollable(wizardPanel);
  }

  private DialogGroupPanel createSettingsPanel() {
    directory = IBISComponentFactory.createTextField().withName("Directory");
    renameOriginalFile = IBISComponentFactory.createRadioButton(getLangString("tifftoolbox.wizard.settings.originalFileAction.rename")).withName("RenameOriginalFile");
    deleteOriginalFile = IBISComponentFactory.createRadioButton(getLangString("tifftoolbox.wizard.settings.originalFileAction.delete")).withName("DeleteOriginalFile");
    // The group keeps the two radio buttons mutually exclusive, which savePanel relies on when it
    // treats rename not selected as delete.
    ButtonGroup bg=new ButtonGroup();
    bg.add(renameOriginalFile);
    bg.add(deleteOriginalFile);
    // Items are code strings: savePanel casts the selection back to String and TiffToolbox later
    // reads it as an int property, so each item has to be a numeric string.
    compressionMethod = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("CompressionMethod");
    compressionMethod.addItem("1");
    compressionMethod.addItem("2");
    compressionMethod.addItem("3");
    compressionMethod.addItem("4");
    compressionMethod.addItem("5");
    compressionMethod.addItem("7");
    compressionMethod.addItem("32773");
    compressionMethod.addItem("32946");
    // The list shows localized labels instead of the raw codes, while the items themselves stay
    // the codes.
    compressionMethod.setRenderer(new LangStringCellRenderer());
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("tifftoolbox.wizard.settings.title"));
    panel.addAsRow("tifftoolbox.wizard.settings.directory", directory);
    panel.addAsRow("tifftoolbox.wizard.settings.originalFileAction",
        DialogGroupPanel.createBoxLayoutPanel(new Component[] { renameOriginalFile, deleteOriginalFile }));
    panel.addAsRow("tifftoolbox.wizard.settings.compressionMethod", compressionMethod);
    return panel;
  }

  /**
   * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#prepareComponents()
   */
  protected void prepareComponents() {

  }

  /**
   * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#prepareElementsForModeNew()
   */
  public void prepareElementsForModeNew() {
    setFields();
  }

  /**
   * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#prepareElementsForModeEdit()
   */
  public void prepareElementsForModeEdit() {
    setFields();
  }

  /**
   * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#prepareElementsForModeView()
   */
  public void prepareElementsForModeView() {
    setFields();
  }

  private void setFields() {
    ModulePropertyHandler model = getModel();
    directory.setText(model.getProperty(TiffToolboxOptions.DIRECTORY_OR_FILE, ""));
    // A missing action defaults to RENAME, and any stored value other than RENAME, in any letter
    // case, selects delete and is saved back as DELETE.
    if (TiffToolboxOptions.RENAME_ACTION.equalsIgnoreCase(model.getProperty(TiffToolboxOptions.ORIGINAL_FILES_ACTION, TiffToolboxOptions.RENAME_ACTION))) {
      renameOriginalFile.setSelected(true);
    } else {
      deleteOriginalFile.setSelected(true);
    }
    // Falls back to 4 when no compression code is stored.
    compressionMethod.setSelectedItem(model.getProperty(TiffToolboxOptions.COMPRESSION_METHOD, 4));
  }

  /**
   * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#validatePanel()
   */
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors(getTitle());
    // Only the path is checked here; whether it exists is decided at run time, where TiffToolbox
    // throws couldNotFind.
    if (StringUtil.isNotSet(directory.getText())) {
      errors.addError(BasePanel.getLangString("tifftoolbox.wizard.error.directoryNotSet"), directory);
    }
    return errors;
  }

  /**
   * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#savePanel()
   */
  public void savePanel() {
    ModulePropertyHandler model = getModel();
    model.setProperty(TiffToolboxOptions.DIRECTORY_OR_FILE, directory.getText());
    // Exactly one of the two action strings is stored, chosen by the state of the rename button.
    model.setProperty(TiffToolboxOptions.ORIGINAL_FILES_ACTION, renameOriginalFile.isSelected() ? TiffToolboxOptions.RENAME_ACTION : TiffToolboxOptions.DELETE_ACTION);
    model.setProperty(TiffToolboxOptions.COMPRESSION_METHOD, (String)compressionMethod.getSelectedItem());
  }

  /**
   * Shows each code via the language key tifftoolbox.wizard.settings.compressionMethod plus the
   * code, so item 5 displays the text of compressionMethod.5. super is called first so the default
   * colors and selection styling are kept before the text is replaced.
   */
  private static class LangStringCellRenderer extends BasicComboBoxRenderer {

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      setText(BasePanel.getLangString("tifftoolbox.wizard.settings.compressionMethod." + value));
      return this;
    }
  }
}
