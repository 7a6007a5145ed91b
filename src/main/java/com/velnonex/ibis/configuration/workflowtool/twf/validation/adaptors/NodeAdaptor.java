/*
 * Wraps a diagram draw element as a graph node for validation. Type questions are answered by
 * instanceof checks on the wrapped element, and edge and neighbour lookups are delegated to the
 * shared ModelAdaptor. The static factory adapt picks the adaptor class by element type, and
 * canAdapt tells callers whether adapt will produce one. An anchored child reaches its parent by
 * adapting the parent element afresh on each call, so equality between adaptors rests on the
 * wrapped element rather than on identity. The child-kind queries cast that parent to a compound
 * adaptor and ask it what kind of block it is.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseEdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseNodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELDrawElement;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagementChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeHandlerChild;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements both the workflow-specific ProcessObjectAdaptor and the designer's generic
 * BaseNodeAdaptor, so the same object serves both validation layers.
 */
public class NodeAdaptor implements ProcessObjectAdaptor, BaseNodeAdaptor {
    /**
     * The wrapped element; every query, and equals and hashCode, depend on it.
     */
    private DrawElement adaptee;
    /**
     * Shared model that owns edges and containment; protected so subclasses can run their own
     * neighbour lookups.
     */
    protected ModelAdaptor model;

    /**
     * Accepts exactly the element types for which adapt returns a non-null adaptor; keep the two
     * checks in step when a shape type is added.
     */
    public static boolean canAdapt(DrawElement adaptee) {
	return adaptee instanceof TechnicalWorkflowModule || adaptee instanceof ELDrawElement ||
		adaptee instanceof TransactionScope || adaptee instanceof PartnerManagement || adaptee instanceof TransactionScopeChild ||
		adaptee instanceof TransactionScopeHandlerChild || adaptee instanceof PartnerManagementChild || adaptee instanceof ELChild ||
		adaptee instanceof ScopeHandlerChild;
    }

    /**
     * The first matching test wins, so module and compound types take precedence over the child
     * types; child elements get a plain NodeAdaptor.
     */
    public static NodeAdaptor adapt(DrawElement adaptee, ModelAdaptor model) {
	if (adaptee instanceof TechnicalWorkflowModule) {
	    return new TechnicalWorkflowModuleAdaptor((TechnicalWorkflowModule) adaptee, model);
	} else if (adaptee instanceof ELDrawElement) {
	    return new CompoundDrawElementAdaptor((ELDrawElement) adaptee, model);
	} else if (adaptee instanceof TransactionScope) {
	    return new CompoundDrawElementAdaptor((TransactionScope) adaptee, model);
	} else if (adaptee instanceof PartnerManagement) {
	    return new CompoundDrawElementAdaptor((PartnerManagement) adaptee, model);
	} else if (adaptee instanceof PartnerManagement || adaptee instanceof TransactionScopeChild
		|| adaptee instanceof TransactionScopeHandlerChild || adaptee instanceof ELChild || adaptee instanceof ScopeHandlerChild
		|| adaptee instanceof PartnerManagementChild) {
	    return new NodeAdaptor(adaptee, model);
	} else {
	    // Unsupported types yield null rather than an exception, so getParent can return null for
	    // an unadaptable parent.
	    return null;
	}
    }

    public NodeAdaptor(DrawElement adaptee, ModelAdaptor model) {
	this.adaptee = adaptee;
	this.model = model;
    }

    public DrawElement getAdaptee() {
	return adaptee;
    }

    public boolean isNode() {
	return true;
    }

    public boolean isEdge() {
	return false;
    }

    public boolean isTechnicalWorkflowModule() {
	return false;
    }

    /**
     * Nothing is stored here; each call asks the model to look up edges for this adaptor, which
     * relies on equals to match it.
     */
    public List<EdgeAdaptor> getOutgoingEdges() {
	return model.getOutgoingEdges(this);
    }

    public List<EdgeAdaptor> getIncomingEdges() {
	return model.getIncomingEdges(this);
    }

    /**
     * Returns false when the element has no value or the value has no properties, so the lookup
     * never reaches a missing property set.
     */
    public boolean hasProperty(String name) {
	if (adaptee.getDrawElementValue() == null) {
	    return false;
	}
	if (!adaptee.getDrawElementValue().hasProperties()) {
	    return false;
	}
	return adaptee.getDrawElementValue().getProperties().containsProperty(name);
    }

    /**
     * Two adaptors are equal when they wrap equal elements, whatever their subclass, and two
     * adaptors with null elements are equal; this lets a freshly adapted parent match an adaptor
     * the model already holds.
     */
    @Override
    public boolean equals(Object other) {
	if (!(other instanceof NodeAdaptor)) {
	    return false;
	}
	NodeAdaptor otherAdaptor = (NodeAdaptor) other;
	if (adaptee == null) {
	    return otherAdaptor.getAdaptee() == null;
	}
	return adaptee.equals(otherAdaptor.getAdaptee());
    }

    @Override
    public int hashCode() {
	// The hash depends only on the adaptee, matching equals; a null adaptee hashes to 7 * 83 =
	// 581.
	int hash = 7;
	hash = 83 * hash + (this.adaptee != null ? this.adaptee.hashCode() : 0);
	return hash;
    }

