/*
 * Builds the wizard page for a workflow's execution settings. These cover its active state,
 * parallel runs with an optional thread limit, priority, XPath version, privileged execution,
 * transient-mode options, the schema check of module messages and e-mail notification.
 * initializePanel creates the controls in grouped panels, and prepareComponentsFromWFModel copies
 * values from the shared WorkflowDialogModel into them the same way for new, edit and view modes.
 * savePanel writes the values back to that model. Item listeners keep dependent controls enabled
 * or disabled. registerNextPanelsIfNeeded chains the logging and memory page after this one.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.twf;

import com.velnonex.ibis.configuration.ui.LangStringComboBoxRenderer;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

public class TWFExecutionSettingsWizardPanel extends AbstractDiagramWizardPanel {

  /**
   * The panel ID is the fully qualified class name, and registerNextPanelsIfNeeded uses it as this
   * page's key when linking the wizard sequence.
   */
  private static final String PANEL_EXECUTION = TWFExecutionSettingsWizardPanel.class
      .getName();

  private IBISJRadioButton fRBtnIsActiveOn;

  private IBISJRadioButton fRBtnIsActiveOff;

  private IBISJRadioButton fRBtnRunsParallelOff;

  private IBISJRadioButton fRBtnRunsParallelUnlimited;

  private IBISJRadioButton fRBtnRunsParallelLimited;

  private IBISJRadioButton fRBtnSchemaCheckOfModuleMessagesOn;
  
  private IBISJRadioButton fRBtnSchemaCheckOfModuleMessagesOff;

  private IBISJSpinner fSpinThreadLimit;

  private IBISJComboBox fCmbPriority;

  private IBISJComboBox fCmbXPathVersion;

  private IBISJTextField fTxtEMail;

  private IBISJCheckBox fCkbEMailDisabled;

  private IBISJCheckBox fCkbTransientMode;

  private IBISJCheckBox fCkbTransactionMode;

  private IBISJCheckBox fCkbPrivilegedExecution;

  private IBISJRadioButton fRBtnMonitoringSystemLogActive;

  private IBISJRadioButton fRBtnMonitoringSystemLogDeActive;

  private IBISJRadioButton fRBtnDataSaveMemory;

  private IBISJRadioButton fRBtnDataSaveFileSystem;
  
  private DialogGroupPanel fStatusPanel;
  /**
   * Set only by the constructor. When true, prepareComponentsFromWFModel forces the state to
   * deactivated and disables the whole status group, so the user cannot make the copy active from
   * this page.
   */
  private boolean fCopyMode = false;
  
  /**
   * Delegates with copy mode switched off.
   */
  public TWFExecutionSettingsWizardPanel(WorkflowDialogModel workflowModel) {
    this(workflowModel, false);
  }

  
  
  public TWFExecutionSettingsWizardPanel(WorkflowDialogModel workflowModel, boolean pCopyMode) {
    super(workflowModel);
    fCopyMode = pCopyMode;
  }
  
  
  
  @Override
  public void registerNextPanelsIfNeeded() {
    // A new following page is created on each call and registered under its own ID, and then this
    // page's ID is linked to it as the next step.
    TWFLoggingAndMemorySettingsWizardPanel nextPanel = new TWFLoggingAndMemorySettingsWizardPanel(
        getWorkflowModel());
    getWizard().addPanel(nextPanel.getPanelID(), nextPanel);
    getSequenceManager().setNext(getPanelID(), nextPanel.getPanelID());
  }

  @Override
  public String getTitle() {
    return getLangString("WorkflowTWFSettings");
  }

  @Override
  public String getPanelID() {
    return PANEL_EXECUTION;
  }

  @Override
  protected void initializePanel() {
    // The status group is kept in a field, unlike the other groups, because
    // prepareComponentsFromWFModel disables it in copy mode.
    fStatusPanel = new DialogGroupPanel(
        getLangString("WorkflowTWFSettings.Status"));
    addTWFStatusComponent(fStatusPanel);
    
    final DialogGroupPanel executionPanel = new DialogGroupPanel(
        getLangString("WorkflowTWFSettings"));
    addTWFExecutionComponent(executionPanel);
    
    final CheckBoxedGroupPanel transientModePanel = new CheckBoxedGroupPanel(
        getLangString("WorkflowTransientMode")) {

      @Override
      public String getComponentName() {
        return "TransientMode";
      }
    };
    addTransientModeComponent(transientModePanel);

    final DialogGroupPanel schemaValidationPanel = new DialogGroupPanel(
        getLangString("EDIAdapterDialogValidateSettingsTitle"));
    addTWFSchemaValidationComponent(schemaValidationPanel);

    final DialogGroupPanel emailPanel = new DialogGroupPanel(
        getLangString("WFEmailInformationPanel.Title"));
    addTWFEmailComponent(emailPanel);

    // Aligns the label and field divider across the status, execution and transient-mode groups
    // only. The schema and e-mail groups keep their own positions.
    DialogPanel.normalizeDividerPosition(fStatusPanel, executionPanel,
        transientModePanel);

    JPanel containerPanel = new JPanel(new PropertyLayout());
    containerPanel.add(fStatusPanel, "FullRow");
    containerPanel.add(executionPanel, "FullRow");
    containerPanel.add(transientModePanel, "FullRow");
    containerPanel.add(schemaValidationPanel, "FullRow");
    containerPanel.add(emailPanel, "FullRow");
    addCentered(containerPanel);
  }

  /**
   * @param transientModePanel
   */
  private void addTransientModeComponent(
      final CheckBoxedGroupPanel transientModePanel) {
    // The group's content is switched first and the transaction checkbox is recomputed afterwards.
    // This order matters because updateTransactionMode reads the enabled state of
    // fRBtnDataSaveFileSystem.
    transientModePanel.getCheckBox().addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e) {
        transientModePanel.setContentEnabledOrDisabled();
        updateTransactionMode();
      }

    });
    fCkbTransientMode = transientModePanel.getCheckBox();

    fRBtnMonitoringSystemLogActive = IBISComponentFactory.createRadioButton(
        getLangString("IsActive")).withName("MonitoringSystemLogActive");
    fRBtnMonitoringSystemLogDeActive = IBISComponentFactory.createRadioButton(
        getLangString("IsDeactive")).withName("MonitoringSystemLogDeActive");
    ComponentUtils.group(fRBtnMonitoringSystemLogActive,
        fRBtnMonitoringSystemLogDeActive);

    fRBtnDataSaveMemory = IBISComponentFactory.createRadioButton(
        getLangString("WorkflowTransientMode.DataSaveInMemory")).withName(
        "DataSaveMemory");
    fRBtnDataSaveFileSystem = IBISComponentFactory.createRadioButton(
        getLangString("WorkflowTransientMode.DataSaveInFileSystem")).withName(
        "DataSaveFileSystem");
    // Only the file-system button has a listener. Item events fire on deselection as well as
    // selection, so switching to memory storage also reaches updateTransactionMode through this
    // button.
    fRBtnDataSaveFileSystem.addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e) {
        updateTransactionMode();
      }

    });
    ComponentUtils.group(fRBtnDataSaveFileSystem, fRBtnDataSaveMemory);

    fCkbTransactionMode = IBISComponentFactory.createCheckBox(
        getLangString("WorkflowTransientMode.TransactionMode.Activate"))
        .withName("TransactionMode");

    transientModePanel.addAsRow("WorkflowTransientMode.MonitoringSystemLog",
        DialogPanel.createBoxLayoutPanel(new Component[] { fRBtnMonitoringSystemLogActive,
            fRBtnMonitoringSystemLogDeActive }));

    // The transaction checkbox shares the row with the file-system button, because
    // updateTransactionMode enables it only for file-system storage.
    transientModePanel.addAsRow("WorkflowTransientMode.DataStorage",
        DialogPanel.createBoxLayoutPanel(new Component[] { fRBtnDataSaveFileSystem,
            fCkbTransactionMode }));
    transientModePanel.addAsRow("",
        DialogPanel.createBoxLayoutPanel(new Component[] { fRBtnDataSaveMemory }));
    // Sets the content's enabled state to match the checkbox before any item event has fired.
    transientModePanel.setContentEnabledOrDisabled();
  }

  /**
   * @param emailPanel
   */
  private void addTWFEmailComponent(DialogGroupPanel emailPanel) {
    fTxtEMail = IBISComponentFactory.createTextField().withName("EMail");
    fCkbEMailDisabled = IBISComponentFactory.createCheckBox(
        getLangString("WFEmailInformationPanel.EMailDisable")).withName(
        "DisableEMail");
    fCkbEMailDisabled.addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e) {
        // The address field is enabled only while the disable checkbox is unchecked. savePanel
        // still stores the field's text in either case.
        fTxtEMail.setEnabled(!fCkbEMailDisabled.isSelected());
      }

    });

    emailPanel.addAsRow("WFEmailInformationPanel.EMail", fTxtEMail);
    emailPanel.addAsRow(fCkbEMailDisabled);
  }

  /**
   * @param panel
   */
  private void addTWFSchemaValidationComponent(DialogGroupPanel panel) {
    
    fRBtnSchemaCheckOfModuleMessagesOn = IBISComponentFactory.createRadioButton(
        getLangString("IsActive")).withName("SchemaCheckActive");

    fRBtnSchemaCheckOfModuleMessagesOff = IBISComponentFactory.createRadioButton(
        getLangString("IsDeactive"), true).withName("SchemaCheckDeactive");
    
    fRBtnSchemaCheckOfModuleMessagesOn.setOpaque(false);
    fRBtnSchemaCheckOfModuleMessagesOff.setOpaque(false);
    
    ComponentUtils.group(fRBtnSchemaCheckOfModuleMessagesOn, fRBtnSchemaCheckOfModuleMessagesOff);

    panel.addAsRow("ModulesSchemaCheckMode",DialogPanel.createBoxLayoutPanel(new Component[] { fRBtnSchemaCheckOfModuleMessagesOn, fRBtnSchemaCheckOfModuleMessagesOff }));
  }

  /**
   * @param panel
   */
  private void addTWFExecutionComponent(DialogGroupPanel panel) {
    // The initial value clamps the model's thread limit into the range from 1 to the scheduler
    // thread count, and the step is 1. For example, with 8 scheduler threads a limit of 0 gives
    // min(8,0)=0 and then max(1,0)=1, while a limit of 20 gives 8.
    SpinnerNumberModel spinModel = new SpinnerNumberModel(Math.max(1,
        Math.min(ServerConfiguration.getSchedulerThreadsCount(),
            getWorkflowModel().getThreadLimit())), 1, ServerConfiguration
        .getSchedulerThreadsCount(), 1);
    fSpinThreadLimit = IBISComponentFactory.createSpinner(spinModel).withName(
        "ThreadLimit");
    // The spinner stays disabled until the Limited button is selected. The three listeners below
    // switch it.
    fSpinThreadLimit.setEnabled(false);

    fRBtnRunsParallelOff = IBISComponentFactory.createRadioButton(
        getLangString("Off"), true).withName("RunsParallelOff");
    fRBtnRunsParallelOff.setOpaque(false);
    // Each listener acts only when its own button becomes selected, so deselection events from the
    // other buttons change nothing. Only Limited enables the spinner.
    fRBtnRunsParallelOff.addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e) {
        if (fRBtnRunsParallelOff.isSelected())
          fSpinThreadLimit.setEnabled(false);
      }

    });
    
    fRBtnRunsParallelUnlimited = IBISComponentFactory.createRadioButton(
        getLangString("WorkflowThreadUnlimit")).withName("RunsParallelUnlimited");
    fRBtnRunsParallelUnlimited.setOpaque(false);
    fRBtnRunsParallelUnlimited.addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e) {
        if (fRBtnRunsParallelUnlimited.isSelected())
          fSpinThreadLimit.setEnabled(false);
      }

    });
    
    fRBtnRunsParallelLimited = IBISComponentFactory.createRadioButton(
        getLangString("WorkflowThreadLimit")).withName("RunsParallelLimited");
    fRBtnRunsParallelLimited.setOpaque(false);
    fRBtnRunsParallelLimited.addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e) {
        if (fRBtnRunsParallelLimited.isSelected())
          fSpinThreadLimit.setEnabled(true);
      }

    });
    
    ComponentUtils.group(fRBtnRunsParallelOff, fRBtnRunsParallelUnlimited, fRBtnRunsParallelLimited);

    // A left-aligned flow with no gaps keeps the spinner directly after the Limited button.
    JPanel runsParallelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    runsParallelPanel.add(fRBtnRunsParallelOff);
    runsParallelPanel.add(fRBtnRunsParallelUnlimited);
    runsParallelPanel.add(fRBtnRunsParallelLimited);
    runsParallelPanel.add(fSpinThreadLimit);
    
    
    // The combo holds the raw keys from getPriorities. The renderer adds the "WorkflowPriority_"
    // prefix to show the localized label, while getSelectedItemString in savePanel still returns
    // the raw key.
    fCmbPriority = (IBISJComboBox) IBISComponentFactory.createComboBox(getPriorities()).withName(
        "Priority");
    // ItemKeys: WorkflowPriority_lowest, WorkflowPriority_lower, WorkflowPriority_low, WorkflowPriority_normal, WorkflowPriority_high, WorkflowPriority_higher, WorkflowPriority_highest
    fCmbPriority.setRenderer(new LangStringComboBoxRenderer("WorkflowPriority_"));
    // Only two versions are offered. prepareComponentsFromWFModel maps any model value other than
    // "3.1", including null, to "2.0".
    fCmbXPathVersion = (IBISJComboBox) IBISComponentFactory.createComboBox(
        new String[] { "2.0", "3.1"}).withName("XPathVersion");
    fCkbPrivilegedExecution = IBISComponentFactory.createCheckBox(getLangString("PrivilegedWorkflowExecution")).withName("PrivilegedWorkflowExecution");
    
    panel.addAsRow(fCkbPrivilegedExecution);
    
    panel.addAsRow("RunsParallel", runsParallelPanel);
    panel.addAsRow("WorkflowPriority", fCmbPriority);
    panel.addAsRow("WorkflowXPathVersion", fCmbXPathVersion);
  }

  
  /**
   * @param panel
   */
  private void addTWFStatusComponent(DialogGroupPanel panel) {
    fRBtnIsActiveOn = IBISComponentFactory.createRadioButton(
        getLangString("IsActive")).withName("Active");

    fRBtnIsActiveOff = IBISComponentFactory.createRadioButton(
        getLangString("IsDeactive"), true).withName("Deactive");
    
    fRBtnIsActiveOn.setOpaque(false);
    fRBtnIsActiveOff.setOpaque(false);
    
    ComponentUtils.group(fRBtnIsActiveOn, fRBtnIsActiveOff);

    // Makes Deactive the starting choice before any model values are loaded.
    fRBtnIsActiveOff.setSelected(true);
    
    panel.addAsRow("WorkflowState", DialogPanel.createBoxLayoutPanel(
        new Component[] { fRBtnIsActiveOn, fRBtnIsActiveOff }));
  }

  /**
   * Returns a new list on each call, ordered from lowest to highest. prepareComponentsFromWFModel
   * also uses it to check that the model's priority is a known key.
   */
  private List<String> getPriorities() {
    List<String> priorityList = new ArrayList<String>();
    priorityList.add("lowest");
    priorityList.add("lower");
    priorityList.add("low");
    priorityList.add("normal");
    priorityList.add("high");
    priorityList.add("higher");
    priorityList.add("highest");

    return priorityList;
  }

  /**
   * Transaction mode can be changed only while the file-system button is both enabled (transient
   * mode on) and selected. This method changes only the enabled state and never the checked state,
   * which savePanel filters separately.
   */
  void updateTransactionMode() {
    boolean transactionModeEnabled = fRBtnDataSaveFileSystem.isEnabled()
        && fRBtnDataSaveFileSystem.isSelected();
    fCkbTransactionMode.setEnabled(transactionModeEnabled);
  }

  
  
  
  /**
   * Edit, new and view modes all load the controls in the same way, and none of them disables
   * controls here.
   */
  @Override
  public void prepareElementsForModeEdit() {
    prepareComponentsFromWFModel();
  }

  @Override
  public void prepareElementsForModeNew() {
    prepareComponentsFromWFModel();
  }

  @Override
  public void prepareElementsForModeView() {
    prepareComponentsFromWFModel();
  }

  private void prepareComponentsFromWFModel() {
    // Only the On button is set from the model. When the model is inactive, the page relies on Off
    // having been preselected when the controls were built.
    fRBtnIsActiveOn.setSelected(getWorkflowModel().isActive());
    // Copy mode overrides the model's state, so the copy always starts deactivated and its status
    // controls are locked.
    if (isCopyMode()) {
      fRBtnIsActiveOff.setSelected(true); 
      ComponentUtils.setEnableComponents(fStatusPanel, false);
    }
    
    // A thread limit of 0 or less means unlimited. For example, runsParallel true with limit 0
    // selects Unlimited, and with limit 4 it selects Limited, whose listener enables the spinner.
    // When runsParallel is false, Off is selected whatever the limit.
    if (getWorkflowModel().isRunsParallel()) {
      if (getWorkflowModel().getThreadLimit() <= 0) {
        fRBtnRunsParallelUnlimited.setSelected(true);
      } else {
        fRBtnRunsParallelLimited.setSelected(true);  
      }
    } else {
      fRBtnRunsParallelOff.setSelected(true);
    }
    // A null or unknown priority falls back to "normal".
    if ((getWorkflowModel().getPriority() != null)
        && getPriorities().contains(getWorkflowModel().getPriority())) {
      fCmbPriority.setSelectedItem(getWorkflowModel().getPriority());
    } else {
      fCmbPriority.setSelectedItem("normal");
    }
    
    
    if (getWorkflowModel().isSchemaCheck()) {
      fRBtnSchemaCheckOfModuleMessagesOn.setSelected(true);
    }  else {
      fRBtnSchemaCheckOfModuleMessagesOff.setSelected(true);
    }
      
    
    
    if ("3.1".equals(getWorkflowModel().getXPathVersion())) {
      fCmbXPathVersion.setSelectedItem("3.1");
    } else {
      fCmbXPathVersion.setSelectedItem("2.0");
    }
    fCkbPrivilegedExecution.setSelected(getWorkflowModel().isPrivileged());
    // The checkbox is hidden only when it is unchecked, so a workflow already marked privileged
    // can still clear the flag. savePanel then saves the hidden checkbox as false.
    if (!getWorkflowModel().isPrivileged() && ServerConfiguration.getNumberOfPrivilegedSchedulerThreads() == 0) {
      // do not show the checkbox if there are no privileged scheduler threads configured and the checkbox is unchecked/unneeded
      fCkbPrivilegedExecution.setVisible(false);
    }
    fTxtEMail.setText(getWorkflowModel().getEMail());
    fCkbEMailDisabled.setSelected(getWorkflowModel().isEMailDisabled());
    // If this changes the checkbox state, its listener runs, which enables or disables the
    // transient content and recomputes the transaction checkbox.
    fCkbTransientMode.setSelected(getWorkflowModel().isTransientMode());
    if (getWorkflowModel().isTransientModeMonitoringSystemLog()) {
      fRBtnMonitoringSystemLogActive.setSelected(true);
    } else {
      fRBtnMonitoringSystemLogDeActive.setSelected(true);
    }

    // Selecting either storage button triggers the file-system listener when its state changes, so
    // the transaction checkbox's enabled state is set before its checked value is loaded below.
    if (getWorkflowModel().isTransientModeDataStorageFileSystem()) {
      fRBtnDataSaveFileSystem.setSelected(true);
    } else {
      fRBtnDataSaveMemory.setSelected(true);
    }

    fCkbTransactionMode.setSelected(getWorkflowModel()
        .isTransientModeDataStorageTransactionMode());
  }

  private boolean isCopyMode() {
    return fCopyMode;
  }

  @Override
  protected void prepareComponents() {
    // intentionally empty
  }

  @Override
  public void savePanel() {
    getWorkflowModel().setActive(fRBtnIsActiveOn.isSelected());
    // Only Limited stores the spinner value. Off and Unlimited store 0, which
    // prepareComponentsFromWFModel reads back as Unlimited when runsParallel is true.
    if (fRBtnRunsParallelLimited.isSelected())
      getWorkflowModel().setThreadLimit(((Integer) fSpinThreadLimit.getValue()).intValue());
    else
      getWorkflowModel().setThreadLimit(0);
    getWorkflowModel().setPriority(fCmbPriority.getSelectedItemString());
    getWorkflowModel().setEMail(fTxtEMail.getText());
    getWorkflowModel().setEMailDisabled(fCkbEMailDisabled.isSelected());
    getWorkflowModel().setTransientMode(fCkbTransientMode.isSelected());
    getWorkflowModel().setTransientModeDataStorageFileSystem(
        fRBtnDataSaveFileSystem.isSelected());
    // Stored as true only together with file-system storage. A box left checked under memory
    // storage is saved as false.
    getWorkflowModel().setTransientModeDataStorageTransactionMode(
        fRBtnDataSaveFileSystem.isSelected()
            && fCkbTransactionMode.isSelected());
    getWorkflowModel().setTransientModeMonitoringSystemLog(
        fRBtnMonitoringSystemLogActive.isSelected());
    getWorkflowModel().setXPathVersion(fCmbXPathVersion.getSelectedItemString());
    getWorkflowModel().setSchemaCheck(fRBtnSchemaCheckOfModuleMessagesOn.isSelected());
    // Derived from the radio buttons: Off stores false, while Unlimited or Limited stores true.
    getWorkflowModel().setRunsParallel(fRBtnRunsParallelLimited.isSelected() || fRBtnRunsParallelUnlimited.isSelected());
    getWorkflowModel().setPrivileged(fCkbPrivilegedExecution.isSelected());
  }

  @Override
  public WizardErrors validatePanel() {
    // No checks are made here, and null is returned for every state of the page.
    return null;
  }

}
