package com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes;

import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BaseEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.EndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

import java.awt.Point;

/**
 * Adapter for {@link BaseEvent} and its subclasses
 */
public class EventAdaptor extends NodeAdaptor {

    /**
     * A null node is reported as adaptable, so an adaptor without an adaptee can pass this check;
     * with no adaptee, every isXxxEvent test below yields false.
     */
    public static boolean canAdapt(DrawElement node) {
        return node == null || node instanceof BaseEvent;
    }

    /**
     * Takes any DrawElement, not only a BaseEvent, so subclasses can build an adaptor around
     * another element type or around null; getAdaptee() still casts to BaseEvent.
     */
    protected EventAdaptor(DrawElement adaptee, ModelAdaptor model) {
        super(adaptee, model);
    }

    public EventAdaptor(BaseEvent adaptee, ModelAdaptor model) {
        super(adaptee, model);
    }

    @Override
    public boolean isAdaptable(DrawElement node) {
        return canAdapt(node);
    }

    @Override
    public BaseEvent getAdaptee() {
        return (BaseEvent) super.getAdaptee();
    }

    @Override
    public BPMNEvent getDataObject() {
        return (BPMNEvent) super.getDataObject();
    }

    @Override
    public boolean isEvent() {
        return true;
    }

    /**
     * which of this type:
     * 
     * </br></br> <b>StartEvent:</b></br> Not catching or throwing in its
     * definition!</li>
     * 
     * </br></br> <b>IntermediateEvent:</b></br>
     * <li>{@link #isThrowing()}</li>
     * 
     * </br></br> <b>EndEvent:</b></br> Not catching or throwing in its
     * definition!</li>
     * 
     * @return true in case of intermediate event or end event with throwing
     *         message event definition, else false
     */
    public boolean isThrowingMessageEvent() {
        // A message start event is never reported as throwing here, because it is neither an
        // intermediate nor an end event.
        if (isMessageIntermediateEvent()) {
            // only throwing message intermediate events are throwing messages
            return isThrowing();
        } else {
            // all message end events are throwing their messages
            return isMessageEndEvent();
        }
    }

    /**
     * @return false in case of {@link #isCatching()}, else true
     */
    public boolean isThrowing() {
        // Only intermediate events are decided by their trigger type; every end event counts as
        // throwing and every start event as not throwing. So start events, and adaptors without an
        // adaptee, always count as catching.
        if (isIntermediateEvent()) {
            BPMNIntermediateEventType type = ((BPMNIntermediateEvent) getDataObject())
                    .getTriggerType();
            // Only the *Throwing trigger types count as throwing, so None, Cancel, Error, Timer,
            // Conditional and ParallelMultiple intermediate events all count as catching.
            return type.equals(BPMNIntermediateEventType.CompensationThrowing)
                    || type.equals(BPMNIntermediateEventType.EscalationThrowing)
                    || type.equals(BPMNIntermediateEventType.LinkThrowing)
                    || type.equals(BPMNIntermediateEventType.MessageThrowing)
                    || type.equals(BPMNIntermediateEventType.MultipleThrowing)
                    || type.equals(BPMNIntermediateEventType.SignalThrowing);
        } else {
            // all end events are throwing their messages
            return isEndEvent();
        }
    }

    /**
     * @return false in case of {@link #isThrowing()}, else true
     */
    public boolean isCatching() {
        // This is the exact complement of isThrowing(), so there is no third "neither" state:
        // every start event is catching, and every end event is not catching.
        return !isThrowing();
    }

