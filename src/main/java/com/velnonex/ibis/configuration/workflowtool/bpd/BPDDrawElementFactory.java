/*
 * Builds diagram shapes for a BPMN-style process designer from two kinds of input: a drag-and-drop
 * identifier string with a drop point, or a workflow module that carries a style sheet. In the
 * drop path, the identifier first picks the shape class. A collapsible shape is then expanded if
 * it defaults to expanded. Finally a new value is attached, and its model settings (task type,
 * gateway type, event trigger or result type, sub-process event flag, pool name) come from the
 * same identifier. The module path only picks the shape by type name and attaches no value.
 * getFilledDrawElementValue builds a value separately from a workflow object, and unknown
 * identifiers or types give null.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNCallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNSubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes.BPMNPoolType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BPDChildArranger;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographySubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographyTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Communication;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataInput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataObject;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataOutput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataStore;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.EndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Group;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Message;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.TextAnnotation;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.WorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ImageDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

import java.awt.Point;

/**
 * A factory to create draw elements
 * 
 */
public class BPDDrawElementFactory {

  /**
   * Shared static tracer; in the shown code it is used only for the debug trace of the drop-based
   * createDrawElement.
   */
  private static IBISTracer Tracer = IBISTracer.getTracer(BPDDrawElementFactory.class);
  
  private BPDDrawElementFactory() {
    // Static factory; not to be instantiated.
  }

