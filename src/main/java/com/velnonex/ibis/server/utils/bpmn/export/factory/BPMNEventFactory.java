/*
 * Turns workflow modules of type StartEvent, IntermediateEvent or StopEvent into BPMN event model
 * objects and adds each to the given parent element. createBPMNElement dispatches on the module
 * type to one populate method. That method builds the event, copies the module's name and id, adds
 * the event to the parent, and then reads a trigger or result property to decide which event
 * definition, if any, to attach. createEventDefinition maps that property value to one of the
 * inherited definition builders and gives the resulting definition a fresh unique id. Every event
 * reports the same fixed default size, whatever module type is asked about.
 */
package com.velnonex.ibis.server.utils.bpmn.export.factory;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession;
import com.velnonex.ibis.server.utils.bpmn.export.DefaultDimensionBean;
import com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TBoundaryEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TCancelEventDefinition;
import com.velnonex.ibis.server.utils.bpmn.model.TCatchEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TCompensateEventDefinition;
import com.velnonex.ibis.server.utils.bpmn.model.TConditionalEventDefinition;
import com.velnonex.ibis.server.utils.bpmn.model.TEndEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TErrorEventDefinition;
import com.velnonex.ibis.server.utils.bpmn.model.TEscalationEventDefinition;
import com.velnonex.ibis.server.utils.bpmn.model.TEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TEventDefinition;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.server.utils.bpmn.model.TIntermediateCatchEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TIntermediateThrowEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TLinkEventDefinition;
import com.velnonex.ibis.server.utils.bpmn.model.TMessageEventDefinition;
import com.velnonex.ibis.server.utils.bpmn.model.TSignalEventDefinition;
import com.velnonex.ibis.server.utils.bpmn.model.TStartEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TTerminateEventDefinition;
import com.velnonex.ibis.server.utils.bpmn.model.TTimerEventDefinition;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import javax.xml.namespace.QName;

public class BPMNEventFactory extends BPMNObjectFactory implements I_BPMNExport{

    /**
     * Shared 30 by 30 default size handed out for every event kind, because getDefaultDimensions
     * ignores its argument.
     */
    private static final DefaultDimensionBean EVENT_DEFAULTS;
    private static final IBISTracer TRACER;

