package com.velnonex.ibis.configuration.workflowtool.designer.arrange;

import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Distribute selected DrawElements in the same horizontal or vertical space between the leftmost/rightmost or topmost/bottommost element.
 */
class DistributeDrawElementsAction extends BaseArrangementAction {

  /**
   * Mode for distributing DrawElements
   */
  public enum DistributionMode {
    /**
     * Chooses the axis along which the elements are spread.
     */
    DistributeHorizontally, DistributeVertically;
  }

  /**
   * Mode for distributing DrawElements
   */
  private DistributionMode distributionMode;

  public DistributeDrawElementsAction(DistributionMode distributionMode, DrawSurface drawSurface, ArrayList<DrawElement> drawElements, DrawElement initiatedOnDrawElement) {
    super(drawSurface, drawElements, initiatedOnDrawElement);
    
    this.distributionMode = distributionMode;
    
    // Name and icon are set only for a matching mode.
    if(distributionMode == DistributionMode.DistributeHorizontally) {
      setName(getLangString("ArrangeDrawElements.menu.DistributeHorizontally"));
      setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/edit_distribute_horizontally_16.png"));
    }
    if(distributionMode == DistributionMode.DistributeVertically) {
      setName(getLangString("ArrangeDrawElements.menu.DistributeVertically"));
      setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/edit_distribute_vertically_16.png"));
    }
  }
  
  /**
   * Snapping runs after distribution, so grid alignment can shift the even gaps slightly.
   */
  @Override
  protected void arrange() {
    // Do distribution
    if(distributionMode == DistributionMode.DistributeHorizontally) {
      distributeHorizontally();
    }
    else if(distributionMode == DistributionMode.DistributeVertically) {
      distributeVertically();
    }
    
    // Do Snapping
    if(Snapper.getInstance().isSnapToGrid()) {
      snapToGrid(selectedDrawElements);
    }    
  }

  /**
   * Distribute DrawElements horizontally
   */
  private void distributeHorizontally() {
    // Assumes at least one selected element. The outer elements are dereferenced below without a
    // null check.
    double allDrawElementsSpace = 0;
    
    // Collect all selected DrawElements and count required space
    ArrayList<DrawElement> drawElementsFromLeftToRight = new ArrayList<DrawElement>();
    DrawElement leftmostDrawElement = null;
    DrawElement rightmostDrawElement = null;
    for(DrawElement drawElement : selectedDrawElements) {
      drawElementsFromLeftToRight.add(drawElement);
      ExtBounds drawElementBounds = drawElement.getExtBounds();
      
      // Add DrawElement's width to the spacing variable
      allDrawElementsSpace += drawElementBounds.width;
      
      // Determine left/right borders
      if(leftmostDrawElement == null) {
        leftmostDrawElement = drawElement; // Initialize left border
      }
      else if(drawElementBounds.x < leftmostDrawElement.getExtBounds().x) {
        leftmostDrawElement = drawElement; // current DrawElement is further at the left so this is the new left border
      }
      if(rightmostDrawElement == null) {
        rightmostDrawElement = drawElement; // Initialize right border
      }
      else if(drawElementBounds.right > rightmostDrawElement.getExtBounds().right) {
        rightmostDrawElement = drawElement; // current DrawElement is further at the right so this is the new right border
      }
    }
    
    // Remove Left and Right DrawElement from list
    drawElementsFromLeftToRight.remove(leftmostDrawElement);
    // If both borders are the same element, this second remove finds nothing.
    drawElementsFromLeftToRight.remove(rightmostDrawElement);
    
    // Sort DrawElements in between from left to right to retain their order
    Collections.sort(drawElementsFromLeftToRight, new SortDrawElementsHorizontallyComparator());
    
    // Compute spacing
    double availableSpace = rightmostDrawElement.getExtBounds().x - leftmostDrawElement.getExtBounds().right;
    double requiredSpaceOfTheDistributionElements = allDrawElementsSpace  - leftmostDrawElement.getExtBounds().width - rightmostDrawElement.getExtBounds().width;
    // The gap count is one more than the number of inner elements. Example: left.right = 100,
    // right.x = 400, inner widths 50 and 70 give (300 - 120) / 3 = 60. The inner elements then
    // start at x = 160 and x = 270.
    double drawElementsSpacing = (availableSpace - requiredSpaceOfTheDistributionElements) / (1 + drawElementsFromLeftToRight.size());
    
    // Do arrangement
    if(leftmostDrawElement != rightmostDrawElement && 
        availableSpace > 0 && requiredSpaceOfTheDistributionElements < availableSpace) {
      // Otherwise nothing moves: the outer elements overlap, are the same element, or the inner
      // widths don't fit between them. Snapping still runs.
      int nextDrawElementX = (int)Math.ceil(leftmostDrawElement.getExtBounds().right + drawElementsSpacing);
      for(DrawElement drawElement : drawElementsFromLeftToRight) {
        move(drawElement, new Point((int)Math.ceil(nextDrawElementX - drawElement.getExtBounds().x), 0));
        // Each step truncates to int, so fractional spacing drifts by up to one pixel per element.
        nextDrawElementX = (int)(nextDrawElementX + (drawElement.getExtBounds().width + drawElementsSpacing));
      }
    }
  }