  /**
   * Creates a draw element for a drag and drop identifier
   * 
   * @param dndIdentifier
   *          The identifier to specify the type
   * @param dndSubIdentifier
   *          The sub identifier, used as stereotype for custom tasks
   * @param position
   *          The position of the new element
   * @return The new draw element or null if the identifier is unknown
   */
  public static DrawElement createDrawElement(String dndIdentifier, String dndSubIdentifier, Point position) {
    // The message string is concatenated before the call, whatever the tracer level. The
    // identifier must not be null: every path below ends in a method call on it, either here in
    // the branch chain or in createDrawElementValue.
    Tracer.debug("createDrawElement(identifier=" + dndIdentifier + ", dndSubIdentifier=" + dndSubIdentifier + ", position=" + position + ")");
    
    // Stays null when no branch matches. Both checks below rely on that: instanceof is false for
    // null, and the value step is skipped.
    DrawElement result = null;
    // Branches are tested in order and the first match wins. Every identifier in the task group
    // gives the same Task shape; the specific variant (service, user, custom and so on) does not
    // change the shape class and is recorded only later, as the task type in the value.
    if (StringUtil.isOneOf(dndIdentifier, BPDDragAndDropButtonIdentifier.BPD_TASK_IDENTIFIERS)) {
      result = new Task(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_CallActivity")) {
      result = new CallActivity(position);
    } else if (StringUtil.isOneOf(dndIdentifier, "BPD_SubProcess", "BPD_Event_SubProcess")) {
      result = new SubProcess(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_RepositoryImage")) {
      // Unlike the other shapes, the repository image also gets the shared BPD child arranger
      // instance.
      result = new RepositoryImage(position, BPDChildArranger.getInstance());
    } else if (dndIdentifier.equalsIgnoreCase("BPD_DataObject")) {
      result = new DataObject(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_DataStore")) {
      result = new DataStore(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_DataInput")) {
      result = new DataInput(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_DataOutput")) {
      result = new DataOutput(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_Message")) {
      result = new Message(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_Group")) {
      result = new Group(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_TextAnnotation")) {
      result = new TextAnnotation(position);
    } else if (StringUtil.isOneOf(dndIdentifier, BPDDragAndDropButtonIdentifier.BPD_GATEWAY_IDENTIFIERS)) {
      result = new Gateway(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_Pool_Horizontal")) {
      result = new Pool(position, BPMNPoolType.Horizontal);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_Pool_Vertical")) {
      result = new Pool(position, BPMNPoolType.Vertical);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_Pool_BlackBox")) {
      result = new Pool(position, BPMNPoolType.BlackBox);
    } else if (StringUtil.isOneOf(dndIdentifier, BPDDragAndDropButtonIdentifier.BPD_START_EVENT_IDENTIFIERS)) {
      result = new StartEvent(position);
    } else if (StringUtil.isOneOf(dndIdentifier, BPDDragAndDropButtonIdentifier.BPD_INTERMEDIATE_EVENT_IDENTIFIERS)) {
      result = new IntermediateEvent(position);
    } else if (StringUtil.isOneOf(dndIdentifier, BPDDragAndDropButtonIdentifier.BPD_END_EVENT_IDENTIFIERS)) {
      result = new EndEvent(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_Communication")) {
      result = new Communication(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_SubConversation")) {
      result = new SubConversation(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_CallConversation")) {
      result = new CallConversation(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_ChoreographyTask")) {
      result = new ChoreographyTask(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_ChoreographySubProcess")) {
      result = new ChoreographySubProcess(position);
    } else if (dndIdentifier.equalsIgnoreCase("BPD_CallChoreographyActivity")) {
      result = new CallChoreographyActivity(position);
    }

    // Runs before the value is attached. A collapsible shape is switched to expanded only when it
    // reports that as its default; otherwise its state is left as the constructor set it.
    if (result instanceof CollapsibleDrawElement) {
      CollapsibleDrawElement collapsibleDrawElement = (CollapsibleDrawElement) result;
      if (collapsibleDrawElement.isDefaultExpanded()) {
        collapsibleDrawElement.setExpanded(true);
      }
    }

    if (result != null) {
      // The value is derived from the same identifier. The sub identifier matters only for custom
      // tasks, where it becomes the stereotype.
      DrawElementValue drawElementValue = createDrawElementValue(dndIdentifier, dndSubIdentifier);
      result.setDrawElementValue(drawElementValue);
    }

    return result;
  }

  /**
   * Each group below is a separate if, not an else-if chain, so an identifier found in more than
   * one group would have each group's settings saved in turn. Identifiers with no block, such as
   * data objects, messages, groups or annotations, get a value with no settings applied.
   */
  private static DrawElementValue createDrawElementValue(String dndIdentifier, String dndSubIdentifier) {
    BPDDrawElementValue drawElementValue = new BPDDrawElementValue();

    // Create the drawElementValue
    if (StringUtil.isOneOf(dndIdentifier, "BPD_Pool_Horizontal", "BPD_Pool_Vertical")) {
      // Only the default-language text is set. Horizontal and vertical pools are named "Pool", and
      // the black-box pool is named "Participant" by the next block.
      drawElementValue.getName().setDefaultLanguageText("Pool");
    }

    if (dndIdentifier.equalsIgnoreCase("BPD_Pool_BlackBox")) {
      drawElementValue.getName().setDefaultLanguageText("Participant");
    }

    // An identifier in the task group that matches none of the names below keeps whatever type a
    // new BPMNTask starts with, but its settings are still saved.
    if (StringUtil.isOneOf(dndIdentifier, BPDDragAndDropButtonIdentifier.BPD_TASK_IDENTIFIERS)) {
      BPMNTask bpmnTask = new BPMNTask();
      if (dndIdentifier.equalsIgnoreCase("BPD_Task")) {
        bpmnTask.setTaskType(BPMNTaskType.None);
      } else if (dndIdentifier.equalsIgnoreCase("BPD_Task_Service")) {
        bpmnTask.setTaskType(BPMNTaskType.Service);
      } else if (dndIdentifier.equalsIgnoreCase("BPD_Task_Send")) {
        bpmnTask.setTaskType(BPMNTaskType.Send);
      } else if (dndIdentifier.equalsIgnoreCase("BPD_Task_Receive")) {
        bpmnTask.setTaskType(BPMNTaskType.Receive);
      } else if (dndIdentifier.equalsIgnoreCase("BPD_Task_User")) {
        bpmnTask.setTaskType(BPMNTaskType.User);
      } else if (dndIdentifier.equalsIgnoreCase("BPD_Task_Manual")) {
        bpmnTask.setTaskType(BPMNTaskType.Manual);
      } else if (dndIdentifier.equalsIgnoreCase("BPD_Task_BusinessRule")) {
        // The business-rule identifier maps to BPMNTaskType.BpmRule; the names do not match one to
        // one.
        bpmnTask.setTaskType(BPMNTaskType.BpmRule);
      } else if (dndIdentifier.equalsIgnoreCase("BPD_Task_Script")) {
        bpmnTask.setTaskType(BPMNTaskType.Script);
      } else if (dndIdentifier.equalsIgnoreCase("BPD_Task_Custom")) {
        bpmnTask.setTaskType(BPMNTaskType.Custom);
        // This is the only place dndSubIdentifier is read; it is stored as given, and every other
        // identifier ignores it.
        bpmnTask.setStereotype(dndSubIdentifier);
      }
      // Called after the type and stereotype are set, so the value receives the final task
      // settings; calling it earlier would save the defaults instead.
      bpmnTask.saveSettingsTo(drawElementValue);
    }

    if (dndIdentifier.equalsIgnoreCase("BPD_CallActivity")) {
      // Call activities get a model with default settings only; nothing is taken from the
      // identifier beyond the match itself.
      BPMNCallActivity bpmnCallActivity = new BPMNCallActivity();
      bpmnCallActivity.saveSettingsTo(drawElementValue);
    }

    if (dndIdentifier.equalsIgnoreCase("BPD_SubProcess")) {
      BPMNSubProcess bpmnSubProcess = new BPMNSubProcess();
      // The flag is set explicitly in both cases, so the saved value never depends on
      // BPMNSubProcess's default. "BPD_SubProcess" saves false here, and "BPD_Event_SubProcess"
      // saves true below.
      bpmnSubProcess.setTriggeredByEvent(false);
      bpmnSubProcess.saveSettingsTo(drawElementValue);
    }

    if (dndIdentifier.equalsIgnoreCase("BPD_Event_SubProcess")) {
      BPMNSubProcess bpmnSubProcess = new BPMNSubProcess();
      bpmnSubProcess.setTriggeredByEvent(true);
      bpmnSubProcess.saveSettingsTo(drawElementValue);
    }

    if (StringUtil.isOneOf(dndIdentifier, BPDDragAndDropButtonIdentifier.BPD_GATEWAY_IDENTIFIERS)) {
      BPMNGateway bpmnGateway = new BPMNGateway();
      // XOR data-based maps to ExclusiveDataBased, XOR event-based to EventBased, OR to Inclusive,
      // Complex to Complex and And to Parallel. Any other member of the group keeps the
      // BPMNGateway default type.
      if (dndIdentifier.equalsIgnoreCase("BPD_Gateway_XOR_DataBased"))
        bpmnGateway.setGatewayType(BPMNGatewayType.ExclusiveDataBased);
      else if (dndIdentifier.equalsIgnoreCase("BPD_Gateway_XOR_EventBased"))
        bpmnGateway.setGatewayType(BPMNGatewayType.EventBased);
      else if (dndIdentifier.equalsIgnoreCase("BPD_Gateway_OR"))
        bpmnGateway.setGatewayType(BPMNGatewayType.Inclusive);
      else if (dndIdentifier.equalsIgnoreCase("BPD_Gateway_Complex"))
        bpmnGateway.setGatewayType(BPMNGatewayType.Complex);
      else if (dndIdentifier.equalsIgnoreCase("BPD_Gateway_And"))
        bpmnGateway.setGatewayType(BPMNGatewayType.Parallel);
      bpmnGateway.saveSettingsTo(drawElementValue);
    }

    if (StringUtil.isOneOf(dndIdentifier, BPDDragAndDropButtonIdentifier.BPD_START_EVENT_IDENTIFIERS)) {
      BPMNStartEvent bpmnStartEvent = new BPMNStartEvent();
      // Each start identifier maps to the trigger of the same name, except "Rule", which maps to
      // Conditional.
      if (dndIdentifier.equalsIgnoreCase("BPD_StartEvent_None"))
        bpmnStartEvent.setTriggerType(BPMNStartEventType.None);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StartEvent_Message"))
        bpmnStartEvent.setTriggerType(BPMNStartEventType.Message);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StartEvent_Timer"))
        bpmnStartEvent.setTriggerType(BPMNStartEventType.Timer);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StartEvent_Error"))
        bpmnStartEvent.setTriggerType(BPMNStartEventType.Error);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StartEvent_Escalation"))
        bpmnStartEvent.setTriggerType(BPMNStartEventType.Escalation);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StartEvent_Compensation"))
        bpmnStartEvent.setTriggerType(BPMNStartEventType.Compensation);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StartEvent_Rule"))
        bpmnStartEvent.setTriggerType(BPMNStartEventType.Conditional);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StartEvent_Signal"))
        bpmnStartEvent.setTriggerType(BPMNStartEventType.Signal);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StartEvent_Multiple"))
        bpmnStartEvent.setTriggerType(BPMNStartEventType.Multiple);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StartEvent_ParallelMultiple"))
        bpmnStartEvent.setTriggerType(BPMNStartEventType.ParallelMultiple);
      bpmnStartEvent.saveSettingsTo(drawElementValue);
    }

    if (StringUtil.isOneOf(dndIdentifier, BPDDragAndDropButtonIdentifier.BPD_INTERMEDIATE_EVENT_IDENTIFIERS)) {
      BPMNIntermediateEvent bpmnIntermediateEvent = new BPMNIntermediateEvent();
      // The "_Throwing" suffix selects the throwing variant of message, escalation, compensation,
      // link, signal and multiple; without it the catching type is used. For example,
      // "BPD_IntermediateEvent_Link_Throwing" gives LinkThrowing. "Rule" maps to Conditional, as
      // it does for start events.
      if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_None"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.None);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Message"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.Message);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Message_Throwing"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.MessageThrowing);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Timer"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.Timer);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Error"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.Error);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Escalation"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.Escalation);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Escalation_Throwing"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.EscalationThrowing);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Cancel"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.Cancel);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Compensation"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.Compensation);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Compensation_Throwing"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.CompensationThrowing);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Rule"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.Conditional);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Link"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.Link);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Link_Throwing"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.LinkThrowing);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Signal"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.Signal);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Signal_Throwing"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.SignalThrowing);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Multiple"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.Multiple);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_Multiple_Throwing"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.MultipleThrowing);
      else if (dndIdentifier.equalsIgnoreCase("BPD_IntermediateEvent_ParallelMultiple"))
        bpmnIntermediateEvent.setTriggerType(BPMNIntermediateEventType.ParallelMultiple);
      bpmnIntermediateEvent.saveSettingsTo(drawElementValue);
    }

    if (StringUtil.isOneOf(dndIdentifier, BPDDragAndDropButtonIdentifier.BPD_END_EVENT_IDENTIFIERS)) {
      BPMNEndEvent bpmnEndEvent = new BPMNEndEvent();
      // End-event identifiers use the "StopEvent" prefix and set a result type, not a trigger
      // type. Terminate appears only in this group.
      if (dndIdentifier.equalsIgnoreCase("BPD_StopEvent_None"))
        bpmnEndEvent.setResultType(BPMNEndEventType.None);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StopEvent_Message"))
        bpmnEndEvent.setResultType(BPMNEndEventType.Message);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StopEvent_Error"))
        bpmnEndEvent.setResultType(BPMNEndEventType.Error);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StopEvent_Escalation"))
        bpmnEndEvent.setResultType(BPMNEndEventType.Escalation);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StopEvent_Cancel"))
        bpmnEndEvent.setResultType(BPMNEndEventType.Cancel);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StopEvent_Compensation"))
        bpmnEndEvent.setResultType(BPMNEndEventType.Compensation);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StopEvent_Signal"))
        bpmnEndEvent.setResultType(BPMNEndEventType.Signal);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StopEvent_Multiple"))
        bpmnEndEvent.setResultType(BPMNEndEventType.Multiple);
      else if (dndIdentifier.equalsIgnoreCase("BPD_StopEvent_Terminate"))
        bpmnEndEvent.setResultType(BPMNEndEventType.Terminate);
      bpmnEndEvent.saveSettingsTo(drawElementValue);
    }
    // Returned even when no block matched, so a known shape always receives a non-null value from
    // this method.
    return drawElementValue;
  }
  
  /**
   * Creates a draw element by the given I_WorkflowModule
   * 
   * @param workflowModule The workflow module
   * @return The new draw element or null if the module type is unknown
   */
  public static DrawElement createDrawElement(I_WorkflowModule workflowModule) {
    
    // Checks run in order, and the first type that matches returns at once. Shapes are built from
    // the module's style sheet instead of a drop point, and unlike the drop path, no value is
    // attached and no default expansion is applied here. The caller supplies both if needed.
    if (workflowModule.isType("StartEvent")) {
      return new StartEvent(workflowModule.getStyleSheet());
    }
    if (workflowModule.isType("IntermediateEvent")) {
      return new IntermediateEvent(workflowModule.getStyleSheet());
    }
    // The module type name "StopEvent" gives the EndEvent shape, matching the "BPD_StopEvent_*"
    // drop identifiers.
    if (workflowModule.isType("StopEvent")) {
      return new EndEvent(workflowModule.getStyleSheet());
    }

    if (workflowModule.isType("CallActivity")) {
      return new CallActivity(workflowModule.getStyleSheet());
    }

    if (workflowModule.isType("Task")) {
      return new Task(workflowModule.getStyleSheet());
    }

    // There is no separate event sub-process type here; both kinds come back as SubProcess, and
    // any difference must come from the module's data.
    if (workflowModule.isType("SubProcess")) {
      return new SubProcess(workflowModule.getStyleSheet());
    }

    if (workflowModule.isType("Gateway")) {
      return new Gateway(workflowModule.getStyleSheet());
    }

    // Both image kinds receive the shared BPD child arranger. "Image" gives a general
    // ImageDrawElement, which the drop path never creates.
    if (workflowModule.isType("RepositoryImage")) {
      return new RepositoryImage(workflowModule.getStyleSheet(), BPDChildArranger.getInstance());
    }
    
    if (workflowModule.isType("Image")) {
      return new ImageDrawElement(workflowModule.getStyleSheet(), BPDChildArranger.getInstance());
    }
    
    if (workflowModule.isType("DataObject")) {
      return new DataObject(workflowModule.getStyleSheet());
    }

    if (workflowModule.isType("DataStore")) {
      return new DataStore(workflowModule.getStyleSheet());
    }

    if (workflowModule.isType("DataInput")) {
      return new DataInput(workflowModule.getStyleSheet());
    }

    if (workflowModule.isType("DataOutput")) {
      return new DataOutput(workflowModule.getStyleSheet());
    }

    if (workflowModule.isType("Message")) {
      return new Message(workflowModule.getStyleSheet());
    }
    
    if (workflowModule.isType("Group")) {
      return new Group(workflowModule.getStyleSheet());
    }

    if (workflowModule.isType("TextAnnotation")) {
      return new TextAnnotation(workflowModule.getStyleSheet());
    }

    // Pool orientation comes from three distinct type names, not from a setting on the module.
    if (workflowModule.isType("PoolHorizontal")) {
      return new Pool(workflowModule.getStyleSheet(), BPMNPoolType.Horizontal);
    }

    if (workflowModule.isType("PoolVertical")) {
      return new Pool(workflowModule.getStyleSheet(), BPMNPoolType.Vertical);
    }

    if (workflowModule.isType("PoolBlackBox")) {
      return new Pool(workflowModule.getStyleSheet(), BPMNPoolType.BlackBox);
    }

    if (workflowModule.isType("Communication")) {
      return new Communication(workflowModule.getStyleSheet());
    }    

    if (workflowModule.isType("SubConversation")) {
      return new SubConversation(workflowModule.getStyleSheet());
    }

    if (workflowModule.isType("CallConversation")) {
      return new CallConversation(workflowModule.getStyleSheet());
    }
    
    if (workflowModule.isType("ChoreographyTask")) {
      return new ChoreographyTask(workflowModule.getStyleSheet());
    }
    
    if (workflowModule.isType("ChoreographySubProcess")) {
      return new ChoreographySubProcess(workflowModule.getStyleSheet());
    }
    
    if (workflowModule.isType("CallChoreographyActivity")) {
      return new CallChoreographyActivity(workflowModule.getStyleSheet());
    }
    
    // Reached for any type not listed above, so callers must handle null.
    return null;
  }

  /**
   * Creates a filled drawelementvalue with data from the
   * workflowobject
   * 
   * @param workflowObject The workflowObject
   * @return A filled drawelementvalue with data from the
   * workflowobject
   */
  public static BPDDrawElementValue getFilledDrawElementValue(I_WorkflowObject workflowObject) {
    // A new value is created on each call; nothing is shared between calls.
    BPDDrawElementValue drawElementValue = new BPDDrawElementValue();
    
    // id
    drawElementValue.setId(workflowObject.getId());
    
    // name + comment
    drawElementValue.setName(workflowObject.getTranslatableName());
    // Name and comment are taken as the object's translatable forms, so every language it carries
    // is kept, not just a default text.
    drawElementValue.setComment(workflowObject.getTranslatableComment());
    
    // Workflow links are filled only when the object is a module; other workflow objects get a
    // value without them.
    if (workflowObject instanceof I_WorkflowModule) {
      WorkflowToDrawModelConverter.fillDrawElementValueWorkflowLinks(drawElementValue, (I_WorkflowModule) workflowObject);
    }
    
    // related reports + metadata + properties
    drawElementValue.getLinkedReportsContainer().setFrom(workflowObject);
    drawElementValue.setMetadata(workflowObject);
    drawElementValue.setProperties(workflowObject);
    
    return drawElementValue;
  }

}