    /**
     * which of this type:
     * 
     * </br></br> <b>StartEvent:</b></br>
     * <li>{@link BPMNStartEvent#isInterrupting()}</li> </br></br>
     * 
     * <b>IntermediateEvent:</b></br>
     * <li>{@link BPMNIntermediateEvent#isCancelActivity()}</li></br></br>
     * 
     * for all others returns true
     * 
     * @return true if this event interrupts
     */
    public boolean isInterrupting() {
        // Start events read the flag from the BPMN data object, while intermediate events read it
        // from the shape's module-specific data object. End events, and an adaptor without an
        // adaptee, always count as interrupting.
        if (isStartEvent()) {
            // check whether the start event is interrupting or not
            return ((BPMNStartEvent) this.getDataObject()).isInterrupting();
        } else if (isIntermediateEvent()) {
            // return whether the event cancels the activity or not
            return ((IntermediateEvent) getAdaptee()).getModuleSpecificDataObject()
                    .isCancelActivity();
        } else {
            return true;
        }

    }

    /**
     * @return true if this is in fact an event of type Message, i.e. if it is
     *         of type {@link IntermediateEvent} and its Trigger type is either
     *         Message or MessageThrowing
     */
    @Override
    public boolean isMessageIntermediateEvent() {
        // Covers both directions of message intermediate events; use isThrowing() or isCatching()
        // to tell them apart.
        return isIntermediateEvent()
                && (((BPMNIntermediateEvent) getDataObject()).getTriggerType()
                        .equals(BPMNIntermediateEventType.Message)
                        || ((BPMNIntermediateEvent) getDataObject()).getTriggerType()
                                .equals(BPMNIntermediateEventType.MessageThrowing));
    }

    /**
     * Example: a Message trigger gives true and a MessageThrowing trigger gives false.
     */
    public boolean isCatchingMessageIntermediateEvent() {
        return isMessageIntermediateEvent() && isCatching();
    }

    /**
     * 
     * @return true if this is in fact an event of type Message, i.e. if it is
     *         of type {@link EndEvent} and its Result type is Message
     */
    public boolean isMessageEndEvent() {
        return isEndEvent() && ((BPMNEndEvent) getDataObject()).isResultType(BPMNEndEventType.Message);
    }

    /**
     * 
     * which of this type
     * <li>{@link #isMessageStartEvent()}</li> <li>
     * {@link #isCatchingMessageIntermediateEvent()}</li> else returns false
     * 
     * @return true if this is an event that catches a message
     */
    public boolean isCatchingMessageEvent() {
        // Message end events fall through to isMessageStartEvent() and so yield false.
        if (isMessageIntermediateEvent()) {
            // intermediate message event is overlapping in that it might throw
            // or catch a message
            return !isThrowing();
        } else {
            // message start event is catching and message end event is throwing
            return isMessageStartEvent();
        }
    }

    /**
     * @return true if this is in fact an event of type Message, i.e. if it is
     *         of type {@link StartEvent} and its Trigger type is Message
     */
    public boolean isMessageStartEvent() {
        return isStartEvent() && ((BPMNStartEvent) getDataObject()).isTriggerType(BPMNStartEventType.Message);
    }

    @Override
    public boolean isMessageEvent() {
        // True for message events in either direction, catching or throwing.
        return isMessageStartEvent() || isMessageEndEvent() || isMessageIntermediateEvent();
    }

    /**
     * @return true if this is in fact an event of type Compensation, i.e. if it
     *         is of type {@link IntermediateEvent} and its Trigger type is
     *         Compensation or CompensationThrowing
     */
    public boolean isCompensationIntermediateEvent() {
        return isIntermediateEvent()
                && (((BPMNIntermediateEvent) getDataObject()).getTriggerType()
                        .equals(BPMNIntermediateEventType.Compensation)
                        || ((BPMNIntermediateEvent) getDataObject()).getTriggerType()
                                .equals(BPMNIntermediateEventType.CompensationThrowing));
    }

    /**
     * @return true if this is in fact an event of type Compensation, i.e. if it
     *         is of type {@link StartEvent} and its Trigger type is
     *         Compensation
     */
    public boolean isCompensationStartEvent() {
        return isStartEvent()
                && ((BPMNStartEvent) getDataObject()).isTriggerType(BPMNStartEventType.Compensation);
    }

