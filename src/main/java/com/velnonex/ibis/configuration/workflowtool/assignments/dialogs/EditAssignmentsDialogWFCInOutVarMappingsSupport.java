/*
 * Builds and drives the workflow connector tool window of the assignments dialog, where the user
 * chooses between filtering variables through WFC input/output variable mappings and letting all
 * variables pass. A WFCInOutVariableMappingsSupport built from the dialog's assignment params does
 * the mapping work, and this class wires it to the UI. addCustomToolWindows creates the panel
 * components, and fillDialogFields uses them, so it has to run after the panel exists. Toggling
 * the mapping radio button removes mapping rows from the overview table or appends them again,
 * keeping the removed rows so the same rows come back. validateDialog rejects output mappings that
 * the old format cannot hold, and saveData writes the mappings and the filtering flag into the
 * connector settings.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.docking.ISToolWindowManager;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.WFCInOutVariableMappingsSupport;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTable;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTableRow;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.noos.xing.mydoggy.ToolWindowAnchor;

public class EditAssignmentsDialogWFCInOutVarMappingsSupport {

   /**
    * The language key is also the tool window id, which fillDialogFields uses later to find the
    * window and show it.
    */
   private static final String LANGKEY_WORKFLOW_CONNECTOR_PANEL =
         "ModuleDataAssignments.Edit.Dialog.TabName.WorkflowConnector";

   private final EditAssignmentsDialog editAssignmentsDialog;
   private final WFCInOutVariableMappingsSupport wfcInOutVariableMappingsSupport;

   private IBISJTextField linkedWFNameField;

   private IBISJRadioButton useWFCVarMappingRB;
   private IBISJRadioButton letAllVariablesPassRB;

   /**
    * Holds the rows taken out of the table when the user switches to letting all variables pass,
    * so that switching back re-inserts those same rows. It stays null until the first switch away
    * from mapping.
    */
   private List<AssignmentsOverviewTableRow> deletedWFCInOutVarMappingAssignmentRows;
   private MultilineLabel mappingsMissingLabel;
   private IBISJButton adoptVariablesButton;

   /**
    * The dialog's assignment params must already be available here, because the mapping support is
    * built from them once.
    */
   public EditAssignmentsDialogWFCInOutVarMappingsSupport(EditAssignmentsDialog editAssignmentsDialog) {
      this.editAssignmentsDialog = editAssignmentsDialog;
      this.wfcInOutVariableMappingsSupport = new WFCInOutVariableMappingsSupport(editAssignmentsDialog
            .getAssignmentsParams());
   }

   public void prepareMappingsOnLoad() {
      wfcInOutVariableMappingsSupport.synchronizeAssignmentsForWFCInputOutputVariables();
   }

   protected void addCustomToolWindows(ISToolWindowManager toolWindowManager) {
      // The field is final and set in the constructor, so the panel is always added. It is docked
      // on the right under the language key.
      if (wfcInOutVariableMappingsSupport != null) {
         JPanel wfcTabPanel = createWFCTabPanel();
         toolWindowManager.addToolWindow(LANGKEY_WORKFLOW_CONNECTOR_PANEL, null, wfcTabPanel, ToolWindowAnchor.RIGHT);
      }
   }

   /**
    * Creates every component field that fillDialogFields, onUseWFCVarMappingSelected and saveData
    * use later. The read-only linked workflow name sits on top, with the radio options below it.
    */
   private JPanel createWFCTabPanel() {
      linkedWFNameField = IBISComponentFactory.createTextField().withName("LinkedWorkflowName");
      linkedWFNameField.setEditable(false);

      useWFCVarMappingRB = IBISComponentFactory.createRadioButton(
            wrapAsHTML(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.WFCVarMapping.useWFCVarMappingRB")))
            .withName("UseWFCVarMapping");

      letAllVariablesPassRB = IBISComponentFactory.createRadioButton(
            wrapAsHTML(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.WFCVarMapping.letAllVariablesPassRB")))
            .withName("LetAllVariablesPass");
      ComponentUtils.group(useWFCVarMappingRB, letAllVariablesPassRB);

      adoptVariablesButton = IBISComponentFactory.createButton(
            BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.WFCVarMapping.adoptVariables"))
            .withName("AdoptVariables");
      // reduce the horizontal margins of the button
      adoptVariablesButton.setMargin(new Insets(0, 4, 0, 4));
      // Opens the dialog for adopting variables from the linked workflow.
      adoptVariablesButton.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            adoptVariables();
         }
      });
      // the wording of the missing mappings warning depends on whether the dialog is in local mode
      String mappingsMissingKey = getAssignmentsParams().isLocalMode() ? "ModuleDataAssignments.Edit.Dialog.WFCVarMapping.MappingsMissing"
            : "ModuleDataAssignments.Edit.Dialog.WFCVarMapping.MappingsMissing.Readonly";
      // Hidden at first; fillDialogFields or onUseWFCVarMappingSelected shows it when input
      // mappings are incomplete, and nothing in this class hides it again.
      mappingsMissingLabel = new MultilineLabel(BasePanel.getLangString(mappingsMissingKey));
      mappingsMissingLabel.setForeground(Color.RED);
      mappingsMissingLabel.setVisible(false);

      JPanel useWFCVarMappingContainer = new JPanel(new PropertyLayout());
      useWFCVarMappingContainer.add(mappingsMissingLabel, "FullRow");
      useWFCVarMappingContainer.add(adoptVariablesButton, "FullRow");

      JPanel useWFCVarMappingContainerPanel = new JPanel(new BorderLayout());
      // The 22 px left inset indents the warning and the adopt button under the mapping radio
      // button, so they read as part of that option.
      useWFCVarMappingContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
      useWFCVarMappingContainerPanel.add(useWFCVarMappingContainer, BorderLayout.CENTER);

      JPanel wfInOutVarHandlingPanel = new JPanel(new PropertyLayout(5, 2));
      wfInOutVarHandlingPanel.add(useWFCVarMappingRB, "FullRow");
      wfInOutVarHandlingPanel.add(useWFCVarMappingContainerPanel, "FullRow");
      wfInOutVarHandlingPanel.add(letAllVariablesPassRB, "FullRow");

      JPanel linkedWFNameTitledPanel = createTitledPanel(
            "ModuleDataAssignments.Edit.Dialog.WFCVarMapping.LinkedWorkflowName", linkedWFNameField);

      JPanel wfInOutVarHandlingTitledPanel = createTitledPanel(
            "ModuleDataAssignments.Edit.Dialog.WFCVarMapping.InputOutputVariableHandling", wfInOutVarHandlingPanel);

      JPanel containerPanel = new JPanel(new PropertyLayout(5, 2));
      containerPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
      containerPanel.add(linkedWFNameTitledPanel, "FullRow");
      containerPanel.add(wfInOutVarHandlingTitledPanel, "FullRow");

      return containerPanel;
   }

   /**
    * Places a bold title, read from the language key, above the given component, with 5 px padding
    * above and below the whole block and 2 px under the title.
    */
   private JPanel createTitledPanel(String langKey, Component mainComponent) {
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

      MultilineLabel titleComponent = new MultilineLabel();
      titleComponent.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD));
      titleComponent.setText(BasePanel.getLangString(langKey));

      JPanel titleComponentContainerPanel = new JPanel(new BorderLayout());
      titleComponentContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
      titleComponentContainerPanel.add(titleComponent, BorderLayout.CENTER);
      panel.add(titleComponentContainerPanel, BorderLayout.NORTH);

      panel.add(mainComponent, BorderLayout.CENTER);

      return panel;
   }

   /**
    * Swing renders text in html tags as HTML, which the radio button labels use.
    */
   private String wrapAsHTML(String string) {
      return "<html>" + string + "</html>";
   }

   /**
    * Shows a 550x550 dialog, positioned relative to its owner, for the linked workflow's variable
    * definitions. The close listener receives that dialog, the mapping support and the edit
    * dialog.
    */
   private void adoptVariables() {

      final WorkflowVariableDefinitions linkedWorkflowVariableDefinitions = getAssignmentsParams()
            .getWfcMappingParams().getLinkedWorkflowVariableDefinitions();
      final AdoptLinkedWorkflowVariablesDialog dialog = new AdoptLinkedWorkflowVariablesDialog(editAssignmentsDialog,
            linkedWorkflowVariableDefinitions, getAssignmentsParams());
      dialog.setSize(550, 550);
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);
      dialog.addWindowListener(new AdoptLinkedWorkflowVariablesDialogCloseListener(dialog,
            wfcInOutVariableMappingsSupport, editAssignmentsDialog));
   }

   /**
    * Called from the item listener that fillDialogFields attaches. On select, it appends the
    * mapping rows, enables adopting only in local mode and shows the warning if input mappings are
    * incomplete. On deselect, it removes the mapping rows and keeps them. For example, switching
    * off and then on again appends the stored rows rather than new ones.
    */
   private void onUseWFCVarMappingSelected(boolean useWFCVarMappingSelected) {
      AssignmentsOverviewTable table = editAssignmentsDialog.getAssignmentsOverviewTable();
      if (useWFCVarMappingSelected) {
         List<AssignmentsOverviewTableRow> rowsToAdd;
         // Null before the first deselection. An empty list means nothing was removed, so fresh
         // mapping rows are created instead.
         if (deletedWFCInOutVarMappingAssignmentRows != null && !deletedWFCInOutVarMappingAssignmentRows.isEmpty()) {
            // The WFC <==> Workflow variable mappings have been deleted, so just re-insert them instead of recreating
            // them.
            rowsToAdd = deletedWFCInOutVarMappingAssignmentRows;
         } else {
            rowsToAdd = wfcInOutVariableMappingsSupport.createWFCInOutVarMappingAssignments();
         }

         table.getTM().appendRows(rowsToAdd);
         // enable the "Adopt variables" button,
         // only when in local mode
         adoptVariablesButton.setEnabled(getAssignmentsParams().isLocalMode());

         if (wfcInOutVariableMappingsSupport.isWFCInputVarMappingsIncomplete()) {
            mappingsMissingLabel.setVisible(true);
         }
      } else {
         deletedWFCInOutVarMappingAssignmentRows = table.deleteWFCInOutVarMappingAssignmentRows();
         adoptVariablesButton.setEnabled(false);
      }
   }


   /**
    * Reads useVariableFiltering from the connector settings, defaulting to false. If the linked
    * workflow requires filtering, mapping is forced, and the warning and tool window are shown
    * when inputs are incomplete. Otherwise the stored flag picks the radio button. The listener is
    * added only after the initial selection, so setting up the state here does not append or
    * delete table rows.
    */
   public void fillDialogFields() {
      WorkflowVariableDefinitions linkedWorkflowVariableDefinitions = getAssignmentsParams().getWfcMappingParams()
            .getLinkedWorkflowVariableDefinitions();
      boolean useVariableFiltering;

      IBISPropertyHandler ph = new IBISPropertyHandler(getAssignmentsParams().getWfcMappingParams()
            .getWfConnectorSettings());
      useVariableFiltering = ph.getBoolProperty("useVariableFiltering", false);
      if (linkedWorkflowVariableDefinitions.isRequireVariableFiltering()) {
         if (wfcInOutVariableMappingsSupport.isWFCInputVarMappingsIncomplete()) {
            mappingsMissingLabel.setVisible(true);

            // Showing the tool window is deferred to the event queue, so it runs after the current
            // event processing has finished.
            SwingUtilities.invokeLater(new Runnable() {

               public void run() {
                  editAssignmentsDialog.getToolWindowManager()
                        .getToolWindowById(LANGKEY_WORKFLOW_CONNECTOR_PANEL).setVisible(true);

               }
            });
         }

         // The tooltip goes on the let-all option, which is disabled further down in this same
         // case.
         useWFCVarMappingRB.setSelected(true);
         letAllVariablesPassRB
               .setToolTipText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.WFCVarMapping.letAllVariablesPassRB.disabledTooltip"));
      } else {
         if (useVariableFiltering) {
            useWFCVarMappingRB.setSelected(true);
         } else {
            letAllVariablesPassRB.setSelected(true);
         }

      }

      useWFCVarMappingRB.addItemListener(new ItemListener() {

         @Override
         public void itemStateChanged(ItemEvent e) {
            onUseWFCVarMappingSelected(useWFCVarMappingRB.isSelected());
         }
      });

      // when the linked Workflow Definition requires variable filtering, disable the
      // letAllVariablesPassRB button, so that the user needs to use filtering
      letAllVariablesPassRB.setEnabled(!linkedWorkflowVariableDefinitions.isRequireVariableFiltering()
            && getAssignmentsParams().isLocalMode());
      // additionally, disable the useWFCVarMappingRB if not in local mode
      useWFCVarMappingRB.setEnabled(getAssignmentsParams().isLocalMode());

      // Shows the workflow name when the linked workflow exists. Otherwise it shows a red error
      // text, choosing between an empty-name message and a not-found message.
      if (getAssignmentsParams().getWfcMappingParams().isLinkedWorkflowExists()) {
         linkedWFNameField.setText(getAssignmentsParams().getWfcMappingParams().getLinkedWorkflowName());
      } else {
         if (StringUtil.isNotSet(getAssignmentsParams().getWfcMappingParams().getLinkedWorkflowName())) {
            linkedWFNameField.setText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.WFCVarMapping.Error.LinkedWorkflowNameEmpty"));
         } else {
            linkedWFNameField.setText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.WFCVarMapping.Error.LinkedWorkflowNotFound"));
         }
         linkedWFNameField.setForeground(Color.RED);
      }

      // The adopt button is usable only while mapping is selected in local mode, and is hidden
      // outside local mode.
      adoptVariablesButton.setEnabled(useWFCVarMappingRB.isSelected() && getAssignmentsParams().isLocalMode());
      adoptVariablesButton.setVisible(getAssignmentsParams().isLocalMode());

   }

   /**
    * Reads the params from the dialog on every call instead of caching them.
    */
   private AssignmentParams getAssignmentsParams() {
      return editAssignmentsDialog.getAssignmentsParams();
   }

   /**
    * Shows an error and returns false when output mappings with a workflow output variable source
    * cannot be expressed in the old format.
    */
   public boolean validateDialog() {
      // check, if the workflow output variable mappings can be
      // saved in the old format
      if (!wfcInOutVariableMappingsSupport.isWFCOutVarAssignmentsCompatibleWithOldFormat()) {
         IBISMessage.getInstance().showError(editAssignmentsDialog,
               "Unsupported mappings with source 'Workflow output variable'");
         return false;
      }

      return true;
   }

   /**
    * First drops assignments whose target type is NOTHING or whose source is a workflow input
    * variable default value. Then it handles input and output mappings separately: if they are
    * compatible with the old format, they are converted into a connector settings property; if
    * not, that property is removed.
    */
   public void saveData(AssignmentParams assignmentParamsToSave) {
      // remove all assignments with toType===Nothing or with a workflow input variable default value as source
      Iterator<I_SingleAssignment> assignmentsIterator = assignmentParamsToSave.getAssignments().getAssignmentList()
            .iterator();
      while (assignmentsIterator.hasNext()) {
         I_SingleAssignment assignment = assignmentsIterator.next();
         if (assignment.getToType() == I_SingleAssignment.To.Type.NOTHING
               || assignment.getFromType() == I_SingleAssignment.From.Type.WORKFLOW_INPUT_VARIABLE_DEFAULT_VALUE) {
            assignmentsIterator.remove();
         }
      }

      MapProperty wfConnectorSettings = assignmentParamsToSave.getWfcMappingParams().getWfConnectorSettings();
      // save or remove the mappings for workflow connector input variables, depending on the compatibility with the
      // "old format"
      if (wfcInOutVariableMappingsSupport.isWFCInVarAssignmentsCompatibleWithOldFormat()) {
         // The returned assignments are turned into the old-format input map and set as a
         // connector setting.
         List<I_SingleAssignment> assignments = WFCInOutVariableMappingsSupport
               .removeWFCInputVarAssignmentsCompatibleWithOldFormat(assignmentParamsToSave.getAssignments());
         wfConnectorSettings.setProperty(WFCInOutVariableMappingsSupport
               .getWFCInputVariableMappingsInOldFormat(assignments));
      } else {
         // the InputVariablesMap setting should be removed, because the assignments are not compatible with the old
         // format
         wfConnectorSettings.removeProperty("InputVariablesMap");
      }
      // save or remove the mappings for workflow connector output variables, depending on the compatibility with the
      // "old format"
      if (wfcInOutVariableMappingsSupport.isWFCOutVarAssignmentsCompatibleWithOldFormat()) {
         // The same steps as for inputs, here for the output variable assignments.
         List<I_SingleAssignment> assignments = WFCInOutVariableMappingsSupport
               .removeWFCOutputVarAssignments(assignmentParamsToSave.getAssignments());
         wfConnectorSettings.setProperty(WFCInOutVariableMappingsSupport
               .getWFCOutputVariableMappingsInOldFormat(assignments));
      } else {
         // the OutputVariablesMap setting should be removed, because the assignments are not compatible with the old
         // format
         wfConnectorSettings.removeProperty("OutputVariablesMap");
      }
      // save the useVariableFiltering value
      BooleanProperty enableFiltering = new BooleanProperty("useVariableFiltering", Boolean.valueOf(
            !letAllVariablesPassRB.isSelected()));
      // Filtering is stored as the inverse of the let-all option. For example, with let-all
      // selected, useVariableFiltering is saved as false.
      wfConnectorSettings.setProperty(enableFiltering);
   }
}
