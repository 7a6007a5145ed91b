/*
 * Imports system diagrams by reusing the business process importer, but builds workflows of type
 * "systemdiagram" from the model's system diagram list. Only data objects are accepted. Comments
 * become comment modules, and buffers and physical resources both become "sdExtSystem" modules.
 */
package com.velnonex.ibis.server.utils.bonapart;

import com.velnonex.ibis.server.utils.bonapart.model.BaseBonapartModelNode;
import com.velnonex.ibis.server.utils.bonapart.model.BaseScenario;
import com.velnonex.ibis.server.utils.bonapart.model.BonapartDataObject;
import com.velnonex.ibis.server.utils.bonapart.model.BonapartModel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.List;

public class BonapartSystemDiagramImporter extends BonapartBusinessProcessDiagramImporter {
  public BonapartSystemDiagramImporter(BonapartModel model, WizardProtocol protocol) {
    super(model, protocol);
  }

  public I_WorkflowModule createModule(I_Workflow workflow, BaseBonapartModelNode modelNode)
    throws VelnonexException {
    if (modelNode instanceof BonapartDataObject) {
      BonapartDataObject dataObject = (BonapartDataObject)modelNode;
      
      if (dataObject.isComment()) {
        return createCommentModule(workflow, dataObject);
      } else if (dataObject.isBuffer()) {
        return createSystemDiagramExternalSystem(workflow, dataObject);
      } else if (dataObject.isPhysicalResource()) {
        return createSystemDiagramExternalSystem(workflow, dataObject);
      }
    }
    
    // This override does not call super.createModule. Activities, entry points, exit points and
    // any other node type are therefore rejected here with a VelnonexException.
    throw new VelnonexException("Unsupported system diagram module type [" + modelNode.getType() + "]!");
  }

  private I_WorkflowModule createSystemDiagramExternalSystem(I_Workflow workflow, BonapartDataObject dataObject) {
    return createModule(workflow, "sdExtSystem", dataObject);
  }

  protected I_Workflow createWorkflow(BaseScenario scenario) {
    I_Workflow workflow = super.createWorkflow(scenario);
    // The workflow type is set after the inherited creation, so it replaces whatever type the
    // business process importer assigned.
    workflow.setType("systemdiagram");
    return workflow;
  }

  protected List<? extends BaseScenario> getScenarioList() {
    return getModel().getSystemDiagrams();
  }
}
