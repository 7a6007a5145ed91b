/*
 * Decides which kind of BPMN connection line a drawing gesture creates and whether it may attach,
 * on top of the generic ConnectionLineTool. Four static rule tables, for sequence flow, message
 * flow, association and conversation link, map an exact source class to its allowed target
 * classes, and the subclasses add event, pool and sub-process checks. While the user drags,
 * handleNewSource and handleNewTarget replace lanes by their non-lane parent, may retype the line
 * through changeConnectionLineTypeOnTheFly and newConnectionLineType, and reshape message flows
 * that end on a pool. The identifier field carries the chosen type from detection into
 * createConnectionLine and createDrawElementValue, so it must be set before either of them runs.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDragAndDropButtonIdentifier;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.artifacts.BPMNMessage;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociation;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociationDirection;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNConversationLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlowType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Association;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographySubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographyTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Communication;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ConversationLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataInput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataObject;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataOutput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataStore;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.EndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Group;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Message;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.MessageFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.TextAnnotation;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.MathUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineShapingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableConnectionLineJunctorsEdit;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Each tool instance keeps its own type identifier and mode. The rule tables and the validation
 * switch are static, so every instance and the static canConnect share them.
 */
public class BPDConnectionLineTool extends ConnectionLineTool
{
    /**
     * Built once when the class loads and filled only by the rule constructors. The detection code
     * consults them in a fixed priority: sequence flow, message flow, association, conversation
     * link.
     */
    private static ConnectionLineRules sequenceFlowRules = new SequenceFlowRules();
    private static ConnectionLineRules messageFlowRules = new MessageFlowRules();
    private static ConnectionLineRules associationRules = new AssociationRules();
    private static ConnectionLineRules conversationLinkRules = new ConversationLinkRules();

    /**
     * Type identifier of the line being drawn, such as BPD_Message_Flow. isConnectableAsSource,
     * newConnectionLineType and the public createConnectionLine rewrite it, and both create
     * methods read it to pick the line class and its BPMN value.
     */
    private String identifier = null;
    /**
     * When true, the line type follows the elements under the mouse instead of staying fixed. The
     * public createConnectionLine switches it on for good on this instance.
     */
    private boolean autodetectionMode = false;
    /**
     * Because it is static, toggling it affects every tool and canConnect alike. Only the
     * same-pool rule for sequence flows reads it.
     */
    private static boolean ignoreSomeValidationChecks = false;


    public BPDConnectionLineTool(String identifier)
    {
        this.identifier = identifier;
        // An identifier that StringUtil.isNotSet reports as unset turns on autodetection, so the
        // first isConnectableAsSource call chooses the type from the element the drag starts on.
        this.autodetectionMode = StringUtil.isNotSet(identifier);
    }

    public static boolean isIgnoreSomeValidationChecks()
    {
        return ignoreSomeValidationChecks;
    }

    /**
     * The value is read on every sequence-flow validation rather than captured at construction, so
     * it takes effect at once for drags already in progress.
     */
    public static void setIgnoreSomeValidationChecks(boolean ignoreSomeValidationChecks)
    {
        BPDConnectionLineTool.ignoreSomeValidationChecks = ignoreSomeValidationChecks;
    }

    public String getIdentifier()
    {
        return this.identifier;
    }


    /**
     * Maps a clicked lane to its immediate parent only. Unlike getDrawElementFromPoolLane it does
     * not climb further, so a lane nested in another lane yields its parent lane.
     */
    @Override
    protected DrawElement replaceClickedDrawElement(DrawElement drawElement)
    {
        if (drawElement instanceof PoolLane)
        {
            return ((PoolLane)drawElement).getParent();
        }
        return drawElement;
    }

    /**
     * Handles the source of the connection line.
     */
    @Override
    protected boolean handleNewSource(Point2D p, DrawElement originalDrawElementBeneathMouse)
    {
        DrawElement drawElementBeneathMouse = originalDrawElementBeneathMouse;

        // Here a lane is replaced by its first parent that is not a lane.
        if (drawElementBeneathMouse instanceof PoolLane) {
            // Climbing through nested lanes means the superclass never sees a lane as the source;
            // a drag that starts on a lane starts from its pool or other non-lane parent.
            drawElementBeneathMouse =
                getDrawElementFromPoolLane(drawElementBeneathMouse);
        }

        // The superclass decides attachment using the lane-resolved element. That decision goes
        // through isConnectableAsSource, which may also fix the identifier in autodetection mode.
        boolean attached = super.handleNewSource(p, drawElementBeneathMouse);

        // Runs after attaching because it reads the line's current points, source and target. It
        // always returns the attached value it was given, so its result can be ignored here.
        handlePoolAsNewSourceOrTarget(
            p, drawElementBeneathMouse, attached,
            ConnectionLineShapingTool.ConnectionLineSide.SOURCE);

        return attached;
    }

