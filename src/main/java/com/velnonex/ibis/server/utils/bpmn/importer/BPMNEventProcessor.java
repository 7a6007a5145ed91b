/*
 * Converts BPMN event elements into workflow modules. Start events become StartEvent modules, end
 * events become StopEvent modules, and intermediate catch, boundary and intermediate throw events
 * become IntermediateEvent modules. createModule picks a builder by element class. Each builder
 * creates the module, sets its name and parent, records the event's data associations in the
 * session, and fills a MapProperty that createModule attaches at the end. validate only checks the
 * stored trigger and result types for executable sessions. addBoundaryModuleParents must run once
 * all modules exist, because it reparents boundary events using ids recorded during creation.
 */
package com.velnonex.ibis.server.utils.bpmn.importer;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.model.TBoundaryEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TCatchEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TEndEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TEventDefinition;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.server.utils.bpmn.model.TIntermediateCatchEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TIntermediateThrowEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TStartEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TThrowEvent;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * Adds the all types of events elements into ibis workflow module
 */
public class BPMNEventProcessor implements I_BPMNImport {

    private static final IBISTracer Tracer = IBISTracer.getTracer(BPMNEventProcessor.class);

    /**
     * Trigger types that validate accepts for IntermediateEvent modules in an executable session.
     */
    private static final List<String> VALID_INTERMEDIATE_NON_EXECUTABLE =
            Arrays.asList("None", "Timer", "Error");

    /**
     * Creates module of the different event types
     *
     * @param flowElement the flow element
     * @param parentModule the Parent Module
     * @param workflow the Workflow
     * @param bpmnImportSession the session
     */
    @Override
    public I_WorkflowModule createModule(TFlowElement flowElement, I_WorkflowModule parentModule, I_Workflow workflow,
        BPMNImportSession bpmnImportSession) {

        I_WorkflowModule module = null;
        // A new property object is made on each call and filled by whichever builder runs.
        MapProperty moduleSpecificProperty = BPMNUtils.getMapProperty();

        if (flowElement instanceof TStartEvent) {
            module =
                createStartEventModule((TStartEvent) flowElement, parentModule, workflow, moduleSpecificProperty,
                    bpmnImportSession);
        } else if (flowElement instanceof TEndEvent) {
            module =
                createEndEventModule((TEndEvent) flowElement, parentModule, workflow, moduleSpecificProperty,
                    bpmnImportSession);
        } else if ((flowElement instanceof TIntermediateCatchEvent) || (flowElement instanceof TBoundaryEvent)) {
            module =
                createIntermediateCatchModule((TCatchEvent) flowElement, parentModule, workflow, moduleSpecificProperty,
                    bpmnImportSession);
        } else if (flowElement instanceof TIntermediateThrowEvent) {
            module =
                createIntermediateThrowModule((TThrowEvent) flowElement, parentModule, workflow, moduleSpecificProperty,
                    bpmnImportSession);
        }

        // Any other element type matches no branch, so null is returned and no property is
        // attached.
        if( null != module ) {
            module.getProperties().setProperty(moduleSpecificProperty);
        }
        return module;
    }

  /**
   * Validate Event Module Properties
   *
   * @param module            the module
   * @param bpmnImportSession the bpmnImportSession
   * @throws BPMNException the BPMN Exception
   */
  @Override
  public void validate(I_WorkflowModule module, BPMNImportSession bpmnImportSession) throws BPMNException {
    
    // Non-executable sessions skip every check.
    if (bpmnImportSession.isExecutable()) {

      boolean isValid = true;
      // Both values are read back from the module's own properties, and a value that was never set
      // counts as valid below.
      String triggerType = BPMNUtils.getStringProperty("TriggerType", module);
      String resultType = BPMNUtils.getStringProperty("ResultType", module);

      // Module types outside the three cases keep isValid true and always pass.
      switch (module.getType()) {

        case "StartEvent":
          // Only an unset trigger or None passes, so a Timer start event is invalid.
          isValid = triggerType == null || "None".equals(triggerType);
          break;

        case "IntermediateEvent":
          // For example, Timer passes while Multiple or ParallelMultiple fails.
          isValid = triggerType == null || (VALID_INTERMEDIATE_NON_EXECUTABLE.contains(triggerType));
          break;

        case "StopEvent":
          isValid = resultType == null || "None".equals(resultType);
          break;
      }

      if (!isValid) {
        // An invalid module is handed to throwBPMNExceptionIfInvalidType, and that method decides
        // whether to throw.
        BPMNUtils.throwBPMNExceptionIfInvalidType(bpmnImportSession);
      }
    }
  }