    public boolean isCompoundNode() {
	return false;
    }

    public List<? extends BaseEdgeAdaptor> getIncomingFlow() {
	return this.getIncomingEdges();
    }

    public List<? extends BaseEdgeAdaptor> getOutgoingFlow() {
	return this.getOutgoingEdges();
    }

    /**
     * Builds a new list with all incoming edges first, then all outgoing; no duplicates are
     * removed, so an edge returned by both lookups appears twice.
     */
    public List<? extends BaseEdgeAdaptor> getAdjacentFlow() {
	List<EdgeAdaptor> flow = new LinkedList<EdgeAdaptor>();
	flow.addAll(this.getIncomingEdges());
	flow.addAll(this.getOutgoingEdges());
	return flow;
    }

    public List<NodeAdaptor> getPrecedingNodes() {
	return model.getPrecedingNodes(this);
    }

    public List<NodeAdaptor> getSucceedingNodes() {
	return model.getSucceedingNodes(this);
    }

    public DrawElementValue getDrawElementValue() {
	return this.adaptee.getDrawElementValue();
    }

    public boolean isInOutBoundNode() {
	return this.adaptee instanceof InboundOutboundChild;
    }

    public boolean isAnchoredChild() {
	return this.adaptee instanceof AnchoredDrawElement;
    }

    public boolean isHandlerChild() {
	return this.adaptee instanceof ScopeHandlerChild || this.adaptee instanceof TransactionScopeHandlerChild;
    }

    /**
     * Only anchored children have a parent; the parent is re-adapted on every call, and the result
     * is null when its type is not adaptable.
     */
    public NodeAdaptor getParent() {
	if (!this.isAnchoredChild()) {
	    return null;
	}
	return adapt(((AnchoredDrawElement) this.adaptee).getParent(), model);
    }

    /**
     * Falls back to an empty string when the value or its name is missing; otherwise the name's
     * default-language text is returned.
     */
    public String getText() {
	if (this.getDrawElementValue() == null) {
	    return "";
	}
	if (this.getDrawElementValue().getName() == null) {
	    return "";
	}
	return this.getDrawElementValue().getName().getDefaultLanguageText();
    }

    /**
     * Only inbound/outbound children can qualify; the parent must be a CompoundDrawElementAdaptor
     * for the cast, and its designated outbound child is compared by equals, that is, by wrapped
     * element.
     */
    public boolean isOutboundChild() {
	if (!this.isInOutBoundNode()) {
	    return false;
	}
	return ((CompoundDrawElementAdaptor) this.getParent()).getOutboundChild().equals(this);
    }

    /**
     * Same as isOutboundChild, but compares against the parent's designated inbound child.
     */
    public boolean isInboundChild() {
	if (!this.isInOutBoundNode()) {
	    return false;
	}
	return ((CompoundDrawElementAdaptor) this.getParent()).getInboundChild().equals(this);
    }

    /**
     * The pick, if, switch, flow and scope checks share one pattern: non-anchored elements answer
     * false, otherwise the block kind is read from the parent, which must be compound for the cast
     * to hold.
     */
    public boolean isPickChild() {
	if (!this.isAnchoredChild()) return false;
	return ((CompoundDrawElementAdaptor) this.getParent()).isPick();
    }

    public boolean isIfChild() {
	if (!this.isAnchoredChild()) return false;
	return ((CompoundDrawElementAdaptor) this.getParent()).isIf();
    }

    public boolean isSwitchChild() {
	if (!this.isAnchoredChild()) {
	    return false;
	}
	return ((CompoundDrawElementAdaptor) this.getParent()).isSwitch();
    }

    public boolean isFlowChild() {
	if (!this.isAnchoredChild()) return false;
	return ((CompoundDrawElementAdaptor) this.getParent()).isFlow();
    }

    public boolean isScopeChild() {
	if (!this.isAnchoredChild()) return false;
	return ((CompoundDrawElementAdaptor) this.getParent()).isScope();
    }

    /**
     * A parallel join is the outbound child of a flow block, and a parallel split is its inbound
     * child; TechnicalWorkflowModuleAdaptor replaces both with module-type tests.
     */
    public boolean isParallelJoin() {
	return this.isOutboundChild() && this.isFlowChild();
    }

    public boolean isParallelSplit() {
	return this.isInboundChild() && this.isFlowChild();
    }

    /**
     * Climbs anchored parents until one is compound. Example: C is anchored to B, and B is
     * anchored to compound A; B is not compound, so the search recurses on B and returns A.
     * Non-anchored elements ask the model which node contains them.
     */
    public CompoundDrawElementAdaptor getContainingBlock() {
	if (this.isAnchoredChild()) {
	    NodeAdaptor parent = this.getParent();
	    if (parent.isCompoundNode()) {
		return (CompoundDrawElementAdaptor) parent;
	    }
	    return parent.getContainingBlock();
	}
	return model.getNodeContaining(this);
    }
    
    /**
     * TechnicalWorkflowModuleAdaptor uses this name as the prefix of the property keys it reads
     * for a preceding module.
     */
    public String getDecoratedModuleName() {
	return ModulePropertiesHelper.getDecoratedModuleName(adaptee.getDrawElementValue());
    }
}