    /**
     * @return true if this is in fact an event of type Error, i.e. if it is of
     *         type {@link StartEvent} and its Trigger type is Error
     */
    public boolean isErrorStartEvent() {
        return isStartEvent() && ((BPMNStartEvent) getDataObject()).isTriggerType(BPMNStartEventType.Error);
    }

    /**
     * @return true if this is in fact an event of type Error, i.e. if it is of
     *         type {@link EndEvent} and its Result type is Error
     */
    public boolean isErrorEndEvent() {
        return isEndEvent() && ((BPMNEndEvent) getDataObject()).isResultType(BPMNEndEventType.Error);
    }

    /**
     * @return true if this is in fact an event of type Cancel, i.e. if it is a
     *         cancel end event or a cancel intermediate event
     */
    public boolean isCancelEvent() {
        // A cancel start event is not part of this check.
        return isCancelEndEvent() || isCancelIntermediateEvent();
    }

    /**
     * @return true if this is in fact an event of type Cancel, i.e. if it is of
     *         type {@link EndEvent} and its Result type is Cancel
     */
    public boolean isCancelEndEvent() {
        return isEndEvent() && ((BPMNEndEvent) getDataObject()).isResultType(BPMNEndEventType.Cancel);
    }

    /**
     * @return true if this is in fact an event of type Cancel, i.e. if it is of
     *         type {@link IntermediateEvent} and its Trigger type is Cancel
     */
    public boolean isCancelIntermediateEvent() {
        return isIntermediateEvent()
                && ((BPMNIntermediateEvent) getDataObject()).getTriggerType().equals(BPMNIntermediateEventType.Cancel);
    }

    @Override
    public boolean isStartEvent() {
        return getAdaptee() instanceof StartEvent;
    }

    /**
     * @return true if this is in fact an event of type None, i.e. if it is of
     *         type {@link StartEvent} and its Trigger type is None
     */
    @Override
    public boolean isNoneStartEvent() {
        return isStartEvent() && ((BPMNStartEvent) getDataObject()).isTriggerType(BPMNStartEventType.None);
    }

    @Override
    public boolean isEndEvent() {
        return getAdaptee() instanceof EndEvent;
    }

    /**
     * @return true if this is in fact an event of type None, i.e. if it is of
     *         type {@link EndEvent} and its Result type is None
     */
    public boolean isNoneEndEvent() {
        return isEndEvent() && ((BPMNEndEvent) getDataObject()).isResultType(BPMNEndEventType.None);
    }

    /**
     * @return true if this is in fact an event of type Terminate, i.e. if it is
     *         of type {@link EndEvent} and its Result type is Terminate
     */
    public boolean isTerminateEndEvent() {
        return isEndEvent() && ((BPMNEndEvent) getDataObject()).isResultType(BPMNEndEventType.Terminate);
    }

    /**
     * @return true if this is in fact an event of type Escalation, i.e. if it is
     *         of type {@link EndEvent} and its Result type is Escalation
     */
    public boolean isEscalationEndEvent() {
        return isEndEvent() && ((BPMNEndEvent) getDataObject()).isResultType(BPMNEndEventType.Escalation);
    }

    /**
     * @return true if this is in fact an event of type Compensation, i.e. if it
     *         is of type {@link EndEvent} and its Result type is Compensation
     */
    public boolean isCompensationEndEvent() {
        return isEndEvent() && ((BPMNEndEvent) getDataObject()).isResultType(BPMNEndEventType.Compensation);
    }

    public boolean isIntermediateEvent() {
        return getAdaptee() instanceof IntermediateEvent;
    }

    public boolean isNoneIntermediateEvent() {
        return isIntermediateEvent()
                && ((BPMNIntermediateEvent) getDataObject()).isTriggerType(BPMNIntermediateEventType.None);
    }