    /**
     * Creates start event element
     *
     * @param startEvent the startEvent
     * @param parentModule the parent module
     * @param workflow the Workflow
     * @param bpmnImportSession the bpmnImportSession
     */
    private I_WorkflowModule createStartEventModule(TStartEvent startEvent, I_WorkflowModule parentModule,
        I_Workflow workflow, MapProperty moduleSpecificProperty, BPMNImportSession bpmnImportSession) {

        I_WorkflowModule module = workflow.createModule(null, "StartEvent");
        // Start events only have output associations. These are recorded under the workflow name,
        // with the event id as owner, for the connection-line pass.
        bpmnImportSession.addDataOutputAssociationFlows(workflow.getName(), startEvent.getDataOutputAssociation(), startEvent.getId());
        module.setName(startEvent.getName());
        module.setParent(parentModule);

        moduleSpecificProperty.setProperty(BPMNUtils.getStringProperty("TriggerType",
            getEventType(startEvent.getEventDefinition(), startEvent.isParallelMultiple())));
        moduleSpecificProperty.setProperty(BPMNUtils.getBooleanProperty("IsInterrupting", startEvent.isIsInterrupting()));
        Tracer.debugf("Created start event element with Id: " + module.getId() + ", name: " + module.getName());
        return module;
    }

    /**
     * Creates intermediate event element
     *
     * @param catchEvent the catchEvent
     * @param parentModule the parent module
     * @param workflow the Workflow
     * @param bpmnImportSession the bpmnImportSession
     */
    private I_WorkflowModule createIntermediateCatchModule(TCatchEvent catchEvent, I_WorkflowModule parentModule,
                                                           I_Workflow workflow, MapProperty moduleSpecificProperty, BPMNImportSession bpmnImportSession) {

      // Catch events use the two-argument getEventType, so isThrow is false and parallel-multiple
      // catch events get ParallelMultiple.
      I_WorkflowModule module = workflow.createModule(null, "IntermediateEvent");
      module.setName(catchEvent.getName());
      module.setParent(parentModule);
        bpmnImportSession.addDataOutputAssociationFlows(workflow.getName(), catchEvent.getDataOutputAssociation(), catchEvent.getId());

        moduleSpecificProperty.setProperty(BPMNUtils.getStringProperty("TriggerType",
            getEventType(catchEvent.getEventDefinition(), catchEvent.isParallelMultiple())));

        if (catchEvent instanceof TBoundaryEvent) {
            moduleSpecificProperty.setProperty(BPMNUtils.getBooleanProperty("CancelActivity", ((TBoundaryEvent) catchEvent).isCancelActivity()));

            QName attachedRef = ((TBoundaryEvent) catchEvent).getAttachedToRef();
            // Only the ids are recorded here, because the attached activity's module may not exist
            // yet. The link is resolved in addBoundaryModuleParents.
            if( attachedRef != null && attachedRef.getLocalPart() != null ) {
              bpmnImportSession.addBoundaryParent(catchEvent.getId(), attachedRef.getLocalPart());
            }
        }

        Tracer.debugf("Created intermediate event  with Id: " + module.getId() + ", name: " + module.getName());
        return module;
    }

    /**
     * Create relationship between the modules for the boundary events
     *
     * @param session the BPMNImportSession
     */
    public void addBoundaryModuleParents(BPMNImportSession session) {
      // Each key is a boundary event id and each value is the id of the element it is attached to.
      // Both must resolve to modules in the session by the time this runs.
      Map<String, String> boundaryParentMap = session.getBoundaryParents();

      if( boundaryParentMap != null && !boundaryParentMap.isEmpty() ) {
        for( Map.Entry<String, String> boundaryEntry : boundaryParentMap.entrySet() ) {
          session.getModule(boundaryEntry.getKey()).setParent(session.getModule(boundaryEntry.getValue()));
        }
      }
    }

