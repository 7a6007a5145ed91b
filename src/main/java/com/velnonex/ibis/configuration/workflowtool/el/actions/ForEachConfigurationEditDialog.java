/*
 * Dialog for editing a ForEach loop element: a counter variable name, start and final counter
 * values, and an optional completion condition. Values move between the input components and the
 * property handler given to the constructor. loadProperties fills the components once they exist,
 * and validateDialog calls saveProperties only after the name check passes. On save, the counter
 * variable is also kept as a transient definition on the draw element value, and the global
 * variable usage cache is refreshed for the surrounding workflow.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.dialogs.PlexerBaseDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.ValueSelectionComponent;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEach;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ForEachConfigurationEditDialog extends PlexerBaseDialog {

   private static IBISTracer Tracer = IBISTracer.getTracer(ForEachConfigurationEditDialog.class);

   /**
    * Element value whose variable definitions receive the transient counter variable definition on
    * save, and whose id keys the usage cache update.
    */
   private final TechnicalWorkflowDrawElementValue drawElementValue;
   /**
    * Variables offered for selection in the three value selection components, handed to them
    * through their shared options object.
    */
   private final VariableDefinitions variableDefinitions;

   /**
    * Counter variable name as loaded; stays null when the handler had no ForEach.VariableName,
    * which saveProperties treats as having no previous variable to remove.
    */
   private String oldCounterVarName;

   protected IBISJTextField variableName;
   protected ValueSelectionComponent startCounterValue;
   protected ValueSelectionComponent finalCounterValue;
   protected CheckBoxedGroupPanel completionConditionPanel;
   protected ValueSelectionComponent completionValue;

   /**
    * Creates a new instance of a ForEachConfigurationEditDialog
    *
    * @param drawSurface a reference to the draw surface this action belongs to.
    * @param selectedElement the drawelement on which the action is performed.
    * @param drawElementValue the value of the drawelement on which the action is performed.
    * @param forEachPropertyHandler contains all properties that are set for the ForEach and which
    * are described in the xml.
    * @param variableDefinitions Contains all variables the ForEach has access to.
    */
   public ForEachConfigurationEditDialog(DrawPanelTechnicalWorkflowBase drawSurface,
                              DrawElement selectedElement,
                              TechnicalWorkflowDrawElementValue drawElementValue,
                              IBISPropertyHandler forEachPropertyHandler,
                              VariableDefinitions variableDefinitions) {
      super(drawSurface, selectedElement, forEachPropertyHandler);
      this.drawElementValue = drawElementValue;
      this.variableDefinitions = variableDefinitions;
      // The components must exist before loadProperties writes into them, so building comes first.
      buildDialog();
      loadProperties();
   }

   @Override
   protected String getDialogTitle() {
      return getLangString("el.foreach.settings.dialog.edit.title");
   }

   @Override
   protected String getDialogDescription() {
      return null;
   }

   @Override
   protected JComponent getFirstFocusComponent() {
      return variableName;
   }

   @Override
   protected boolean validateDialog() {
      // The handler is written only when this check passes, so a rejected dialog leaves the stored
      // properties unchanged.
      if (StringUtil.isNotSet(variableName.getText())) {
         return showError(variableName, "el.foreach.settings.dialog.error.novariablename");
      }
      saveProperties();
      return true;
   }

   @Override
   protected JComponent createInputPane() {
      variableName = IBISComponentFactory.createTextField().withName("VariableName");

      // One options object is shared by all three value selection components, so they use the same
      // namespaces, variables and XPath builders.
      ValueSelectionComponent.Options valueSelectionComponentOptions =
            new ValueSelectionComponent.Options();
      valueSelectionComponentOptions.setXPathNamespaces(getXPathNamespaces());
      valueSelectionComponentOptions.setVariableDefinitions(variableDefinitions);

      // Each button gets its own builder instance; only the X-button builder is set to start from
      // an empty source document.
      valueSelectionComponentOptions.setXPathBuilderForDButton(createNewXPathAssistantDialogBuilder());
      valueSelectionComponentOptions.setXPathBuilderForXButton(createNewXPathAssistantDialogBuilder());
      valueSelectionComponentOptions
            .getXPathBuilderForXButton().setUseEmptySrcDoc(true);

      this.startCounterValue = new ValueSelectionComponent(valueSelectionComponentOptions);
      this.finalCounterValue = new ValueSelectionComponent(valueSelectionComponentOptions);
      this.completionValue = new ValueSelectionComponent(valueSelectionComponentOptions);

      DialogGroupPanel elVariableNamePanel = new DialogGroupPanel(getLangString("el.foreach.settings.dialog.variablename"));
      elVariableNamePanel.addAsRow(variableName);

      DialogGroupPanel startCounterValuePanel = new DialogGroupPanel(getLangString("el.foreach.settings.dialog.startCounterValue"));
      startCounterValuePanel.addAsRow(startCounterValue);

      DialogGroupPanel finalCounterValuePanel = new DialogGroupPanel(getLangString("el.foreach.settings.dialog.finalCounterValue"));
      finalCounterValuePanel.addAsRow(finalCounterValue);

      // Anonymous subclass only to give the checkbox group the fixed component name
      // CompletionCondition.
      completionConditionPanel = new CheckBoxedGroupPanel(getLangString("el.foreach.settings.dialog.completionCondition")) {
         public String getComponentName() {
            return "CompletionCondition";
         }
      };
      completionConditionPanel.addAsRow(new JLabel(getLangString("el.foreach.settings.dialog.completionCondition.label")));
      completionConditionPanel.addAsRow(this.completionValue);
      // Re-syncs the enabled state of the group's contents with the checkbox on each state change.
      completionConditionPanel.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e) {
            completionConditionPanel.setContentEnabledOrDisabled();
         }
      });

      // Groups are stacked in row order: variable name, start value, final value, completion
      // condition.
      JPanel panel = new JPanel(new RowLayout());
      panel.setBorder(INPUT_PANE_BORDER);
      panel.add(elVariableNamePanel);
      panel.add(startCounterValuePanel);
      panel.add(finalCounterValuePanel);
      panel.add(completionConditionPanel);

      return panel;
   }

   /**
    * Loads properties into relevant fields of the dialogue component.
    */
   private void loadProperties() {
      Tracer.debug("loadProperties()");

      // A missing name loads as an empty field and leaves oldCounterVarName null.
      if (propertyHandler.containsProperty("ForEach.VariableName")) {
         this.oldCounterVarName = propertyHandler.getProperty("ForEach.VariableName");
         variableName.setText(this.oldCounterVarName);
      } else {
         variableName.setText("");
      }

      // Start and final values are set only when stored; otherwise the components keep the state
      // they were created with.
      if (propertyHandler.containsProperty("ForEach.StartCounterValue")) {
         startCounterValue.setValueSelectionString(propertyHandler.getProperty("ForEach.StartCounterValue"));
      }
      if (propertyHandler.containsProperty("ForEach.FinalCounterValue")) {
         finalCounterValue.setValueSelectionString(propertyHandler.getProperty("ForEach.FinalCounterValue"));
      }

      // The checkbox mirrors whether a condition is stored: a stored condition is loaded into the
      // component and ticks the box, no condition unticks it.
      if (propertyHandler.containsProperty("ForEach.CompletionCondition")) {
         completionValue.setValueSelectionString(propertyHandler.getProperty("ForEach.CompletionCondition"));
         completionConditionPanel.setSelected(true);
      } else {
         completionConditionPanel.setSelected(false);
      }
      // Applies the enabled state for the checkbox state just set, without relying on the item
      // listener.
      completionConditionPanel.setContentEnabledOrDisabled();
   }

   /** Save properties that are set in the dialog to the property handler of the draw element */
   private void saveProperties() {
      Tracer.debug("saveProperties()");

      // The name is trimmed before storing, so " i " is saved as "i", and this trimmed value is
      // what gets compared with oldCounterVarName below.
      String newCounterVarName = variableName.getText().trim();
      String newCounterVarComment = "";
      propertyHandler.setProperty("ForEach.VariableName", newCounterVarName);
      propertyHandler.setProperty("ForEach.VariableComment", newCounterVarName);
      propertyHandler.setProperty("ForEach.StartCounterValue", startCounterValue.serializeValueToString());
      propertyHandler.setProperty("ForEach.FinalCounterValue", finalCounterValue.serializeValueToString());

      // A ticked checkbox with an empty serialized value counts as no condition, so the property
      // is removed rather than stored empty.
      if (completionConditionPanel.isSelected() && StringUtil.isSet(completionValue.serializeValueToString())) {
         propertyHandler.setProperty("ForEach.CompletionCondition", completionValue.serializeValueToString());
      } else {
         propertyHandler.removeProperty("ForEach.CompletionCondition");
      }
      // The completion component's namespaces become the dialog's namespaces and are then
      // persisted.
      setXPathNamespaces(completionValue.getXPathNamespaces());
      saveXPathNamespaces();

      // Add or Remove the current variable name if it is valid
      if (StringUtil.isSet(this.oldCounterVarName) && !this.oldCounterVarName.equals(newCounterVarName)) {
         VariableDefinition oldCounterVarDef = this.drawElementValue.getVariableDefinitions().getVariableDefinition(this.oldCounterVarName);
         // Only a definition carrying the transient attribute is removed, so a same-named variable
         // without it survives a rename; for example renaming i to j removes transient i here and
         // adds transient j below.
         if (oldCounterVarDef != null && oldCounterVarDef.hasAttribute(WorkflowVariableDefinition.TransientAttribute.class)) {
            this.drawElementValue.getVariableDefinitions().removeVariableDefinition(this.oldCounterVarName);
         }
      }
      // An unchanged name skips this, so no second definition is put; the new one is typed
      // unsigned int and tagged transient, the marker the removal branch checks on the next
      // rename.
      if (StringUtil.isSet(newCounterVarName) && !newCounterVarName.equals(this.oldCounterVarName)) {
         VariableType varType = SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_UNSIGNEDINT);
         VariableDefinition forEachCounterVarDef = new WorkflowVariableDefinition(newCounterVarName, varType, newCounterVarComment);
         forEachCounterVarDef.setAttribute(new WorkflowVariableDefinition.ModuleVariableAttribute("ForEach"));
         forEachCounterVarDef.setAttribute(WorkflowVariableDefinition.TransientAttribute.getInstance());
         this.drawElementValue.getVariableDefinitions().put(forEachCounterVarDef);
      }

      // Update the global variable usage cache from the ForEach properties
      if (drawElement instanceof ForEach && drawElementValue != null && drawSurface != null && drawSurface.getCurrentWorkflowTreeNode() != null
            && drawSurface.getCurrentWorkflowTreeNode().getWorkflow() != null) {
         // Runs only for a ForEach element with a workflow available; the cache is updated by
         // workflow name, element id and module identifier, then observers are notified
         // synchronously with the selected workflow tree node.
         GlobalVariableUtil.updateGlobalVariableUsageCacheForTools(
               propertyHandler, drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getName(), drawElementValue.getId(),
               drawElement.getWorkflowModuleIdentifier());
         BasePanel.getWorkflowPanel();
         ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
      }

   }

   @Override
   public String getComponentName() {
      return "EditForEachConfiguration";
   }

}