    /**
     * @return true if this is in fact an event of type Error, i.e. if it is of
     *         type {@link IntermediateEvent} and its Trigger type is Error
     */
    public boolean isErrorIntermediateEvent() {
        return isIntermediateEvent()
                && ((BPMNIntermediateEvent) getDataObject()).isTriggerType(BPMNIntermediateEventType.Error);
    }

    /**
     * @return true if this is in fact an event of type Escalation, i.e. if it
     *         is of type {@link StartEvent} and its Trigger type is Escalation
     */
    public boolean isEscalationStartEvent() {
        return isStartEvent() && ((BPMNStartEvent) getDataObject()).isTriggerType(BPMNStartEventType.Escalation);
    }

    /**
     * @return true if this is in fact an event of type Escalation, i.e. if it
     *         is of type {@link IntermediateEvent} and its Trigger type is
     *         Escalation or EscalationThrowing
     */
    public boolean isEscalationIntermediateEvent() {
        return isIntermediateEvent()
                && (((BPMNIntermediateEvent) getDataObject())
                        .isTriggerType(BPMNIntermediateEventType.Escalation) || ((BPMNIntermediateEvent) getDataObject())
                        .isTriggerType(BPMNIntermediateEventType.EscalationThrowing));
    }

    /**
     * @return true if this is in fact an event of type Timer, i.e. if it is of
     *         type {@link StartEvent} and its Trigger type is Timer
     */
    public boolean isTimerStartEvent() {
        return isStartEvent() && ((BPMNStartEvent) getDataObject()).isTriggerType(BPMNStartEventType.Timer);
    }

    /**
     * @return true if this is in fact an event of type Timer, i.e. if it is of
     *         type {@link IntermediateEvent} and its Trigger type is Timer
     */
    public boolean isTimerIntermediateEvent() {
        return isIntermediateEvent()
                && ((BPMNIntermediateEvent) getDataObject()).isTriggerType(BPMNIntermediateEventType.Timer);
    }

    /**
     * @return true if this is in fact an event of type Signal, i.e. if it is of
     *         type {@link StartEvent} and its Trigger type is Signal
     */
    public boolean isSignalStartEvent() {
        return isStartEvent() && ((BPMNStartEvent) getDataObject()).isTriggerType(BPMNStartEventType.Signal);
    }

    /**
     * @return true if this is in fact an event of type Signal, i.e. if it is of
     *         type {@link IntermediateEvent} and its Trigger type is Signal or
     *         SignalThrowing
     */
    public boolean isSignalIntermediateEvent() {
        return isIntermediateEvent()
                && (((BPMNIntermediateEvent) getDataObject()).isTriggerType(BPMNIntermediateEventType.Signal) || ((BPMNIntermediateEvent) getDataObject())
                        .isTriggerType(BPMNIntermediateEventType.SignalThrowing));
    }

    /**
     * @return true if this is in fact an event of type Signal, i.e. if it is of
     *         type {@link EndEvent} and its Result type is Signal
     */
    public boolean isSignalEndEvent() {
        return isEndEvent() && ((BPMNEndEvent) getDataObject()).isResultType(BPMNEndEventType.Signal);
    }

    /**
     * Unlike isSignalIntermediateEvent(), this is true only for the catching Signal trigger, not
     * for SignalThrowing.
     */
    public boolean isCatchingSignalIntermediateEvent() {
        return isIntermediateEvent()
                && ((BPMNIntermediateEvent) getDataObject()).isTriggerType(BPMNIntermediateEventType.Signal);
    }

    /**
     * @return true if this is in fact an event of type Conditional, i.e. if it
     *         is of type {@link StartEvent} and its Trigger type is Conditional
     */
    public boolean isConditionalStartEvent() {
        return isStartEvent() && ((BPMNStartEvent) getDataObject()).isTriggerType(BPMNStartEventType.Conditional);
    }

