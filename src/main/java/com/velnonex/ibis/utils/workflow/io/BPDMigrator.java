/*
 * Rewrites the legacy element types of each workflow of type "bpd" into BPMN element types,
 * editing modules and transitions in place. The three public entry points work on their own.
 * migrateGroups repairs which group a module is parented to by testing geometry on a local draw
 * surface. migrate51 turns reference tasks and reusable or reference subprocesses into call
 * activities. migrate sends each legacy type string to a private helper. Each helper wraps the
 * element in its BPMN model object, picks the subtype from the old type string, writes the
 * settings back with saveSettingsTo, and only then replaces the type string.
 */
package com.velnonex.ibis.utils.workflow.io;

import com.velnonex.ibis.configuration.workflowtool.bpd.BPDBaseDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementFactory;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNCallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNSubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociation;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociationDirection;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlowType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.DefaultScaler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.StyleSheet;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.util.Arrays;
import java.util.Collection;

/**
 * Migrates old bpd workflow elements to the new BPMN element types.
 */
public class BPDMigrator {

  /**
   * Used only by migrateGroups, to log a workflow whose group migration threw; that workflow is
   * abandoned and the loop goes on with the next one.
   */
  private final static IBISTracer Tracer = IBISTracer.getTracer(BPDMigrator.class);

  public static final String TYPE_BPD_SEQUENCE_FLOW_NORMAL = "SequenceFlow:Normal";
  public static final String TYPE_BPD_SEQUENCE_FLOW_CONDITION = "SequenceFlow:Condition";
  public static final String TYPE_BPD_SEQUENCE_FLOW_DEFAULT_CONDITION = "SequenceFlow:DefaultCondition";
  /**
   * Old transition type strings; migrate sends any transition whose type is one of these to
   * migrateSequenceFlow, which maps each entry to a condition type.
   */
  public static final String[] OLD_SEQUENCEFLOW_TYPES = {TYPE_BPD_SEQUENCE_FLOW_NORMAL, TYPE_BPD_SEQUENCE_FLOW_CONDITION, TYPE_BPD_SEQUENCE_FLOW_DEFAULT_CONDITION};

  public static final String TYPE_BPD_GATEWAY_NONE = "GatewayNone";
  public static final String TYPE_BPD_GATEWAY_XOR_DATABASED = "GatewayXORDataBased";
  public static final String TYPE_BPD_GATEWAY_XOR_EVENTBASED = "GatewayXOREventBased";
  public static final String TYPE_BPD_GATEWAY_OR = "GatewayOr";
  public static final String TYPE_BPD_GATEWAY_COMPLEX = "GatewayComplex";
  public static final String TYPE_BPD_GATEWAY_AND = "GatewayAnd";
  /**
   * migrate sends a module to migrateGateway when its type is one of these strings; GatewayNone
   * and GatewayXORDataBased both end up as an exclusive data-based gateway.
   */
  public static final String[] OLD_GATEWAY_TYPES = {TYPE_BPD_GATEWAY_NONE, TYPE_BPD_GATEWAY_XOR_DATABASED, TYPE_BPD_GATEWAY_XOR_EVENTBASED, TYPE_BPD_GATEWAY_OR, TYPE_BPD_GATEWAY_COMPLEX, TYPE_BPD_GATEWAY_AND};

  public static final String TYPE_BPD_TASK_NONE = "Task";
  public static final String TYPE_BPD_TASK_SERVICE = "TaskService";
  public static final String TYPE_BPD_TASK_RECEIVE = "TaskReceive";
  public static final String TYPE_BPD_TASK_SEND = "TaskSend";
  public static final String TYPE_BPD_TASK_USER = "TaskUser";
  public static final String TYPE_BPD_TASK_SCRIPT = "TaskScript";
  public static final String TYPE_BPD_TASK_MANUAL = "TaskManual";
  public static final String TYPE_BPD_TASK_REFERENCE = "TaskReference";
  /**
   * The plain string "Task" is in this list, so migrate also passes modules already typed "Task"
   * to migrateTask; for them the task type held by the BPMNTask is left as it is.
   */
  public static final String[] OLD_TASK_TYPES = {
     TYPE_BPD_TASK_NONE, TYPE_BPD_TASK_SERVICE, TYPE_BPD_TASK_RECEIVE, TYPE_BPD_TASK_SEND, TYPE_BPD_TASK_USER, TYPE_BPD_TASK_SCRIPT, TYPE_BPD_TASK_MANUAL, TYPE_BPD_TASK_REFERENCE};


