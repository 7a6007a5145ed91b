/*
 * Wizard page that collects one static SQL query for a database module and stores it in the module
 * model under a single property key. The text area is built when the panel is initialized. It is
 * filled from the model in both edit and view mode, checked for non-blank content on validation,
 * and written back on save.
 */
package com.velnonex.ibis.plugins.db.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DBStaticQueryModuleWizardPanel extends ModuleEditorWizardBasePanel {

  /**
   * Model property key shared by setFields and savePanel; both must use the same key so that a
   * saved query reloads.
   */
  private static final String PROPERTY_KEY_STATICQUERY = "staticQuery";

  private IBISJTextArea txtStaticQuery;

  public DBStaticQueryModuleWizardPanel() {
    setTitle(getTitle());
  }

  /**
   * @return group panel holding the text area for the static query.
   */
  private JPanel createQueryPane() {
    DialogGroupPanel pnlQueryField = new DialogGroupPanel(BasePanel.getLangString("DBStaticQueryModuleWizardPanel.Title"), new BorderLayout(5,
        5));

    // The field is only created here, so setFields, savePanel and validatePanel depend on
    // initializePanel having run first.
    txtStaticQuery = IBISComponentFactory.createTabTextArea(5, 30).withName("StaticQuery");
    JScrollPane scrOutQuery = ScrollPaneFactory.createScrollPane(txtStaticQuery);
    pnlQueryField.add(scrOutQuery, BorderLayout.CENTER);
    txtStaticQuery.setHint("Select 1");
    txtStaticQuery.setMandatory(true);
    return pnlQueryField;
  }

  @Override
  public String getDescription() {
    return getLangString("DBStaticQueryModuleWizardPanel.Description");
  }

  @Override
  public String getTitle() {
    return getLangString("DBStaticQueryModuleWizardPanel.Title");
  }

  @Override
  protected void initializePanel() {
    addScrollable(createQueryPane());
  }

  @Override
  protected void prepareComponents() {

  }
  
  @Override
  public void prepareElementsForModeEdit() {
    setFields();
  }
  
  @Override
  public void prepareElementsForModeView() {
    setFields();
  }

  private void setFields() {
    // A missing property yields an empty text area rather than null.
    txtStaticQuery.setText(getModel().getProperty(PROPERTY_KEY_STATICQUERY, ""));   
  }

  @Override
  public void savePanel() {
    // Stored untrimmed, so leading and trailing whitespace is kept even though validation ignores
    // it.
    getModel().setProperty(PROPERTY_KEY_STATICQUERY, txtStaticQuery.getText());    
  }

  /**
   * The output format panel always follows this panel.
   */
  @Override
  protected void setNextPanel() {
    String name = DBStaticQueryModuleWizardPanel.class.getName();
    String link = DBOutputFormatModuleWizardPanel.class.getName();
    getSequenceManager().setNext(name, link);

  }

  @Override
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

    // Trimming first means a query made only of spaces or newlines counts as missing. When the
    // query is present, no error is added and the error set is returned unchanged.
    if (StringUtil.isNotSet(txtStaticQuery.getText().trim()))
      errors.addError(getLangString("DBConnectorOutputPanelMissingQuery"), txtStaticQuery);

    return errors;
  }

  @Override
  public String getComponentName() {
    return "DBStaticQuery";
  }
}
