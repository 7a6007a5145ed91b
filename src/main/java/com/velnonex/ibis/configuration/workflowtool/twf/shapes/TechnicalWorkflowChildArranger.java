/*
 * Positions the anchored children of technical workflow shapes. When the parent is a connection
 * line, each child that is not a label is centred on the line's test marker point, and later
 * children are stacked downward. For any other parent, the comment, variables, scheduler and
 * additional settings indicators are placed first, and then the base class arrangement runs.
 * Workflow links go to the bottom right corner, and test mode points sit just beside a module's
 * left or right edge. The layout methods only read the parent bounds and write child coordinates,
 * so they need the parent's bounds to be final.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractAnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * This class is used to arrange the child elements of a technical workflow module.
 *
 */
public class TechnicalWorkflowChildArranger
                                          extends
                                         AbstractAnchoredChildArranger {

  /**
   * @return a singleton instance of this arranger.
   */
  public static AnchoredChildArranger getInstance() {

    // The shared instance is obtained from the base class for this class; the arranger has no
    // fields of its own, so one instance serves every module.
    return getInstance(TechnicalWorkflowChildArranger.class);
  }


  /**
   * Arranges the given children for the given
   * element. 
   * 
   * @param parentDrawElement
   * @param anchoredChildren
   */
  @Override
  public void arrange(DrawElement parentDrawElement, AnchoredChildren anchoredChildren) {

    // Nothing is done when there is no parent or there are no children to place.
    if(parentDrawElement != null & anchoredChildren.existChildren()) {
      if(parentDrawElement instanceof ConnectionLine) {
        // This is the running vertical offset: each placed child pushes the next one down by its
        // height plus a 2 pixel gap.
        int heightIncrement = 0;
        ArrayList<AnchoredDrawElement> allAnchoredChildren = anchoredChildren.getAllChildren();
        int numberOfChildren = allAnchoredChildren.size();
        for(int j=0;j<numberOfChildren;++j) {
            DrawElement anchoredDrawElement = allAnchoredChildren.get(j);
            // Line labels are left where they are; only the other children are stacked on the
            // marker point.
            if(!(anchoredDrawElement instanceof ConnectionLineLabel)){
                Rectangle anchoredBounds = anchoredDrawElement.getBounds();
                Point2D pointsPt = BaseTransitionRenderer.getTestMarkerPoint((ConnectionLine)parentDrawElement);
                // Example: with the marker at (200, 100) and a 16x10 child, the first child gets
                // x=192, y=95; a second 10 high child starts at offset 12, so y=107.
                int x = (int)pointsPt.getX() - anchoredBounds.width / 2;
                int y = heightIncrement  + (int)pointsPt.getY() - anchoredBounds.height / 2;
                anchoredDrawElement.setBounds(x,y , anchoredBounds.width, anchoredBounds.height);
                heightIncrement += (2 + anchoredBounds.height);
            }
        }
    }
    else {
        // Each lookup takes only the first child of its class, so further children of the same
        // class are not positioned by these calls.
        CommentIndicator commentIndicator = (CommentIndicator) anchoredChildren.getFirstChildOfClass(CommentIndicator.class);
        VariablesIndicator variablesIndicator = (VariablesIndicator) anchoredChildren.getFirstChildOfClass(VariablesIndicator.class);
        SchedulerIndicator schedulerIndicator = (SchedulerIndicator) anchoredChildren.getFirstChildOfClass(SchedulerIndicator.class);
        AdditionalSettingsIndicator additionalSettingsIndicator = (AdditionalSettingsIndicator) anchoredChildren.getFirstChildOfClass(AdditionalSettingsIndicator.class);
        
        // The variables indicator and the additional settings indicator share the bottom left row;
        // see the three-argument overload below.
        arrange(parentDrawElement, variablesIndicator, additionalSettingsIndicator);
        arrange(parentDrawElement, commentIndicator, additionalSettingsIndicator);
        arrange(parentDrawElement, schedulerIndicator);
        
        // After the indicators are placed, the base class arrangement is applied to the whole
        // child set.
        super.arrange(parentDrawElement, anchoredChildren);
    }
      }
  }


  @Override
  public void arrange(DrawElement parentDrawElement, AnchoredDrawElement anchoredDrawElement) {

  // Dispatches by runtime type to the typed overloads; a child of neither type keeps its current
  // position.
  if(anchoredDrawElement instanceof WorkflowLink) {
    arrange(parentDrawElement, (WorkflowLink)anchoredDrawElement);
  }   
  if(anchoredDrawElement instanceof TestModePointDrawElement) {
    arrange(parentDrawElement, (TestModePointDrawElement)anchoredDrawElement);
  }
        
  }

  /**
   * Arranges the given {@link WorkflowLink}s at a fixed position of the bottom right 
   * corner of the parent draw element.
   * 
   * This means, that link arrows might overlap each other.
   * 
   * @param parentDrawElement
   * @param child
   */
  public void arrange(DrawElement parentDrawElement, WorkflowLink child) {

    // Example: a parent at (100, 50) sized 60x40 and a 16x16 link give x=144, y=74, flush with the
    // bottom right corner.
    Rectangle parentBounds = parentDrawElement.getBounds();
    child.x = parentBounds.x + parentBounds.width - child.width;
    child.y = parentBounds.y + parentBounds.height - child.height;
  }


  public void arrange(DrawElement parentDrawElement, TestModePointDrawElement testModePointDrawElement) {

    // Test mode points are placed only around technical workflow modules; on any other parent they
    // keep their position.
    if (parentDrawElement instanceof TechnicalWorkflowModule) {
      Rectangle parentBounds = parentDrawElement.getBounds();
      // Start and input watch points become a 25x25 square just left of the module, vertically
      // centred: a parent at y=50 with height 40 gives y=50+15/2=57 under integer division.
      if (testModePointDrawElement.isStartPoint() || testModePointDrawElement.isInputWatchPoint()) {
        int nx = parentBounds.x - 25;
        int ny = parentBounds.y + (parentBounds.height - 25) / 2;
        testModePointDrawElement.setRect(nx, ny, 25, 25);
      }
      // Watch and break points go just right of the module at the same centred height; a point
      // that reports both kinds ends up on the right because this check runs second.
      if (testModePointDrawElement.isWatchPoint() || testModePointDrawElement.isBreakPoint()) {
        int nx = parentBounds.x + parentBounds.width;
        int ny = parentBounds.y + (parentBounds.height - 25) / 2;
        testModePointDrawElement.setRect(nx, ny, 25, 25);
      }
    }
  }


  /**
   * Arranges the given {@link VariablesIndicator} at the bottom left 
   * corner of the parent draw element, followed to its right by the
   * given {@link AdditionalSettingsIndicator}.
   * 
   * @param parentDrawElement
   * @param variablesIndicatorChild
   * @param additionalSettingsIndicatorChild 
   */
  public void arrange(DrawElement parentDrawElement, VariablesIndicator variablesIndicatorChild, AdditionalSettingsIndicator additionalSettingsIndicatorChild) {

    Rectangle parentBounds = parentDrawElement.getBounds();
    // cx is the running left edge along the bottom row, so a missing variables indicator lets the
    // additional settings indicator take the corner itself.
    int cx = parentBounds.x;
    
    
    if(variablesIndicatorChild != null) {
        variablesIndicatorChild.x = cx;
        variablesIndicatorChild.y = parentBounds.y + parentBounds.height - variablesIndicatorChild.height;
        // Example: a parent at x=100 and a 12 wide variables indicator put the additional settings
        // indicator at x=114, after a 2 pixel gap.
        cx += variablesIndicatorChild.width + 2;
    }
    if(additionalSettingsIndicatorChild != null) {
        additionalSettingsIndicatorChild.x = cx;
        additionalSettingsIndicatorChild.y = parentBounds.y + parentBounds.height - additionalSettingsIndicatorChild.height;
    }
    
   
  }
}