  public static final String TYPE_BPD_STARTEVENT_NONE = "StartEventNone";
  public static final String TYPE_BPD_STARTEVENT_MESSAGE = "StartEventMessage";
  public static final String TYPE_BPD_STARTEVENT_TIMER = "StartEventTimer";
  public static final String TYPE_BPD_STARTEVENT_RULE = "StartEventRule";
  public static final String TYPE_BPD_STARTEVENT_LINK = "StartEventLink";
  public static final String TYPE_BPD_STARTEVENT_SIGNAL = "StartEventSignal";
  public static final String TYPE_BPD_STARTEVENT_MULTIPLE = "StartEventMultiple";
  /**
   * Old start event types handed to migrateStartEvent, which maps Rule to Conditional and Link to
   * None.
   */
  public static final String[] OLD_START_EVENTS = {
      TYPE_BPD_STARTEVENT_NONE, TYPE_BPD_STARTEVENT_MESSAGE, TYPE_BPD_STARTEVENT_TIMER,
      TYPE_BPD_STARTEVENT_RULE, TYPE_BPD_STARTEVENT_LINK, TYPE_BPD_STARTEVENT_SIGNAL, TYPE_BPD_STARTEVENT_MULTIPLE};

  public static final String TYPE_BPD_INTERMEDIATEEVENT_NONE = "IntermediateEventNone";
  public static final String TYPE_BPD_INTERMEDIATEEVENT_MESSAGE = "IntermediateEventMessage";
  public static final String TYPE_BPD_INTERMEDIATEEVENT_MESSAGE_THROWING = "IntermediateEventMessageThrowing";
  public static final String TYPE_BPD_INTERMEDIATEEVENT_TIMER = "IntermediateEventTimer";
  public static final String TYPE_BPD_INTERMEDIATEEVENT_ERROR = "IntermediateEventError";
  public static final String TYPE_BPD_INTERMEDIATEEVENT_CANCEL = "IntermediateEventCancel";
  public static final String TYPE_BPD_INTERMEDIATEEVENT_COMPENSATION = "IntermediateEventCompensation";
  public static final String TYPE_BPD_INTERMEDIATEEVENT_COMPENSATION_THROWING = "IntermediateEventCompensationThrowing";
  public static final String TYPE_BPD_INTERMEDIATEEVENT_RULE = "IntermediateEventRule";
  /**
   * Matching uses this exact string, so a module typed "IntermediateEventMultipleSignal" gets the
   * Signal trigger, while one typed "IntermediateEventMultiple" gets Multiple.
   */
  public static final String TYPE_BPD_INTERMEDIATEEVENT_SIGNAL = "IntermediateEventMultipleSignal";
  public static final String TYPE_BPD_INTERMEDIATEEVENT_SIGNAL_THROWING = "IntermediateEventMultipleSignalThrowing";
  public static final String TYPE_BPD_INTERMEDIATEEVENT_MULTIPLE = "IntermediateEventMultiple";
  public static final String TYPE_BPD_INTERMEDIATEEVENT_MULTIPLE_THROWING = "IntermediateEventMultipleThrowing";
  public static final String TYPE_BPD_INTERMEDIATEEVENT_LINK = "IntermediateEventLink";
  public static final String TYPE_BPD_INTERMEDIATEEVENT_LINK_THROWING = "IntermediateEventLinkThrowing";
  /**
   * Old intermediate event types handed to migrateIntermediateEvent, which keeps catching and
   * throwing variants apart.
   */
  public static final String[] OLD_INTERMEDIATE_EVENTS = {
      TYPE_BPD_INTERMEDIATEEVENT_NONE, TYPE_BPD_INTERMEDIATEEVENT_MESSAGE, TYPE_BPD_INTERMEDIATEEVENT_MESSAGE_THROWING,
      TYPE_BPD_INTERMEDIATEEVENT_TIMER, TYPE_BPD_INTERMEDIATEEVENT_ERROR, TYPE_BPD_INTERMEDIATEEVENT_CANCEL,
      TYPE_BPD_INTERMEDIATEEVENT_COMPENSATION, TYPE_BPD_INTERMEDIATEEVENT_COMPENSATION_THROWING,
      TYPE_BPD_INTERMEDIATEEVENT_RULE,
      TYPE_BPD_INTERMEDIATEEVENT_SIGNAL, TYPE_BPD_INTERMEDIATEEVENT_SIGNAL_THROWING,
      TYPE_BPD_INTERMEDIATEEVENT_MULTIPLE, TYPE_BPD_INTERMEDIATEEVENT_MULTIPLE_THROWING,
      TYPE_BPD_INTERMEDIATEEVENT_LINK, TYPE_BPD_INTERMEDIATEEVENT_LINK_THROWING};

