/*
 * Shows the processing rules of a complex lookup module in a multi-select list, drawn by
 * ProcessingRuleListCellRenderer. It offers add, edit, delete, activate/deactivate, test and
 * validate actions, in the toolbar and in a context menu. Most actions first save the properties
 * of the ProcessingRulePanel given to the constructor, and the add and activate actions stop if
 * that save fails validation. setComplexLookupModuleModel must run before adding or editing. It
 * fills the list from the model's rule list, and later adds and deletes update that model list
 * too. Each action is created on first request, so setListActionsEnabled and the menus work on the
 * same instances.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.lists;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.ComplexLookupTableModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBMappingTableColumn;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.plugins.complexlookup.ui.module.ProcessingRulePanel;
import com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.processingrules.EditProcessingRuleDialog;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ProcessingRuleList extends AbstractBaseList<ProcessingRule>
{
  /**
   * All action fields are filled on first request by their getters and kept from then on.
   */
  private ProcessingRuleAddAction fAddProcessingRuleAction;
  private DeleteListEntriesAction<ProcessingRule> fDeleteProcessingRuleAction;
  private ProcessingRuleEditAction fEditProcessingRuleAction;
  private ProcessingRuleActivateAction fActionProcessingRuleActivate;
  private TestProcessingRuleAction fActionProcessingRuleTest;
  private ProcessingRulePanel fProcessingRulePanel;

  private ComplexLookupTableModel fModuleModel;
  private ValidateProcessingRuleAction fValidateSelectedProcessingRules;
  private ValidateProcessingRuleAction fValidateAllProcessingRules;

  /**
   * Adds a processing rule through EditProcessingRuleDialog.
   */
  class ProcessingRuleAddAction extends AppendListEntryAction<ProcessingRule>
  {

    @Override
    protected ProcessingRule createNewListEntry() throws VelnonexException
    {

      // If the rule now shown in the panel fails validation, no new rule is created and null is
      // returned.
      if (!getProcessingRulePanel().savePropertiesWithValidation())
      {
        return null;
      }

      // The rule starts empty and the dialog fills it. The dialog is also given every rule already
      // in the list.
      ProcessingRule processingRule = new ProcessingRule();
      List<AbstractDataSource<? extends DBMappingTableColumn>> datasourceList = getComplexLookupModuleModel().getDataSourceList();
      EditProcessingRuleDialog dialog = new EditProcessingRuleDialog(ProcessingRuleList.this, getComplexLookupModuleModel(),
          getListModel().getAllEntries());

      dialog.setProcessingRule(processingRule, datasourceList);

      dialog.pack();

      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);
      // A cancelled dialog returns null and leaves the module model unchanged. Only a confirmed
      // rule is added to the model's rule list here and returned to the append action.
      if (dialog.isCanceled())
      {
        return null;
      }
      getComplexLookupModuleModel().getProcessingRuleList().add(processingRule);
      return processingRule;
    }

    @Override
    public AbstractBaseList<ProcessingRule> getBaseList()
    {
      return ProcessingRuleList.this;
    }

  }

  class ProcessingRuleEditAction extends EditListEntryAction<ProcessingRule>
  {

    @Override
    public void editListEntry(ProcessingRule selectedEntry)
    {
      // Saves the panel's properties without validation before the dialog opens, so an invalid
      // state in the panel does not block editing.
      getProcessingRulePanel().saveProperties();
      editProcessingRule(selectedEntry);
    }

    @Override
    public AbstractBaseList<ProcessingRule> getBaseList()
    {
      return ProcessingRuleList.this;
    }
  }

  /**
   * Switches the selected rules between active and inactive. Its name, set by updateActionName,
   * decides which way it goes.
   */
  public class ProcessingRuleActivateAction extends AbstractToolsetAction
  {

    public ProcessingRuleActivateAction()
    {
      super(IBISComplexLookupClient.getLangString("ProcessingRuleActivateAction.Name.Activate"));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException
    {
      if (isEnabled() && canActivate())
      {
        if (!getProcessingRulePanel().savePropertiesWithValidation())
        {
          return;
        }
        // Activates when the current name equals the localized "Activate" text and deactivates
        // otherwise. For example, if the selected entry is active, updateActionName has set the
        // name to "Deactivate", so this passes false and every selected rule is deactivated.
        activateProcessingRules(getValue(Action.NAME)
            .equals(IBISComplexLookupClient.getLangString("ProcessingRuleActivateAction.Name.Activate")));
      }
    }

    public boolean canActivate()
    {
      return getSelectedEntry() != null;
    }

    /**
     * Only the entry returned by getSelectedEntry decides the name, even when several rules are
     * selected.
     */
    public void updateActionName()
    {
      String actionNameKey = "ProcessingRuleActivateAction.Name.Activate";
      if (canActivate() && getSelectedEntry().getIsActive())
      {
        actionNameKey = "ProcessingRuleActivateAction.Name.Deactivate";
      }
      putValue(Action.NAME, IBISComplexLookupClient.getLangString(actionNameKey));
    }
  }

  /**
   * Runs the panel's test of a processing rule. It is enabled only while at least one entry is
   * selected.
   */
  private class TestProcessingRuleAction extends AbstractToolsetAction
  {
    public TestProcessingRuleAction()
    {
      super(IBISComplexLookupClient.getLangString("TestProcessingRuleAction.Name.RunTest"),
          ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_host_16.png"));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException
    {
      if (isEnabled() && canTest())
      {
        getProcessingRulePanel().testProcessingRule();
      }
    }

    public boolean canTest()
    {
      return getSelectedEntryCount() > 0;
    }
  }

  /**
   * Validates a set of rules by selecting each in turn and saving the panel with validation.
   * Subclasses choose the set by overriding getProcessingRulesToValidate.
   */
  private class ValidateProcessingRuleAction extends AbstractToolsetAction
  {

    public ValidateProcessingRuleAction(String name)
    {
      super(name);
    }

    public ValidateProcessingRuleAction(String name, Icon icon)
    {
      super(name, icon);
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException
    {
      if (isEnabled() && canValidate())
      {
        // The current selection is remembered so it can be restored once every rule has passed.
        ProcessingRule currentlySelectedProcessingRule = getSelectedEntry();
        List<ProcessingRule> selectedProcessingRules = getProcessingRulesToValidate();
        for (ProcessingRule selectedProcessingRule : selectedProcessingRules)
        {
          // Selecting the rule first makes the panel validate that rule's properties.
          setSelectedEntry(selectedProcessingRule);
          if (!getProcessingRulePanel().savePropertiesWithValidation())
          {
            // After a failure, the failing rule stays selected and no success message is shown.
            return; //Stop validation immediately if a processing rule is not valid
          }
        }
        setSelectedEntry(currentlySelectedProcessingRule);

        String message = IBISComplexLookupClient.getLangString("ValidateProcessingRulesAction.Info.ValidationSuccess");
        IBISMessage.getInstance().showInformation(ProcessingRuleList.this, message);
      }
    }

    /**
     * @return a list of processing rules that is supposed to be validated
     */
    public List<ProcessingRule> getProcessingRulesToValidate()
    {
      //default: only validate selected processing rules
      return getSelectedEntries();
    }

    /**
     * Returns false when there are no rules to validate, for example when nothing is selected for
     * the "selected" variant or the list is empty for the "all" variant.
     */
    public boolean canValidate()
    {
      return !getProcessingRulesToValidate().isEmpty();
    }
  }

  public ProcessingRuleList(ProcessingRulePanel processingRulePanel)
  {
    super(true);
    // The list model and the cell renderer are set here, before any rules are added.
    setListModel(new ProcessingRuleListModel());
    setCellRenderer(new ProcessingRuleListCellRenderer());
    setMultipleSelection();
    fProcessingRulePanel = processingRulePanel;
  }

  ProcessingRulePanel getProcessingRulePanel()
  {
    return fProcessingRulePanel;
  }

  @Override
  protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu)
  {
    popupMenu.addActionMenuItem(getActivateProcessingRuleAction());
  }

  @Override
  protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu)
  {
    popupMenu.addSeparator();
    // The value of canValidate() is passed as each menu item's enabled flag, so an empty set gives
    // a disabled item.
    popupMenu.addActionMenuItem(getValidateAllProcessingRulesAction(), getValidateAllProcessingRulesAction().canValidate());
    popupMenu.addActionMenuItem(getValidateSelectedProcessingRulesAction(), getValidateSelectedProcessingRulesAction()
        .canValidate());
    popupMenu.addSeparator();
    popupMenu.addActionMenuItem(getTestProcessingRuleAction());
  }

  @Override
  public void setListActionsEnabled()
  {
    super.setListActionsEnabled();

    //Update ActivateAction status ...
    getActivateProcessingRuleAction().updateActionName();
    getActivateProcessingRuleAction().setEnabled(getActivateProcessingRuleAction().canActivate());
    getTestProcessingRuleAction().setEnabled(getTestProcessingRuleAction().canTest());


    getValidateAllProcessingRulesAction().setEnabled(getValidateAllProcessingRulesAction().canValidate());
    getValidateSelectedProcessingRulesAction().setEnabled(getValidateSelectedProcessingRulesAction().canValidate());
  }

  /**
   * Deletes the selected rule from the list and from the module model after the user confirms a
   * warning that names the rule. It does nothing when no rule is selected.
   */
  public void deleteProcessingRule()
  {
    ProcessingRule processingRule = getSelectedEntry();
    if (processingRule == null)
    {
      return;
    }
    String title = BasePanel.getLangString("Warning");
    String msg = IBISComplexLookupClient.getLangString("ProcessingRuleList.Question.DeleteProcessingRule", new String[]
    { processingRule.getName() });

    int cancel = IBISMessage.getInstance().showWarningOkCancel(this, msg, title);
    // A result of 2 from the dialog leaves everything unchanged.
    if (cancel == 2)
    {
      return;
    }

    // Removes the entry by the selected index from the list model and the same rule object from
    // the model's rule list, so the two stay in step.
    getListModel().deleteEntry(getSelectedIndex());
    getComplexLookupModuleModel().getProcessingRuleList().remove(processingRule);
  }

  /**
   * Opens the edit dialog for the given rule, with the module's data sources and all listed rules.
   * A cancelled dialog leaves the selection as it was, and a confirmed one reselects the entry.
   */
  public void editProcessingRule(ProcessingRule processingRule)
  {
    List<AbstractDataSource<? extends DBMappingTableColumn>> datasourceList = getComplexLookupModuleModel().getDataSourceList();
    EditProcessingRuleDialog dialog = new EditProcessingRuleDialog(ProcessingRuleList.this, getComplexLookupModuleModel(),
        getListModel().getAllEntries());
    dialog.setProcessingRule(processingRule, datasourceList);
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);
    if (dialog.isCanceled())
    {
      return;
    }
    reselectEntry();
  }

  /**
   * Sets the active flag on every selected rule and fires a selection change for each. The list is
   * then invalidated and repainted so the renderer redraws the entries in bold or plain.
   */
  void activateProcessingRules(boolean activate)
  {
    List<ProcessingRule> prList = getSelectedEntries();
    for (ProcessingRule pr : prList)
    {
      pr.setIsActive(activate);
      fireSelectionValueChanged(getSelectedIndex(), getSelectedIndex(), false);
    }
    invalidate();
    repaint();
  }

  public ProcessingRuleActivateAction getActivateProcessingRuleAction()
  {
    if (fActionProcessingRuleActivate == null)
    {
      fActionProcessingRuleActivate = new ProcessingRuleActivateAction();
    }
    return fActionProcessingRuleActivate;
  }

  @Override
  public AppendListEntryAction<ProcessingRule> getAppendEntryAction()
  {
    if (fAddProcessingRuleAction == null)
    {
      fAddProcessingRuleAction = new ProcessingRuleAddAction();
    }
    return fAddProcessingRuleAction;
  }

  @Override
  public DeleteListEntriesAction<ProcessingRule> getDeleteSelectedEntriesAction()
  {
    if (fDeleteProcessingRuleAction == null)
    {
      fDeleteProcessingRuleAction = new DeleteListEntriesAction<ProcessingRule>(this)
      {
        @Override
        public AbstractBaseList<ProcessingRule> getBaseList()
        {
          return ProcessingRuleList.this;
        }
      };
    }
    return fDeleteProcessingRuleAction;
  }

  @Override
  public EditListEntryAction<ProcessingRule> getEditSelectedEntryAction()
  {
    if (fEditProcessingRuleAction == null)
    {
      fEditProcessingRuleAction = new ProcessingRuleEditAction();
    }
    return fEditProcessingRuleAction;
  }

  public TestProcessingRuleAction getTestProcessingRuleAction()
  {
    if (fActionProcessingRuleTest == null)
    {
      fActionProcessingRuleTest = new TestProcessingRuleAction();
    }
    return fActionProcessingRuleTest;
  }

  /**
   * An anonymous subclass that validates only the selected rules.
   */
  private ValidateProcessingRuleAction getValidateSelectedProcessingRulesAction()
  {
    if (fValidateSelectedProcessingRules == null)
    {
      String validationName = IBISComplexLookupClient.getLangString("ValidateSelectedProcessingRulesAction.Name.Validate");
      fValidateSelectedProcessingRules = new ValidateProcessingRuleAction(validationName)
      {
        @Override
        public List<ProcessingRule> getProcessingRulesToValidate()
        {
          return getSelectedEntries();
        }
      };
    }
    return fValidateSelectedProcessingRules;
  }

  /**
   * An anonymous subclass that validates every rule in the list model, whatever is selected.
   */
  public ValidateProcessingRuleAction getValidateAllProcessingRulesAction()
  {
    if (fValidateAllProcessingRules == null)
    {
      String validationName = IBISComplexLookupClient.getLangString("ValidateAllProcessingRulesAction.Name.Validate");
      ImageIcon validationIcon = ImageServer.getInstance().getScaledImageIcon("16x16/colored/context-menu_validation-results_16.png",
          16, 16);
      fValidateAllProcessingRules = new ValidateProcessingRuleAction(validationName, validationIcon)
      {
        @Override
        public List<ProcessingRule> getProcessingRulesToValidate()
        {
          return getListModel().getAllEntries();
        }
      };
    }
    return fValidateAllProcessingRules;
  }

  /**
   * Must be called before adding or editing rules, since those steps read the model. This replaces
   * the list's contents with the model's rule list.
   */
  public void setComplexLookupModuleModel(ComplexLookupTableModel moduleModel)
  {
    this.fModuleModel = moduleModel;
    setProcessingRules(this.fModuleModel.getProcessingRuleList());
  }

  ComplexLookupTableModel getComplexLookupModuleModel()
  {
    return fModuleModel;
  }

  /**
   * Clears first, so calling this again replaces the entries instead of adding to them, and keeps
   * the given order.
   */
  public void setProcessingRules(List<ProcessingRule> processingRules)
  {
    getListModel().deleteAllEntries();

    for (ProcessingRule processingRule : processingRules)
    {
      getListModel().appendEntry(processingRule);
    }
  }

  private void reselectEntry()
  {
    ProcessingRule rule = getSelectedEntry();
    reselectEntry(rule);
  }

  /**
   * Clears the selection and then selects the given rule. If that leaves nothing selected, for
   * example when the rule is null, and the list has entries, the first entry is selected.
   */
  public void reselectEntry(ProcessingRule rule)
  {
    clearSelection();
    setSelectedEntry(rule);
    if (getSelectedEntryCount() == 0 && !getListModel().isEmpty())
    {
      setSelectedIndex(0);
    }
  }

  @Override
  public String getComponentName()
  {
    return "ProcessingRule";
  }
}