    /**
     * Creates intermediate throw event element
     *
     * @param throwEvent the throwEvent
     * @param parentModule the parent module
     * @param workflow the Workflow
     * @param bpmnImportSession the bpmnImportSession
     */
    private I_WorkflowModule createIntermediateThrowModule(TThrowEvent throwEvent, I_WorkflowModule parentModule,
        I_Workflow workflow, MapProperty moduleSpecificProperty, BPMNImportSession bpmnImportSession) {

        I_WorkflowModule module = workflow.createModule(null, "IntermediateEvent");
        // Throw and end events only carry input associations, unlike start and catch events, which
        // record output associations.
        bpmnImportSession.addDataInputAssociationFlows(workflow.getName(), throwEvent.getDataInputAssociation(), throwEvent.getId());
        module.setName(throwEvent.getName());
        module.setParent(parentModule);

        // isThrow is true and parallel-multiple is false, so throw events never get
        // ParallelMultiple, and a single definition is named through getElementThrowType.
        moduleSpecificProperty.setProperty(BPMNUtils.getStringProperty("TriggerType",
            getEventType(throwEvent.getEventDefinition(), Boolean.TRUE, Boolean.FALSE)));
        Tracer.debugf("Created intermediate event  with Id: " + module.getId() + ", name: " + module.getName());

        return module;
    }

    /**
     * Creates end event element
     *
     * @param endEvent the endEvent
     * @param parentModule the parent module
     * @param workflow the Workflow
     * @param bpmnImportSession the bpmnImportSession
     */
    private I_WorkflowModule createEndEventModule(TEndEvent endEvent, I_WorkflowModule parentModule,
        I_Workflow workflow, MapProperty moduleSpecificProperty, BPMNImportSession bpmnImportSession) {

        I_WorkflowModule module = workflow.createModule(null, "StopEvent");
        bpmnImportSession.addDataInputAssociationFlows(workflow.getName(), endEvent.getDataInputAssociation(), endEvent.getId());
        module.setName(endEvent.getName());
        module.setParent(parentModule);

        // The overload passes isThrow false, so end events name their result through
        // getElementType, and a single-definition end event never gets ParallelMultiple.
        moduleSpecificProperty.setProperty(BPMNUtils.getStringProperty("ResultType",
            getEventType(endEvent.getEventDefinition(), Boolean.FALSE)));
        Tracer.debugf("Created end event  with Id: " + module.getId() + ", name: " + module.getName());

        return module;
    }

    /**
     * Shortcut used by start, catch and end events, which all pass isThrow false.
     */
    private String getEventType(List<JAXBElement<? extends TEventDefinition>> eventDefinition, boolean isParallelMultiple) {

      return getEventType(eventDefinition, Boolean.FALSE, isParallelMultiple);
    }

    /**
     * Gets Event Type
     *
     * @param eventDefinition Event Definition
     * @param isThrow         is Throw event
     * @return Event Type
     */
    private String getEventType(List<JAXBElement<? extends TEventDefinition>> eventDefinition, boolean isThrow, boolean isParallelMultiple) {

        // Rules in order of precedence: a parallel-multiple flag gives ParallelMultiple, more than
        // one definition gives Multiple, exactly one gives that definition's type name, and none
        // leaves None. For example, a catch event with message and timer definitions that is not
        // parallel gets Multiple.
        String type = "None";
        if( isParallelMultiple ) {
          type = "ParallelMultiple";
        } else if (!eventDefinition.isEmpty()) {

          if (eventDefinition.size() > 1) {
            type = "Multiple";
          } else {
            TEventDefinition value = eventDefinition.get(0).getValue();
            // Throw events ask the definition for its throw-side name, and all other events ask
            // for its plain element type.
            type = isThrow ? value.getElementThrowType() : value.getElementType();
          }
        }
        return type;
    }
}