    /**
     * @return true if this is in fact an event of type Conditional, i.e. if it
     *         is of type {@link IntermediateEvent} and its Trigger type is
     *         Conditional
     */
    public boolean isConditionalIntermediateEvent() {
        return isIntermediateEvent()
                && ((BPMNIntermediateEvent) getDataObject()).isTriggerType(BPMNIntermediateEventType.Conditional);
    }

    /**
     * @return true if this is in fact an event of type Multiple, i.e. if it is
     *         of type {@link IntermediateEvent} and its Trigger type is Multiple or
     *         MultipleThrowing
     */
    public boolean isMultipleIntermediateEvent() {
        return isIntermediateEvent()
                && (((BPMNIntermediateEvent) getDataObject()).isTriggerType(BPMNIntermediateEventType.Multiple) || ((BPMNIntermediateEvent) getDataObject())
                        .isTriggerType(BPMNIntermediateEventType.MultipleThrowing));
    }

    /**
     * Only the catching Multiple trigger; ParallelMultiple is checked separately by
     * isParallelMultipleIntermediateEvent().
     */
    public boolean isCatchingMultipleIntermediateEvent() {
        return isIntermediateEvent()
                && ((BPMNIntermediateEvent) getDataObject()).isTriggerType(BPMNIntermediateEventType.Multiple);
    }

    public boolean isThrowingMultipleIntermediateEvent() {
        return isIntermediateEvent()
                && ((BPMNIntermediateEvent) getDataObject()).isTriggerType(BPMNIntermediateEventType.MultipleThrowing);
    }

    /**
     * @return true if this is in fact an event of type Multiple, i.e. if it is
     *         of type {@link StartEvent} and its Trigger type is Multiple
     */
    public boolean isMultipleStartEvent() {
        return isStartEvent() && ((BPMNStartEvent) getDataObject()).isTriggerType(BPMNStartEventType.Multiple);
    }

    /**
     * @return true if this is in fact an event of type Multiple, i.e. if it is
     *         of type {@link EndEvent} and its Result type is Multiple
     */
    public boolean isMultipleEndEvent() {
        return isEndEvent() && ((BPMNEndEvent) getDataObject()).isResultType(BPMNEndEventType.Multiple);
    }

    /**
     * @return true if this is in fact an event of type ParallelMultiple, i.e.
     *         if it is of type {@link IntermediateEvent} and its Trigger type
     *         is ParallelMultiple
     */
    public boolean isParallelMultipleIntermediateEvent() {
        return isIntermediateEvent()
                && ((BPMNIntermediateEvent) getDataObject()).isTriggerType(BPMNIntermediateEventType.ParallelMultiple);
    }

    /**
     * @return true if this is in fact an event of type Parallel Multiple, i.e.
     *         if it is of type {@link StartEvent} and its Trigger type is
     *         Parallel Multiple
     */
    public boolean isParallelMultipleStartEvent() {
        return isStartEvent()
                && ((BPMNStartEvent) getDataObject()).isTriggerType(BPMNStartEventType.ParallelMultiple);
    }

    /**
     * @return true if this is in fact an event of type Link, i.e. if it is of
     *         type {@link IntermediateEvent} and its Trigger type is Link or
     *         LinkThrowing
     */
    public boolean isLinkIntermediateEvent() {
        return isIntermediateEvent()
                && (((BPMNIntermediateEvent) getDataObject()).isTriggerType(BPMNIntermediateEventType.Link) || ((BPMNIntermediateEvent) getDataObject())
                        .isTriggerType(BPMNIntermediateEventType.LinkThrowing));
    }

    public boolean isCatchingLinkIntermediateEvent() {
        return isIntermediateEvent()
                && ((BPMNIntermediateEvent) getDataObject()).isTriggerType(BPMNIntermediateEventType.Link);
    }

    public boolean isThrowingLinkIntermediateEvent() {
        return isIntermediateEvent()
                && ((BPMNIntermediateEvent) getDataObject()).isTriggerType(BPMNIntermediateEventType.LinkThrowing);
    }

