/*
 * Rectangular shape for a technical workflow module. It can be the source or target of
 * connections, carries workflow links, tracks hover state and owns a set of anchored children laid
 * out by TechnicalWorkflowChildArranger. Setting the bounds re-runs that arrangement, while
 * translation moves the children by the same offset, and cloning gives the copy its own children
 * container.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.HoverableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;

import java.awt.Point;

/**
 * Visual workflow model for technical workflow modules.
 *
 */
public class TechnicalWorkflowModule
                                    extends
                                    RectangularDrawElement
                                    implements
                                    ConnectableAsSourceDrawElement,
                                    ConnectableAsTargetDrawElement,
                                    WorkflowLinkParentDrawElement,
                                    HoverableDrawElement {
                                                  
  /**
   * The default size is 60x40, also used when a constructor receives a non-positive width or
   * height.
   */
  public static final int IMAGE_WIDTH = 60;
  public static final int IMAGE_HEIGHT = 40;
  
  /**
   * Each module owns its children container, while the arranger instance is shared.
   */
  private AnchoredChildren anchoredChildren = new AnchoredChildren(TechnicalWorkflowChildArranger.getInstance());
  
  protected boolean hovered = false;

  /**
   * Creates a new {@link TechnicalWorkflowModule} located at the given position.
   *
   * @param position The top-left position of the new {@link TechnicalWorkflowModule}
   */
  public TechnicalWorkflowModule(Point position) {
    
    this(position, IMAGE_WIDTH, IMAGE_HEIGHT);
  }
  
  /**
   * Creates a new {@link TechnicalWorkflowModule} located at the given position.
   *
   * @param position The top-left position of the new {@link TechnicalWorkflowModule}
   */
  public TechnicalWorkflowModule(Point position, double w, double h) {
    
    // Example: w=0, h=50 yields a 60x50 module, since each dimension falls back independently.
    super(position, (w <= 0 ? IMAGE_WIDTH : w), (h <= 0 ? IMAGE_HEIGHT: h));
  }

  @Override
  public boolean isHovered() {
    return this.hovered;
  }

  @Override
  public void setHovered(boolean hoveredFlag) {

    this.hovered = hoveredFlag;
  }

  @Override
  public String getWorkflowModuleIdentifier() {

    // Fixed identifier for the technical module kind.
    return "technical";
  }
  
  
  @Override
  public AnchoredChildren getAnchoredChildren() {

    return this.anchoredChildren;
  }
  
  @Override
  public void translate(double x, double y) {
    super.translate(x, y);
    // Children shift by the same delta instead of being rearranged, so they keep their offsets to
    // the module.
    this.anchoredChildren.translate(x, y);
  }
  
  @Override
  public void setBounds(double x, double y, double w, double h) {
    super.setBounds(x, y, w, h);
    
    // This runs after the base bounds are set because the arranger reads the new bounds to place
    // indicators, links and test points.
    this.anchoredChildren.arrange(this);
  }
  
  @Override
  public Object clone() {
      TechnicalWorkflowModule clone = (TechnicalWorkflowModule)super.clone();
      // Replaces the reference inherited from super.clone() with a children clone made for the new
      // module, so the copy does not keep pointing at the original's container.
      clone.anchoredChildren = (AnchoredChildren)this.anchoredChildren.clone(clone);
      return clone;
  }
}
