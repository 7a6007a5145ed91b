/*
 * Break-point validation input that compares a result against a document file, built on the schema
 * validation component. It replaces the condition combo with an equals/not-equals choice, which
 * getCondition and setCondition map to a boolean. It also adds a save-to-repository button beside
 * the inherited buttons. That button starts disabled. It is enabled when a local file path is set,
 * or when the repository path changes to an existing regular file while the delete-condition
 * button is enabled. validateComponent requires a variable name when a variable is used, and it
 * always requires a repository path.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.actions.ChooseFileFromRepositoryAction;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.io.File;
import java.util.Objects;

import javax.swing.Action;

public class CompareValidationComponent extends SchemaValidationComponent{
  private static final String  CONDITION_EQUALS = "=";
  private static final String  CONDITION_NOT_EQUALS = "!=";
  
  /**
   * Both fields are assigned only in the create overrides below; the other methods assume those
   * have already run.
   */
  private IBISJComboBox<String> cmbConditions;
  private IBISImageButton btnSaveRepositoryPath;

  public CompareValidationComponent(DrawPanelTechnicalWorkflowBase panel, DrawElement element, VariableDefinitions variables) {
    super(panel, element, variables);
  }

  @Override
  protected IBISJComboBox<String> createConditionsComboBox() {
    cmbConditions = IBISComponentFactory.createComboBox(new String[]{CONDITION_EQUALS, CONDITION_NOT_EQUALS}).withName("Conditions");
    cmbConditions.setToolTipText(BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.Condition"));
    cmbConditions.setPreferredSize(getComponentPreferredSize());
    return cmbConditions;
  }
  
  @Override
  protected IBISJPanel createRightButtonPanel(){
    btnSaveRepositoryPath = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_SAVE_16)
        .withName("SaveRepositoryPath");
    btnSaveRepositoryPath.setToolTipText(BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.SaveToRepository"));
    // The path is read when the button is clicked, not when it is created.
    btnSaveRepositoryPath.addActionListener(e -> saveToRepository(getRepositoryPath()));
    btnSaveRepositoryPath.setEnabled(false);
    
    IBISJPanel buttonPanel = super.createRightButtonPanel();
    buttonPanel.add(btnSaveRepositoryPath);
    
    return buttonPanel;
  }
  
  @Override
  protected Action getChooseFromRepositoryAction() {
    return new ChooseFileFromRepositoryAction(this);
  }

  @Override
  public boolean getCondition() {
    // No selection is treated as equals, so getCondition returns true.
    if(cmbConditions.getSelectedIndex() == -1){
      return true;
    }
    // For example, with "!=" selected this compares "!=" to "=" and returns false.
    return Objects.equals(cmbConditions.getSelectedItem(), CONDITION_EQUALS);
  }
  
  @Override
  protected void repositoryPathChanged() {
    super.repositoryPathChanged();
    
    // A path that does not exist or names a directory fails the checks below, so the button stays
    // disabled.
    File file = new File(getRepositoryPath());
    btnSaveRepositoryPath.setEnabled(getDeleteConditionButton().isEnabled() &&
        file.exists() &&
        file.isFile());
  }

  @Override
  public void setCondition(boolean b) {
    if(b){
      cmbConditions.setSelectedItem(CONDITION_EQUALS);
    }
    else{
      cmbConditions.setSelectedItem(CONDITION_NOT_EQUALS);
    }
  }
  
  @Override
  public void setLocalFilePath(String path){
    super.setLocalFilePath(path);
    // Enables the button without the file checks that repositoryPathChanged applies.
    btnSaveRepositoryPath.setEnabled(true);
  }
  
  @Override
  public boolean validateComponent() {
    // The variable is checked before the path; the first failure shows an error, moves focus to
    // the offending field and stops validation.
    if(getUseVariable() && StringUtil.isNotSet(getVariableName())){
      IBISMessage.getInstance().showError(this, BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Error.VariableNotSet"));
      ComponentUtils.requestFocus(cmbVariables);
      return false;
    }
    if(StringUtil.isNotSet(getRepositoryPath())){
      IBISMessage.getInstance().showError(this, BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Error.CompareDocumentNotSet"));
      ComponentUtils.requestFocus(txtRepositoryPath);
      return false;
    }
    return true;
  }

  @Override
  public String getComponentName() {
    return "CompareValidation";
  }

}
