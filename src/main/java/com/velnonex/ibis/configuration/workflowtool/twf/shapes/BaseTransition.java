/*
 * An abstract connection line that carries its own anchored children, arranged by the shared
 * TechnicalWorkflowChildArranger. Translating the line moves the children by the same offset, and
 * setting the bounds re-arranges them against the new geometry. Endpoint-move callbacks do
 * nothing. Cloning gives the copy its own children container bound to the clone.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

/**
 * Base class for transitions in Technical Workflows
 * 
 * 
 */
public abstract class BaseTransition extends ConnectionLine implements CompoundDrawElement
{
	/** child elements anchored at this connection line */
	protected AnchoredChildren anchoredChildren = new AnchoredChildren(TechnicalWorkflowChildArranger.getInstance());

	public BaseTransition(DrawElement source, DrawElement target)
	{
		super(source, target);
	}

	@Override
	public String getWorkflowModuleIdentifier()
	{
		return null;
	}

	@Override
	public AnchoredChildren getAnchoredChildren()
	{
		return anchoredChildren;
	}

	@Override
	public void translate(double dx, double dy)
	{
		super.translate(dx, dy);
		// The line moves first, then its children by the same delta, so their position relative to
		// the line is kept.
		anchoredChildren.translate(dx, dy);
	}

	@Override
	public void setBounds(double x, double y, double w, double h)
	{
		super.setBounds(x, y, w, h);
		// Arranged after the bounds change so that children are placed against the new geometry.
		anchoredChildren.arrange(this);
	}

	/**
	 * Movement of the source or target shape is ignored here; this transition does not react to
	 * it.
	 */
	@Override
	public void sourceElementMoved(int dx, int dy)
	{
	}

	@Override
	public void targetElementMoved(int dx, int dy)
	{
	}	
	
	@Override
	public Object clone()
	{
		BaseTransition clone = (BaseTransition) super.clone();
		// Without this step the clone would share the original's children container, so changes to
		// one would show in both.
		clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
		return clone;
	}

}
