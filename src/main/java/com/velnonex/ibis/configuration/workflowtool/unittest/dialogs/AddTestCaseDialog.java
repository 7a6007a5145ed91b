/*
 * Dialog that collects the name, description and take-over-points choice for a new unit test case.
 * The fields are created in createInputPane, so the getters work only after the input pane is
 * built. validateDialog rejects an empty name and any name that matches an existing test case of
 * the workflow set by setCurrentWorkflow. That workflow must be set before validation, because
 * validation reads its test cases without a null check. The getters hand back trimmed text for the
 * caller to read.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class AddTestCaseDialog extends AbstractDialog {

  private IBISJTextField testCaseNameField;
  private IBISJTextArea testCaseDescriptionField;
  private IBISJCheckBox ckbTakeOverPointsFromDiagram;
  /**
   * Stays null until setCurrentWorkflow is called; validateDialog dereferences it.
   */
  private I_Workflow currentWorkflow;
  

  public AddTestCaseDialog(Component parent) {
    super(parent);
    buildDialog();
    setTitle(getDialogTitle());
  }

  public String getTestCaseName() {
    // Trimmed, so a name made only of spaces counts as not set during validation, and padded names
    // are compared by their content.
    return testCaseNameField.getText().trim();
  }

  public String getTestCaseDescription() {
    return testCaseDescriptionField.getText().trim();
  }
  
  public boolean getTakeOverPointsFromDiagram() {
    return ckbTakeOverPointsFromDiagram.isSelected();
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("UnitTests.TestCase.Add.dialog.title");
  }

  @Override
  protected String getDialogDescription() {
    return null;
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return testCaseNameField;
  }

  public I_Workflow getCurrentWorkflow() {
    return currentWorkflow;
  }

  public void setCurrentWorkflow(I_Workflow currentWorkflow) {
    this.currentWorkflow = currentWorkflow;
  }

  
  
  @Override
  protected boolean validateDialog() {
    if(StringUtil.isNotSet(getTestCaseName())) {
      IBISMessage.getInstance().showError(this, getLangString("UnitTests.TestCase.Add.dialog.missingName"));
      return false;
    }
    List<TestCaseInfo> testCaseInfoList = new ArrayList<>();
    // The workflow's existing test cases are the source for the duplicate-name check.
    testCaseInfoList = getCurrentWorkflow().getTestCaseInfos();
    if(!testCaseInfoList.isEmpty())
    {
      for(TestCaseInfo eachTestCase: testCaseInfoList)
      {
    	  // Entries without a test case or without a name are skipped and cannot cause a clash.
    	  if(null != eachTestCase.getTestCase() && null != eachTestCase.getTestCase().getName()) {
        // Both sides are trimmed and compared ignoring case, so entering " Order Check" clashes
        // with an existing "order check ".
        if(getTestCaseName().equalsIgnoreCase(eachTestCase.getTestCase().getName().trim())) {
              IBISMessage.getInstance().showError(this,getLangString("Repository.AddFileEntry.dialog.validation.fileNameExistsAlready"));
              return false;
        }
    	  }
      }
    }    
    return true;
  }

  @Override
  protected JComponent createInputPane() {
    testCaseNameField = IBISComponentFactory.createTextField(30).withName("TestCaseName");
    testCaseDescriptionField = IBISComponentFactory.createTabTextArea(5).withName("TestCaseDescription");
    ckbTakeOverPointsFromDiagram = IBISComponentFactory.createCheckBox(getLangString("UnitTests.TestCase.takeoverpoints.Tooltip")).withName("TakeOverPointsFromDiagram");
    // Checked by default, so points are taken over from the diagram unless the user opts out.
    ckbTakeOverPointsFromDiagram.setSelected(true);

    DialogPanel panel = new DialogPanel(new PropertyLayout());
    panel.setBorder(INPUT_PANE_BORDER);

    panel.addAsRow("UnitTests.TestCase.Add.dialog.nameLabel", testCaseNameField);
    panel.addAsRow("UnitTests.TestCase.Add.dialog.descriptionLabel", ScrollPaneFactory.createScrollPane(testCaseDescriptionField));
    // Added without a label key; the checkbox's own text serves as its label.
    panel.addAsRow(ckbTakeOverPointsFromDiagram);

    return panel;
  }

  @Override
  public String getComponentName() {
    return "AddTestCase";
  }

}
