/*
 * Edits a unit-test suite in a dialog. The constructor stores the suite, records the length of its
 * serialized XML, and fills the details panel from it. Closing without cancel writes the panel's
 * values back into that same suite object, which getDataInputStream then serializes. Validation
 * runs the panel's field checks first and only then its duplicate-name check against the path
 * given through setPath.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs;

import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.unittest.model.UnitTestTestSuite;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.Component;
import java.io.InputStream;

import javax.swing.JComponent;

/**
 * This dialog is to edit information of a testsuite.
 * 
 */
@SuppressWarnings("serial")
public class TestsuiteEditDialog extends AbstractRepositoryObjectEditDialog {

  private UnitTestTestSuite fSuite = null;

  private TestsuiteDetailsPanel fTestsuiteDetailPanel;

  // size of the saved object
  private int fContentSize = 0;
  /**
   * Path used by the duplicate-name check; it stays null unless setPath is called.
   */
  private String path;

  public TestsuiteEditDialog(Component parent, UnitTestTestSuite suite) {
    this(parent, suite, "");
  }

  public TestsuiteEditDialog(Component parent, UnitTestTestSuite suite, String parentSuitePath) {
    super(parent);
    setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
    // buildDialog runs first because setSuite and prepareComponent dereference the details panel,
    // which only createInputPane assigns.
    buildDialog();
    setSuite(suite, parentSuitePath);
    prepareComponent();
    setTitle(getDialogTitle());
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  @Override
  protected void closeDialog() {
    // The panel's values are copied into the suite only when the dialog was not canceled, and this
    // happens before the superclass closes it.
    if (!isCanceled()) {
      saveSettings();
    }
    super.closeDialog();
  }

  @Override
  protected JComponent createInputPane() {
    fTestsuiteDetailPanel = new TestsuiteDetailsPanel();
    return fTestsuiteDetailPanel;
  }

  @Override
  public String getComponentName() {
    return "TestsuiteEdit";
  }

  private int getContentSize(UnitTestTestSuite suite) {
    return XmlUtil.serialize(suite.asXML()).length();
  }

  @Override
  public InputStream getDataInputStream() {
    return XmlUtil.documentToInputStream(fSuite.asXML());
  }

  @Override
  protected String getDialogDescription() {
    return getLangString("TestsuiteEditDialogDescription");
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("TestsuiteEditDialogTitle");
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return fTestsuiteDetailPanel.getFirstFocusComponent();
  }

  @Override
  public String getRepositoryObjectName() {
    // Each call draws a new GUID, so the returned name is not stable across calls.
    return "testcase_" + Misc.guid() + ".unittest";
  }

  @Override
  public String getNewRepositoryObjectParentPath() {
    return null;
  }

  @Override
  protected boolean isDirty() {
    // The check compares lengths only. For example, a suite that serialized to 840 characters at
    // load counts as dirty once the panel's values make it serialize to 852.
    return fContentSize != getContentSize(fSuite);
  }

  private void prepareComponent() {
    fTestsuiteDetailPanel.prepareComponent(fSuite);
  }

  private void saveSettings() {
    fTestsuiteDetailPanel.saveSettings(fSuite);
  }

  private void setSuite(UnitTestTestSuite suite, String suitePath) {
    fSuite = suite;
    fContentSize = getContentSize(suite);
    fTestsuiteDetailPanel.setParentSuitePath(suitePath);
  }

  @Override
  protected boolean validateEditDialog() {
    boolean isValidatedGood = fTestsuiteDetailPanel.validateDialog();
    if (isValidatedGood) {
      // The duplicate-name check runs only if the basic field validation passed, and it receives
      // getPath(), which may be null.
      isValidatedGood = fTestsuiteDetailPanel.validateDuplicateNames(getPath());
    }
    return isValidatedGood;
  }

}
