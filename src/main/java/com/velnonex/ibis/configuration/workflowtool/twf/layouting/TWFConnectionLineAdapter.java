/*
 * Adapts one connection line of the draw model to the layouter's TWF edge interface, building on
 * the BPD connection adapter. Neighbouring elements are wrapped through createDrawElementAdapter,
 * so lines become TWF connection adapters and every other element becomes a TWF element adapter.
 * An edge counts as an error connection when its source is a scope-handler child.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.layouting;

import com.velnonex.ibis.configuration.workflowtool.bpd.layouting.BPDConnectionLineAdapter;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeHandlerChild;
import com.velnonex.research.layouter.interfaces.ObjectInterface;
import com.velnonex.research.layouter.interfaces.TWFEdgeInterface;
import com.velnonex.research.layouter.interfaces.TWFNodeInterface;

/**
 * DrawElement Adapter that supports Technical Workflows and IBIS specific functionality
 * 
 * @see TWFDrawModelAdapter
 * 
 */
public class TWFConnectionLineAdapter extends BPDConnectionLineAdapter implements TWFEdgeInterface
{
	/**
	 * Creates a new DrawElementAdapter for use with IBIS elements
	 * 
	 * @param parentModel
	 * @param element
	 */
	public TWFConnectionLineAdapter(DrawModel parentModel, ConnectionLine element)
	{
		super(parentModel, element);
	}

	/**
	 * Lines get a connection-line adapter and all other elements a TWFDrawElementAdapter, both
	 * bound to this adapter's draw model.
	 */
	@Override
	public ObjectInterface createDrawElementAdapter(DrawElement element)
	{
		if (element instanceof ConnectionLine)
		{
			return new TWFConnectionLineAdapter(getDrawModel(), (ConnectionLine) element);
		}
		return new TWFDrawElementAdapter(getDrawModel(), element);
	}


	@Override
	public TWFNodeInterface getSource()
	{
		// The cast throws ClassCastException if the base class returns a node that does not
		// implement TWFNodeInterface.
		return (TWFNodeInterface) super.getSource();
	}

	@Override
	public TWFNodeInterface getTarget()
	{
		return (TWFNodeInterface) super.getTarget();
	}
	
	@Override
	public boolean isErrorConnection()
	{
		// Checks the raw draw element at the line's start, not its adapter, so the answer comes
		// straight from the shape's class.
		DrawElement source = getConnectionLine().getSource();
		if(source instanceof TransactionScopeHandlerChild || source instanceof ScopeHandlerChild)
			return true;
		
		return false;
	}
}