  public static final String TYPE_BPD_STOPEVENT_NONE = "StopEventNone";
  public static final String TYPE_BPD_STOPEVENT_MESSAGE = "StopEventMessage";
  public static final String TYPE_BPD_STOPEVENT_ERROR = "StopEventError";
  public static final String TYPE_BPD_STOPEVENT_CANCEL = "StopEventCancel";
  public static final String TYPE_BPD_STOPEVENT_COMPENSATION = "StopEventCompensation";
  public static final String TYPE_BPD_STOPEVENT_SIGNAL = "StopEventSignal";
  public static final String TYPE_BPD_STOPEVENT_MULTIPLE = "StopEventMultiple";
  public static final String TYPE_BPD_STOPEVENT_TERMINATE = "StopEventTerminate";
  public static final String TYPE_BPD_STOPEVENT_LINK = "StopEventLink";
  /**
   * Old stop event types handed to migrateStopEvent, which stores them as end event result types
   * under the single type "StopEvent".
   */
  public static final String[] OLD_STOP_EVENTS = {
      TYPE_BPD_STOPEVENT_NONE, TYPE_BPD_STOPEVENT_MESSAGE, TYPE_BPD_STOPEVENT_ERROR,
      TYPE_BPD_STOPEVENT_CANCEL, TYPE_BPD_STOPEVENT_COMPENSATION, TYPE_BPD_STOPEVENT_SIGNAL,
      TYPE_BPD_STOPEVENT_MULTIPLE, TYPE_BPD_STOPEVENT_TERMINATE, TYPE_BPD_STOPEVENT_LINK};

  /**
   * fix the parent assignment between groups and other elements:
   * if "something" has the same layer position as a group -> "something" has the group as parent.
   * If this is not the case the parent of "something" is set to null.
   */
  public static void migrateGroups(I_Workflows workflows) {
    // A null collection is a no-op. Only modules whose current parent is a module of type Group
    // are re-checked; a module with no parent or a non-group parent keeps it, and every Group met
    // in the loop has its parent cleared.
    if (workflows == null) {
      return;
    }
    // Each bpd workflow has its own try block, so an exception in one workflow is logged and the
    // others are still processed; modules handled before the failure keep their changes.
    for (I_Workflow workflow : workflows.getWorkflows(WorkflowSelectorFactory.onlyOfType("bpd"))) {
      try {
        // The draw surface stays null until the first module with a group parent is met, so a
        // workflow without such modules never has a draw model built.
        DrawSurface ds = null;
        Collection<I_WorkflowModule> allWorkflowModules = workflow.getModules();
        for (I_WorkflowModule workflowModule: allWorkflowModules) {
          if (workflowModule.isType("Group")) {
            //all groups set parent to null for easier proceeding
            workflowModule.setParent(null);
            continue;
          }
          //check parent
          I_WorkflowDrawObject workflowModuleParent = workflowModule.getParent();
          // instanceof is false for null, so a module without a parent skips this block and is
          // left unchanged.
          if (workflowModuleParent instanceof I_WorkflowModule
              && ((I_WorkflowModule)workflowModuleParent).isType("Group")) {
            //the parent of the element is a group -> check the correctness-> initialize the drawModel and the layerhandler
            if (ds == null) {
              //create a draw surface
              ds = new BPDBaseDrawSurface();
              // Only the selection model, scaler and model are set up, with no scroll pane; the
              // surface is used here just to query its layer handler.
              ds.setScrollPane(null);
              ds.setSelectionModel(new DefaultSelectionModel());
              ds.setScaler(new DefaultScaler());
              // The model is converted from the workflow once and reused for all later modules of
              // the same workflow.
              ds.setModel(BPDToDrawModelConverter.convert(workflow));
            }
            //get the current position of the element
            DrawElement toCheckDE = BPDDrawElementFactory.createDrawElement(workflowModule);
            // The lookup gets the center point of a draw element freshly created from the module,
            // plus a list holding only that draw element.
            DrawElement gotDE = ds.getLayerHandler().findGroupedDrawElement(toCheckDE.getCenter(null), Arrays.asList(toCheckDE));
            //check if element and given group can be layered
            if (ds.getLayerHandler().isGroupable(toCheckDE, gotDE, null)) {
              //set the id of the group as parent
              String moduleId = gotDE.getDrawElementValue().getId();
              // The group is looked up by the id of the found draw element's value, so the parent
              // becomes the workflow's own module object rather than the draw element.
              workflowModule.setParent(workflow.getModuleById(moduleId));
            } else {
              //set parent null
              workflowModule.setParent(null);
            }
          }
        }
      } catch (Exception ex) {
        Tracer.error("Could not migrate the bpd groups of the workflow:" + workflow, ex);
      }
    }
  }