    static {
        EVENT_DEFAULTS = new DefaultDimensionBean( 30, 30 );
        TRACER = IBISTracer.getTracer( BPMNEventFactory.class );
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport#createBPMNElement(com.velnonex.ibis.utils.workflow.I_WorkflowModule, com.velnonex.ibis.server.utils.bpmn.model.TBaseElement, com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession)
     */
    @Override
    public TBaseElement createBPMNElement( final I_WorkflowModule workflowModule, final TBaseElement parentElement, final BPMNExportSession session ) throws BPMNException {
        // Stays null when the module type is unset or is none of the three recognised values, so
        // callers get null back for unsupported modules.
        TFlowElement flowElement = null;
        final String moduleType = workflowModule.getType();
        TRACER.info( "Create event based BPD elements: " + moduleType );
        if ( StringUtil.isSet(  workflowModule.getType() ) ) {
            // Matching is exact and case-sensitive, so a type such as startEvent falls to the
            // empty default branch and yields null.
            switch ( moduleType ) {
            case "StartEvent":
                flowElement = createAndPopulateStartEvent( workflowModule, parentElement );
                break;
            case "IntermediateEvent":
                flowElement = createAndPopulateIntermediateEvent( workflowModule, parentElement );
                break;
            case "StopEvent":
                flowElement = createAndPopulateEndEvent( workflowModule, parentElement );
                break;
            default:
            }
        }
        return flowElement;
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport#getDefaultDimensions(java.lang.String)
     */
    @Override
    public DefaultDimensionBean getDefaultDimensions( final String moduleType ) {
        return EVENT_DEFAULTS;
    }

    private TStartEvent createAndPopulateStartEvent( final I_WorkflowModule workflowModule, final TBaseElement parentElement ) throws BPMNException {
        // TriggerType is read once and drives both the parallel-multiple flag below and the event
        // definition.
        final String triggerType = BPMNUtils.getStringProperty( "TriggerType", workflowModule );
        final TStartEvent startEvent = createTStartEvent();
        startEvent.setName( workflowModule.getName() );
        startEvent.setId( workflowModule.getId() );
        // Every start event is marked interrupting, regardless of the module's properties.
        startEvent.setIsInterrupting( true );
        parentElement.addFlowElement( createStartEvent( startEvent ) );
        // Compared ignoring case, whereas createEventDefinition switches case-sensitively. A value
        // of parallelmultiple sets the flag here but matches no definition case, while
        // ParallelMultiple matches both; neither adds a definition.
        if ( "ParallelMultiple".equalsIgnoreCase( triggerType ) ) {
            startEvent.setParallelMultiple( true );
        }
        createEventDefinition(startEvent, triggerType );
        return startEvent;
    }

    /**
     * Chooses among three event kinds: a TriggerType containing Throwing gives a throw event;
     * otherwise a parent module that is an activity gives a boundary event, and anything else
     * gives an intermediate catch event.
     */
    private TFlowElement createAndPopulateIntermediateEvent( final I_WorkflowModule workflowModule, final TBaseElement parentElement ) throws BPMNException {
        TEvent event;
        String triggerType = BPMNUtils.getStringProperty( "TriggerType", workflowModule );
        if (triggerType != null && triggerType.contains("Throwing")) {
            event = createAndPopulateIntermediateThrowEvent( workflowModule, parentElement );
            // Strips the marker so the rest matches createEventDefinition's cases. For example,
            // MessageThrowing becomes Message and gets a message definition, while a bare Throwing
            // becomes an empty string and gets none.
            triggerType = triggerType.replace("Throwing", "");
        } else {
            // The parent is cast to I_WorkflowModule and its type is tested with
            // BPMNUtils.isActivity. A null parent skips the test and leads to a catch event.
            if (workflowModule.getParent() != null && BPMNUtils.isActivity( ( (I_WorkflowModule) workflowModule.getParent() ).getType() ) ) {
                event = createAndPopulateBoundaryEvent( workflowModule, parentElement );
            } else {
                event = createAndPopulateIntermediateCatchEvent( workflowModule, parentElement );
            }
            // boundary events are not intermediate catch events
            if ( "ParallelMultiple".equalsIgnoreCase( triggerType ) && event instanceof TCatchEvent ) {
                TCatchEvent catchEvent = (TCatchEvent) event;
                catchEvent.setParallelMultiple( true );
            }
        }
        // Runs for every branch with the possibly stripped trigger; a null trigger attaches no
        // definition.
        createEventDefinition(event, triggerType );
        return event;
    }

    /**
     * End events take their definition from the ResultType property instead of TriggerType, and
     * get no interrupting or parallel-multiple setting.
     */
    private TEndEvent createAndPopulateEndEvent( final I_WorkflowModule workflowModule, final TBaseElement parentElement ) throws BPMNException {
        TEndEvent endEvent = createTEndEvent();
        endEvent.setName( workflowModule.getName() );
        endEvent.setId( workflowModule.getId() );
        parentElement.addFlowElement( createEndEvent(endEvent) );
        final String resultType = BPMNUtils.getStringProperty( "ResultType", workflowModule );
        createEventDefinition(endEvent, resultType );
        return endEvent;
    }

    private TIntermediateCatchEvent createAndPopulateIntermediateCatchEvent( final I_WorkflowModule workflowModule, final TBaseElement parentElement ) throws BPMNException {
        // Only name and id are set here; the definition and parallel-multiple flag are handled
        // afterwards by createAndPopulateIntermediateEvent.
        TIntermediateCatchEvent intermediateCatchEvent = createTIntermediateCatchEvent();
        intermediateCatchEvent.setName( workflowModule.getName() );
        intermediateCatchEvent.setId( workflowModule.getId() );
        parentElement.addFlowElement( createIntermediateCatchEvent(intermediateCatchEvent) );
        return intermediateCatchEvent;
    }

    private TIntermediateThrowEvent createAndPopulateIntermediateThrowEvent( final I_WorkflowModule workflowModule, final TBaseElement parentElement ) throws BPMNException {
        // Only name and id are set here; the stripped trigger's definition is added afterwards by
        // createAndPopulateIntermediateEvent.
        TIntermediateThrowEvent intermediateThrowEvent = createTIntermediateThrowEvent();
        intermediateThrowEvent.setName( workflowModule.getName() );
        intermediateThrowEvent.setId( workflowModule.getId() );
        parentElement.addFlowElement( createIntermediateThrowEvent(intermediateThrowEvent) );
        return intermediateThrowEvent;
    }

    /**
     * Precondition: the module has a non-null parent, which createAndPopulateIntermediateEvent
     * checks before calling. The parent's id becomes the attachedToRef QName, tying the boundary
     * event to the activity it sits on.
     */
    private TBoundaryEvent createAndPopulateBoundaryEvent( final I_WorkflowModule workflowModule, final TBaseElement parentElement ) throws BPMNException {
        TBoundaryEvent boundaryEvent = createTBoundaryEvent();
        boundaryEvent.setName( workflowModule.getName() );
        boundaryEvent.setId( workflowModule.getId() );
        // The module's CancelActivity boolean property decides whether the boundary event cancels
        // its activity.
        boundaryEvent.setCancelActivity( BPMNUtils.getBooleanProperty( "CancelActivity", workflowModule ) );
        boundaryEvent.setAttachedToRef( new QName(  workflowModule.getParent().getId() ) );
        parentElement.addFlowElement( createBoundaryEvent(boundaryEvent) );
        return boundaryEvent;
    }

    /**
     * Adds at most one definition to the event. Multiple, unknown values and null add nothing, and
     * ParallelMultiple only sets the flag on catch events; matching is exact and case-sensitive.
     */
    private void createEventDefinition(final TEvent event, final String eventType) throws BPMNException {
        TEventDefinition eventDefinition = null;
        TRACER.debug( "Create event definition for type: " + eventType );
        if ( eventType != null ) {
            switch (eventType) {
            case "Message":
                eventDefinition = createMessageDefinition( event );
                break;
            case "Error":
                eventDefinition = createErrorEventDefinition( event );
                break;
            case "Escalation":
                eventDefinition = createEscalationEventDefinition( event );
                break;
            case "Cancel":
                eventDefinition = createCancelEventDefinition( event );
                break;
            case "Compensation":
                eventDefinition = createCompensationEventDefinition( event );
                break;
            case "Signal":
                eventDefinition = createSignalEventDefinition( event );
                break;
            case "Terminate":
                eventDefinition = createTerminateEventDefinition( event );
                break;
            case "Link":
                eventDefinition = createLinkEventDefinition( event );
                break;
            case "Timer":
                eventDefinition = createTimerEventDefinition( event );
                break;
            case "Conditional":
                eventDefinition = createConditionalEventDefinition( event );
                break;
            // Adds no definition, so the id step below is skipped. Start events and catch events
            // may already carry the flag from their populate method, and setting it again leaves
            // it true.
            case "ParallelMultiple":
                if(event instanceof TCatchEvent) {
                    TCatchEvent catchEvent = (TCatchEvent) event;
                    catchEvent.setParallelMultiple( true );
                }
                break;
            // Recognised, yet it produces no definition, exactly like an unknown type.
            case "Multiple":
                break;
            default:
            }
        }
        //if we have an eventDefinition -> create an id.
        if( eventDefinition != null ){
            // The id is set on the instance the helper returned, after that helper has already
            // added it to the event.
            eventDefinition.setId( BPMNUtils.getUniqueIdIntToStr() );
        }
    }

    /**
     * Each helper below builds the model object with the inherited createT method, passes it to
     * the inherited wrapper, adds the result to the event and returns the unwrapped object for id
     * assignment. The inner call resolves to the inherited overload taking the definition type,
     * not back to this method taking TEvent.
     */
    private TEventDefinition createEscalationEventDefinition( final TEvent event ) throws BPMNException {
        TEscalationEventDefinition eventDefinition = createTEscalationEventDefinition();
        event.addEventDefinition( createEscalationEventDefinition( eventDefinition ) );
        return eventDefinition;
    }

    private TEventDefinition createTimerEventDefinition( final TEvent event ) throws BPMNException {
        TTimerEventDefinition eventDefinition =  createTTimerEventDefinition();
        event.addEventDefinition( createTimerEventDefinition( eventDefinition ) );
        return eventDefinition;
    }

    private TEventDefinition createConditionalEventDefinition( final TEvent event ) throws BPMNException {
        TConditionalEventDefinition eventDefinition = createTConditionalEventDefinition();
        event.addEventDefinition( createConditionalEventDefinition( eventDefinition ) );
        return eventDefinition;
    }

    private TEventDefinition createTerminateEventDefinition( final TEvent event ) throws BPMNException {
        TTerminateEventDefinition eventDefinition = createTTerminateEventDefinition();
        event.addEventDefinition( createTerminateEventDefinition( eventDefinition ) );
        return eventDefinition;
    }

    private TEventDefinition createSignalEventDefinition( final TEvent event ) throws BPMNException {
        TSignalEventDefinition eventDefinition = createTSignalEventDefinition();
        event.addEventDefinition( createSignalEventDefinition( eventDefinition ) );
        return eventDefinition;
    }

    /**
     * Named createMessageDefinition, while the inherited wrapper it calls is
     * createMessageEventDefinition.
     */
    private TEventDefinition createMessageDefinition( final TEvent event ) throws BPMNException {
        TMessageEventDefinition eventDefinition = createTMessageEventDefinition();
        event.addEventDefinition( createMessageEventDefinition( eventDefinition ) );
        return eventDefinition;
    }

    private TEventDefinition createCancelEventDefinition( final TEvent event ) throws BPMNException {
        TCancelEventDefinition eventDefinition = createTCancelEventDefinition();
        event.addEventDefinition( createCancelEventDefinition( eventDefinition ) );
        return eventDefinition;
    }


    /**
     * The Compensation trigger maps to a compensate definition; the inherited builders use the
     * Compensate spelling.
     */
    private TEventDefinition createCompensationEventDefinition( final TEvent event ) throws BPMNException {
        TCompensateEventDefinition eventDefinition = createTCompensateEventDefinition();
        event.addEventDefinition( createCompensateEventDefinition( eventDefinition ) );
        return eventDefinition;
    }

    private TEventDefinition createErrorEventDefinition( final TEvent event ) throws BPMNException {
        TErrorEventDefinition eventDefinition = createTErrorEventDefinition();
        event.addEventDefinition( createErrorEventDefinition(eventDefinition) );
        return eventDefinition;
    }

    private TEventDefinition createLinkEventDefinition( final TEvent event ) throws BPMNException {
        TLinkEventDefinition eventDefinition = createTLinkEventDefinition();
        event.addEventDefinition( createLinkEventDefinition(eventDefinition) );
        return eventDefinition;
    }

}