    /**
     * @return true if this is in fact an event that can be attached to a
     *         subprocess, i.e. if it is of type {@link IntermediateEvent} and
     *         either can be used as interrupting boundary event with a trigger
     *         type other than None, or may be non-interrupting
     */
    public boolean isAttachable() {
        // only intermediate events can be attachable
        if (!isIntermediateEvent()) {
            return false;
        } else {
            // A None trigger is excluded only from the interrupting case; it is still attachable
            // when non-interrupting use is possible.
            BPMNIntermediateEvent dataObject = (BPMNIntermediateEvent) getDataObject();
            // an intermediate event is attachable if it can be used for
            // boundary interrupting events
            return (dataObject.canBeUsedForBoundaryInterrupting() && !dataObject
                    .isTriggerType(BPMNIntermediateEventType.None))
                    // or if it may be non-interrupting
                    || dataObject.isNonInterruptingPossible();
        }
    }

    /**
     * @return true if this is in fact an event that is attached to another
     *         node, i.e. if it is of type {@link IntermediateEvent} and it is
     *         placed on the boundary of another node
     */
    public boolean isAttached() {
        // only intermediate events can be attached!
        if (!isIntermediateEvent()) {
            return false;
        } else {
            // check all nodes whether this event is over the boundary of them
            // and return true if any is the case
            IntermediateEvent intermediateEvent = (IntermediateEvent) getAdaptee();
            // Scans every node in the model and stops at the first whose shape has this event on
            // its boundary. The result depends only on position, not on the type of that node.
            for (NodeAdaptor node : model.getNodes()) {
                if (intermediateEvent.isPlacedOnBoundaryOf(node.getAdaptee())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @return the parent node of this event if it is of type
     *         {@link IntermediateEvent} and it is placed on its boundary - or
     *         an adaptor without adaptee otherwise
     */
    public NodeAdaptor getParentNode() {
        // Callers never receive null. Instead they get an adaptor with a null adaptee, for which
        // canAdapt() is true and every event test is false.
        if (!isIntermediateEvent()) { // only intermediate events can be
                                                     // attached!
            return new NodeAdaptor(null, model);
        } else {
            // if the intermediate event is placed over the boundary of an
            // activity - return the activity!
            IntermediateEvent intermediateEvent = (IntermediateEvent) getAdaptee();
            // Returns the first matching node in model order. If the event lies on the boundary of
            // several nodes, only that first one is reported.
            for (NodeAdaptor node : model.getNodes()) {
                if (intermediateEvent.isPlacedOnBoundaryOf(node.getAdaptee())) {
                    return node;
                }
            }
            // if no activity was found at the given event - return an empty adaptor
            return new NodeAdaptor(null, model);
        }
    }

    /**
     * @param parent
     * @return true if the parent is the parent node of this event
     */
    public boolean isParentNode(NodeAdaptor parent) {
        // only intermediate events can be attached!
        if (!isIntermediateEvent()) {
            return false;
        } else {
            // check whether the intermediate event is placed over the boundary
            // of the given node
            IntermediateEvent intermediateEvent = (IntermediateEvent) getAdaptee();
            // Only the position check is made; the parent argument itself must not be null, since
            // its adaptee is read.
            return intermediateEvent.isPlacedOnBoundaryOf(parent.getAdaptee());
        }
    }

    @Override
    public boolean shouldHaveIncommingSequenceFlow() {
        // Attached boundary events, catching link events and start events are entered without a
        // sequence flow, so they neither need one nor accept one.
        return !isAttached() && !isCatchingLinkIntermediateEvent() && !isStartEvent();
    }

    @Override
    public boolean shouldHaveOutgoingSequenceFlow() {
        // Compensation intermediate events are excluded here but not in
        // mayHaveOutgoingSequenceFlow(), so an outgoing sequence flow is allowed for them but not
        // required.
        return !isThrowingLinkIntermediateEvent() && !isEndEvent()
                && !isCompensationIntermediateEvent();
    }

    @Override
    public boolean mayHaveIncommingSequenceFlow() {
        return !isAttached() && !isCatchingLinkIntermediateEvent() && !isStartEvent();
    }

    @Override
    public boolean mayHaveOutgoingSequenceFlow() {
        return !isThrowingLinkIntermediateEvent() && !isEndEvent();
    }

    @Override
    public boolean mayHaveIncommingMessageFlow() {
        // isCatchingMessageEvent() already covers message start events and catching message
        // intermediate events. The multiple variants are added because they may include a message
        // trigger.
        return isCatchingMessageEvent()
                || isCatchingMessageIntermediateEvent()
                || isCatchingMultipleIntermediateEvent() || isMultipleStartEvent()
                || isParallelMultipleIntermediateEvent() || isParallelMultipleStartEvent();
    }

    @Override
    public boolean mayHaveOutgoingMessageFlow() {
        // Message end events are included through isThrowingMessageEvent(); multiple end events
        // and throwing multiple intermediate events are added explicitly.
        return isThrowingMessageEvent() || isThrowingMultipleIntermediateEvent()
                || isMultipleEndEvent();
    }

    /**
     * @return true if this is in fact an event that can be used in choreography
     *         diagrams, i.e.:</br></br>
     *         <li>start events with none, timer, conditional, signal, multiple
     *         or parallel multiple trigger</li></br>
     *         <li>intermediate events with none, message, timer, cancel,
     *         compensation, conditional, link, signal, multiple or parallel
     *         multiple trigger</li></br>
     *         <li>end events with none or terminate result</li>
     */
    @Override
    public boolean isAllowedInChoreography() {
        // Any adaptee that is neither a start nor an intermediate event reaches the end-event
        // branch. Since the end-event tests check the type first, such an adaptee, or a missing
        // one, yields false.
        if (isStartEvent()) {
            return isNoneStartEvent() || isTimerStartEvent()
                    || isConditionalStartEvent()
                    || isSignalStartEvent()
                    || isMultipleStartEvent()
                    || isParallelMultipleStartEvent();
        } else if (isIntermediateEvent()) {
            return isNoneIntermediateEvent() || isMessageIntermediateEvent()
                    || isTimerIntermediateEvent() || isCancelIntermediateEvent()
                    || isCompensationIntermediateEvent()
                    || isConditionalIntermediateEvent()
                    || isLinkIntermediateEvent()
                    || isSignalIntermediateEvent()
                    || isMultipleIntermediateEvent()
                    || isParallelMultipleIntermediateEvent();
        } else {
            return isNoneEndEvent() || isTerminateEndEvent();
        }
    }

    @Override
    public boolean isForCompensation() {
        // Only catching compensation intermediate events count here; CompensationThrowing
        // intermediate events and compensation start or end events do not.
        return (isCompensationIntermediateEvent() && isCatching());
    }

    /**
     * @return a new {@link EventAdaptor} containing an {@link IntermediateEvent}
     *         with the same triggertype as this event
     */
    public EventAdaptor getIntermediateEventWithSameTrigger() {
        // create a new intermediate event shape
        IntermediateEvent event = new IntermediateEvent(new Point());
        // get the module specific data object of the new shape
        BPMNIntermediateEvent data = event.getModuleSpecificDataObject();
        // set the same trigger type as the given event
        data.setTriggerType(getEqualIntermediateEventType());
        // set corresponding data object
        event.setDrawElementValue(new BPDDrawElementValue());
        // The data object that carries the trigger is set on the shape again after the draw
        // element value is replaced, so keep this call after setDrawElementValue(). The new shape
        // sits at the origin and shares this adaptor's model.
        event.setModuleSpecificDataObject(data);
        // The returned adaptor is new and is not added to the model, so isAttached() and
        // getParentNode() on it scan the nodes of the model without the new event being one of
        // them.
        return new EventAdaptor(event, this.model);
    }

    private BPMNIntermediateEventType getEqualIntermediateEventType() {
        // Any adaptee that is neither a start nor an intermediate event is treated as an end
        // event, and its data object is cast to BPMNEndEvent.
        if (isStartEvent()) {
            return this.getEqualIntermediateEventType(((BPMNStartEvent) getDataObject())
                    .getTriggerType());
        } else if (isIntermediateEvent()) {
            // An intermediate event keeps its own trigger unchanged, including the *Throwing
            // variants.
            return ((BPMNIntermediateEvent) getDataObject()).getTriggerType();
        } else {
            return this.getEqualIntermediateEventType(((BPMNEndEvent) getDataObject())
                    .getResultType());
        }
    }

    /**
     * Start triggers map to the catching intermediate variants, for example Message to Message and
     * Compensation to Compensation. Unlisted start types fall back to None.
     */
    private BPMNIntermediateEventType getEqualIntermediateEventType(BPMNStartEventType startType) {
        if (startType.equals(BPMNStartEventType.Compensation)) {
            return BPMNIntermediateEventType.Compensation;
        } else if (startType.equals(BPMNStartEventType.Conditional)) {
            return BPMNIntermediateEventType.Conditional;
        } else if (startType.equals(BPMNStartEventType.Error)) {
            return BPMNIntermediateEventType.Error;
        } else if (startType.equals(BPMNStartEventType.Escalation)) {
            return BPMNIntermediateEventType.Escalation;
        } else if (startType.equals(BPMNStartEventType.Message)) {
            return BPMNIntermediateEventType.Message;
        } else if (startType.equals(BPMNStartEventType.Multiple)) {
            return BPMNIntermediateEventType.Multiple;
        } else if (startType.equals(BPMNStartEventType.None)) {
            return BPMNIntermediateEventType.None;
        } else if (startType.equals(BPMNStartEventType.ParallelMultiple)) {
            return BPMNIntermediateEventType.ParallelMultiple;
        } else if (startType.equals(BPMNStartEventType.Signal)) {
            return BPMNIntermediateEventType.Signal;
        } else if (startType.equals(BPMNStartEventType.Timer)) {
            return BPMNIntermediateEventType.Timer;
        } else {
            return BPMNIntermediateEventType.None;
        }
    }

    /**
     * End results map to the throwing intermediate variants where the model has one, for example
     * Message to MessageThrowing and Signal to SignalThrowing. Cancel and Error keep the plain
     * type.
     */
    private BPMNIntermediateEventType getEqualIntermediateEventType(BPMNEndEventType endType) {
        if (endType.equals(BPMNEndEventType.Cancel)) {
            return BPMNIntermediateEventType.Cancel;
        } else if (endType.equals(BPMNEndEventType.Compensation)) {
            return BPMNIntermediateEventType.CompensationThrowing;
        } else if (endType.equals(BPMNEndEventType.Error)) {
            return BPMNIntermediateEventType.Error;
        } else if (endType.equals(BPMNEndEventType.Escalation)) {
            return BPMNIntermediateEventType.EscalationThrowing;
        } else if (endType.equals(BPMNEndEventType.Message)) {
            return BPMNIntermediateEventType.MessageThrowing;
        } else if (endType.equals(BPMNEndEventType.Multiple)) {
            return BPMNIntermediateEventType.MultipleThrowing;
        } else if (endType.equals(BPMNEndEventType.None)) {
            return BPMNIntermediateEventType.None;
        } else if (endType.equals(BPMNEndEventType.Signal)) {
            return BPMNIntermediateEventType.SignalThrowing;
        } else if (endType.equals(BPMNEndEventType.Terminate)) {
            // Terminate maps to None, as does any result type not listed above.
            return BPMNIntermediateEventType.None;
        } else {
            return BPMNIntermediateEventType.None;
        }
    }

}