  /**
   * Null input is a no-op. Retyping works on the module type and its property map directly,
   * without building BPMN model objects. Example: a Task with TaskType "Reference" becomes a
   * CallActivity and loses TaskType, while a Task with TaskType "User" is untouched; a SubProcess
   * with any other SubProcessType value stays a SubProcess but loses that property.
   */
  public static void migrate51(I_Workflows workflows) {
    if (workflows == null) {
      return;
    }
    for (I_Workflow workflow : workflows.getWorkflows(WorkflowSelectorFactory.onlyOfType("bpd"))) {
      //activities / tasks
      for (I_WorkflowModule module : workflow.getModules()) {
        //migrate the task types
        if (module.isType("Task")) {
          MapProperty props = BPMNBaseElement.getMapProperty(module);
          if (props.containsProperty("TaskType")) {
            String type = props.get("TaskType").getStringValue();
            // Only the value "Reference" triggers the change, and TaskType is removed just for
            // converted modules, so other tasks keep their type property.
            if ("Reference".equals(type)) {
              module.setType("CallActivity");
              props.removeProperty("TaskType");
            }
          }
        }
        //sub process
        if(module.isType("SubProcess")) {
          MapProperty props = BPMNBaseElement.getMapProperty(module);
          if (props.containsProperty("SubProcessType")) {
            String type = props.get("SubProcessType").getStringValue();
            // Both "Reusable" and "Reference" become a call activity; the removal below runs for
            // every value present, including values that keep the SubProcess type.
            if (StringUtil.isOneOf(type, "Reusable", "Reference")) {
              module.setType("CallActivity");
            }
            //remove the subprocess type
            props.removeProperty("SubProcessType");
          }
        }
      }
    }
  }