    /**
     * Retypes the dragged line so it matches what the pointer is over; handleNewTarget calls it
     * only in autodetection mode, before the superclass tries to attach. Two passes run: the first
     * uses pool membership while the target is still the virtual element, and the second runs rule
     * checks over a real element. The second pass sees any line that the first pass created.
     */
    private void changeConnectionLineTypeOnTheFly(
        Point2D p, DrawElement drawElementBeneathMouse)
    {
        // Nothing is retyped until a line exists, that is, until a source has been accepted.
        if (this.connectionLine != null)
        {
            // May be null, and a null pool skips the first pass entirely.
            Pool poolOfSource =
                BPDUtil.getPoolOfDrawElement(
                    this.drawSurface, this.connectionLine.getSource());

            //---------------------
            // HINT: when an existing connection line is moved, the user
            // can cross the border of pools instead of dropping the
            // connection line directly on the another pool.
            //---------------------
            if (poolOfSource != null
                && this.connectionLine.isTarget(this.virtualDrawElement))
            {
                // When the pool of the source is not the pool of the
                // current mouse position, then there can only be a
                // Message Flow.
                if (this.connectionLine instanceof MessageFlow == false
                    && poolOfSource.contains(p) == false)
                {
                    // Example: dragging from a task in pool A with the pointer outside A turns a
                    // sequence flow into a message flow; moving the pointer back inside A turns it
                    // back into a normal sequence flow in the next branch.
                    this.newConnectionLineType("BPD_Message_Flow");
                }
                if (this.connectionLine instanceof SequenceFlow == false
                    && poolOfSource.contains(p) == true)
                {
                    this.newConnectionLineType("BPD_Normal_Sequence_Flow");
                }
            }

            // Second pass, over a real element. The source's own pool is excluded, so hovering
            // over that pool's background leaves the type alone.
            if (this.autodetectionMode == true
                && drawElementBeneathMouse != null
                && drawElementBeneathMouse != poolOfSource)
            {
                // Swimlane sensitive
                Pool poolOfTarget =
                    BPDUtil.getPoolOfDrawElement(
                        this.drawSurface, drawElementBeneathMouse);
                SubProcess subProcessOfSource =
                    BPDUtil.getSubProcessOfDrawElement(
                        this.drawSurface, this.connectionLine.getSource());
                SubProcess subProcessOfTarget =
                    BPDUtil.getSubProcessOfDrawElement(
                        this.drawSurface, drawElementBeneathMouse);

                // All four rule sets are evaluated against the line's current source. The chain
                // below picks the first applicable type in priority order and only rebuilds the
                // line when its class, or for associations its direction, must change.
                boolean possibleSequenceFlow =
                    sequenceFlowRules.isValid(
                        this.drawSurface,
                        this.connectionLine.getSource(),
                        drawElementBeneathMouse);
                boolean possibleMessageFlow =
                    messageFlowRules.isValid(
                        this.drawSurface,
                        this.connectionLine.getSource(),
                        drawElementBeneathMouse);
                boolean possibleAssociation =
                    associationRules.isValid(
                        this.drawSurface,
                        this.connectionLine.getSource(),
                        drawElementBeneathMouse);
                boolean possibleConversationLink =
                    conversationLinkRules.isValid(
                        this.drawSurface,
                        this.connectionLine.getSource(),
                        drawElementBeneathMouse);
                // Reference comparison, so two elements that both get a null pool also count as
                // being in the same pool.
                boolean elementsInTheSamePool =
                    (poolOfSource == poolOfTarget)
                    ? true
                    : false;
                // True when the hovered element sits in a sub process other than the source's and
                // is not itself a sub process. This lets a message flow win even when both
                // elements share a pool.
                boolean elementInsideSubProcess =
                    (subProcessOfSource != subProcessOfTarget
                        && subProcessOfTarget != null
                        && drawElementBeneathMouse instanceof SubProcess == false)
                    ? true
                    : false;

                // Example: from a task to a task in the same pool, with the sequence rules
                // passing, any other line type is rebuilt as BPD_Normal_Sequence_Flow.
                if (possibleSequenceFlow == true
                    && elementsInTheSamePool == true
                    && this.connectionLine instanceof SequenceFlow == false)
                {
                    this.newConnectionLineType("BPD_Normal_Sequence_Flow");
                }
                else
                    if (possibleMessageFlow == true
                        && (elementsInTheSamePool == false
                            || elementInsideSubProcess == true)
                        && this.connectionLine instanceof MessageFlow == false)
                    {
                        // Example: from a task in pool A to a task in pool B, the sequence rules
                        // fail on the pool check while the message rules pass, so the line becomes
                        // a message flow.
                        this.newConnectionLineType("BPD_Message_Flow");
                    }
                    else
                        if (possibleAssociation == true
                            && this.connectionLine instanceof Association == false)
                        {
                            // This checks the line's source, its current target (possibly still
                            // the virtual element) and the hovered element. If any of them is a
                            // text annotation, a connection line or a message, the association is
                            // undirected; otherwise it is directed.
                            if (isOneOf(
                                this.connectionLine,
                                drawElementBeneathMouse,
                                new Class[] {TextAnnotation.class, ConnectionLine.class, Message.class}))
                            {
                                this.newConnectionLineType("BPD_Association");
                            }
                            else
                            {
                                this.newConnectionLineType("BPD_Directed_Association");
                            }
                        }
                        else
                            if (possibleAssociation == true
                                && this.connectionLine instanceof Association == true)
                            {
                                if (isOneOf(
                                    this.connectionLine,
                                    drawElementBeneathMouse,
                                    new Class[] {TextAnnotation.class, ConnectionLine.class, Message.class}))
                                {
                                    // An existing association is compared by identifier rather
                                    // than by class, because both directions are Association
                                    // instances. It is rebuilt only when the direction has to
                                    // switch.
                                    if ("BPD_Association".equals(this.identifier) == false)
                                    {
                                        this.newConnectionLineType("BPD_Association");
                                    }
                                }
                                else
                                {
                                    if ("BPD_Directed_Association".equals(this.identifier) == false)
                                    {
                                        this.newConnectionLineType("BPD_Directed_Association");
                                    }
                                }
                            }
                            else
                                if (possibleConversationLink == true
                                    && this.connectionLine instanceof ConversationLink == false)
                                {
                                    // Reached only when no sequence, message or association type
                                    // applies. If no rule set accepts the pair, the line keeps its
                                    // current type.
                                    this.newConnectionLineType("BPD_ConversationLink");
                                }
            }
        }
    }

    /**
     * This method tells the caller which connection line type is valid.
     *
     * @param drawSurface
     * @param source
     * @param target
     *
     * @return The identifier of the connection line which can be used
     * between the source and target. If there an no valid connection line
     * type found, then <code>null</code> is returned.
     */
    private static String getConnectionLineType(
        DrawSurface drawSurface, DrawElement source, DrawElement target)
    {
        //---------------------
        // The first step: collect all information.
        //---------------------
        Pool poolOfSource = BPDUtil.getPoolOfDrawElement(drawSurface, source);
        Pool poolOfTarget = BPDUtil.getPoolOfDrawElement(drawSurface, target);
        SubProcess subProcessOfSource =
            BPDUtil.getSubProcessOfDrawElement(drawSurface, source);
        SubProcess subProcessOfTarget =
            BPDUtil.getSubProcessOfDrawElement(drawSurface, target);
        // Uses the same inputs and priority as changeConnectionLineTypeOnTheFly, but it is
        // stateless: it returns an identifier instead of rebuilding a line, and it has no current
        // line type to compare against.
        boolean possibleSequenceFlow =
            sequenceFlowRules.isValid(drawSurface, source, target);
        boolean possibleMessageFlow =
            messageFlowRules.isValid(drawSurface, source, target);
        boolean possibleAssociation =
            associationRules.isValid(drawSurface, source, target);
        boolean possibleConversationLink =
            conversationLinkRules.isValid(drawSurface, source, target);

        //---------------------
        // HINT: a sequence flow that would only be valid without the pool
        // validations is turned into a message flow.
        //---------------------
        boolean convertSequenceFlowToMessageFlow =
            sequenceFlowRules.isValid(drawSurface, source, target, true);

        // Both pools null counts as the same pool, so two elements outside every pool can still
        // get a sequence flow.
        boolean elementsInTheSamePool =
            (poolOfSource == poolOfTarget)
            ? true
            : false;
        boolean elementInsideSubProcess =
            (subProcessOfSource != subProcessOfTarget
                && subProcessOfTarget != null
                && target instanceof SubProcess == false)
            ? true
            : false;

        //---------------------
        // The second step: find the correct type of the connection line.
        //---------------------
        if (possibleSequenceFlow == true
            && elementsInTheSamePool == true)
        {
            // Example: two tasks in one pool give BPD_Normal_Sequence_Flow. With the validation
            // switch on, the sequence rules also pass across pools, but then this flag is false
            // and the message branch decides instead.
            return "BPD_Normal_Sequence_Flow";
        }
        else
            if ((possibleMessageFlow == true
                    && (elementsInTheSamePool == false
                        || elementInsideSubProcess == true))
                || convertSequenceFlowToMessageFlow == true)
            {
                // Example: a gateway in pool A to a gateway in pool B. The message table has no
                // gateway key, so possibleMessageFlow is false. The sequence table does accept the
                // pair once pool checks are skipped, so the convert flag still returns a message
                // flow.
                return "BPD_Message_Flow";
            }
            else
                if (possibleAssociation == true)
                {
                    if (isOneOf(
                        source,
                        target,
                        new Class[] {TextAnnotation.class, ConnectionLine.class, Message.class}))
                    {
                        // Example: a task to a text annotation gives an undirected association,
                        // while a task to a data object gives a directed one.
                        return "BPD_Association";
                    }
                    else
                    {
                        return "BPD_Directed_Association";
                    }
                }
                else
                    if (possibleConversationLink == true)
                    {
                        return "BPD_ConversationLink";
                    }

        // Returned when no rule set accepts the pair; the public createConnectionLine then stores
        // null as the identifier.
        return null;
    }

