/*
 * Builds the editor panel for one data assignment by choosing which source and target type panels
 * the inherited type selectors offer. The constructor sets the partner link, BPM rule and
 * Assign-module flags from the assignment parameters and the existing assignments, then calls
 * buildPanel; the panel factories below read those flags. When the parameters carry WFC mapping
 * data, an EditAssignmentPanelWFCInOutVarMappingsSupport helper supplies the on-demand panels and
 * adjusts the selectors before each assignment is shown, and this class adds a validation rule for
 * workflow input variable targets. Otherwise the optional output data stream target is offered on
 * demand.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.dialogs.EditAssignmentsDialog;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.AssignmentSourcePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.FromBpmRulePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.FromExpressionPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.FromInputDataStreamPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.FromModulePropertyPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.FromNullValuePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.FromOutputDataStreamPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.FromPartnerLinkPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.FromStaticValuePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.FromVariablePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.FromXsltPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.AssignmentTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.ToInputDataStreamPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.ToModulePropertyPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.ToOutputDataStreamPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.ToPartnerLinkPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.ToVariablePanel;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;

public class EditAssignmentPanel extends AbstractAssignmentPanel
{
   private static final long serialVersionUID = 1L;
   //always enabled in EL mode, otherwise only if the workflow has partner links or an assignment uses one
   public boolean enablePartnerLinkAssigns;
   //BPM Rules as source are disabled for EL mode unless an existing assignment already uses them. It gets initialized in constructor.
   public boolean enableBpmRuleSource;
   /**
    * Indicates whether the current plugin is the "native" Assign
    * Plugin or another plugin like BPM Rules utilizing a custom
    * designer inside the generic ModuleDataAssignments GUI.
    */
   public boolean isAssignModule;

   /**
    * Null unless the assignment parameters carry WFC mapping params; each override below that uses
    * it checks for null and falls back to the superclass behaviour.
    */
   private final EditAssignmentPanelWFCInOutVarMappingsSupport wfcInOutVariableMappingsSupport;

   /**
    * Created once and reused: addOptionalOutputPanel and removeOptionalOutputPanel add and remove
    * this same instance in the target selector, and it is listed among the on-demand targets when
    * there is no WFC support.
    */
   public final ToOutputDataStreamPanel optionalToOutputDataStreamPanel;

   public EditAssignmentPanel(EditAssignmentsDialog parentDialog, AssignmentParams assignmentParams)
   {
      super(parentDialog, assignmentParams);

      // Assigned only after super(...) returns, so any overridden method that the superclass
      // constructor calls still sees this field and optionalToOutputDataStreamPanel as null.
      wfcInOutVariableMappingsSupport = assignmentParams.getWfcMappingParams() != null ?
               new EditAssignmentPanelWFCInOutVarMappingsSupport(this) : null;

      optionalToOutputDataStreamPanel = new ToOutputDataStreamPanel(this);

      // Exact, case-sensitive comparison; a null plugin name gives false rather than an exception.
      isAssignModule = "Assign".equals(assignmentParams.getPluginName());
      // In this class isElMode() returns false, so the flag starts true only when the workflow
      // defines at least one partner link.
      enablePartnerLinkAssigns = isElMode() || !assignmentParams.getWorkflow().getPartnerLinks().getPartnerLinks().isEmpty();
      enableBpmRuleSource = !isElMode() && CurrentUser.canUsePlugin("BPM Rules");

      //existing assignments that already use these types keep them available
      for(I_SingleAssignment assign: assignmentParams.getAssignments().getAssignmentList())
      {
         // For example, a workflow with no partner links whose assignment list holds one
         // assignment reading from a partner link still gets both partner link panels, so that
         // assignment can still be shown and edited.
         if(assign.getFromType() == I_SingleAssignment.From.Type.PARTNERLINK || assign.getToType() == I_SingleAssignment.To.Type.PARTNERLINK)
         {
            enablePartnerLinkAssigns = true;
         }
         if(assign.getFromType() == I_SingleAssignment.From.Type.BUSINESS_RULE)
         {
            enableBpmRuleSource = true;
         }
      }

      enableIgnoreUninitializedSrcVarComboBox(!isElMode());

      // Called last, once every flag read by createDefaultSrcPanels and createDefaultTargetPanels
      // has its final value.
      buildPanel();
   }


   @Override
   protected void doBeforePanelChangeInShowAssignment(){
      // Without WFC mapping data there is nothing to adjust before the displayed assignment
      // changes.
      if(wfcInOutVariableMappingsSupport != null){
         wfcInOutVariableMappingsSupport.doBeforePanelChangeInShowAssignment();
      }
   }

   @Override
   protected List<AssignmentSourcePanel> createDefaultSrcPanels(){
      // Panels are offered in the order they are added. With isElMode() false, as here, and both
      // optional flags true, the list has ten entries: input stream, output stream, module
      // property, variable, static value, expression, XSLT, partner link, BPM rule and null value;
      // each false flag drops one entry.
      List<AssignmentSourcePanel> panels = new ArrayList<AssignmentSourcePanel>();
      if (!isElMode()){
         panels.add(new FromInputDataStreamPanel(this));
         panels.add(new FromOutputDataStreamPanel(this));
         panels.add(new FromModulePropertyPanel(this));
      }
      // In EL mode the variable, static value, expression and XSLT sources are kept only for the
      // Assign plugin.
      if (!isElMode() || isAssignModule){
         panels.add(new FromVariablePanel(this));
         panels.add(new FromStaticValuePanel(this));
         panels.add(new FromExpressionPanel(this));
         panels.add(new FromXsltPanel(this));
      }
      if (enablePartnerLinkAssigns){
         panels.add(new FromPartnerLinkPanel(this));
      }
      if (enableBpmRuleSource){
         panels.add(new FromBpmRulePanel(this));
      }
      if (!isElMode()){
         panels.add(new FromNullValuePanel(this));
      }

      return panels;
   }

   @Override
   protected Collection<AssignmentSourcePanel> createSrcPanelsShownOnDemand(){
      // In WFC mapping mode the on-demand sources are the workflow output variable and input
      // variable default value panels instead of the superclass set.
      if(wfcInOutVariableMappingsSupport != null){
         return wfcInOutVariableMappingsSupport.createSrcPanelsShownOnDemand();
      } else {
         return super.createSrcPanelsShownOnDemand();
      }
   }

   @Override
   protected void addOptionalOutputPanel()
   {
      //false does not make the output panel the selected entry
      targetTypeSelector.addComboBoxEntry(optionalToOutputDataStreamPanel, false);
   }

   @Override
   protected void removeOptionalOutputPanel()
   {
      targetTypeSelector.removeComboBoxEntry(optionalToOutputDataStreamPanel);
   }

   @Override
   protected List<AssignmentTargetPanel> createDefaultTargetPanels(){
      // The variable target is always present; the support class looks up the VARIABLE target
      // panel and casts it to ToVariablePanel.
      List<AssignmentTargetPanel> panels = new ArrayList<AssignmentTargetPanel>();
      panels.add(new ToVariablePanel(this));
      if(!isElMode()){
         panels.add(new ToModulePropertyPanel(this));
      }
      if (! isElMode()){
         panels.add(new ToInputDataStreamPanel(this));
      }
      if (enablePartnerLinkAssigns){
         panels.add(new ToPartnerLinkPanel(this));
      }

      return panels;
   }

   @Override
   protected Collection<AssignmentTargetPanel> createTargetPanelsShownOnDemand() {
      // The WFC branch replaces the superclass set rather than extending it, so the optional
      // output stream target is not offered on demand there.
      if(wfcInOutVariableMappingsSupport != null){
         return wfcInOutVariableMappingsSupport.createTargetPanelsShownOnDemand();
      } else if (null != optionalToOutputDataStreamPanel){
         // Copies the superclass collection into a new list, so the append changes only the copy.
         ArrayList<AssignmentTargetPanel> optionalOutStreamPanel = new ArrayList<AssignmentTargetPanel>(super.createTargetPanelsShownOnDemand());
         optionalOutStreamPanel.add(optionalToOutputDataStreamPanel);
         return optionalOutStreamPanel;
      } else {
         return super.createTargetPanelsShownOnDemand();
      }
   }

   public Vector<String> getPartnerLinkNames()
   {
      // Keeps the source order. The Vector is sized for every link, but links with neither an
      // invoked nor a provided endpoint are left out, so the result may be shorter or empty.
      List<WorkflowPartnerLink> pLinks = getAssignmentParams().getWorkflow().getPartnerLinks().getPartnerLinks();
      Vector<String> plNames = new Vector<String>(pLinks.size());
      for (WorkflowPartnerLink partnerLink: pLinks)
      {
         //partner links without endpoints are skipped
         if (!partnerLink.hasInvokedEndpoint() && !partnerLink.hasProvidedEndpoint())
         {
            continue;
         }
         plNames.add(partnerLink.getName());
      }
      return plNames;
   }

   /**
    * Returns the partner link names where the link has an invoked endpoint.
    *
    * @return partner link names with invoked endpoints
    */
   public Vector<String> getInvokedEndpointPartnerLinkNames()
   {
      // Unlike getPartnerLinkNames, filtering is left to getPartnerLinksWithInvokedEndpoint, and
      // every link it returns is included.
      List<WorkflowPartnerLink> pLinksWithInvokedEndpoint = getAssignmentParams().getWorkflow().getPartnerLinks().getPartnerLinksWithInvokedEndpoint();
      Vector<String> plNames = new Vector<String>(pLinksWithInvokedEndpoint.size());
      for (WorkflowPartnerLink partnerLink : pLinksWithInvokedEndpoint) {
         plNames.add(partnerLink.getName());
      }
      return plNames;
   }

   public boolean isElMode(){
      // Fixed at false here; the constructor and the panel factories branch on this value.
      return false;
   }

   @Override
   public boolean isNoDataStreamUsageMode() {
      return false;
   }

   public QName getVariableType(String variableName)
   {
      // Returns null when no definition exists for the name, so callers must handle a missing
      // type.
      QName type = null;
      if (getAssignmentParams().getVariables().containsVariableDefinition(variableName))
      {
         type = getAssignmentParams().getVariables().getVariableDefinition(variableName).getVariableType().getTypeName();
      }
      return type;
   }

   @Override
   public ValidationError getValidationError(){
      // Rejects a workflow input variable target fed from a null value or an output data stream,
      // the same two sources the support class removes from the source selector for such targets;
      // the error is reported against the source side.
      if(wfcInOutVariableMappingsSupport != null
            && isTargetPanelActive(I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE)
            && (isSrcPanelActive(I_SingleAssignment.From.Type.NULL_VALUE) || isSrcPanelActive(I_SingleAssignment.From.Type.OUTPUT_DATASTREAM))){
         String errorMessage = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.TargetWFInputVarWrongSource");
         return new ValidationError(ValidationError.Origin.SOURCE, errorMessage);
      } else {
         return super.getValidationError();
      }
   }

   /**
    * Package-private so the WFC support class in this package can relabel the checkbox and enable
    * or disable it.
    */
   IBISJCheckBox getIgnoreMissingFromValueCB(){
      return ignoreMissingFromValueCB;
   }

}
