/*
 * Builds a dialog that lists the variables of a linked workflow in two checkbox lists, one for its
 * input variables and one for its output variables, so the user can pick which to adopt into the
 * own workflow. The constructor first lays out the panes. It then sorts the linked definitions by
 * name and classifies each one against the current assignments, which decides whether its checkbox
 * starts ticked and which hint it shows. Each list maps a checkbox's text, the variable name, back
 * to its entry, and the cell renderer draws the name, hint and comment from that entry. Callers
 * read the ticked definitions back through the two getters.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.list.buttons.AbstractButtonList;
import com.velnonex.ibis.configuration.ui.list.buttons.CheckBoxList;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.WFCInOutVariableMappingsSupport;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsListCellRenderer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A dialog in which the user can select variables that should be added to the list
 * of available variables.
 *
 */
class AdoptLinkedWorkflowVariablesDialog extends AbstractFrame {

  /**
   * Supplies the current assignments, the connector mapping settings and the own workflow's
   * variables, which are read both while filling the lists and while laying them out.
   */
  private final AssignmentParams assignmentParams;

  /**
   * Created in createInputPane and null until then, so filling, focusing and the getters all
   * depend on the layout having been built.
   */
  private VariableCheckBoxList wfInputVariablesCheckBoxList;

  /**
   * Created even for an asynchronous connector; in that case it stays empty and is never added to
   * the layout.
   */
  private VariableCheckBoxList wfOutputVariablesCheckBoxList;

  public AdoptLinkedWorkflowVariablesDialog( final Frame owner,
                                             final WorkflowVariableDefinitions linkedWorkflowVariableDefinitions,
                                             final AssignmentParams assignmentParams )
  {
    super( owner, true );

    this.assignmentParams = assignmentParams;

    setIconImage( BasePanel.myIBISConfigurationSuite.getIconImage() );

    buildDialog();

    /*
     * Note: buildDialog() has to be executed before fillVariablesLists() is done
     * because the lists are created in buildDialog().
     */
    fillVariablesLists( linkedWorkflowVariableDefinitions, assignmentParams );
  }

  /**
   * Adds every variable of the list of workflow variable definitions either to the
   * one or the other variables lists.
   *
   * @param linkedWorkflowVariableDefinitions The list of workflow variable definitions.
   */
  private void fillVariablesLists( final WorkflowVariableDefinitions linkedWorkflowVariableDefinitions,
                                   final AssignmentParams assignmentParams )
  {
    // Each linked variable is compared with these assignments to see how it is mapped so far.
    final List<I_SingleAssignment> assignmentList = assignmentParams.getAssignments().getAssignmentList();
    final List<VariableDefinition> variableDefinitionsList = linkedWorkflowVariableDefinitions.getVariableDefinitionsList();
    // Sorting happens before any entry is added, so each list is filled in case-insensitive name
    // order. The sort works on the list object returned by the getter.
    variableDefinitionsList.sort( VariableDefinition.CASE_INSENSITIVE_ORDER );
    for( final VariableDefinition variableDefinition : variableDefinitionsList ) {
      // Definitions of any other type are skipped. A variable that is both an input and an output
      // variable gets an entry in each list.
      if( variableDefinition instanceof final WorkflowVariableDefinition wfVarDef ) {
        if( wfVarDef.isInputVariable() ) {
          addEntryForInputVariable( assignmentList, wfVarDef );
        }
        // Output variables are not offered for an asynchronous connector, which matches
        // createInputPane showing only the input list in that case.
        if( !assignmentParams.getWfcMappingParams().isAsyncWfConnector() && wfVarDef.isOutputVariable() ) {
          addEntryForOutputVariable( assignmentList, wfVarDef );
        }
      }
    }
  }