    /**
     * Overload used while dragging. It tests the line's source, its current target and the hovered
     * element with isInstance, so subclasses of a listed class also match, unlike the exact-class
     * rule tables.
     */
    private static boolean isOneOf(
        ConnectionLine connectionLine,
        DrawElement drawElementBeneathMouse,
        Class<?>[] clazzes)
    {
        for (Class<?> clazz : clazzes)
        {
            if (clazz.isInstance(connectionLine.getSource())
                || clazz.isInstance(connectionLine.getTarget())
                || clazz.isInstance(drawElementBeneathMouse))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Stateless overload used by getConnectionLineType. It returns true as soon as source or
     * target is an instance of any listed class, and false for an empty array.
     */
    private static boolean isOneOf(
        DrawElement source,
        DrawElement target,
        Class<?>[] clazzes)
    {
        for (Class<?> clazz : clazzes)
        {
            if (clazz.isInstance(source)
                || clazz.isInstance(target))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps the dragged line for a new line of type newIdentifier, keeping the source, the name,
     * the comment and a copy of the label. The identifier is set first because
     * createConnectionLine and createDrawElementValue both read it. The old line leaves the model
     * before the new one is added, so the model never holds both at once.
     */
    private void newConnectionLineType(String newIdentifier)
    {
        //---------------------
        // First step: save the settings of the current connection line.
        //---------------------
        this.identifier = newIdentifier;
        // Read before the old line is discarded. If it is null, the new line gets a fresh value
        // with no name or comment copied.
        DrawElementValue currentConnectionLineValue =
            this.connectionLine.getDrawElementValue();
        ConnectionLineLabel connectionLineLabelClone = null;
        if (this.connectionLine instanceof LabeledConnectionLine)
        {
            ConnectionLineLabel connectionLineLabel =
                ((LabeledConnectionLine)this.connectionLine).getConnectionLineLabel();

            if (connectionLineLabel != null)
            {
                // A clone is kept because the original label belongs to the old line, which is
                // about to be removed from the model.
                connectionLineLabelClone = (ConnectionLineLabel)connectionLineLabel.clone();
            }
        }

        //---------------------
        // Second step: remove the old connection line and generate the new
        // connection line.
        //---------------------
        this.drawSurface.getModel().remove(this.connectionLine);
        // Java evaluates the argument before the field is assigned, so getSource still reads the
        // old line. The new line ends at the virtual element that follows the mouse.
        this.connectionLine = this.createConnectionLine(
            this.connectionLine.getSource(), this.virtualDrawElement);

        //---------------------
        // Third step: create the draw element value of the new
        // connection line.
        //---------------------
        DrawElementValue newConnectionLineValue =
            this.createDrawElementValue(this.connectionLine);

        // Only the name and comment carry over. Type-specific settings, such as a condition type
        // or a direction, come from the new value built for the new identifier.
        if (currentConnectionLineValue != null
            && newConnectionLineValue != null)
        {
            newConnectionLineValue.setName(currentConnectionLineValue.getName());
            newConnectionLineValue.setComment(currentConnectionLineValue.getComment());
        }
        this.connectionLine.setDrawElementValue(newConnectionLineValue);

        //---------------------
        // Forth step: restore the old settings of the new connection line.
        //---------------------
        this.drawSurface.getModel().add(this.connectionLine);

        // The clone is re-parented to the new line and registered as its anchored child before the
        // model sees it, so the label follows the new line instead of the removed one.
        if (connectionLineLabelClone != null)
        {
            connectionLineLabelClone.setParent((LabeledConnectionLine)this.connectionLine);
            ((CompoundDrawElement)this.connectionLine)
                .getAnchoredChildren()
                .addChild(connectionLineLabelClone);
            this.drawSurface.getModel().add(connectionLineLabelClone);
        }
    }

    /**
     * Handles the target of the connection line.
     */
    @Override
    public boolean handleNewTarget(Point2D p, DrawElement originalDrawElementBeneathMouse)
    {
        DrawElement drawElementBeneathMouse = originalDrawElementBeneathMouse;

        // Replace the pool lane beneath the mouse with its first parent that is no pool lane
        if (drawElementBeneathMouse instanceof PoolLane) {
            drawElementBeneathMouse = getDrawElementFromPoolLane(drawElementBeneathMouse);
        }

        // Retyping happens before the superclass attaches, because the attach decision goes
        // through isConnectableAsTarget, which picks its rule set from the line's current class.
        if (this.autodetectionMode == true)
        {
            this.changeConnectionLineTypeOnTheFly(p, drawElementBeneathMouse);
        }

        // The superclass sees the lane-resolved element, so a lane under the pointer is handled as
        // its enclosing non-lane element.
        boolean attached = super.handleNewTarget(p, drawElementBeneathMouse);

        // new target in a pool
        attached = handlePoolAsNewSourceOrTarget(
            p, drawElementBeneathMouse, attached,
            ConnectionLineShapingTool.ConnectionLineSide.TARGET);

        // if the target is something that can be connected with another connection line
        if (attached) {
            // Runs only for an attached line, with the lane already resolved to its non-lane
            // parent.
            postProcessConnectableWithOtherConnectionLineAsNewTarget(p, drawElementBeneathMouse);
        }

        return attached;
    }

    /**
     * Returns the first parent of the given pool lane that is not a pool
     * lane itself; nested lanes are walked up recursively.
     */
    private DrawElement getDrawElementFromPoolLane(DrawElement drawElementBeneathMouse)
    {
        // The cast requires a PoolLane argument; both callers check for that before calling.
        drawElementBeneathMouse = ((PoolLane)drawElementBeneathMouse).getParent();

        // The recursion stops at the first parent that is not a lane, or at null, since instanceof
        // is false for null.
        if (drawElementBeneathMouse instanceof PoolLane) {
            drawElementBeneathMouse = getDrawElementFromPoolLane(drawElementBeneathMouse);
        }
        return drawElementBeneathMouse;
    }

    /**
     * Handle a graphic of the given top level pool
     *
     * @param p
     * @param drawElementBeneathMouse
     * @param attached
     * @param sourceOrTarget
     *
     * @return the given attached flag
     */
    protected boolean handlePoolAsNewSourceOrTarget(
        Point2D p, DrawElement drawElementBeneathMouse, boolean attached,
        ConnectionLineShapingTool.ConnectionLineSide sourceOrTarget)
    {
        //---------------------
        // Handle target of connection line: special handling of pools.
        //---------------------
        if ((this.connectionLine instanceof MessageFlow)
            && (drawElementBeneathMouse instanceof Pool))
        {
            // These four names are point indices, not edges. top is the end at the fixed element,
            // left is the end being placed, and right and bottom are the two bends between them.
            int top;
            int right;
            int bottom;
            int left;
            ExtBounds sourceExtBounds;
            ExtBounds targetExtBounds;

            // The pool must pass the current rule set for the side being moved; if it does not,
            // the points stay as they are.
            if (sourceOrTarget == ConnectionLineShapingTool.ConnectionLineSide.SOURCE)
            {
                if (this.isConnectableAsSource(drawElementBeneathMouse) == false)
                {
                    return attached;
                }
            }
            else // ConnectableSide.TARGET
            {
                if (this.isConnectableAsTarget(drawElementBeneathMouse) == false)
                {
                    return attached;
                }
            }

            // Only a four-point line is rerouted; lines with any other point count keep their
            // shape.
            if (this.connectionLine.getPointCount() == 4)
            {
                // For the source side, indices and bounds are mirrored. The code below can then
                // always treat targetExtBounds as the end being placed and sourceExtBounds as the
                // fixed end, whichever end is moving.
                if (sourceOrTarget == ConnectionLineShapingTool.ConnectionLineSide.SOURCE)
                {
                    top = 3;
                    right = 2;
                    bottom = 1;
                    left = 0;
                    sourceExtBounds = this.connectionLine.getTarget().getExtBounds();
                    targetExtBounds = this.connectionLine.getSource().getExtBounds();
                }
                else // ConnectableSide.TARGET
                {
                    top = 0;
                    right = 1;
                    bottom = 2;
                    left = 3;
                    sourceExtBounds = this.connectionLine.getSource().getExtBounds();
                    targetExtBounds = this.connectionLine.getTarget().getExtBounds();
                }

                // Case: the fixed end point lies below the placed element and the pointer crossed
                // into it through its bottom edge, within its horizontal span. Example: placed
                // bottom 100 and fixed top 200 give a middle of 150. The route runs up from the
                // fixed element's top centre to y 150, across to the pointer's x, then up to y
                // 100.
                if ((this.connectionLine.getPN(top).getY()
                    > targetExtBounds.bottom)
                    && (p.getY() <= targetExtBounds.bottom)
                    && (MathUtil.between(
                        p.getX(),
                        targetExtBounds.x,
                        targetExtBounds.right)))
                {
                    // Flags the route as manually modified. The final else branch clears the flag
                    // for lines that are not a message flow over a pool, once they attach or hover
                    // over nothing.
                    this.connectionLine.setManuallyModified(true);

                    double middle =
                        targetExtBounds.bottom +
                        (Math.abs(
                            targetExtBounds.bottom - sourceExtBounds.y) / 2.0);

                    this.connectionLine.setPN(left,
                        p.getX(),
                        targetExtBounds.bottom);
                    this.connectionLine.setPN(bottom,
                        p.getX(),
                        middle);
                    this.connectionLine.setPN(right,
                        sourceExtBounds.centerX,
                        middle);
                    this.connectionLine.setPN(top,
                        sourceExtBounds.centerX,
                        sourceExtBounds.y);
                }
                else
                    if ((this.connectionLine.getPN(top).getY() <
                        targetExtBounds.y)
                        && (p.getY() >= targetExtBounds.y)
                        && (MathUtil.between(
                            p.getX(),
                            targetExtBounds.x,
                            targetExtBounds.right)))
                    {
                        // Case: the fixed end lies above the placed element and the pointer
                        // crossed its top edge. Example: fixed bottom 100 and placed top 300 give
                        // a middle of 200. The route goes down from the fixed element's bottom
                        // centre to y 200, across to the pointer's x, then down to y 300.
                        this.connectionLine.setManuallyModified(true);

                        double middle =
                            sourceExtBounds.bottom +
                            (Math.abs(
                                sourceExtBounds.bottom - targetExtBounds.y) / 2.0);

                        this.connectionLine.setPN(left,
                            p.getX(),
                            targetExtBounds.y);
                        this.connectionLine.setPN(bottom,
                            p.getX(),
                            middle);
                        this.connectionLine.setPN(right,
                            sourceExtBounds.centerX,
                            middle);
                        this.connectionLine.setPN(top,
                            sourceExtBounds.centerX,
                            sourceExtBounds.bottom);
                    }
                    else
                        if ((this.connectionLine.getPN(top).getX()
                            < targetExtBounds.x)
                            && (p.getX() >= targetExtBounds.x)
                            && (MathUtil.between(
                                p.getY(),
                                targetExtBounds.y,
                                targetExtBounds.bottom)))
                        {
                            // Case: the fixed end lies to the left and the pointer crossed the
                            // left edge within the vertical span. Example: fixed right 100 and
                            // placed x 300 give a middle of 200. The route leaves the fixed
                            // element's right side at its centre height, runs to x 200, turns to
                            // the pointer's y and meets the left edge.
                            this.connectionLine.setManuallyModified(true);

                            double middle =
                                sourceExtBounds.right +
                                (Math.abs(
                                    targetExtBounds.x - sourceExtBounds.right) / 2.0);

                            this.connectionLine.setPN(left,
                                targetExtBounds.x,
                                p.getY());
                            this.connectionLine.setPN(bottom,
                                middle,
                                p.getY());
                            this.connectionLine.setPN(right,
                                middle,
                                sourceExtBounds.centerY);
                            this.connectionLine.setPN(top,
                                sourceExtBounds.right,
                                sourceExtBounds.centerY);
                        }
                        else
                            if ((this.connectionLine.getPN(top).getX() >
                                targetExtBounds.right)
                                && (p.getX() <= targetExtBounds.right)
                                && (MathUtil.between(
                                    p.getY(),
                                    targetExtBounds.y,
                                    targetExtBounds.bottom)))
                            {
                                // Case: the fixed end lies to the right. Example: fixed x 400 and
                                // placed right 200 give a middle of 300, halfway between the two
                                // edges, and the route enters through the placed element's right
                                // edge at the pointer's y.
                                this.connectionLine.setManuallyModified(true);

                                double middle =
                                    sourceExtBounds.x -
                                    (Math.abs(
                                        sourceExtBounds.x - targetExtBounds.right) / 2.0);

                                this.connectionLine.setPN(left,
                                    targetExtBounds.right,
                                    p.getY());
                                this.connectionLine.setPN(bottom,
                                    middle,
                                    p.getY());
                                this.connectionLine.setPN(right,
                                    middle,
                                    sourceExtBounds.centerY);
                                this.connectionLine.setPN(top,
                                    sourceExtBounds.x,
                                    sourceExtBounds.centerY);
                            }
            }
        }
        else
        {
            // For any other line or element, a line that attached or is over empty space has its
            // manual-modification flag cleared.
            if ((attached == true)
                || (drawElementBeneathMouse == null))
            {
                this.connectionLine.setManuallyModified(false);
            }
        }

        // The attached flag passes through unchanged in every branch; only the line's points and
        // its manual flag can change here.
        return attached;
    }

    /**
     * Two pools may be joined by any number of lines. For pool-to-pool pairs the superclass's
     * duplicate check is bypassed, and no existing line is ever reported.
     */
    @Override
    protected boolean existsAlreadyConnectionLine(ConnectionDrawElement connectionLine)
    {
        if(connectionLine.getSource() instanceof Pool && connectionLine.getTarget() instanceof Pool){
            return false;
        } else {
            return super.existsAlreadyConnectionLine(connectionLine);
        }
    }

    /**
     *
     * @param drawSurface
     * @param source
     * @param target
     */
    public ConnectionLine createConnectionLine(
        DrawSurface drawSurface, DrawElement source, DrawElement target)
    {
        ConnectionLine connectionLine = null;
        this.drawSurface = drawSurface;
        this.autodetectionMode = true;
        // Note: this.drawSurface must be set.
        this.identifier = getConnectionLineType(drawSurface, source, target);

        // Uses the identifier just stored. The value is created afterwards from the same
        // identifier, so the line class and its BPMN settings agree.
        connectionLine = this.createConnectionLine(source, target);

        if (connectionLine != null)
        {
            DrawElementValue connectionLineValue =
                this.createDrawElementValue(connectionLine);
            connectionLine.setDrawElementValue(connectionLineValue);
        }

        return connectionLine;
    }

    /**
     * Chooses the line class from identifier. Sequence-flow and association identifiers are
     * checked as groups from BPDDragAndDropButtonIdentifier, while message flow and conversation
     * link are single names; an identifier matching none of them yields null.
     */
    @Override
    protected ConnectionLine createConnectionLine(
        DrawElement source, DrawElement target)
    {
        ConnectionLine connectionLine = null;

        if (StringUtil.isOneOf(this.identifier, BPDDragAndDropButtonIdentifier.BPD_SEQUENCEFLOW_IDENTIFIERS))
        {
            connectionLine = new SequenceFlow(source, target);
            // Only sequence flows get junctures enabled.
            connectionLine.setConnectionLineJuntures(true);

            // The edit is built over the new line and told to keep its current values; it is local
            // to this method.
            UndoableConnectionLineJunctorsEdit undoableEdit =
                new UndoableConnectionLineJunctorsEdit(this.drawSurface);
            undoableEdit.keepOldDrawElementValues(new DrawElement[] {connectionLine});
        }
        else if (StringUtil.isOneOf(this.identifier, BPDDragAndDropButtonIdentifier.BPD_ASSOCIATION_IDENTIFIERS))
        {
            connectionLine = new Association(source, target);
        }
        else if ("BPD_Message_Flow".equals(this.identifier))
        {
            connectionLine = new MessageFlow(source, target);
        }
        else if ("BPD_ConversationLink".equals(this.identifier))
        {
            connectionLine = new ConversationLink(source, target);
        }

        return connectionLine;
    }

    /**
     * Builds the BPMN settings for the line from identifier: a sequence flow's condition type, an
     * association's direction, or default message or conversation-link settings. The ifs are
     * independent, so the last match wins, and null comes back for an identifier no branch knows.
     */
    @Override
    protected DrawElementValue createDrawElementValue(ConnectionLine connectionLine)
    {
        BPDDrawElementValue connectionLineValue = null;

        if (StringUtil.isOneOf(this.identifier, BPDDragAndDropButtonIdentifier.BPD_SEQUENCEFLOW_IDENTIFIERS))
        {
            connectionLineValue = new BPDDrawElementValue();
            BPMNSequenceFlow bpmnSequenceFlow = new BPMNSequenceFlow();
            // Normal maps to condition type None, Conditional to Expression and Default to
            // Default.
            if ("BPD_Normal_Sequence_Flow".equals(this.identifier))
            {
                bpmnSequenceFlow.setConditionType(BPMNSequenceFlowType.None);
            }
            else if ("BPD_Conditional_Sequence_Flow".equals(this.identifier))
            {
                bpmnSequenceFlow.setConditionType(BPMNSequenceFlowType.Expression);
            }
            else if ("BPD_Default_Sequence_Flow".equals(this.identifier))
            {
                bpmnSequenceFlow.setConditionType(BPMNSequenceFlowType.Default);
            }
            // The BPMN object only carries the settings while they are written into the value;
            // afterwards only the value is kept.
            bpmnSequenceFlow.saveSettingsTo(connectionLineValue);
        }
        if (StringUtil.isOneOf(this.identifier, BPDDragAndDropButtonIdentifier.BPD_ASSOCIATION_IDENTIFIERS))
        {
            connectionLineValue = new BPDDrawElementValue();
            BPMNAssociation bpmnAssociation = new BPMNAssociation();
            // Plain association maps to direction None, directed to One and bidirectional to Both.
            if ("BPD_Association".equals(this.identifier))
            {
                bpmnAssociation.setDirection(BPMNAssociationDirection.None);
            }
            else if ("BPD_Directed_Association".equals(this.identifier))
            {
                bpmnAssociation.setDirection(BPMNAssociationDirection.One);
            }
            else if ("BPD_Bidirectional_Association".equals(this.identifier))
            {
                bpmnAssociation.setDirection(BPMNAssociationDirection.Both);
            }
            bpmnAssociation.saveSettingsTo(connectionLineValue);
        }

        // A message flow's value carries the settings of a newly built BPMNMessage.
        if (StringUtil.isOneOf(this.identifier, "BPD_Message_Flow"))
        {
            connectionLineValue = new BPDDrawElementValue();
            BPMNMessage bpmnMessage = new BPMNMessage();

            bpmnMessage.saveSettingsTo(connectionLineValue);
        }

        if ("BPD_ConversationLink".equals(this.identifier))
        {
            connectionLineValue = new BPDDrawElementValue();
            BPMNConversationLink bpmnConversationLink = new BPMNConversationLink();
            bpmnConversationLink.saveSettingsTo(connectionLineValue);
        }

        return connectionLineValue;
    }

    /**
     * Works in two modes. Once a line exists, it checks the pair against the rules of the line's
     * class. Before that, it checks the candidate on its own and, in autodetection mode, also
     * fixes identifier.
     */
    @Override
    public boolean isConnectableAsSource(DrawElement source)
    {
        // Hint: an edge label cannot be a source of a connection line.
        if (source instanceof ConnectableAsSourceDrawElement)
        {
            // With a line, this re-checks the source end against the current target. A line whose
            // class is none of the four falls through to false.
            if (this.connectionLine != null)
            {
                DrawElement target = this.connectionLine.getTarget();

                if (this.connectionLine instanceof SequenceFlow)
                {
                return sequenceFlowRules.isValid(this.drawSurface, source, target);
                }
                if (this.connectionLine instanceof MessageFlow)
                {
                    return messageFlowRules.isValid(this.drawSurface, source, target);
                }
                else if (this.connectionLine instanceof Association)
                {
                    return associationRules.isValid(this.drawSurface, source, target);
                }
                else if (this.connectionLine instanceof ConversationLink)
                {
                    return conversationLinkRules.isValid(this.drawSurface, source, target);
                }
            }
            else
            {
                // No line yet, so each rule set only says whether the element can start its kind
                // of line at all.
                boolean possibleSequenceFlow =
                    sequenceFlowRules.canBeUsedAsSource(this.drawSurface, source);
                boolean possibleMessageFlow =
                    messageFlowRules.canBeUsedAsSource(this.drawSurface, source);
                boolean possibleAssociation =
                    associationRules.canBeUsedAsSource(this.drawSurface, source);
                boolean possibleConversationLink =
                    conversationLinkRules.canBeUsedAsSource(this.drawSurface, source);

                // Priority is sequence flow, message flow, association, conversation link.
                // Example: a pool has no key in the sequence table but does in the message table,
                // so it starts a message flow; a data object gets a directed association and a
                // text annotation an undirected one.
                if (this.autodetectionMode == true)
                {
                    if (possibleSequenceFlow == true)
                    {
                        this.identifier = "BPD_Normal_Sequence_Flow";
                    }
                    else
                        if (possibleMessageFlow == true)
                        {
                            this.identifier = "BPD_Message_Flow";
                        }
                        else
                            if (possibleAssociation == true)
                            {
                                if (source instanceof TextAnnotation)
                                {
                                    this.identifier = "BPD_Association";
                                }
                                else
                                {
                                    this.identifier = "BPD_Directed_Association";
                                }
                            }
                            else
                                if (possibleConversationLink == true)
                                {
                                    this.identifier = "BPD_ConversationLink";
                                }
                                else
                                {
                                    // fall back
                                    this.identifier = "BPD_Normal_Sequence_Flow";
                                }
                }

                // After the fallback the answer is possibleSequenceFlow, which is false, so an
                // element no rule set accepts is still refused. Outside autodetection, the fixed
                // identifier decides which flag is returned.
                if (StringUtil.isOneOf(this.identifier, BPDDragAndDropButtonIdentifier.BPD_SEQUENCEFLOW_IDENTIFIERS))
                {
                    return possibleSequenceFlow;
                }
                else
                if (StringUtil.isOneOf(this.identifier, "BPD_Message_Flow"))
                {
                    return possibleMessageFlow;
                }
                else
                if (StringUtil.isOneOf(this.identifier, BPDDragAndDropButtonIdentifier.BPD_ASSOCIATION_IDENTIFIERS))
                {
                    return possibleAssociation;
                }
                else
                if (StringUtil.isOneOf(this.identifier, "BPD_ConversationLink"))
                {
                    return possibleConversationLink;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the source check, this chooses no type. With no line yet, any element that can be a
     * target is accepted, and a line of an unlisted class is accepted too.
     */
    @Override
    public boolean isConnectableAsTarget(DrawElement target)
    {
        // Hint: an edge label cannot be a target of a connection line.
        if (target instanceof ConnectableAsTargetDrawElement)
        {
            if (this.connectionLine != null)
            {
                DrawElement source = this.connectionLine.getSource();

                if (this.connectionLine instanceof SequenceFlow)
                {
                    return sequenceFlowRules.isValid(this.drawSurface, source, target);
                }
                else if (this.connectionLine instanceof MessageFlow)
                {
                    return messageFlowRules.isValid(this.drawSurface, source, target);
                }
                else if (this.connectionLine instanceof Association)
                {
                    return associationRules.isValid(this.drawSurface, source, target);
                }
                else if (this.connectionLine instanceof ConversationLink)
                {
                    return conversationLinkRules.isValid(this.drawSurface, source, target);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * @param drawSurface
     * @param source
     * @param target
     * @param identifier
     * @return true, if a connection of the given type between source and
     * target is valid.
     */
    public static boolean canConnect(
        DrawSurface drawSurface, DrawElement source, DrawElement target, String identifier)
    {
        // Static check usable without a tool; the validation switch still applies through
        // SequenceFlowRules. An identifier that matches no group is accepted as long as both
        // elements are connectable.
        if ((source instanceof ConnectableAsSourceDrawElement)
            && (target instanceof ConnectableAsTargetDrawElement))
        {
            if (StringUtil.isOneOf(identifier, BPDDragAndDropButtonIdentifier.BPD_SEQUENCEFLOW_IDENTIFIERS))
            {
                return sequenceFlowRules.isValid(drawSurface, source, target);
            }
            if ("BPD_Message_Flow".equals(identifier))
            {
                return messageFlowRules.isValid(drawSurface, source, target);
            }
            if (StringUtil.isOneOf(identifier, BPDDragAndDropButtonIdentifier.BPD_ASSOCIATION_IDENTIFIERS))
            {
                return associationRules.isValid(drawSurface, source, target);
            }
            if ("BPD_ConversationLink".equals(identifier))
            {
                return conversationLinkRules.isValid(drawSurface, source, target);
            }
            return true;
        }
        return false;
    }

    /**
     * Connection line type dependent rules.
     * Only the valid connections need to be inserted; every connection
     * that is not listed is invalid.
     */
    private static class ConnectionLineRules
    {
        /** The valid connection rules */
        private Hashtable<Class<?>, List<Class<?>>> rules = new Hashtable<Class<?>,List<Class<?>>>();

        /**
         * Registers the complete target list for one source class. A second call for the same
         * class replaces the first list rather than merging, because Hashtable.put overwrites.
         */
        protected void addValid(
            Class<?> fromClazz, Class<?>[] toClasses)
        {
            rules.put(fromClazz, Arrays.asList(toClasses));
        }

        /**
         * The flag keeps the signature uniform. Here it has no effect and the plain table lookup
         * decides; SequenceFlowRules overrides this method to give it meaning.
         */
        public boolean isValid(
            DrawSurface drawSurface, DrawElement source, DrawElement target,
            boolean skipPoolValidations)
        {
            return this.isValid(drawSurface, source, target);
        }

        /**
         * Matches exact runtime classes through getClass, so a subclass of a listed class is
         * refused unless it is listed itself. The source must be non-null, and so must the target
         * whenever the source's class has an entry.
         */
        public boolean isValid(
            DrawSurface drawSurface, DrawElement source, DrawElement target)
        {
            return  rules.containsKey(source.getClass()) &&
                    rules.get(source.getClass()).contains(target.getClass());
        }

        /**
         * @param drawSurface
         * @param source
         * @return true, if the source can be used as the source in any connection.
         */
        public boolean canBeUsedAsSource(DrawSurface drawSurface, DrawElement source)
        {
            // True when the source's class has any entry, whatever the target turns out to be.
            return rules.containsKey(source.getClass());
        }

    }

    /**
     * Nine flow-node classes may each link to the same nine targets. Sources include start events
     * but not end events, and targets the reverse, so start events only begin and end events only
     * finish a flow. Event, pool and sub-process rules come in isValid.
     */
    private static class SequenceFlowRules
        extends ConnectionLineRules
    {
        public SequenceFlowRules()
        {
            this.addValid(StartEvent.class,
                    new Class[] {
                        SubProcess.class, CallActivity.class, Task.class,
                        Gateway.class, IntermediateEvent.class, EndEvent.class,
                        ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(IntermediateEvent.class,
                    new Class[] {
                    SubProcess.class, CallActivity.class, Task.class,
                    Gateway.class, IntermediateEvent.class, EndEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(CallActivity.class,
                    new Class[] {
                    SubProcess.class, CallActivity.class, Task.class,
                    Gateway.class, IntermediateEvent.class, EndEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(Task.class,
                    new Class[] {
                    SubProcess.class, CallActivity.class, Task.class,
                    Gateway.class, IntermediateEvent.class, EndEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(SubProcess.class,
                    new Class[] {
                    SubProcess.class, CallActivity.class, Task.class,
                    Gateway.class, IntermediateEvent.class, EndEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(Gateway.class,
                    new Class[] {
                    SubProcess.class, CallActivity.class, Task.class,
                    Gateway.class, IntermediateEvent.class, EndEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(ChoreographyTask.class,
                    new Class[] {
                    SubProcess.class, CallActivity.class, Task.class,
                    Gateway.class, IntermediateEvent.class, EndEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(ChoreographySubProcess.class,
                    new Class[] {
                    SubProcess.class, CallActivity.class, Task.class,
                    Gateway.class, IntermediateEvent.class, EndEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(CallChoreographyActivity.class,
                    new Class[] {
                    SubProcess.class, CallActivity.class, Task.class,
                    Gateway.class, IntermediateEvent.class, EndEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
        }

        /**
         * Sends the three-argument call, which the tool and canConnect use, through the full check
         * including pool validations.
         */
        public boolean isValid(
            DrawSurface drawSurface, DrawElement source, DrawElement target)
        {
            return this.isValid(drawSurface, source, target, false);
        }

        /**
         * Checks run in order, and each later rule only acts while valid is still true. With
         * skipPoolValidations true, only the event rules, the table, the event sub-process rule
         * and the link-target rule apply; getConnectionLineType uses this to spot pairs that fail
         * only on pool or sub-process structure.
         */
        public boolean isValid(
            DrawSurface drawSurface, DrawElement source, DrawElement target,
            boolean skipPoolValidations)
        {
            //---------------------
            // Rule: compensation events can only be connected to
            // activities when associations are used.
            //---------------------
            if (IntermediateEvent.isIntermediateEventWithTriggerType(
                source, BPMNIntermediateEventType.Compensation))
            {
                // Refused before the table lookup, so IntermediateEvent's table entry can never
                // accept a compensation source.
                return false;
            }

            //---------------------
            // Rule: Link events
            //---------------------
            if (IntermediateEvent.isIntermediateEventWithTriggerType(
                source, BPMNIntermediateEventType.LinkThrowing))
            {
                // A throwing link event starts no sequence flow; as targets, events of trigger
                // type Link are refused further down.
                return false;
            }

            //---------------------
            // Normal rule checks
            //---------------------
            boolean valid = super.isValid(drawSurface, source, target);

            //---------------------
            // rule: a sequence flow cannot have an event subprocess at the
            //       source or at the target of the flow.
            //---------------------
            if (valid && (BPDUtil.isEventSubProcess(source)
                    || BPDUtil.isEventSubProcess(target)))
            {
                // An event sub process is refused at either end of a sequence flow.
                valid = false;
            }

            //---------------------
            // Rule: a link event cannot be the target of a sequence flow
            //---------------------
            if (valid && IntermediateEvent.isIntermediateEventWithTriggerType(
                    target, BPMNIntermediateEventType.Link))
            {
                valid = false;
            }

            if (skipPoolValidations == false)
            {
                Pool sourceElementPool =
                    BPDUtil.getPoolOfDrawElement(drawSurface, source);
                Pool targetElementPool =
                    BPDUtil.getPoolOfDrawElement(drawSurface, target);
                SubProcess sourceElementSubProcess =
                    BPDUtil.getSubProcessOfDrawElement(drawSurface, source);
                SubProcess targetElementSubProcess =
                    BPDUtil.getSubProcessOfDrawElement(drawSurface, target);

                //---------------------
                // Rule: a sequence flow is only valid inside the process of
                // one pool, unless some validation checks are ignored.
                //---------------------
                if (BPDConnectionLineTool.isIgnoreSomeValidationChecks() == false
                    && valid == true)
                {
                    // Reference comparison: both pools null counts as the same pool and passes.
                    valid = (sourceElementPool == targetElementPool) ? true : false;
                }

                //---------------------
                // Rule: if the source is a boundary element and the source is
                // inside a sub process, then this sub process as a target is not
                // allowed.
                //---------------------
                if (valid && BPDUtil.isBoundaryElementOf(source, sourceElementSubProcess)
                    && sourceElementSubProcess == targetElementSubProcess)
                {
                    // Example: a boundary event of sub process S leading to another element inside
                    // S is refused.
                    valid = false;
                }

                //---------------------
                // Rule: if the source or the target is in a sub process, then
                // both must be in the same sub process, unless the source is a
                // boundary element of its sub process.
                //---------------------
                if (valid && (sourceElementSubProcess != null
                        || targetElementSubProcess != null)
                    && sourceElementSubProcess != targetElementSubProcess
                    && BPDUtil.isBoundaryElementOf(source, sourceElementSubProcess) == false)
                {
                    // Example: a task inside S leading to a task outside S is refused, unless
                    // isBoundaryElementOf reports the source as a boundary element of S.
                    valid = false;
                }

                //---------------------
                // Rules: target must not be the sub process of the source
                //      nor a boundary element of the shared sub process.
                //---------------------
                if (valid == true)
                {
                    // An element inside S may not point at S itself.
                    if (target == sourceElementSubProcess
                        && target instanceof SubProcess)
                    {
                        valid = false;
                    }
                    else
                        if (sourceElementSubProcess != null
                            && targetElementSubProcess != null
                            && targetElementSubProcess == sourceElementSubProcess
                            && target instanceof IntermediateEvent)
                        {
                            // Within a shared sub process, an intermediate event target is refused
                            // if it sits on that sub process's boundary.
                            valid =
                                BPDUtil.isBoundaryElementOf(target, targetElementSubProcess) == false;
                        }
                        else
                        {
                            // Any pair that got this far stays valid.
                            valid = true;
                        }
                }
            }

            return valid;
        }

        /**
         * Repeats the source-only rules of isValid, so a drag cannot start on a compensation
         * event, a throwing link event or an event sub process; otherwise the table key check
         * decides.
         */
        public boolean canBeUsedAsSource(
            DrawSurface drawSurface, DrawElement source)
        {
            //---------------------
            // Rule: compensation events can only be connected to
            // activities when associations are used.
            //---------------------
            if (IntermediateEvent.isIntermediateEventWithTriggerType(
                source, BPMNIntermediateEventType.Compensation))
            {
                return false;
            }

            //---------------------
            // Rule: Link events
            //---------------------
            if (IntermediateEvent.isIntermediateEventWithTriggerType(
                source, BPMNIntermediateEventType.LinkThrowing))
            {
                return false;
            }

            //---------------------
            // Rule: an event sub-process cannot have a sequence flow
            //       connected to an other task or event.
            //---------------------
            if (BPDUtil.isEventSubProcess(source))
            {
                return false;
            }

            return super.canBeUsedAsSource(drawSurface, source);
        }

    }

    /**
     * Sources are pools, activities, intermediate and end events and the three choreography
     * classes. Targets are the same nine classes with start events in place of end events.
     * Gateways appear on neither side, and event triggers are checked in isValid.
     */
    private static class MessageFlowRules
        extends ConnectionLineRules
    {
        public MessageFlowRules()
        {
            this.addValid(Pool.class,
                    new Class[] {
                    StartEvent.class, Pool.class, SubProcess.class, CallActivity.class,
                    Task.class, IntermediateEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(IntermediateEvent.class,
                    new Class[] {
                    StartEvent.class, Pool.class, SubProcess.class, CallActivity.class,
                    Task.class, IntermediateEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(EndEvent.class,
                    new Class[] {
                    StartEvent.class, Pool.class, SubProcess.class, CallActivity.class,
                    Task.class, IntermediateEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(CallActivity.class,
                    new Class[] {
                    StartEvent.class, Pool.class, SubProcess.class, CallActivity.class,
                    Task.class, IntermediateEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(Task.class,
                    new Class[] {
                    StartEvent.class, Pool.class, SubProcess.class, CallActivity.class,
                    Task.class, IntermediateEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(SubProcess.class,
                    new Class[] {
                    StartEvent.class, Pool.class, SubProcess.class, CallActivity.class,
                    Task.class, IntermediateEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(ChoreographyTask.class,
                    new Class[] {
                    StartEvent.class, Pool.class, SubProcess.class, CallActivity.class,
                    Task.class, IntermediateEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(ChoreographySubProcess.class,
                    new Class[] {
                    StartEvent.class, Pool.class, SubProcess.class, CallActivity.class,
                    Task.class, IntermediateEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(CallChoreographyActivity.class,
                    new Class[] {
                    StartEvent.class, Pool.class, SubProcess.class, CallActivity.class,
                    Task.class, IntermediateEvent.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
        }

        /**
         * There is no skip flag here: the pool and sub-process checks always run, and the
         * four-argument base method also ends up in this method.
         */
        public boolean isValid(
            DrawSurface drawSurface, DrawElement source, DrawElement target)
        {
            //---------------------
            // Rule: compensation events can only be connected to
            // activities when associations are used.
            //---------------------
            if (IntermediateEvent.isIntermediateEventWithTriggerType(
                source, BPMNIntermediateEventType.Compensation))
            {
                return false;
            }

            //---------------------
            // Normal rule checks
            //---------------------
            boolean valid = super.isValid(drawSurface, source, target);

            // Looked up even when the table has already refused the pair; the values only matter
            // while valid holds.
            Pool sourceElementPool =
                BPDUtil.getPoolOfDrawElement(drawSurface, source);
            Pool targetElementPool =
                BPDUtil.getPoolOfDrawElement(drawSurface, target);
            SubProcess sourceElementSubProcess =
                BPDUtil.getSubProcessOfDrawElement(drawSurface, source);
            SubProcess targetElementSubProcess =
                BPDUtil.getSubProcessOfDrawElement(drawSurface, target);

            //---------------------
            // Rule: The message flow is only allowed between different pools.
            //---------------------
            if (valid == true)
            {
                // Reference comparison: two elements outside every pool get equal null pools and
                // are refused.
                valid = sourceElementPool != targetElementPool;
            }

            //---------------------
            // Rule: a target inside a sub process cannot be in the same
            // sub process as the source.
            //---------------------
            if (valid == true
                && targetElementSubProcess != null)
            {
                // Example: a message flow from a task in pool A to a task inside sub process S of
                // pool B passes, because the source's sub process differs from S.
                valid = sourceElementSubProcess != targetElementSubProcess;
            }

            //---------------------
            // Rule: source/target must be a message throwing event
            // respectively a message catching event.
            //---------------------
            if (valid == true)
            {
                // Elements other than the event classes below keep true, so tasks, pools and
                // choreography nodes pass unchanged.
                boolean sourceValid = true;
                boolean targetValid = true;

                if (source instanceof IntermediateEvent)
                {
                    IntermediateEvent sourceIntermediateEvent = (IntermediateEvent)source;
                    BPMNIntermediateEvent bpmnIntermediateEvent =
                        sourceIntermediateEvent.<BPMNIntermediateEvent>getModuleSpecificDataObject();
                    // An intermediate event as source must have the message-throwing trigger type;
                    // as a target, checked further down, it must have the plain message trigger
                    // type.
                    sourceValid = bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.MessageThrowing);

                }
                if (source instanceof EndEvent)
                {
                    EndEvent sourceEndEvent = (EndEvent)source;
                    BPMNEndEvent bpmnEndEvent = sourceEndEvent.getModuleSpecificDataObject();
                    // An end event as source must have a message result.
                    sourceValid = bpmnEndEvent.isResultType(BPMNEndEventType.Message);
                }

                if (target instanceof StartEvent)
                {
                    StartEvent targetStartEvent = (StartEvent)target;
                    BPMNStartEvent bpmnStartEvent = targetStartEvent.<BPMNStartEvent>getModuleSpecificDataObject();
                    // A start event as target must have a message trigger.
                    targetValid = bpmnStartEvent.isTriggerType(BPMNStartEventType.Message);
                }

                if (target instanceof IntermediateEvent)
                {
                    IntermediateEvent targetIntermediateEvent = (IntermediateEvent)target;
                    BPMNIntermediateEvent bpmnIntermediateEvent =
                        targetIntermediateEvent.<BPMNIntermediateEvent>getModuleSpecificDataObject();
                    targetValid = bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Message);

                }

                // Example: a task sending to a start event whose trigger is not Message fails
                // here, because targetValid is false.
                valid = sourceValid && targetValid;
            }

            return valid;
        }

        /**
         * Applies the same event checks as isValid to the source alone, so a drag starting on a
         * non-throwing intermediate event or a non-message end event is refused.
         */
        public boolean canBeUsedAsSource(
            DrawSurface drawSurface, DrawElement source)
        {
            //---------------------
            // Rule: compensation events can only be connected to
            // activities when associations are used.
            //---------------------
            if (IntermediateEvent.isIntermediateEventWithTriggerType(
                source, BPMNIntermediateEventType.Compensation))
            {
                return false;
            }

            //---------------------
            // Rule: an event sub-process cannot be the source of a
            //       message flow.
            //---------------------
            if (BPDUtil.isEventSubProcess(source))
            {
                return false;
            }

            boolean canBeUsed = super.canBeUsedAsSource(drawSurface, source);

            if (canBeUsed == true)
            {
                if (source instanceof IntermediateEvent)
                {
                    IntermediateEvent sourceIntermediateEvent = (IntermediateEvent)source;
                    BPMNIntermediateEvent bpmnIntermediateEvent =
                        sourceIntermediateEvent.<BPMNIntermediateEvent>getModuleSpecificDataObject();
                    return bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.MessageThrowing);
                }
                else
                if (source instanceof EndEvent)
                {
                    EndEvent sourceEndEvent = (EndEvent)source;
                    BPMNEndEvent bpmnEndEvent = sourceEndEvent.getModuleSpecificDataObject();
                    return bpmnEndEvent.isResultType(BPMNEndEventType.Message);
                }
            }
            return canBeUsed;
        }

    }

    /**
     * Activities, events and gateways may link to data, images, messages and annotations. Data,
     * images, groups, annotations and messages may link back to flow nodes and to sequence and
     * message flow lines. Choreography nodes link only to messages and annotations, and only text
     * annotations may point at pools.
     */
    private static class AssociationRules
        extends ConnectionLineRules
    {
        public AssociationRules()
        {
            this.addValid(StartEvent.class, new Class[] {RepositoryImage.class, DataObject.class, DataStore.class, DataInput.class, DataOutput.class, Message.class, TextAnnotation.class});
            this.addValid(IntermediateEvent.class, new Class[] {RepositoryImage.class, DataObject.class, DataStore.class, DataInput.class, DataOutput.class, Message.class, TextAnnotation.class});
            this.addValid(EndEvent.class, new Class[] {RepositoryImage.class, DataObject.class, DataStore.class, DataInput.class, DataOutput.class, Message.class, TextAnnotation.class});
            this.addValid(CallActivity.class, new Class[] {RepositoryImage.class, DataObject.class, DataStore.class, DataInput.class, DataOutput.class, Message.class, TextAnnotation.class});
            this.addValid(Task.class, new Class[] {RepositoryImage.class, DataObject.class, DataStore.class, DataInput.class, DataOutput.class, Message.class, TextAnnotation.class});
            this.addValid(SubProcess.class, new Class[] {RepositoryImage.class, DataObject.class, DataStore.class, DataInput.class, DataOutput.class, Message.class, TextAnnotation.class});
            this.addValid(Gateway.class, new Class[] {RepositoryImage.class, DataObject.class, DataStore.class, DataInput.class, DataOutput.class, Message.class, TextAnnotation.class});
            this.addValid(RepositoryImage.class,
                new Class[] {
                    StartEvent.class, IntermediateEvent.class, EndEvent.class,
                    CallActivity.class, Task.class, SubProcess.class,
                    Gateway.class, SequenceFlow.class, MessageFlow.class,
                    DataObject.class, DataStore.class, DataInput.class,
                    DataOutput.class, TextAnnotation.class, RepositoryImage.class});
            this.addValid(DataObject.class,
                new Class[] {
                    StartEvent.class, IntermediateEvent.class, EndEvent.class,
                    CallActivity.class, Task.class, SubProcess.class,
                    Gateway.class, SequenceFlow.class, MessageFlow.class,
                    RepositoryImage.class, TextAnnotation.class});
            this.addValid(DataStore.class,
                new Class[] {
                    StartEvent.class, IntermediateEvent.class, EndEvent.class,
                    CallActivity.class, Task.class, SubProcess.class,
                    Gateway.class, SequenceFlow.class, MessageFlow.class,
                    RepositoryImage.class, TextAnnotation.class});
            this.addValid(DataInput.class,
                new Class[] {
                    StartEvent.class, IntermediateEvent.class, EndEvent.class,
                    CallActivity.class, Task.class, SubProcess.class,
                    Gateway.class, SequenceFlow.class, MessageFlow.class,
                    RepositoryImage.class, TextAnnotation.class});
            this.addValid(DataOutput.class,
                new Class[] {
                    StartEvent.class, IntermediateEvent.class, EndEvent.class,
                    CallActivity.class, Task.class, SubProcess.class,
                    Gateway.class, SequenceFlow.class, MessageFlow.class,
                    RepositoryImage.class, TextAnnotation.class});
            this.addValid(Group.class,
                new Class[] {
                    StartEvent.class, IntermediateEvent.class, EndEvent.class,
                    CallActivity.class, Task.class, SubProcess.class,
                    Gateway.class, SequenceFlow.class, MessageFlow.class});
            this.addValid(TextAnnotation.class,
                new Class[] {
                    StartEvent.class, IntermediateEvent.class, EndEvent.class,
                    CallActivity.class, Task.class, SubProcess.class,
                    Gateway.class, SequenceFlow.class, MessageFlow.class,
                    RepositoryImage.class, DataObject.class, DataStore.class,
                    DataInput.class, DataOutput.class, Message.class, Pool.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(Message.class, new Class[] {
                StartEvent.class, IntermediateEvent.class, EndEvent.class,
                    CallActivity.class, Task.class, SubProcess.class,
                    Gateway.class, SequenceFlow.class, MessageFlow.class,
                    RepositoryImage.class, TextAnnotation.class,
                    ChoreographyTask.class, ChoreographySubProcess.class, CallChoreographyActivity.class});
            this.addValid(ChoreographyTask.class, new Class[] {
                Message.class,
                    TextAnnotation.class});
            this.addValid(ChoreographySubProcess.class, new Class[] {
                Message.class,
                    TextAnnotation.class});
            this.addValid(CallChoreographyActivity.class, new Class[] {
                Message.class,
                    TextAnnotation.class});
        }

        /**
         * IntermediateEvent's table entry lists no activities, so without this early return a
         * compensation event could never reach a task, call activity or sub process.
         * isInstance-style checks are used, so subclasses of those activities also match.
         */
        public boolean isValid(
            DrawSurface drawSurface, DrawElement source, DrawElement target)
        {
            //---------------------
            // Rule: a compensation event can be connected to
            // activities.
            //---------------------
            if (IntermediateEvent.isIntermediateEventWithTriggerType(
                    source, BPMNIntermediateEventType.Compensation)
                && (target instanceof CallActivity
                    || target instanceof Task
                    || target instanceof SubProcess))
            {
                return true;
            }

            return super.isValid(drawSurface, source, target);
        }

        /**
         * Compensation sources are accepted without consulting the table.
         */
        public boolean canBeUsedAsSource(
            DrawSurface drawSurface, DrawElement source)
        {
            //---------------------
            // Rule: a compensation event can always be the source of an
            // association.
            //---------------------
            if (IntermediateEvent.isIntermediateEventWithTriggerType(
                    source, BPMNIntermediateEventType.Compensation))
            {
                return true;
            }

            return super.canBeUsedAsSource(drawSurface, source);
        }

    }

    /**
     * Links participants (pools, start, intermediate and end events, tasks and call activities) to
     * conversation nodes, and conversation nodes back to participants. Participants cannot link to
     * each other, and neither can conversation nodes. No pool or sub-process rule is added, so
     * isValid is the plain table lookup.
     */
    private static class ConversationLinkRules
        extends ConnectionLineRules
    {
        public ConversationLinkRules()
        {
            this.addValid(Pool.class, new Class[] {Communication.class, SubConversation.class, CallConversation.class});
            this.addValid(StartEvent.class, new Class[] {Communication.class, SubConversation.class, CallConversation.class});
            this.addValid(IntermediateEvent.class, new Class[] {Communication.class, SubConversation.class, CallConversation.class});
            this.addValid(EndEvent.class, new Class[] {Communication.class, SubConversation.class, CallConversation.class});
            this.addValid(Task.class, new Class[] {Communication.class, SubConversation.class, CallConversation.class});
            this.addValid(CallActivity.class, new Class[] {Communication.class, SubConversation.class, CallConversation.class});
            this.addValid(Communication.class, new Class[] {Pool.class, StartEvent.class, IntermediateEvent.class, EndEvent.class, Task.class, CallActivity.class});
            this.addValid(SubConversation.class, new Class[] {Pool.class, StartEvent.class, IntermediateEvent.class, EndEvent.class, Task.class, CallActivity.class});
            this.addValid(CallConversation.class, new Class[] {Pool.class, StartEvent.class, IntermediateEvent.class, EndEvent.class, Task.class, CallActivity.class});
        }
    }

}
