/*
 * A Swing panel lets the user pick a workflow and one of its modules, and keeps that choice as a
 * single identifier string that other code reads through getWorkflowIdentifierString. The browse
 * action of the read-only text field opens a wizard that is pre-filled from the current
 * identifier; when the wizard finishes, the chosen workflow name is looked up on ServerWorkflows
 * and turned into a new identifier from the workflow's UId and the module. The delete button
 * clears the identifier, and setIdentifierString replaces it from outside. Every one of these
 * paths ends in updateWorkflowLabel, which rewrites the label, drops identifiers that cannot be
 * converted, and notifies the registered ChangeListeners.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.pane;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.converter.ConverterUtilities;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorChooseModulePanel;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorPanel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.JTextComponent;

public class ChooseWorkflowComponent extends JPanel {

  /**
   * Browse action of workflowLabel; it is created in the field initializer, so it exists as soon
   * as the panel does.
   */
  private class SelectWorkflowAction extends AbstractToolsetAction {

    private static final long serialVersionUID = 1L;

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
      showDialog();
    }

    /**
     * The wizard reads and writes its values through mph, so seeding mph first is what makes the
     * dialog open on the current selection. If the dialog ends without finishing, the identifier,
     * the label and the listeners are all left untouched.
     */
    private void showDialog() {
      ModulePropertyHandler mph = new ModulePropertyHandler();
      // Seed only when there is a selection and the converter can parse it; otherwise the wizard
      // starts empty.
      if (workflowIdentifierString != null) {
        WorkflowSelectProperty wsp = ConverterUtilities.getWorkflowSelectProperty(workflowIdentifierString);
        if (wsp != null) {
          mph.setProperty("WorkflowName", wsp.getWorkflowName());
          mph.setProperty("ModuleNameAndId", wsp.getModuleNameAndId());
        }
      }

      // After the base panel has built its tabs, the tab at index 1 is disabled, so only the other
      // tree tab can be used.
      WorkflowConnectorPanel workflowConnectorPanel = new WorkflowConnectorPanel() {
        @Override
        public void initializePanel() {
          super.initializePanel();
          workflowTreesTabbedPane.setEnabledAt(1, false);
        }
      };
      workflowConnectorPanel.setTitle(BasePanel.getLangString("PropertyEditorWorkflowSelect.workflowselect.title"));
      workflowConnectorPanel.setDescription(BasePanel.getLangString("PNSimulation.Designer.Toolbar.extended.ResourceInitialization.description"));

      WorkflowConnectorChooseModulePanel workflowConnectorChooseModulePanel = new WorkflowConnectorChooseModulePanel();
      workflowConnectorChooseModulePanel.setI18nKeyDialogTitle("PropertyEditorWorkflowSelect.moduleselect.title");
      workflowConnectorChooseModulePanel.setI18nKeyDialogDescription("PropertyEditorWorkflowSelect.moduleselect.description");
      workflowConnectorChooseModulePanel.setTitle(BasePanel.getLangString("PropertyEditorWorkflowSelect.moduleselect.title"));
      workflowConnectorChooseModulePanel.setDescription(BasePanel.getLangString("PropertyEditorWorkflowSelect.moduleselect.description"));

      // Panels are shown in the order they are added, and setFirst starts the wizard on the
      // workflow panel.
      ModuleEditorWizard moduleEditorWizard = new ModuleEditorWizard(mph, WizardMode.EDIT);
      moduleEditorWizard.addPanel(WorkflowConnectorPanel.class.getName(), workflowConnectorPanel);
      moduleEditorWizard.addPanel(WorkflowConnectorChooseModulePanel.class.getName(), workflowConnectorChooseModulePanel);
      moduleEditorWizard.setFirst();
      moduleEditorWizard.setPreferredSize(new Dimension(600, 500));

      // Hides the communication-mode part of the workflow panel before the dialog is shown.
      workflowConnectorPanel.hideCommunicationModePanel(true);
      moduleEditorWizard.showAsDialog("");

      if (moduleEditorWizard.finished()) {
        String workflowName = mph.getProperty("WorkflowName");
        String moduleAndId = mph.getProperty("ModuleNameAndId");

        // Both values must be non-empty, and the workflow name must resolve on ServerWorkflows; if
        // any check fails, the selection is cleared instead of keeping the old one.
        if (StringUtil.isSet(workflowName) && StringUtil.isSet(moduleAndId)) {
          I_Workflow wf = ServerWorkflows.getInstance().getWorkflow(workflowName);
          if (wf != null) {
            workflowIdentifierString = ConverterUtilities.getWorkflowIdentifierString(wf.getUId(), moduleAndId);
          } else {
            workflowIdentifierString = null;
          }
        } else {
          workflowIdentifierString = null;
        }
        // Runs for both a new and a cleared selection, so listeners are notified in either case.
        updateWorkflowLabel();
      }
    }
  }

  /**
   * Registered ChangeListeners; changeEvent is created on the first notification and then reused,
   * and it is transient so it is not serialized.
   */
  private EventListenerList listenerList = new EventListenerList();
  private transient ChangeEvent changeEvent;

  private static final long serialVersionUID = 1L;

  /**
   * The text field is named "WorkflowName" and is wrapped so that its browse action runs the
   * wizard; the constructor makes it read-only.
   */
  private BrowsableTextComponent workflowLabel = new BrowsableTextComponent((JTextComponent) IBISComponentFactory.createTextField().withName("WorkflowName"), null, new SelectWorkflowAction());

  /**
   * Current selection; null means that nothing is chosen.
   */
  private String workflowIdentifierString;
  private IBISImageButton deleteButton;

  /**
   * Construct the component.
   */
  public ChooseWorkflowComponent() {
    // Layout: workflow icon on the west, delete button on the east, and the label panel in the
    // center.
    super(new BorderLayout());
    JPanel outerPanel = new JPanel(new BorderLayout(1, 0));
    outerPanel.add(workflowLabel, BorderLayout.CENTER);

    deleteButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16, BasePanel.getLangString("PNSimulation.Designer.Toolbar.extended.ResourceInitialization.delete")).withName("Delete");
    deleteButton.setAction(new AbstractToolsetAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void perform(ActionEvent e) throws VelnonexException {
        ChooseWorkflowComponent.this.workflowIdentifierString  = null;
        updateWorkflowLabel();
      }
    });
    deleteButton.setMargin(new Insets(0, 2, 0, 2));

    outerPanel.add(deleteButton, BorderLayout.EAST);

    add(new JLabel(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_technical-workflow_active_16.png")), BorderLayout.WEST);
    add(deleteButton, BorderLayout.EAST);
    add(outerPanel, BorderLayout.CENTER);

    // This action replaces the one set above and is the one the button keeps: it has an empty
    // caption and the delete icon, and it clears the selection through updateWorkflowLabel so
    // listeners hear of it.
    deleteButton.setAction(new AbstractToolsetAction("", ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16)) {
      private static final long serialVersionUID = 1L;

      @Override
      public void perform(ActionEvent e) throws VelnonexException {
        ChooseWorkflowComponent.this.workflowIdentifierString  = null;
        updateWorkflowLabel();
      }
    });

    // The text can only change through the wizard, the delete button or setIdentifierString, never
    // by typing.
    workflowLabel.getTextComponent().setEditable(false);
  }

  /**
   * @param listener listener to add
   */
  public final void addChangeListener(ChangeListener listener) {
    listenerList.add(ChangeListener.class, listener);
  }

  /**
   * @return field workflowIdentifierString of this component.
   */
  public final String getWorkflowIdentifierString() {
    return workflowIdentifierString;
  }

  /**
   * @param listener listener to remove
   */
  public final void removeChangeListener(ChangeListener listener) {
    listenerList.remove(ChangeListener.class, listener);
  }

  /**
   * Overridden in order to enable/disable sub-components too.
   */
  @Override
  public final void setEnabled(boolean enabled) {
    // The null checks cover calls made before the constructor has assigned these fields. The
    // wrapper is enabled for browsing, and then the inner text field is forced back to read-only,
    // whatever the wrapper call did to it.
    super.setEnabled(enabled);
    if (deleteButton != null) {
      deleteButton.setEnabled(enabled);
    }
    if (workflowLabel != null) {
      workflowLabel.setEditable(enabled);
      workflowLabel.getTextComponent().setEditable(false);
    }
  }

  /**
   * @param theIdentifierString the workflow identifier string.
   */
  public final void setIdentifierString(String theIdentifierString) {
    // The value is not checked here; updateWorkflowLabel may reset it to null if it cannot be
    // converted, and it fires a change event even when the value is the same as before.
    workflowIdentifierString = theIdentifierString;
    updateWorkflowLabel();
  }

  /**
   * The listener array holds pairs of class and listener, so the loop steps by two from the end.
   * With two listeners the length is 4 and i takes 2, then 0, so the listener added last is
   * notified first.
   */
  private void fireStateChanged() {
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying those that are interested in this event
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ChangeListener.class) {
        if (changeEvent == null) {
          changeEvent = new ChangeEvent(this);
        }
        ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
      }
    }
  }

  /**
   * There are three outcomes: with no selection the label is emptied, with an identifier that
   * cannot be converted the label is emptied and the identifier is dropped, and otherwise the
   * label names the workflow and module. Each outcome ends in a change event.
   */
  private void updateWorkflowLabel() {
    if (workflowIdentifierString == null) {
      workflowLabel.getTextComponent().setText("");
      fireStateChanged();
      return;
    }

    WorkflowSelectProperty wsp = ConverterUtilities.getWorkflowSelectProperty(workflowIdentifierString);
    // After this, getWorkflowIdentifierString returns null rather than an identifier that has no
    // readable form.
    if (wsp == null) {
      workflowLabel.getTextComponent().setText("");
      workflowIdentifierString = null;
      fireStateChanged();
      return;
    }

    // The label is built as the selected-workflow caption, the workflow name, a comma, the
    // selected-module caption and the module name and id, for example "<caption> Orders, <caption>
    // Mod (7)".
    workflowLabel.getTextComponent().setText(BasePanel.getLangString("ValidationWorkflowSelectedWorkflow") +
      " " + wsp.getWorkflowName() + ", " +
      BasePanel.getLangString("ValidationWorkflowSelectedModule") +
      " " + wsp.getModuleNameAndId());
    fireStateChanged();
  }
}
