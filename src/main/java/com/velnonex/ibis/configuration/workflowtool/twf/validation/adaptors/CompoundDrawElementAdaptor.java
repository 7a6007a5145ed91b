/*
 * Wraps the compound shapes of a workflow diagram (EL draw elements, transaction scopes and
 * partner management shapes) as validation nodes, giving uniform access to their inbound, outbound
 * and handler children. Each child accessor checks the wrapped shape's runtime type, fetches the
 * raw child and turns it into a NodeAdaptor through NodeAdaptor.adapt with the shared
 * ModelAdaptor. Containment questions are not answered here but passed to that model, which reads
 * the draw model's parent-child lists. canAdapt accepts exactly the three shape kinds that the
 * constructors take.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors;

import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELDrawElement;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Flow;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.If;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Pick;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Procezz;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;

import java.util.LinkedList;
import java.util.List;

/**
 * Adaptor for compound draw elements
 *
 */
public class CompoundDrawElementAdaptor extends NodeAdaptor {

    /**
     * Determines if the given draw element is compound and can be wrapped using
     * a CompoundDrawElementAdaptor
     * @param adaptee The draw element to check
     * @return True if adaptation is possible, false otherwise
     */
    public static boolean canAdapt(DrawElement adaptee) {
        if (adaptee instanceof ELDrawElement) {
            return true;
        } else if (adaptee instanceof TransactionScope) {
            return true;
        } else if (adaptee instanceof PartnerManagement) {
            return true;
        }
        // Any other shape is rejected, and so is null, since instanceof is false for null.
        return false;
    }

    public CompoundDrawElementAdaptor(ELDrawElement adaptee, ModelAdaptor model) {
        super(adaptee, model);
    }

    public CompoundDrawElementAdaptor(TransactionScope adaptee, ModelAdaptor model) {
        super(adaptee, model);
    }

    public CompoundDrawElementAdaptor(PartnerManagement adaptee, ModelAdaptor model) {
        super(adaptee, model);
    }

    /**
     * Narrows the base adaptee to GroupedDrawElement, and every type check below goes through this
     * method; the cast throws ClassCastException if the wrapped shape is not a grouped element.
     */
    @Override
    public GroupedDrawElement getAdaptee() {
        return (GroupedDrawElement)super.getAdaptee();
    }

    /**
     * Narrows further for callers that need the CompoundDrawElement view, under the same
     * ClassCastException rule.
     */
    public CompoundDrawElement getAdapteeAsCompound() {
        return (CompoundDrawElement)getAdaptee();
    }

    public boolean isELDrawElement() {
        return getAdaptee() instanceof ELDrawElement;
    }

    public boolean isTransactionScope() {
        return getAdaptee() instanceof TransactionScope;
    }

    public boolean isPartnerManagement() {
        return getAdaptee() instanceof PartnerManagement;
    }

    public boolean isScope() {
        return getAdaptee() instanceof Scope;
    }

    /**
     * Every wrapped shape except a partner management shape counts as a block node; these are also
     * the kinds that have separate inbound and outbound children.
     */
    public boolean isBlockNode() {
        return !isPartnerManagement();
    }

    /**
     * The checks run in order: an EL element or a transaction scope yields its inbound child, and
     * anything else is treated as partner management, whose single child serves as the inbound
     * child.
     */
    public NodeAdaptor getInboundChild() {
        if (isELDrawElement()) {
            return NodeAdaptor.adapt(((ELDrawElement)getAdaptee()).getInboundChild(), model);
        }
        if (isTransactionScope()) {
            return NodeAdaptor.adapt(((TransactionScope)getAdaptee()).getInboundChild(), model);
        }
        return NodeAdaptor.adapt(((PartnerManagement)getAdaptee()).getChild(), model);
    }

