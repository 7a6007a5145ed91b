/*
 * Activates watch mode on a test draw surface as a menu action, in one of two ways chosen by the
 * constructor. Without a draw element it switches on at once, passing only the next-process flag.
 * With an element it opens a dialog filled from the last-used conditions and next-process flag
 * kept as workspace properties. On confirm it writes both back to the workspace before activating
 * with the element and the chosen conditions. The nested dialog pairs a checkbox with a conditions
 * editor built over the current workflow's variables, and will not accept an empty condition set.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.dialogs.ConditionsComponent;
import com.velnonex.ibis.configuration.workflowtool.dialogs.PlexerBaseDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTest;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.condition.ClientWatchModeConditions;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class WatchModeActivateAction extends AbstractToolsetAction {

  private final DrawPanelTest drawSurface;
  private final DrawElement drawElement;
  /**
   * Set only by the first constructor; the element path ignores it and reads the flag from the
   * workspace instead.
   */
  private boolean watchOnlyNextProcess = false;

  public WatchModeActivateAction(DrawPanelTest drawSurface, boolean watchOnlyNextProcess) {
    this.drawSurface = drawSurface;
    // A null element marks the variant without conditions, which perform tests to pick its branch.
    this.drawElement = null;
    this.watchOnlyNextProcess = watchOnlyNextProcess;
    setName(watchOnlyNextProcess ? getLangString("ActivateWatchModeOnlyNextProcess") :getLangString("ActivateWatchTestMode"));
  }

  public WatchModeActivateAction(DrawPanelTest drawSurface, DrawElement element) {
    this.drawSurface = drawSurface;
    this.drawElement = element;
    setName(getLangString("ActivateWatchModeWithConditions.Menu"));
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // Built by the first constructor, so no dialog is shown and no workspace property is read or
    // written.
    if (drawElement == null) {
      //start watch mode without conditions and without a draw element
      drawSurface.activateWatchMode(watchOnlyNextProcess, null, null);
    }
    else {
      //start watch mode with the conditions chosen in the dialog
      boolean lastUsedActivateWatchModeForNextProcessOnly = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.LastUsedActivateWatchModeForNextProcessOnly);
      // The same stored conditions feed the dialog twice: serialized as its property handler and,
      // through getConditions, as the text that prefills the conditions editor.
      ClientWatchModeConditions lastUsedWatchModeConditions = getLastUsedWatchModeConditions();
      ActivateWatchModeWithOptionsDialog dialog = new ActivateWatchModeWithOptionsDialog(drawSurface, drawElement, lastUsedWatchModeConditions.serializeAsPropertyHandler(),
                                                                                         lastUsedActivateWatchModeForNextProcessOnly, lastUsedWatchModeConditions.getConditions());
      dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.LastUsedActivateWatchModeOptionsBounds);
      dialog.setLocationRelativeToOwner();
      dialog.saveAndShowFrame();
      // On cancel no workspace property changes and activateWatchMode is not called.
      if (!dialog.isCanceled()) {
        IBISPropertyHandler updatedPropertyHandler = new IBISPropertyHandler();
        // The prefix "WatchModeConditions" must match the one validateDialog reads, or the value
        // it checked would not be the one applied here.
        dialog.getConditionsComponent().saveProperties(updatedPropertyHandler, "WatchModeConditions");
        ClientWatchModeConditions currentClientWatchModeConditions = ClientWatchModeConditions.build(updatedPropertyHandler);
        // Stored in serialized form so that the next perform call can rebuild it in
        // getLastUsedWatchModeConditions.
        WorkSpace.setProperty(WorkbenchDiagramDesignerOptions.LastUsedActivateWatchModeOptions, currentClientWatchModeConditions.serializeAsPropertyHandler().saveToString());
        WorkSpace.setBooleanProperty(WorkbenchDiagramDesignerOptions.LastUsedActivateWatchModeForNextProcessOnly, dialog.getActivateForNextProcessOnlyCB().isSelected());
        // The surface gets the raw handler, not the rebuilt conditions object.
        drawSurface.activateWatchMode(dialog.getActivateForNextProcessOnlyCB().isSelected(), drawElement, updatedPropertyHandler);
      }
    }
  }

  /**
   * A stored value that is set and looks like XML is parsed into a handler and rebuilt. Any other
   * value, unset or empty included, goes to the constructor as plain condition text.
   */
  private ClientWatchModeConditions getLastUsedWatchModeConditions() {
    String lastCondition = WorkSpace.getStringProperty(WorkbenchDiagramDesignerOptions.LastUsedActivateWatchModeOptions);
    if (StringUtil.isSet(lastCondition) && XmlUtil.isXml(lastCondition)) {
      IBISPropertyHandler handler = new IBISPropertyHandler(new StringReader(lastCondition));
      return ClientWatchModeConditions.build(handler);
    }
    else {
      //stored value is not XML: use it as plain conditions
      return new ClientWatchModeConditions(lastCondition);
    }
  }

  /**
   * Private to this action and created only by perform, which reads the checkbox and the
   * conditions editor back after it closes.
   */
  private static class ActivateWatchModeWithOptionsDialog extends PlexerBaseDialog {

    private IBISJCheckBox activateForNextProcessOnlyCB;
    private ConditionsComponent conditionsComponent;

    public ActivateWatchModeWithOptionsDialog(DrawPanelTest drawSurface, DrawElement drawElement, IBISPropertyHandler propertyHandler,
                                              boolean activateForNextProcessOnly,
                                              String watchModeOptions) {
      // Both fields are assigned only in createInputPane, so the lines after buildDialog rely on
      // it having run by then.
      super(drawSurface, drawElement, propertyHandler);

      buildDialog();

      activateForNextProcessOnlyCB.setSelected(activateForNextProcessOnly);
      // Saved conditions are loaded into the editor. Without any, the editor starts as if its
      // add-condition button had been clicked.
      if (StringUtil.isSet(watchModeOptions)) {
        conditionsComponent.loadProperties(watchModeOptions, null);
      }
      else {
        conditionsComponent.addConditionButtonClicked(null);
      }
    }

    @Override
    protected String getDialogTitle() {
      return getLangString("ActivateWatchModeWithConditionsDialog.Title");
    }

    @Override
    protected String getDialogDescription() {
      return getLangString("ActivateWatchModeWithConditionsDialog.Description");
    }

    public JCheckBox getActivateForNextProcessOnlyCB() {
      return activateForNextProcessOnlyCB;
    }

    public ConditionsComponent getConditionsComponent() {
      return conditionsComponent;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
      return conditionsComponent;
    }

    @Override
    protected boolean validateDialog() {
      IBISPropertyHandler ph = new IBISPropertyHandler();
      conditionsComponent.saveProperties(ph, "WatchModeConditions");
      String currentWatchModeConditions = ph.getProperty("WatchModeConditions@@@DeMuxInput");
      if (StringUtil.isNotSet(currentWatchModeConditions)) {
        return showError(conditionsComponent, "ActivateWatchModeWithConditionsDialog.NoConditions");
      }
      return true;
    }

    @Override
    protected JComponent createInputPane() {
      // The 15-pixel bottom border keeps the checkbox apart from the conditions group beneath it.
      activateForNextProcessOnlyCB = IBISComponentFactory.createCheckBox(getLangString("ActivateWatchModeWithConditionsDialog.OnlyNextProcess")).withName("ActivateForNextProcessOnly");
      activateForNextProcessOnlyCB.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));

      //build the variable definitions from the workflow currently shown in the designer
      I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
      // The variable definitions the editor offers come from the workflow, the surface and the
      // element together.
      CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow, drawSurface, drawElement);
      conditionsComponent = new ConditionsComponent(this, currentVariableDefinitions, false);
      // Forces a new layout and repaint of the editor whenever a condition is modified, so rows
      // added or removed show up at once.
      conditionsComponent.addPropertyChangeListener("ConditionModification", new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          conditionsComponent.invalidate();
          conditionsComponent.revalidate();
          conditionsComponent.repaint();
        }
      });

      DialogGroupPanel conditionsPanel = new DialogGroupPanel(getLangString("ActivateWatchModeWithConditionsDialog.Conditions"), new BorderLayout());
      conditionsPanel.add(conditionsComponent, BorderLayout.CENTER);

      // The checkbox sits at the top and the conditions group fills the remaining space.
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(INPUT_PANE_BORDER);
      panel.add(activateForNextProcessOnlyCB, BorderLayout.NORTH);
      panel.add(conditionsPanel, BorderLayout.CENTER);
      return panel;
    }

    @Override
    public String getComponentName() {
      return "ActivateWatchModeWithOptions";
    }
  }
}
