/*
 * Builds a wizard panel with two groups of settings, parse settings and validation settings, and
 * moves their checkbox states between the panel and an EDIModel. initializePanel creates both
 * groups, and that is where the three checkboxes are made, so setFields and savePanel must not run
 * before it. Subclasses add their own rows through addParseSettings and the validation hooks. In
 * every mode (new, edit or view), the panel just loads the checkboxes from the model.
 */
package com.velnonex.ibis.plugins.edi.ui.wizards.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Wizard panel with additional parse and validation settings.
 */
public abstract class AbstractRuleAdditionalWizardPanel extends ModuleEditorWizardBasePanel {

  private IBISJCheckBox fCkbCache;
  private IBISJCheckBox fCkbValidate;
  private IBISJCheckBox fCkbErrorBranch;
  
  protected abstract void addParseSettings(DialogGroupPanel settingPanel);
  
  /**
   * The cache checkbox is added first, so rows from addParseSettings appear below it.
   */
  private DialogGroupPanel createParseSettings(){
    DialogGroupPanel parseSettings = new DialogGroupPanel(EDIUIUtil.getLangString("EDIAdapter.Additional.Syntax.Panel.Title"));
    this.fCkbCache = IBISComponentFactory.createCheckBox(EDIUIUtil.getLangString("EDIAdapter.Additional.Syntax.Panel.CacheRule")).withName("Cache");
    parseSettings.addAsRow(this.fCkbCache);
    addParseSettings(parseSettings);
    return parseSettings;
  }

  protected DialogGroupPanel createValidateSettings() {
    DialogGroupPanel validateGroupPanel = new DialogGroupPanel(EDIUIUtil.getLangString("EDIAdapter.Additional.Validation.Panel.Title")); //$NON-NLS-1$
    this.fCkbErrorBranch = IBISComponentFactory
        .createCheckBox(EDIUIUtil.getLangString("EDIAdapter.Additional.Validation.Panel.SchemaError2Branch")).withName(
            "ErrorBranch"); //$NON-NLS-1$
    // The error-branch box starts disabled, and the listener below enables it only while validate
    // is selected; clearing validate also clears the error-branch box.
    this.fCkbErrorBranch.setEnabled(false);
    this.fCkbValidate = IBISComponentFactory
        .createCheckBox(EDIUIUtil.getLangString("EDIAdapter.Additional.Validation.Panel.XmlValidation")).withName(
            "Validate"); //$NON-NLS-1$
    this.fCkbValidate.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (fCkbValidate.isSelected()) {
          fCkbErrorBranch.setEnabled(true);
        } else {
          fCkbErrorBranch.setEnabled(false);
          fCkbErrorBranch.setSelected(false);
        }
      }
    });
    // Rows go in this order: rows from the before-hook, the validate box, the error-branch box
    // placed relative to it, then rows from the behind-hook.
    addValidateSettingsBefore(validateGroupPanel);
    validateGroupPanel.addAsRow(this.fCkbValidate);
    ComponentUtils.addComponentRelative(validateGroupPanel, this.fCkbErrorBranch);
    addValidateSettingsBehind(validateGroupPanel);
    return validateGroupPanel;
  }
  
  protected abstract void addValidateSettingsBehind(DialogGroupPanel validateGroupPanel);
  
  /**
   * This hook does nothing by default; override it to put rows above the validate checkbox.
   */
  protected void addValidateSettingsBefore(DialogGroupPanel validateGroupPanel) {
    //do nothing by default
  }
  
  

  /**
   * @return the checkbox for "validate", or <code>null</code> if the
   *         the field hasn't been created yet.
   */
  public JCheckBox getCkbValidate() {
    return this.fCkbValidate;
  }

  @Override
  protected void initializePanel() {
    JPanel infoPanel = new JPanel(new PropertyLayout(5,5));
    DialogGroupPanel parseSettings = createParseSettings();
    DialogGroupPanel validateSettings = createValidateSettings();
    infoPanel.add(parseSettings, "FullRow");
    infoPanel.add(validateSettings, "FullRow");
    addScrollable(infoPanel);
  }

  @Override
  protected void prepareComponents() {
    //nothing to do on this level
  }

  @Override
  public void prepareElementsForModeNew() {
    setFields();
  }

  @Override
  public void prepareElementsForModeEdit() {
    setFields();
  }

  @Override
  public void prepareElementsForModeView() {
    setFields();
  }

  protected void setFields() {
    EDIModel model = new EDIModel(this.getModel());
    this.fCkbCache.setSelected(model.isRuleFileCached());
    // Validate is set before the error branch: if validate turns off, the listener clears the
    // error branch, and the next line then restores the stored value.
    this.fCkbValidate.setSelected(model.isValidation());
    this.fCkbErrorBranch.setSelected(model.isError2ErrorBranch());
  }
  
  @Override
  public void savePanel() {
    // Writes all three states back through a new EDIModel built on the panel model.
    EDIModel model = new EDIModel(getModel());
    model.cacheRuleFile(this.fCkbCache.isSelected());
    model.doValidation(this.fCkbValidate.isSelected());
    model.doError2ErrorBranch(this.fCkbErrorBranch.isSelected());
  }

}