  /**
   * Null input is a no-op. For each bpd workflow all transitions are migrated first, then all
   * modules. The type is read once into a local, and the old type lists share no entry, so each
   * element goes through at most one helper even though that helper changes its type. Running this
   * again on a migrated workflow sends modules typed "Task" or "SubProcess" through their helpers
   * again, since those strings are also the new type names.
   */
  public static void migrate(I_Workflows workflows){
    if (workflows == null) {
      return;
    }
    for (I_Workflow workflow : workflows.getWorkflows(WorkflowSelectorFactory.onlyOfType("bpd"))) {
      //migrate transitions
      for (I_WorkflowTransition transition : workflow.getTransitions()) {
        String transitionType = transition.getType();
        if (StringUtil.isOneOf(transitionType, OLD_SEQUENCEFLOW_TYPES)) {
          migrateSequenceFlow(transition);
        }
        // Associations keep their type string; migrateAssociation only adds a direction derived
        // from the arrow styles.
        if ("Association".equals(transitionType)) {
          migrateAssociation(transition);
        }
      }
      //migrate other modules
      for (I_WorkflowModule module : workflow.getModules()) {
        String moduleType = module.getType();
        if (StringUtil.isOneOf(moduleType, OLD_TASK_TYPES)) {
          migrateTask(module);
        }
        // isOneOf with a single value acts as a plain equality test against "SubProcess".
        if (StringUtil.isOneOf(moduleType, "SubProcess")) {
          migrateSubProcess(module);
        }
        if (StringUtil.isOneOf(moduleType, OLD_GATEWAY_TYPES)) {
          migrateGateway(module);
        }
        if (StringUtil.isOneOf(moduleType, OLD_START_EVENTS)) {
          migrateStartEvent(module);
        }
        if (StringUtil.isOneOf(moduleType, OLD_INTERMEDIATE_EVENTS)) {
          migrateIntermediateEvent(module);
        }
        if (StringUtil.isOneOf(moduleType, OLD_STOP_EVENTS)) {
          migrateStopEvent(module);
        }
      }
    }
  }

  /**
   * The subtype must be picked while the transition still carries its old type, so the settings
   * are saved and setType comes last. Example: "SequenceFlow:Condition" gets condition type
   * Expression and ends as "SequenceFlow".
   */
  private static void migrateSequenceFlow(I_WorkflowTransition transition) {
    BPMNSequenceFlow sequenceFlow = new BPMNSequenceFlow(transition);
    if (transition.isType(TYPE_BPD_SEQUENCE_FLOW_NORMAL)) {
      sequenceFlow.setConditionType(BPMNSequenceFlowType.None);
    } else if (transition.isType(TYPE_BPD_SEQUENCE_FLOW_CONDITION)) {
      sequenceFlow.setConditionType(BPMNSequenceFlowType.Expression);
    } else if (transition.isType(TYPE_BPD_SEQUENCE_FLOW_DEFAULT_CONDITION)) {
      sequenceFlow.setConditionType(BPMNSequenceFlowType.Default);
    }
    sequenceFlow.saveSettingsTo(transition);
    transition.setType("SequenceFlow");
  }

  private static void migrateAssociation(I_WorkflowTransition transition) {
    //derive the association direction from the old arrow types
    StyleSheet style = transition.getStyleSheet();
    // A source arrow type other than 0 counts as an arrow at the source, and a target arrow type
    // other than 1 counts as one at the target.
    boolean hasSourceArrow = style.getSourceArrowType()!=0;
    boolean hasTargetArrow = style.getTargetArrowType()!=1;
    // With neither arrow present nothing is written, so such an association keeps whatever
    // settings it already holds.
    if (hasSourceArrow || hasTargetArrow) {
      BPMNAssociation association = new BPMNAssociation(transition);
      // Example: source 0 and target 2 give One; source 3 and target 2 give Both; source 3 and
      // target 1 fall to the else branch and give None, since only a lone target arrow maps to
      // One.
      if (hasSourceArrow && hasTargetArrow) {
        association.setDirection(BPMNAssociationDirection.Both);
      }
      else if (!hasSourceArrow && hasTargetArrow) {
        association.setDirection(BPMNAssociationDirection.One);
      } else {
        association.setDirection(BPMNAssociationDirection.None);
      }
      association.saveSettingsTo(transition);
    }
  }

