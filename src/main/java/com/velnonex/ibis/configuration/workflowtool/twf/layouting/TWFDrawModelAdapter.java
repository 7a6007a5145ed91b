/*
 * Exposes a draw model to the layouter as separate edge and node lists, built anew on each call.
 * Edges are all connection lines, wrapped as TWFConnectionLineAdapter. Nodes are all non-line
 * elements that are not anchored, plus anchored scope-handler, transaction-scope-handler, EL and
 * partner-management children. Other anchored elements, such as comment or settings indicators,
 * stay out of the layout. For example, a module with a comment indicator and one scope-handler
 * child yields two nodes: the module and the handler.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.layouting;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.DrawModelAdapter;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagementChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeHandlerChild;
import com.velnonex.research.layouter.interfaces.EdgeInterface;
import com.velnonex.research.layouter.interfaces.NodeInterface;
import com.velnonex.research.layouter.interfaces.TWFModelInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter between the specific IBIS structure and the TWFInterface
 *
 * 
 */
public class TWFDrawModelAdapter extends DrawModelAdapter implements TWFModelInterface
{

	/**
	 * Creates a new DrawModelAdapter working on the specified DrawModel
	 * 
	 * @param model
	 */
	public TWFDrawModelAdapter(DrawModel model)
	{
		super(model);
	}

	@Override
	public List<EdgeInterface> getEdgesInternal()
	{
		// The list is new on every call, so callers may change it without touching the model.
		ArrayList<EdgeInterface> elements = new ArrayList<EdgeInterface>();
		for (DrawElement element : drawModel.getDrawElements())
		{
			if (element instanceof ConnectionLine)
			{
				elements.add(new TWFConnectionLineAdapter(drawModel, (ConnectionLine) element));
			}
		}
		return elements;
	}

	@Override
	public List<NodeInterface> getNodesInternal()
	{
		ArrayList<NodeInterface> elements = new ArrayList<NodeInterface>();
		for (DrawElement element : drawModel.getDrawElements())
		{
			//Return every non-anchored (i.e. TWF-Module) DrawElement and also every
			//Error Connector and (Docker) attached to a TWF-Module
			if ((element instanceof ConnectionLine) || 
					((element instanceof AnchoredDrawElement) && 
					!(element instanceof TransactionScopeHandlerChild) &&
					!(element instanceof ScopeHandlerChild) &&
					!(element instanceof ELChild) &&
					!(element instanceof PartnerManagementChild)))
			{
				// Skipping here leaves lines to getEdgesInternal and keeps anchored indicators
				// from being placed as nodes of their own.
				continue;
			}
			elements.add(new TWFDrawElementAdapter(drawModel, element));
		}
		return elements;
	}
}
