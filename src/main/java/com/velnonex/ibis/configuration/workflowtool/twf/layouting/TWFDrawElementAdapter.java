/*
 * Wraps one draw element as a TWF layout node. The BPMN queries (gateway, data object, annotation,
 * pool, lane, attachment) answer fixed false or null. Grouped elements count as subprocesses, and
 * their children are wrapped anew on each call. Anchored scope-handler children report as error
 * connectors, and EL or partner-management children report as dockers. getParent wraps an anchored
 * element's parent in a new adapter.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.layouting;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.DrawElementAdapter;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagementChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeHandlerChild;
import com.velnonex.research.layouter.interfaces.AbstractModelAdapter;
import com.velnonex.research.layouter.interfaces.NodeInterface;
import com.velnonex.research.layouter.interfaces.TWFNodeInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TWFDrawElementAdapter extends DrawElementAdapter implements TWFNodeInterface
{

	public TWFDrawElementAdapter(DrawModel drawModel, DrawElement element)
	{
		super(drawModel, element);
	}

	@Override
	public boolean isGateway()
	{
		return false;
	}

	@Override
	public boolean isDataObject()
	{
		return false;
	}

	@Override
	public boolean placeDataObjectUpwards()
	{
		return false;
	}

	/**
	 * Attachment is not recorded here: the getter always returns null and the setter discards its
	 * argument.
	 */
	@Override
	public NodeInterface isAttatchedTo(AbstractModelAdapter model)
	{
		return null;
	}

	@Override
	public void setAttatchedTo(AbstractModelAdapter model, NodeInterface isAttachted)
	{
	}

	@Override
	public boolean isAnnotation()
	{
		return false;
	}

	@Override
	public boolean isPool()
	{
		return false;
	}

	@Override
	public boolean isLane()
	{
		return false;
	}

	@Override
	public boolean isSubProcess()
	{
		// Any GroupedDrawElement counts as a subprocess, whether or not it has children.
		if(drawElement instanceof GroupedDrawElement)
		{
			return true;
		}
		return false;
	}

	@Override
	public List<NodeInterface> getContainedNodes()
	{
		// This empty list is immutable, so callers must not add to the result when there are no
		// children.
		List<NodeInterface> result = Collections.emptyList();
		// The cast throws ClassCastException for elements that are not grouped, so call this only
		// when isSubProcess is true.
		List<DrawElement> groupedChildren = drawModel.getChildDrawElements((GroupedDrawElement) drawElement);
		if(!groupedChildren.isEmpty())
		{
			result = new ArrayList<NodeInterface>();
			for(DrawElement groupedChild : groupedChildren)
			{
				// Each call builds fresh adapters, so results from two calls are distinct objects
				// for the same children.
				result.add(new TWFDrawElementAdapter(drawModel, groupedChild));
			}
		}
		return result;
	}

	@Override
	public boolean isToolErrorConnector()
	{
		return (drawElement instanceof TransactionScopeHandlerChild || drawElement instanceof ScopeHandlerChild);
	}

	@Override
	public boolean isToolDocker()
	{
		return (drawElement instanceof ELChild || drawElement instanceof PartnerManagementChild);
	}

	@Override
	public TWFNodeInterface getParent()
	{
		if (drawElement instanceof AnchoredDrawElement)
		{
			// The anchor parent is wrapped in a new adapter on every call; elements that are not
			// anchored have no parent and get null.
			return new TWFDrawElementAdapter(drawModel, ((AnchoredDrawElement<?>)drawElement).getParent());
		}
		return null;
	}


	@Override
	public boolean isVertical()
	{
		// TWF nodes always report horizontal orientation.
		return false;
	}
}