  /**
   * Adds an entry for the given workflow output variable definition to the
   * checkboxes list of output variables.
   *
   * @param assignmentList The actual assignments.
   * @param wfVarDef The workflow output variable definition to add.
   */
  private void addEntryForOutputVariable( final List<I_SingleAssignment> assignmentList,
                                          final WorkflowVariableDefinition wfVarDef )
  {
    // If the output variable has no assignment yet, it gets no entry at all.
    final I_SingleAssignment existingAssignmentForLinkedWFOutputVar = WFCInOutVariableMappingsSupport.getExistingAssignmentForLinkedWFOutputVar( wfVarDef, assignmentList );
    if( existingAssignmentForLinkedWFOutputVar==null ) {
      // expected case for above: No assignment for such variable found -> do nothing here
      return;
    }

    boolean shouldSelectEntry = false;
    String additionalTextKey = "";

    // A target of nothing, or a variable target that is unset or still the placeholder, starts
    // ticked with no hint key. A target with the variable's own name gets the already-assigned
    // hint. Any other target stays unticked with the different-target hint. For example, output
    // "result" mapped to variable "total" falls to the last branch.
    if( wfOutputVarMappingHasTargetNothing( wfVarDef, existingAssignmentForLinkedWFOutputVar ) ) {
      shouldSelectEntry = true;
    }
    else if( wfOutputVarMappingHasTargetSameNameVar( wfVarDef, existingAssignmentForLinkedWFOutputVar ) ) {
      additionalTextKey = "ModuleDataAssignments.Edit.Dialog.WFCVarMapping.AdoptVariablesDialog.Hint.AlreadyAssigned";
    }
    else {
      additionalTextKey = "ModuleDataAssignments.Edit.Dialog.WFCVarMapping.AdoptVariablesDialog.Hint.AlreadyDifferentTarget";
    }

    // Entries whose name is not yet in the own workflow carry a copy marked as new, so adopting
    // them yields a new definition and leaves the linked definition unchanged.
    final WorkflowVariableDefinition wfVarDefToUse = addNewAttributeIfVariableNotInOwnWF( wfVarDef );
    wfOutputVariablesCheckBoxList.addListEntry( new VariablesListEntry( wfVarDefToUse, BasePanel.getLangString( additionalTextKey ), shouldSelectEntry ) );
  }

  /**
   * Adds an entry for the given workflow input variable definition to the
   * checkboxes list of input variables.
   *
   * @param assignmentList The actual assignments.
   * @param wfVarDef The workflow input variable definition to add.
   */
  private void addEntryForInputVariable( final List<I_SingleAssignment> assignmentList, final WorkflowVariableDefinition wfVarDef )
  {
    // The predicates below call methods on this assignment directly, so the lookup must return an
    // assignment for every linked input variable.
    final I_SingleAssignment existingAssignmentForLinkedWFInputVar = WFCInOutVariableMappingsSupport.getExistingAssignmentForLinkedWFInputVar( wfVarDef, assignmentList );
    boolean shouldSelectEntry = false;
    String additionalTextKey = "";

    // A source that is the default value, unset, or the placeholder starts ticked; if the own
    // workflow already has that name, the entry is still ticked but shows the already-exists hint.
    // For example, input "customerId" mapped from variable "customerId" is unticked with the
    // already-assigned hint, while a source of "clientNo" gives the different-source hint.
    if( wfInputVarMappingHasSourceUndefinedOrDefault( wfVarDef, existingAssignmentForLinkedWFInputVar ) ) {
      shouldSelectEntry = true;
      if( variableAlreadyExistsInOwnWorkflow( wfVarDef.getName() ) ) {
        additionalTextKey = "ModuleDataAssignments.Edit.Dialog.WFCVarMapping.AdoptVariablesDialog.Hint.VariableAlreadyExists";
      }
    }
    else if( wfInputVarMappingHasSourceSameNameVar( wfVarDef, existingAssignmentForLinkedWFInputVar ) ) {
      additionalTextKey = "ModuleDataAssignments.Edit.Dialog.WFCVarMapping.AdoptVariablesDialog.Hint.AlreadyAssigned";
    }
    else {
      additionalTextKey = "ModuleDataAssignments.Edit.Dialog.WFCVarMapping.AdoptVariablesDialog.Hint.AlreadyDifferentSource";
    }

    final WorkflowVariableDefinition wfVarDefToUse = addNewAttributeIfVariableNotInOwnWF( wfVarDef );
    wfInputVariablesCheckBoxList.addListEntry( new VariablesListEntry( wfVarDefToUse, BasePanel.getLangString( additionalTextKey ), shouldSelectEntry ) );
  }

  /**
   * Does nothing, if a variable with the same name as the given variable definition's one already exists in the own workflow.
   * If such a variable does not yet exist in the own workflow, a copy of the variable definition gets a
   * {@link WorkflowVariableDefinition.NewAttribute}.
   *
   * @param wfVarDef the {@link WorkflowVariableDefinition} of the linked workflow.
   *
   * @return the given variable definition, if the own workflow already contains a variable with the same name;<br>
   *         otherwise a copy of the given variable definition with a new {@link WorkflowVariableDefinition.NewAttribute}.
   */
  private WorkflowVariableDefinition addNewAttributeIfVariableNotInOwnWF( final WorkflowVariableDefinition wfVarDef ) {
    // The attribute is set on a copy so the linked workflow's own definition object is never
    // changed here.
    if( !variableAlreadyExistsInOwnWorkflow( wfVarDef.getName() ) ) {
      final WorkflowVariableDefinition copy = wfVarDef.copy();
      copy.setAttribute( new WorkflowVariableDefinition.NewAttribute() );
      return copy;
    }
    return wfVarDef;
  }

