/*
 * Places the anchored children of process map elements relative to their parent's bounds. The
 * general arrange method sorts each child by type: workflow links, comment indicators and resource
 * links each go to their own overload, and any other child is left where it is. Workflow links and
 * resource links are centred on the parent's bottom-right corner, and a resource link moves left
 * to make room when the parent also has a workflow link. getInstance hands out the shared arranger
 * kept for this class.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractAnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;

import java.awt.Rectangle;

/**
 * Child arranger for anchored draw elements in a process map.
 *
 */
public class ProcessMapChildArranger extends AbstractAnchoredChildArranger
{

  public static AnchoredChildArranger getInstance()
  {
    return getInstance(ProcessMapChildArranger.class);
  }

  @Override
  public void arrange(final DrawElement parentDrawElement, final AnchoredDrawElement anchoredDrawElement)
  {
    // The checks run in order, so a child matching more than one type is handled only by the first
    // matching branch.
    if (anchoredDrawElement instanceof WorkflowLink)
    {
      this.arrange(parentDrawElement, (WorkflowLink) anchoredDrawElement);
    }
    else if (anchoredDrawElement instanceof CommentIndicator)
    {
      this.arrange(parentDrawElement, (CommentIndicator) anchoredDrawElement);
    }
    else if (anchoredDrawElement instanceof ResourceLink)
    {
      this.arrange(parentDrawElement, (ResourceLink) anchoredDrawElement);
    }
  }

  public void arrange(final DrawElement parentDrawElement, final WorkflowLink workflowLink)
  {
    final Rectangle parentBounds = parentDrawElement.getBounds();
    // The link's centre lands on the parent's bottom-right corner: with parent x 100 and width 80
    // and a link 16 wide, x becomes 100 + 80 - 8 = 172.
    workflowLink.x = parentBounds.x + parentBounds.width - workflowLink.width / 2.0;
    workflowLink.y = parentBounds.y + parentBounds.height - workflowLink.height / 2.0;
  }

  public void arrange(final DrawElement parentDrawElement, final ResourceLink child)
  {
    boolean existsWorkflowLink = false;
    // Only compound parents have a children list to search; any other parent counts as having no
    // workflow link.
    if (parentDrawElement instanceof CompoundDrawElement)
    {
      final AnchoredChildren anchoredChildren = ((CompoundDrawElement) parentDrawElement).getAnchoredChildren();
      if (anchoredChildren.getWorkflowLink() != null)
      {
        existsWorkflowLink = true;
      }
    }
    final Rectangle parentBounds = parentDrawElement.getBounds();
    // Shifted 20 to the left when a workflow link exists so the two do not overlap at the corner:
    // parent x 100, width 80 and child width 16 give 172 without a link and 152 with one.
    child.x = parentBounds.x + parentBounds.width - child.width / 2.0 - (existsWorkflowLink ? 20 : 0);
    child.y = parentBounds.y + parentBounds.height - child.height / 2.0;
  }
}