  /**
   * Distribute DrawElements vertically
   */
  private void distributeVertically() {
    // Mirrors distributeHorizontally on the y axis, using heights and top/bottom edges.
    double allDrawElementsSpace = 0;
    
    // Collect all selected DrawElements and count required space
    ArrayList<DrawElement> drawElementsFromTopToBottom = new ArrayList<DrawElement>();
    DrawElement topmostDrawElement = null;
    DrawElement bottommostDrawElement = null;
    for(DrawElement drawElement : selectedDrawElements) {
      drawElementsFromTopToBottom.add(drawElement);
      ExtBounds drawElementBounds = drawElement.getExtBounds();
      
      // Add DrawElement's height to the spacing variable
      allDrawElementsSpace += drawElementBounds.height;
      
      // Determine top/bottom borders
      if(topmostDrawElement == null) {
        topmostDrawElement = drawElement; // Initialize top border
      }
      else if(drawElementBounds.y < topmostDrawElement.getExtBounds().y) {
        topmostDrawElement = drawElement; // current DrawElement is further at the top so this is the new top border
      }
      if(bottommostDrawElement == null) {
        bottommostDrawElement = drawElement; // Initialize bottom border
      }
      else if(drawElementBounds.bottom > bottommostDrawElement.getExtBounds().bottom) {
        bottommostDrawElement = drawElement; // current DrawElement is further at the bottom so this is the new bottom border
      }
    }
    
    // Remove Top and Bottom DrawElement from list
    drawElementsFromTopToBottom.remove(topmostDrawElement);
    drawElementsFromTopToBottom.remove(bottommostDrawElement);
    
    // Sort DrawElements in between from top to bottom to retain their order
    Collections.sort(drawElementsFromTopToBottom, new SortDrawElementsVerticallyComparator());
    
    // Compute spacing
    double availableSpace = bottommostDrawElement.getExtBounds().y - topmostDrawElement.getExtBounds().bottom;
    double requiredSpaceOfTheDistributionElements = allDrawElementsSpace  - topmostDrawElement.getExtBounds().height - bottommostDrawElement.getExtBounds().height;
    // The gap count is one more than the number of inner elements, as in the horizontal case.
    double drawElementsSpacing = (availableSpace - requiredSpaceOfTheDistributionElements) / (1 + drawElementsFromTopToBottom.size());
    
    // Do arrangement
    if(topmostDrawElement != bottommostDrawElement && 
        availableSpace > 0 && requiredSpaceOfTheDistributionElements < availableSpace) {
      int nextDrawElementY = (int)Math.ceil(topmostDrawElement.getExtBounds().bottom + drawElementsSpacing);
      for(DrawElement drawElement : drawElementsFromTopToBottom) {
        move(drawElement, new Point(0, (int)Math.ceil(nextDrawElementY - drawElement.getExtBounds().y)));
        nextDrawElementY = (int)(nextDrawElementY + (drawElement.getExtBounds().height + drawElementsSpacing));
      }
    }
  }

  /**
   * Helper Class for sorting a List
   * according to the drawElement's x-coordinate
   */
  private static class SortDrawElementsHorizontallyComparator implements Comparator<DrawElement> {
    @Override
    public int compare(DrawElement de1, DrawElement de2) {
      double d1X = de1.getExtBounds().x;
      double d2X = de2.getExtBounds().x;
      // Equal coordinates compare as 0. Collections.sort is stable, so such elements keep their
      // selection order.
      return (d1X < d2X ? -1 : (d1X > d2X ? 1 : 0));
    }
  }
  
  /**
   * Helper Class for sorting a List
   * according to the drawElement's y-coordinate
   */
  private static class SortDrawElementsVerticallyComparator implements Comparator<DrawElement> {
    @Override
    public int compare(DrawElement de1, DrawElement de2) {
      double d1Y = de1.getExtBounds().y;
      double d2Y = de2.getExtBounds().y;
      return (d1Y < d2Y ? -1 : (d1Y > d2Y ? 1 : 0));
    }
  }
}