  private boolean variableAlreadyExistsInOwnWorkflow( final String variableName ) {
    // Existence is decided by name alone.
    return assignmentParams.getVariables().containsVariableDefinition( variableName );
  }

  private static boolean wfInputVarMappingHasSourceUndefinedOrDefault( final WorkflowVariableDefinition wfVarDef,
                                                                final I_SingleAssignment existingAssignmentForLinkedWFInputVar )
  {
    // A source of the input variable's default value is treated like no source, so such entries
    // start ticked.
    if( existingAssignmentForLinkedWFInputVar.getFromType() == I_SingleAssignment.From.Type.WORKFLOW_INPUT_VARIABLE_DEFAULT_VALUE ) {
      return true;
    }
    if( existingAssignmentForLinkedWFInputVar.getFromType() == I_SingleAssignment.From.Type.VARIABLE ) {
      final FromVariable from = (FromVariable)existingAssignmentForLinkedWFInputVar.getFrom();
      // The cast relies on a VARIABLE-typed source being a FromVariable. An empty name or the
      // dialog's please-choose text counts as nothing chosen. Any other source type returns false.
      return StringUtil.isNotSet( from.getName() ) || AbstractAssignmentsDialog.getPleaseChooseString().equals( from.getName() );
    }
    return false;
  }

  private static boolean wfInputVarMappingHasSourceSameNameVar( final WorkflowVariableDefinition wfVarDef,
                                                                final I_SingleAssignment existingAssignmentForLinkedWFInputVar )
  {
    if( existingAssignmentForLinkedWFInputVar.getFromType() == I_SingleAssignment.From.Type.VARIABLE ) {
      final FromVariable from = (FromVariable)existingAssignmentForLinkedWFInputVar.getFrom();
      // Uses a case-sensitive comparison, so a source "Amount" for variable "amount" counts as a
      // different source.
      return wfVarDef.getName().equals( from.getName() );
    }
    return false;
  }

  private static boolean wfOutputVarMappingHasTargetNothing( final WorkflowVariableDefinition wfVarDef,
                                                             final I_SingleAssignment existingAssignmentForLinkedWFOutputVar )
  {
    if( existingAssignmentForLinkedWFOutputVar.getToType() == I_SingleAssignment.To.Type.NOTHING ) {
      return true;
    }
    if( existingAssignmentForLinkedWFOutputVar.getToType() == I_SingleAssignment.To.Type.VARIABLE ) {
      final ToVariable to = (ToVariable)existingAssignmentForLinkedWFOutputVar.getTo();
      // Same rule as for input sources: an empty name or the please-choose text counts as no
      // target. Other target types return false.
      return StringUtil.isNotSet( to.getName() ) || AbstractAssignmentsDialog.getPleaseChooseString().equals( to.getName() );
    }
    return false;
  }

  private static boolean wfOutputVarMappingHasTargetSameNameVar( final WorkflowVariableDefinition wfVarDef,
                                                                 final I_SingleAssignment existingAssignmentForLinkedWFOutputVar )
  {
    if( existingAssignmentForLinkedWFOutputVar.getToType() == I_SingleAssignment.To.Type.NOTHING ) {
      return true;
    }
    if( existingAssignmentForLinkedWFOutputVar.getToType() == I_SingleAssignment.To.Type.VARIABLE ) {
      final ToVariable to = (ToVariable)existingAssignmentForLinkedWFOutputVar.getTo();
      // Uses a case-sensitive comparison between the variable name and the target name.
      return wfVarDef.getName().equals( to.getName() );
    }
    return false;
  }

  /**
   * Gets all variables selected by the user that should be added to the list
   * of workflows input variables.
   *
   * @return The variables selected that should be added as new variables to the list of available variables.
   */
  public List<WorkflowVariableDefinition> getSelectedInputVariables() {
    // Returns definitions only for ticked boxes, in the order getSelectedButtonTexts yields them.
    // Names new to the own workflow come back as the copies carrying the new attribute.
    return wfInputVariablesCheckBoxList.getSelectedVariables();
  }

  /**
   * Gets all variables selected by the user that should be added to the list
   * of workflows output variables.
   *
   * @return The variables selected that should be added as new variables to the list of available variables.
   */
  public List<WorkflowVariableDefinition> getSelectedOutputVariables() {
    // Always empty for an asynchronous connector, because no output entries are added then.
    return wfOutputVariablesCheckBoxList.getSelectedVariables();
  }