  /**
   * The final else gives ExclusiveDataBased to a string outside the list, which migrate never
   * passes because it checks OLD_GATEWAY_TYPES first.
   */
  private static void migrateGateway(I_WorkflowModule module) {
    BPMNGateway migratedGateway = new BPMNGateway(module);
    if (module.isOfType(TYPE_BPD_GATEWAY_NONE, TYPE_BPD_GATEWAY_XOR_DATABASED)) {
      migratedGateway.setGatewayType(BPMNGatewayType.ExclusiveDataBased);
    } else if (module.isOfType(TYPE_BPD_GATEWAY_XOR_EVENTBASED)) {
      migratedGateway.setGatewayType(BPMNGatewayType.EventBased);
    } else if (module.isOfType(TYPE_BPD_GATEWAY_OR)) {
      migratedGateway.setGatewayType(BPMNGatewayType.Inclusive);
    } else if (module.isOfType(TYPE_BPD_GATEWAY_COMPLEX)) {
      migratedGateway.setGatewayType(BPMNGatewayType.Complex);
    } else if (module.isOfType(TYPE_BPD_GATEWAY_AND)) {
      migratedGateway.setGatewayType(BPMNGatewayType.Parallel);
    } else {
      migratedGateway.setGatewayType(BPMNGatewayType.ExclusiveDataBased);
    }

    // Every old gateway string collapses to the single type "Gateway", so after this the kind of
    // gateway survives only in the saved gateway type.
    migratedGateway.saveSettingsTo(module);
    module.setType("Gateway");
  }

  private static void migrateTask(I_WorkflowModule module) {
    // The call activity is built without the module, so the settings written are those of a
    // freshly constructed BPMNCallActivity, not values read from the old task.
    if (module.isOfType(TYPE_BPD_TASK_REFERENCE)) {
      //migrate to a call activity
      BPMNCallActivity callActivity = new BPMNCallActivity();
      //copy the settings of the new callActivity
      callActivity.saveSettingsTo(module);
      //set the new type
      module.setType("CallActivity");
    } else {
      //migrate to a task
      BPMNTask task = new BPMNTask(module);
      // For the plain "Task" type this check changes nothing, since None is set only when the type
      // already is None; the task type held after construction is kept, which matters when migrate
      // runs again on a module already typed "Task".
      if (module.isOfType(TYPE_BPD_TASK_NONE)) {
        if (task.getTaskType() == BPMNTaskType.None) {
          task.setTaskType(BPMNTaskType.None);
        }
      } else if (module.isOfType(TYPE_BPD_TASK_SERVICE)) {
        // TaskReference never reaches this chain because the branch above catches it, so every
        // other old task string is covered here.
        task.setTaskType(BPMNTaskType.Service);
      } else if (module.isOfType(TYPE_BPD_TASK_RECEIVE)) {
        task.setTaskType(BPMNTaskType.Receive);
      } else if (module.isOfType(TYPE_BPD_TASK_SEND)) {
        task.setTaskType(BPMNTaskType.Send);
      } else if (module.isOfType(TYPE_BPD_TASK_USER)) {
        task.setTaskType(BPMNTaskType.User);
      } else if (module.isOfType(TYPE_BPD_TASK_SCRIPT)) {
        task.setTaskType(BPMNTaskType.Script);
      } else if (module.isOfType(TYPE_BPD_TASK_MANUAL)) {
        task.setTaskType(BPMNTaskType.Manual);
      }
      //copy the properties to the migrated activity
      task.saveSettingsTo(module);
      //set the new type of the module
      module.setType("Task");
    }
  }

  /**
   * Builds a BPMNSubProcess from the module and writes its settings back; the type string
   * "SubProcess" is set to the value it already had.
   */
  private static void migrateSubProcess(I_WorkflowModule module) {
    BPMNSubProcess subProcess = new BPMNSubProcess(module);
    //add the new settings to the module properties
    subProcess.saveSettingsTo(module);
    //save the subprocess as new type
    module.setType("SubProcess");
  }

  private static void migrateStartEvent(I_WorkflowModule module) {
    BPMNStartEvent startEvent = new BPMNStartEvent(module);

    // Each old start type maps to the trigger of the same name, except Rule, which becomes
    // Conditional, and Link, which becomes None.
    if (module.isOfType(TYPE_BPD_STARTEVENT_NONE)) {
      startEvent.setTriggerType(BPMNStartEventType.None);
    } else if (module.isOfType(TYPE_BPD_STARTEVENT_MESSAGE)) {
      startEvent.setTriggerType(BPMNStartEventType.Message);
    } else if (module.isOfType(TYPE_BPD_STARTEVENT_TIMER)) {
      startEvent.setTriggerType(BPMNStartEventType.Timer);
    } else if (module.isOfType(TYPE_BPD_STARTEVENT_RULE)) {
      startEvent.setTriggerType(BPMNStartEventType.Conditional);
    } else if (module.isOfType(TYPE_BPD_STARTEVENT_LINK)) {
      //a link start event becomes a none event
      startEvent.setTriggerType(BPMNStartEventType.None);
    } else if (module.isOfType(TYPE_BPD_STARTEVENT_SIGNAL)) {
      startEvent.setTriggerType(BPMNStartEventType.Signal);
    } else if (module.isOfType(TYPE_BPD_STARTEVENT_MULTIPLE)) {
      startEvent.setTriggerType(BPMNStartEventType.Multiple);
    }

    //copy the new settings to the module cell settings
    startEvent.saveSettingsTo(module);
    //now set the new type of the module in order to see the event in the new style
    module.setType("StartEvent");
  }