    /**
     * Partner management has no outbound child, so it yields null, as does any shape that is
     * neither an EL element nor a transaction scope.
     */
    public NodeAdaptor getOutboundChild() {
        if (isELDrawElement()) {
            return NodeAdaptor.adapt(((ELDrawElement)getAdaptee()).getOutboundChild(), model);
        }
        if (isTransactionScope()) {
            return NodeAdaptor.adapt(((TransactionScope)getAdaptee()).getOutboundChild(), model);
        }
        return null;
    }

    /**
     * Only Scope shapes carry fault, compensation and on-alarm handlers. Each of these getters
     * checks the matching has-method first and returns null when the handler is absent or the
     * shape is not a Scope.
     */
    public NodeAdaptor getFaultHandlerChild() {
        if (isScope() && ((Scope)getAdaptee()).hasFaultHandlerChild()) {
            return NodeAdaptor.adapt(((Scope)getAdaptee()).getFaultHandlerChild(), model);
        }
        return null;
    }

    public NodeAdaptor getCompensationHandlerChild() {
        if (isScope() && ((Scope)getAdaptee()).hasCompensationHandlerChild()) {
            return NodeAdaptor.adapt(((Scope)getAdaptee()).getCompensationHandlerChild(), model);
        }
        return null;
    }

    public NodeAdaptor getOnAlarmHandlerChild() {
        if (isScope() && ((Scope)getAdaptee()).hasOnAlarmHandlerChild()) {
            return NodeAdaptor.adapt(((Scope)getAdaptee()).getOnAlarmHandlerChild(), model);
        }
        return null;
    }

    /**
     * Unlike the Scope handlers, this has no presence check; for a transaction scope the result is
     * whatever NodeAdaptor.adapt makes of its raw rollback child.
     */
    public NodeAdaptor getRollbackHandlerChild() {
        if (isTransactionScope()) {
            return NodeAdaptor.adapt(((TransactionScope)getAdaptee()).getRollbackHandlerChild(), model);
        }
        return null;
    }

    /**
     * Always true. ModelAdaptor relies on this to cast to this class during recursive containment
     * checks and to leave compounds out when it looks for sources and sinks.
     */
    @Override
    public boolean isCompoundNode() {
        return true;
    }

    /**
     * Direct containment looks only at the compound's immediate child list; contains below also
     * searches nested compounds.
     */
    public boolean containsDirectly(NodeAdaptor node) {
        return model.isDirectlyContainedIn(node, this);
    }

    public boolean contains(NodeAdaptor node) {
        return model.isContainedIn(node, this);
    }

    public List<NodeAdaptor> getContainedNodes() {
        return model.getContainedNodesOf(this);
    }

    public boolean isPick() {
        return getAdaptee() instanceof Pick;
    }

    public boolean isIf() {
        return getAdaptee() instanceof If;
    }

    public boolean isSwitch() {
        return getAdaptee() instanceof Switch;
    }

    public boolean isFlow() {
        return getAdaptee() instanceof Flow;
    }

    public boolean isProcess() {
        return getAdaptee() instanceof Procezz;
    }

    /**
     * Collects the handlers that are present, in a fixed order: fault, compensation, on-alarm,
     * rollback. For example, a Scope with only fault and on-alarm handlers gives [fault, onAlarm],
     * and a shape that is neither a Scope nor a transaction scope gives an empty list.
     */
    public List<NodeAdaptor> getHandlerChildren() {
        NodeAdaptor faultHandler = getFaultHandlerChild();
        NodeAdaptor compensationHandler = getCompensationHandlerChild();
        NodeAdaptor onAlarmHandler = getOnAlarmHandlerChild();
        NodeAdaptor rollbackHandler = getRollbackHandlerChild();

        List<NodeAdaptor> handlerChildren = new LinkedList<>();
        if (faultHandler != null) {
            handlerChildren.add(faultHandler);
        }
        if (compensationHandler != null) {
            handlerChildren.add(compensationHandler);
        }
        if (onAlarmHandler != null) {
            handlerChildren.add(onAlarmHandler);
        }
        if (rollbackHandler != null) {
            handlerChildren.add(rollbackHandler);
        }
        return handlerChildren;
    }
}