  @Override
  protected String getDialogTitle() {
    return BasePanel.getLangString( "ModuleDataAssignments.Edit.Dialog.WFCVarMapping.AdoptVariablesDialog.Title" );
  }

  @Override
  protected String getDialogDescription() {
    return BasePanel.getLangString( "ModuleDataAssignments.Edit.Dialog.WFCVarMapping.AdoptVariablesDialog.Description" );
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    // The input list exists in both layouts, so it can always take the first focus.
    return wfInputVariablesCheckBoxList;
  }

  @Override
  protected JComponent createInputPane() {
    final JPanel mainPanel = new JPanel( new BorderLayout() );
    mainPanel.setBorder( INPUT_PANE_BORDER );

    wfInputVariablesCheckBoxList = new VariableCheckBoxList();
    wfOutputVariablesCheckBoxList = new VariableCheckBoxList();

    final JPanel titledInputVarsPanel = createTitledPanel( wfInputVariablesCheckBoxList,
                                                           "ModuleDataAssignments.Edit.Dialog.WFCVarMapping.AdoptVariablesDialog.InputVariables" );
    final JPanel titledOutputVarsPanel = createTitledPanel( wfOutputVariablesCheckBoxList,
                                                            "ModuleDataAssignments.Edit.Dialog.WFCVarMapping.AdoptVariablesDialog.OutputVariables" );
    // For an asynchronous connector only the input panel is added. The output panel is still built
    // but never shown.
    if( assignmentParams.getWfcMappingParams().isAsyncWfConnector() ) {
      mainPanel.add( titledInputVarsPanel, BorderLayout.CENTER );
    }
    else {
      final JSplitPane mainSplitPane = (JSplitPane)IBISComponentFactory.createVerticalSplitPane( titledInputVarsPanel,
                                                                                                 titledOutputVarsPanel )
                                                                       .withName( "Main" );
      mainSplitPane.setBorder( BorderFactory.createEmptyBorder() );
      // A resize weight of 0.6 gives the split's top component 60% of any extra height when the
      // dialog is resized.
      mainSplitPane.setResizeWeight( 0.6 );
      mainPanel.add( mainSplitPane, BorderLayout.CENTER );
    }
    return mainPanel;
  }

  /**
   * The parameter receives either list, despite its name.
   */
  private JPanel createTitledPanel( final VariableCheckBoxList wfInputVariablesCheckBoxList, final String titleLangKey ) {
    final DialogGroupPanel panel = new DialogGroupPanel( BasePanel.getLangString( titleLangKey ), new BorderLayout() );
    panel.add( new ListDecorator( wfInputVariablesCheckBoxList ), BorderLayout.CENTER );
    return panel;
  }

  @Override
  protected boolean validateDialog() {
    // No rule applies to the selection, so ticking nothing is accepted and the getters then return
    // empty lists.
    return true;
  }

  /**
   * This is a {@link CheckBoxList} of {@link VariablesListEntry}s.
   */
  private static class VariableCheckBoxList extends CheckBoxList {

    /**
     * Keyed by variable name, which is also the checkbox text. A later entry with the same name
     * replaces the earlier one in this map.
     */
    private final Map<String, VariablesListEntry> checkBoxNameToListEntryMap;

    public VariableCheckBoxList() {
      super();
      checkBoxNameToListEntryMap = new HashMap<>();
    }

    public void addListEntry( final VariablesListEntry variablesListEntry ) {
      // The checkbox text and the map key are the same string, which lets the renderer and
      // getSelectedVariables find the entry behind each checkbox.
      addButton( variablesListEntry.getKey(), variablesListEntry.isDefaultSelected() );
      checkBoxNameToListEntryMap.put( variablesListEntry.getKey(), variablesListEntry );
    }

    public List<WorkflowVariableDefinition> getSelectedVariables() {
      final List<WorkflowVariableDefinition> selectedVariables = new ArrayList<>();
      for( final String selectedButtonText : getSelectedButtonTexts() ) {
        // Each selected text was registered as a key in addListEntry, so this lookup finds its
        // entry.
        final VariablesListEntry variablesListEntry = getVariablesListEntry( selectedButtonText );
        selectedVariables.add( variablesListEntry.getVariableDefinition() );
      }
      return selectedVariables;
    }

    private VariablesListEntry getVariablesListEntry( final String entryKeyAndButtonText ) {
      return checkBoxNameToListEntryMap.get( entryKeyAndButtonText );
    }

