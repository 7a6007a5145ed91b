/*
 * Turns the model's organigram scenarios into workflows of type "organigram", with one module per
 * organigram unit and transitions built from each unit's transition references. getScenarioList
 * supplies the scenarios, and getReferences supplies each scenario's units. createModule maps each
 * unit kind to a module type string. importTransitions then links the created modules by looking
 * each unit's references up in a map from reference to module ID. Nodes that are not organigram
 * units, and units of no known kind, are rejected with a VelnonexException.
 */
package com.velnonex.ibis.server.utils.bonapart;

import com.velnonex.ibis.server.utils.bonapart.model.BaseBonapartModelNode;
import com.velnonex.ibis.server.utils.bonapart.model.BaseScenario;
import com.velnonex.ibis.server.utils.bonapart.model.BonapartModel;
import com.velnonex.ibis.server.utils.bonapart.model.BonapartOrganigramUnit;
import com.velnonex.ibis.server.utils.bonapart.model.BonapartRelation;
import com.velnonex.ibis.server.utils.bonapart.model.OrganigramScenario;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class BonapartOrganigramImporter extends BaseBonapartDiagramImporter {
  private static final IBISTracer Tracer = IBISTracer.getTracer(BonapartOrganigramImporter.class);
  
  public BonapartOrganigramImporter(BonapartModel model, WizardProtocol protocol) {
    super(model, protocol);
  }
  
  public I_WorkflowModule createModule(I_Workflow workflow, BaseBonapartModelNode modelNode)
    throws VelnonexException {
    // The kind checks run in order and the first match wins. A comment unit therefore becomes a
    // comment module even if another check would also match. Persons and positions both become
    // "orgPerson" modules.
    if (modelNode instanceof BonapartOrganigramUnit) {
      BonapartOrganigramUnit orgUnit = (BonapartOrganigramUnit)modelNode;
      
      if (orgUnit.isComment()) {
        return createCommentModule(workflow, orgUnit);
      } else if (orgUnit.isOrgUnit()) {
        return createOrganigramUnit(workflow, orgUnit);
      } else if (orgUnit.isManager()) {
        return createOrganigramChief(workflow, orgUnit);
      } else if (orgUnit.isPerson()) {
        return createOrganigramPerson(workflow, orgUnit);
      } else if (orgUnit.isPosition()) {
        return createOrganigramPerson(workflow, orgUnit);
      }
    }
    
    // This is reached for any node that is not a BonapartOrganigramUnit and for units matching
    // none of the checks. getType returns "" when the type attribute is missing, so the message
    // can show empty brackets.
    throw new VelnonexException("Unsupported organigram module type [" + modelNode.getType() + "]!");
  }

  protected I_Workflow createWorkflow(BaseScenario scenario) {
    I_Workflow workflow = super.createWorkflow(scenario);
    // The type is set after the inherited creation, so it replaces whatever type the base importer
    // gave the workflow.
    workflow.setType("organigram");
    return workflow;
  }
  
  public I_WorkflowTransition createTransition(I_Workflow workflow, 
                                               I_WorkflowModule sourceModule, 
                                               I_WorkflowModule targetModule, 
                                               BonapartRelation bonapartTransition)
  throws VelnonexException {
    // The relation argument is not used, so every organigram transition is created the same way
    // whatever the relation holds.
    return createTransition(workflow, sourceModule, targetModule);
  }

  public List<? extends BaseBonapartModelNode> getReferences(BaseScenario scenario) throws VelnonexException {
    if (scenario instanceof OrganigramScenario) {
      return getModel().getOrganigramUnits((OrganigramScenario)scenario);
    } else {
      // Any scenario that is not an OrganigramScenario yields an empty list, so no modules are
      // imported for it.
      return new Vector<BaseBonapartModelNode>(0);
    }
  }

  protected List<? extends BaseScenario> getScenarioList() {
    return getModel().getOrganigrams();
  }

  private I_WorkflowModule createOrganigramPerson(I_Workflow workflow, BonapartOrganigramUnit orgUnit) {
    return createModule(workflow, "orgPerson", orgUnit);
  }
  
  private I_WorkflowModule createOrganigramChief(I_Workflow workflow, BonapartOrganigramUnit orgUnit) {
    return createModule(workflow, "orgChiefRole", orgUnit);
  }
  
  private I_WorkflowModule createOrganigramUnit(I_Workflow workflow, BonapartOrganigramUnit orgUnit) {
    return createModule(workflow, "orgUnit", orgUnit);
  }

  protected void importTransitions(I_Workflow workflow, 
                                   BaseBonapartModelNode referenceNode,
                                   Hashtable<String, String> moduleMap)
  throws VelnonexException {
    // The cast assumes reference nodes come from getReferences, which returns organigram units.
    // Any other node type here throws ClassCastException.
    BonapartOrganigramUnit orgUnit = (BonapartOrganigramUnit)referenceNode;
    List<String> referenceList = orgUnit.getTransitionReferences();
    
    for(String reference : referenceList) {
      // moduleMap maps a reference string to a created module's ID. A reference whose target has
      // no module is skipped and only logged at debug level, so import continues.
      if(moduleMap.containsKey(reference)) {
        // The source is looked up again on each pass through the loop, using the module ID stored
        // on the unit through setModuleID.
        I_WorkflowModule sourceModule = workflow.getModuleById(referenceNode.getModuleID());
        I_WorkflowModule targetModule = workflow.getModuleById(moduleMap.get(reference));
        workflow.addTransition(null, sourceModule, targetModule);
      } else {
        if(Tracer.isDebugEnabled()) Tracer.debug("importTransitions(): no transition found [uuid: " + reference + "].");
      }
    }
  }
}
