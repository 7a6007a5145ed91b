/*
 * Places the anchored children of a BPD element: indicators, links, lane strips and labels. The
 * entry arrange takes all children of a parent. On a connection line it stacks the non-label
 * children at the line's midpoint. On any other parent it lays out pool lanes, then puts
 * add-element indicators in rows of three, then places the workflow, reports and link-changes trio
 * together. Each remaining child goes to a per-type overload, which sets its x and y from the
 * parent's bounds. Children of types that no branch handles are left where they are.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AddConnectionLineIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AddElementIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.DeleteElementIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.RefactoringIndicator;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractAnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.LinkChangesElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes.BottleneckIndicatorDrawElement;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes.ParallelProcessInstanceIndicatorDrawElement;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes.StepThroughDrawElement;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes.WaitingIndicatorDrawElement;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes.WorkloadIndicatorDrawElement;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class BPDChildArranger extends AbstractAnchoredChildArranger {

  public static AnchoredChildArranger getInstance() {
    // Delegates to the base class lookup keyed by this class.
    return AbstractAnchoredChildArranger.getInstance(BPDChildArranger.class);
  }

  @Override
  public void arrange(DrawElement parentDrawElement, AnchoredChildren anchoredChildren) {
    // A null parent or an empty child set leaves everything unchanged.
    if (parentDrawElement != null && anchoredChildren.existChildren()) {
      ArrayList<AnchoredDrawElement> anchoredChildrenAsList = anchoredChildren.getAllChildren();
      if (parentDrawElement instanceof ConnectionLine) {
        ConnectionLine connectionLine = (ConnectionLine) parentDrawElement;
        // On a connection line, children are stacked downward from the line's midpoint, each
        // centred on it, with 2 px gaps. Labels are left alone. For example, with midpoint
        // (100,50) and two 20x10 children, they go to (90,45) and (90,57). A line that yields no
        // midpoint (a re-routed segment ending on a .5 coordinate) leaves them where they are.
        Point2D pointsPt = connectionLine.getPointOnLineFromSourceInPercent(50.);
        int heightIncrement = 0;
        for (int j = 0, numberOfChildren = anchoredChildrenAsList.size(); j < numberOfChildren; j = j + 1) {
          DrawElement anchoredDrawElement = anchoredChildrenAsList.get(j);
          if (!(anchoredDrawElement instanceof ConnectionLineLabel) && pointsPt != null) {
            Rectangle anchoredBounds = anchoredDrawElement.getBounds();
            // The midpoint is truncated to int before half the width, itself an integer division,
            // is subtracted: midpoint x 100.7 and width 21 give 100 - 10 = 90.
            int x = (int) pointsPt.getX() - anchoredBounds.width / 2;
            int y = heightIncrement + (int) pointsPt.getY() - anchoredBounds.height / 2;
            anchoredDrawElement.setBounds(x, y, anchoredBounds.width, anchoredBounds.height);
            heightIncrement = heightIncrement + 2 + anchoredBounds.height;
          }
        }
      }
      else {
        // Lanes are sized here from the pool's geometry, which is why the per-child loop below
        // skips PoolLane.
        if (parentDrawElement instanceof PoolableDrawElement) {
          this.arrangePoolLanes((PoolableDrawElement) parentDrawElement);
        }
        // Add-element indicators are gathered first so they can be laid out as one grid; the list
        // stays null when there are none, and the grid method accepts null.
        ArrayList<AddElementIndicator> addElementIndicators = null;
        for (int i = 0, numberOfChildren = anchoredChildrenAsList.size(); i < numberOfChildren; i = i + 1) {
          AnchoredDrawElement anchoredChild = anchoredChildrenAsList.get(i);
          if (anchoredChild instanceof AddElementIndicator) {
            if (addElementIndicators == null) {
              addElementIndicators = new ArrayList<AddElementIndicator>();
            }
            addElementIndicators.add((AddElementIndicator) anchoredChild);
          }
        }
        this.arrangeAddElementIndicators(addElementIndicators);
        // These three are placed in one call because the reports link and the link-changes element
        // take their positions from the workflow link; the loop below therefore excludes them.
        this.arrange(parentDrawElement, anchoredChildren.getWorkflowLink(), anchoredChildren.getReportsLink(), anchoredChildren.getLinkChangesElement());
        for (int i = 0, n = anchoredChildrenAsList.size(); i < n; i = i+1) {
          AnchoredDrawElement anchoredChild = anchoredChildrenAsList.get(i);
          // Every type placed in an earlier step is skipped so that it is not moved a second time.
          if (!(anchoredChild instanceof PoolLane || anchoredChild instanceof WorkflowLink
            || anchoredChild instanceof ReportsLink || anchoredChild instanceof LinkChangesElement || anchoredChild instanceof AddElementIndicator)) {
            this.arrange(parentDrawElement, anchoredChild);
          }
        }
      }
    }
  }

  private void arrangeAddElementIndicators(ArrayList<AddElementIndicator> addElementIndicators) {
    if (addElementIndicators != null && !addElementIndicators.isEmpty()) {
      // All indicators are placed against the parent of the first one. The grid starts 21 + 6 = 27
      // px right of the parent's right edge and 5 px above its top.
      Rectangle parentBounds = addElementIndicators.get(0).getParent().getBounds();
      int x = 21 + parentBounds.x + parentBounds.width + 6;
      int y = parentBounds.y - 5;
      // Counting from 1 makes i % 3 == 0 after every third indicator. With 20x20 indicators, a
      // parent right edge of 100 and a top of 50, the first row lands at x 127, 150 and 173 with y
      // 45, and the fourth indicator at x 127 with y 68.
      for (int i = 1; i <= addElementIndicators.size(); i = i + 1) {
        AddElementIndicator addElementIndicator = addElementIndicators.get(i - 1);
        addElementIndicator.x = x;
        addElementIndicator.y = y;
        // The step uses the size of the indicator just placed plus a 3 px gap, and the cast
        // truncates the result.
        x = (int) (x + (3.0d + addElementIndicator.getWidth()));
        if (i % 3 == 0) {
          x = 21 + parentBounds.x + parentBounds.width + 6;
          y = (int) (y + (3.0d + addElementIndicator.getHeight()));
        }
      }
    }
  }

  /**
   * The casts make Java pick the type-specific overload at compile time; without them this method
   * would call itself. The first matching type wins, and unmatched types are not moved.
   */
  @Override
  public void arrange(DrawElement parentDrawElement, AnchoredDrawElement anchoredDrawElement) {
    if (anchoredDrawElement instanceof SubProcessStateChild) {
      this.arrange(parentDrawElement, (SubProcessStateChild) anchoredDrawElement);
    }
    else if (anchoredDrawElement instanceof BpmRuleIndicator) {
      this.arrange(parentDrawElement, (BpmRuleIndicator) anchoredDrawElement);
    }
    else if (anchoredDrawElement instanceof StepThroughDrawElement) {
      this.arrange(parentDrawElement, (StepThroughDrawElement) anchoredDrawElement);
    }
    else if (anchoredDrawElement instanceof WorkloadIndicatorDrawElement) {
      this.arrange(parentDrawElement, (WorkloadIndicatorDrawElement) anchoredDrawElement);
    }
    else if (anchoredDrawElement instanceof WaitingIndicatorDrawElement) {
      this.arrange(parentDrawElement, (WaitingIndicatorDrawElement) anchoredDrawElement);
    }
    else if (anchoredDrawElement instanceof BottleneckIndicatorDrawElement) {
      this.arrange(parentDrawElement, (BottleneckIndicatorDrawElement) anchoredDrawElement);
    }
    else if (anchoredDrawElement instanceof ParallelProcessInstanceIndicatorDrawElement) {
      this.arrange(parentDrawElement, (ParallelProcessInstanceIndicatorDrawElement) anchoredDrawElement);
    }
    else if (anchoredDrawElement instanceof RefactoringIndicator) {
      this.arrange(parentDrawElement, (RefactoringIndicator) anchoredDrawElement);
    }
    else if (anchoredDrawElement instanceof DeleteElementIndicator) {
      this.arrange(parentDrawElement, (DeleteElementIndicator) anchoredDrawElement);
    }
    else if (anchoredDrawElement instanceof AddConnectionLineIndicator) {
      this.arrange(parentDrawElement, (AddConnectionLineIndicator) anchoredDrawElement);
    }
    else if (anchoredDrawElement instanceof CommentIndicator) {
      this.arrange(parentDrawElement, (CommentIndicator) anchoredDrawElement);
    }
    else if (anchoredDrawElement instanceof ResourceLink) {
      this.arrange(parentDrawElement, (ResourceLink) anchoredDrawElement);
    }
  }

  @Override
  public void arrange(DrawElement parentDrawElement, CommentIndicator child) {
    Rectangle parentBounds = parentDrawElement.getBounds();
    // The comment indicator overlaps the parent's top-right corner: 6 px in from the right edge
    // and 5 px above the top.
    child.x = parentBounds.x + parentBounds.width - 6;
    child.y = parentBounds.y - 5;
  }

  public void arrange(DrawElement parentDrawElement, AddConnectionLineIndicator child) {
    Rectangle parentBounds = parentDrawElement.getBounds();
    // Same row as the add-element grid, 6 px right of the parent, so the grid begins 21 px further
    // right than this indicator.
    child.x = parentBounds.x + parentBounds.width + 6;
    child.y = parentBounds.y - 5;
  }

  public void arrange(DrawElement parentDrawElement, DeleteElementIndicator child) {
    Rectangle parentBounds = parentDrawElement.getBounds();
    child.x = parentBounds.x - 5;
    // Subtracting the child's own height puts its bottom edge 7 px above the parent's top.
    child.y = parentBounds.y - child.getHeight() - 7d;
  }

  public void arrange(DrawElement parentDrawElement, RefactoringIndicator child) {
    // On a connection-line parent the indicator is left where it is.
    if (!(parentDrawElement instanceof ConnectionLine)) {
      Rectangle parentBounds = parentDrawElement.getBounds();
      child.x = parentBounds.x - 5;
      child.y = parentBounds.y + parentBounds.height + 6;
    }
  }

  public void arrange(DrawElement parentDrawElement, WorkflowLink workflowLink, ReportsLink reportsLink, LinkChangesElement linkChangesElement) {
    Rectangle parentBounds = parentDrawElement.getBounds();
    // The workflow link is centred on the bottom-left corner of a pool, tucked inside the
    // lower-left of a lane (2 px from the left, 1 px above the bottom), and centred on the
    // bottom-right corner of any other parent.
    if (workflowLink != null) {
      if (parentDrawElement instanceof Pool) {
        workflowLink.x = parentBounds.x - workflowLink.width / 2;
        workflowLink.y = parentBounds.y + parentBounds.height - workflowLink.height / 2;
      }
      else if (parentDrawElement instanceof PoolLane) {
        workflowLink.x = parentBounds.x + 2;
        workflowLink.y = parentBounds.y + parentBounds.height - workflowLink.height - 1;
      }
      else {
        workflowLink.x = parentBounds.x + parentBounds.width - workflowLink.width / 2;
        workflowLink.y = parentBounds.y + parentBounds.height - workflowLink.height / 2;
      }
    }
    if (reportsLink != null) {
      // When a workflow link exists, the reports link moves left by its width plus 3: a 16 px
      // workflow link shifts it 19 px.
      double moveX = workflowLink != null ? workflowLink.width + 3 : 0;
      reportsLink.x = parentBounds.x + parentBounds.width - reportsLink.width / 2 - moveX;
      reportsLink.y = parentBounds.y + parentBounds.height - reportsLink.height / 2;
    }
    if (linkChangesElement != null) {
      // This reads workflowLink.y as set above, so the workflow block must run first. The element
      // goes 2 px below the workflow link, otherwise 2 px below the reports link, and otherwise it
      // is centred on the bottom-right corner.
      if (workflowLink != null) {
        linkChangesElement.x = parentBounds.x + parentBounds.width - linkChangesElement.width / 2;
        linkChangesElement.y = workflowLink.y + workflowLink.height + 2;
      }
      else if (reportsLink != null) {
        linkChangesElement.x = parentBounds.x + parentBounds.width - linkChangesElement.width / 2;
        linkChangesElement.y = reportsLink.y + reportsLink.height + 2;
      }
      else {
        linkChangesElement.x = parentBounds.x + parentBounds.width - linkChangesElement.width / 2;
        linkChangesElement.y = parentBounds.y + parentBounds.height - linkChangesElement.height / 2;
      }
    }
  }

  public void arrange(DrawElement parentDrawElement, SubProcessStateChild subProcessStateChild) {
    Rectangle parentBounds = parentDrawElement.getBounds();
    // The child is centred horizontally with its bottom on the parent's bottom edge, then raised
    // by a parent-specific amount: 1 px, 2 px, or the height of the choreography's bottom bands.
    subProcessStateChild.x = parentBounds.x + (parentBounds.width - subProcessStateChild.width) / 2;
    subProcessStateChild.y = parentBounds.y + parentBounds.height - subProcessStateChild.height;
    if (parentDrawElement instanceof SubConversation) {
      subProcessStateChild.y -= 1.;
    }
    else if (parentDrawElement instanceof CallConversation) {
      subProcessStateChild.y -= 2.;
    }
    else if (parentDrawElement instanceof ChoreographySubProcess) {
      subProcessStateChild.y -= ((ChoreographySubProcess) parentDrawElement).getBottomBandsHeight();
    }
    else if (parentDrawElement instanceof CallChoreographyActivity) {
      subProcessStateChild.y -= ((CallChoreographyActivity) parentDrawElement).getBottomBandsHeight();
    }
  }

  public void arrange(DrawElement parentDrawElement, BpmRuleIndicator bpmRuleIndicator) {
    if (!(parentDrawElement instanceof ConnectionLine)) {
      Rectangle parentBounds = parentDrawElement.getBounds();
      // x is offset by half the indicator's own width, so its centre sits one full width right of
      // the parent's left edge; vertically it straddles the bottom edge.
      bpmRuleIndicator.x = parentBounds.x + bpmRuleIndicator.width / 2;
      bpmRuleIndicator.y = parentBounds.y + parentBounds.height - bpmRuleIndicator.height / 2;
    }
  }

  public void arrange(DrawElement parentDrawElement, StepThroughDrawElement stepThroughDrawElement) {
    if (!(parentDrawElement instanceof ConnectionLine)) {
      Rectangle parentBounds = parentDrawElement.getBounds();
      // Step-through, bottleneck and parallel-instance indicators all use this same spot, centred
      // on the parent's top-right corner.
      stepThroughDrawElement.x = parentBounds.x + parentBounds.width - stepThroughDrawElement.width / 2;
      stepThroughDrawElement.y = parentBounds.y - stepThroughDrawElement.height / 2;
    }
  }

  public void arrange(DrawElement parentDrawElement, WorkloadIndicatorDrawElement workloadIndicatorDrawElement) {
    Rectangle parentBounds = parentDrawElement.getBounds();
    // The workload indicator is centred on the top-left corner, and the waiting indicator below on
    // the bottom-left corner.
    workloadIndicatorDrawElement.x = parentBounds.x - workloadIndicatorDrawElement.width / 2;
    workloadIndicatorDrawElement.y = parentBounds.y - workloadIndicatorDrawElement.height / 2;
  }

  public void arrange(DrawElement parentDrawElement, WaitingIndicatorDrawElement waitingIndicatorDrawElement) {
    Rectangle parentBounds = parentDrawElement.getBounds();
    waitingIndicatorDrawElement.x = parentBounds.x - waitingIndicatorDrawElement.width / 2;
    waitingIndicatorDrawElement.y = parentBounds.y + parentBounds.height - waitingIndicatorDrawElement.height / 2;
  }

  public void arrange(DrawElement parentDrawElement, BottleneckIndicatorDrawElement bottleneckIndicatorDrawElement) {
    Rectangle parentBounds = parentDrawElement.getBounds();
    bottleneckIndicatorDrawElement.x = parentBounds.x + parentBounds.width - bottleneckIndicatorDrawElement.width / 2;
    bottleneckIndicatorDrawElement.y = parentBounds.y - bottleneckIndicatorDrawElement.height / 2;
  }

  public void arrange(DrawElement parentDrawElement, ParallelProcessInstanceIndicatorDrawElement parallelProcessInstanceIndicatorDrawElement) {
    Rectangle parentBounds = parentDrawElement.getBounds();
    parallelProcessInstanceIndicatorDrawElement.x = parentBounds.x + parentBounds.width - parallelProcessInstanceIndicatorDrawElement.width / 2;
    parallelProcessInstanceIndicatorDrawElement.y = parentBounds.y - parallelProcessInstanceIndicatorDrawElement.height / 2;
  }

  public void arrangePoolLanes(PoolableDrawElement poolableDrawElement) {
    Rectangle2D parentBounds = poolableDrawElement.getBounds2D();
    Pool pool = poolableDrawElement.getPool();
    // Pools that are neither horizontal nor vertical leave their lanes untouched. Horizontal pools
    // stack lanes top to bottom and vertical pools stack them left to right.
    if (pool.isHorizontal() || pool.isVertical()) {
      ArrayList<PoolLane> allPoolLanes = poolableDrawElement.getPoolLanes();
      // The lanes' summed extent along the stacking axis. When it reaches the pool's extent, every
      // lane but the last gets an equal rounded share: 3 lanes totalling 320 in a 300-high pool
      // become 100 each.
      double total = 0;
      for (PoolLane poolLane : allPoolLanes) {
        if (pool.isHorizontal()) {
          total = total + poolLane.getBounds2D().getHeight();
        }
        else if (pool.isVertical()) {
          total = total + poolLane.getBounds2D().getWidth();
        }
      }
      double sum = 0;
      for (int i = 0, numberOfLanes = allPoolLanes.size(); i < numberOfLanes; i = i + 1) {
        PoolLane poolLane = allPoolLanes.get(i);
        Rectangle2D poolLaneBounds = poolLane.getBounds2D();
        int poolTitleHeight = pool.getPoolTitleHeight();
        if (pool.isHorizontal()) {
          // Lanes start 1 px past the title band and are 2 px narrower than the area left after
          // it, leaving a 1 px margin on each side.
          double newX = parentBounds.getX() + poolTitleHeight + 1;
          double newY = parentBounds.getY() + sum + 1;
          double newWidth = parentBounds.getWidth() - (double) poolTitleHeight - 2;
          double height = poolLaneBounds.getHeight();
          if (total >= parentBounds.getHeight()) {
            height = Math.round(parentBounds.getHeight() / numberOfLanes);
          }
          // The last lane takes whatever is left minus 2. For a pool at y 0 and 300 high, with 100
          // px lanes, the lanes start at 1, 102 and 203, and the last is 96 high, ending at 299.
          double newHeight = (i == numberOfLanes -1) ? parentBounds.getHeight() - sum - 2 : height;
          poolLane.setBounds(newX, newY, newWidth, newHeight);
          // The next offset reads back the height that setBounds stored, plus a 1 px gap.
          sum += poolLane.height + 1;
        }
        else if (pool.isVertical()) {
          double newX = parentBounds.getX() + sum + 1;
          double newY = parentBounds.getY() + poolTitleHeight + 1;
          double width = poolLaneBounds.getWidth();
          if (total >= parentBounds.getWidth()) {
            width = Math.round(parentBounds.getWidth() / numberOfLanes);
          }
          double newWidth = (i == numberOfLanes -1) ? parentBounds.getWidth() - sum - 2 : width;
          double newHeight = parentBounds.getHeight() - poolTitleHeight - 2;
          poolLane.setBounds(newX, newY, newWidth, newHeight);
          sum += poolLane.width + 1;
        }
      }
    }
  }

  public void arrange(DrawElement parentDrawElement, ResourceLink resourceLink) {
    // Only CompoundDrawElement parents are checked for a workflow link; if one is present, the
    // resource link moves 20 px left of its usual spot centred on the bottom-right corner.
    boolean existsWorkflowLink = false;
    if (parentDrawElement instanceof CompoundDrawElement) {
      AnchoredChildren anchoredChildren = ((CompoundDrawElement) parentDrawElement).getAnchoredChildren();
      if (anchoredChildren.getWorkflowLink() != null) {
        existsWorkflowLink = true;
      }
    }
    Rectangle parentBounds = parentDrawElement.getBounds();
    resourceLink.x = parentBounds.x + parentBounds.width - resourceLink.width / 2 - (existsWorkflowLink ? 20 : 0);
    resourceLink.y = parentBounds.y + parentBounds.height - resourceLink.height / 2;
  }
}