    @Override
    public ListCellRenderer getCellRenderer() {
      // Each call builds a new renderer around a blank checkbox from createButton, which the base
      // renderer uses as its template.
      return new VariablesCheckBoxListCellRenderer( createButton( "" ) );
    }

  }

  private static class VariablesCheckBoxListCellRenderer extends AbstractButtonList.ButtonListCellRenderer<IBISJCheckBox> {

    /**
     * A one-pixel empty border is used for unselected cells, while selected cells get the
     * look-and-feel focus highlight.
     */
    private final Border noFocusBorder;
    private final JLabel variableNameLabel;
    private final JLabel additionalTextLabel;
    private final JLabel commentTextLabel;
    private final JPanel panelWithButtonAndLabel;

    public VariablesCheckBoxListCellRenderer( final IBISJCheckBox button ) {
      super( button );
      noFocusBorder = new EmptyBorder( 1, 1, 1, 1 );
      variableNameLabel = new JLabel();
      additionalTextLabel = new JLabel();
      // Places the comment's tooltip 150 pixels right of and 50 pixels above the label's origin,
      // in the label's own coordinates.
      commentTextLabel = new JLabel() {
        @Override
        public Point getToolTipLocation( MouseEvent e ) {
          return new Point( 150, -50 );
        }
      };
      additionalTextLabel.setFont( additionalTextLabel.getFont().deriveFont( Font.ITALIC ) );
      commentTextLabel.setFont( commentTextLabel.getFont().deriveFont( Font.ITALIC ) );
      // This single panel is built once and returned for every cell, so
      // getListCellRendererComponent must reset every property that differs between rows on each
      // call.
      panelWithButtonAndLabel = DialogPanel.createBoxLayoutPanel( 10, new Component[]{ button, variableNameLabel, additionalTextLabel, commentTextLabel } );
    }

    @Override
    public Component getListCellRendererComponent( final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus ) {
      final IBISJCheckBox button = (IBISJCheckBox)super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
      // The variable name is drawn by variableNameLabel, so the checkbox text is blanked to keep
      // the name from showing twice.
      button.setText( "" );

      // The list's value is the checkbox added for the entry, and its text is the variable name
      // used as the map key.
      final String checkBoxName = ((IBISJCheckBox)value).getText();
      // The cast means this renderer works only inside a VariableCheckBoxList.
      final VariablesListEntry variablesListEntry = ((VariableCheckBoxList)list).getVariablesListEntry( checkBoxName );
      final WorkflowVariableDefinition variableDefinition = variablesListEntry.getVariableDefinition();
      VariableDefinitionsListCellRenderer.updateVariableNameLabel( variableNameLabel, variableDefinition, isSelected );
      // Three leading spaces separate the hint from the name label.
      additionalTextLabel.setText( "   " + variablesListEntry.getAdditionalText() );
      // Visibility is set in both branches because the shared label would otherwise keep the state
      // left by the previous row.
      if( StringUtil.isNotSet( variableDefinition.getComment() ) ) {
        commentTextLabel.setVisible( false );
      }
      else {
        commentTextLabel.setVisible( true );
        commentTextLabel.setText( " " + variableDefinition.getComment() );
        commentTextLabel.setToolTipText( variableDefinition.getComment() );
        commentTextLabel.setBackground( Color.gray );
      }
      // Colours and border follow the list's selection state, so the selected row matches the rest
      // of the list's styling.
      panelWithButtonAndLabel.setBackground( isSelected ? list.getSelectionBackground() : list.getBackground() );
      panelWithButtonAndLabel.setForeground( isSelected ? list.getSelectionForeground() : list.getForeground() );
      panelWithButtonAndLabel.setBorder( isSelected ? UIManager.getBorder( "List.focusCellHighlightBorder" ) : noFocusBorder );

      return panelWithButtonAndLabel;
    }
  }

  /**
   * Pairs a definition with its hint text and its initial tick state. It is fixed once built.
   */
  private static class VariablesListEntry {

    private final WorkflowVariableDefinition variableDefinition;
    private final String additionalText;
    private final boolean defaultSelected;

    public VariablesListEntry( final WorkflowVariableDefinition variableDefinition, final String additionalText, final boolean defaultSelected ) {
      this.variableDefinition = variableDefinition;
      this.additionalText = additionalText;
      this.defaultSelected = defaultSelected;
    }

    public String getKey() {
      // The name doubles as checkbox text and map key, so two entries with the same name in one
      // list collide.
      return variableDefinition.getName();
    }

    public WorkflowVariableDefinition getVariableDefinition() {
      return variableDefinition;
    }

    public String getAdditionalText() {
      return additionalText;
    }

    public boolean isDefaultSelected() {
      return defaultSelected;
    }

  }

}