  private static void migrateIntermediateEvent(I_WorkflowModule module) {
    BPMNIntermediateEvent intermediateEvent = new BPMNIntermediateEvent(module);

    // Catching and throwing variants stay distinct: IntermediateEventMessage becomes Message while
    // IntermediateEventMessageThrowing becomes MessageThrowing; Rule becomes Conditional.
    if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_NONE)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.None);
    } else if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_MESSAGE)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.Message);
    } else if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_MESSAGE_THROWING)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.MessageThrowing);
    } else if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_TIMER)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.Timer);
    } else if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_ERROR)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.Error);
    } else if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_CANCEL)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.Cancel);
    } else if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_COMPENSATION)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.Compensation);
    } else if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_COMPENSATION_THROWING)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.CompensationThrowing);
    } else if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_RULE)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.Conditional);
    } else if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_SIGNAL)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.Signal);
    } else if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_SIGNAL_THROWING)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.SignalThrowing);
    } else if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_MULTIPLE)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.Multiple);
    } else if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_MULTIPLE_THROWING)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.MultipleThrowing);
    } else if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_LINK)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.Link);
    } else if (module.isOfType(TYPE_BPD_INTERMEDIATEEVENT_LINK_THROWING)) {
      intermediateEvent.setTriggerType(BPMNIntermediateEventType.LinkThrowing);
    }

    //copy the new settings to the module cell settings
    intermediateEvent.saveSettingsTo(module);
    //now set the new type of the module in order to see the event in the new style
    module.setType("IntermediateEvent");
  }

  /**
   * Each old stop string maps to the end event result of the same name, Link becoming None, and
   * the module is then typed "StopEvent".
   */
  private static void migrateStopEvent(I_WorkflowModule module) {
    BPMNEndEvent endEvent = new BPMNEndEvent(module);

    if (module.isOfType(TYPE_BPD_STOPEVENT_NONE)) {
      endEvent.setResultType(BPMNEndEventType.None);
    } else if (module.isOfType(TYPE_BPD_STOPEVENT_MESSAGE)) {
      endEvent.setResultType(BPMNEndEventType.Message);
    } else if (module.isOfType(TYPE_BPD_STOPEVENT_ERROR)) {
      endEvent.setResultType(BPMNEndEventType.Error);
    } else if (module.isOfType(TYPE_BPD_STOPEVENT_CANCEL)) {
      endEvent.setResultType(BPMNEndEventType.Cancel);
    } else if (module.isOfType(TYPE_BPD_STOPEVENT_COMPENSATION)) {
      endEvent.setResultType(BPMNEndEventType.Compensation);
    } else if (module.isOfType(TYPE_BPD_STOPEVENT_SIGNAL)) {
      endEvent.setResultType(BPMNEndEventType.Signal);
    } else if (module.isOfType(TYPE_BPD_STOPEVENT_MULTIPLE)) {
      endEvent.setResultType(BPMNEndEventType.Multiple);
    } else if (module.isOfType(TYPE_BPD_STOPEVENT_TERMINATE)) {
      endEvent.setResultType(BPMNEndEventType.Terminate);
    } else if (module.isOfType(TYPE_BPD_STOPEVENT_LINK)) {
      //a link end event becomes a none event
      endEvent.setResultType(BPMNEndEventType.None);
    }

    //copy the new settings to the module cell settings
    endEvent.saveSettingsTo(module);
    //now set the new type of the module in order to see the event in the new style
    module.setType("StopEvent");
  }
}
