/*
 * VelnonexRC is a diagram shape drawn from an SVG image by VelnonexRCRenderer. It can be the
 * source and the target of connections, is a parent for resource and workflow links, and carries
 * anchored children with its label placed above it. Non-positive sizes fall back to a 30 by 30
 * default. translate moves the children with the shape, and clone gives the copy its own child
 * collection. It also declares a style identifier equal to its module identifier.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Dimension;
import java.awt.Point;

public class VelnonexRC extends RectangularDrawElement implements ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement, ResourceLinkParentDrawElement, WorkflowLinkParentDrawElement, CompoundDrawElement, TooltipCaptionSupport, LabeledDrawElement {
   /**
    * These sizes are used by the position-only constructor and as the fallback for a non-positive
    * width or height.
    */
   protected static final int DEFAULT_WIDTH = 30;
   protected static final int DEFAULT_HEIGHT = 30;
   /**
    * The anchored children are laid out by the shared SDChildArranger instance; getLabel searches
    * this collection.
    */
   private AnchoredChildren anchoredChildren = new AnchoredChildren(SDChildArranger.getInstance());

   public VelnonexRC(Point position) {
      this(position, DEFAULT_WIDTH, DEFAULT_HEIGHT);
   }

   public VelnonexRC(StyleSheet styleSheet) {
      // Restores position and size from a saved style sheet.
      this(styleSheet.getPosition(), styleSheet.getDimension());
   }

   public VelnonexRC(Point position, Dimension dimension) {
      this(position, dimension.width, dimension.height);
   }

   public VelnonexRC(Point position, double w, double h) {
      // Each axis is replaced on its own: w = -1 and h = 40 give 30 by 40. No upper limit is
      // applied here.
      super(position, w <= 0 ? DEFAULT_WIDTH : w, h <= 0 ? DEFAULT_HEIGHT : h);
      // The indicator is built with this element and no reference to it is kept.
      new CommentIndicator(this);
   }

   public String getWorkflowModuleIdentifier() {
      return "sdVelnonexRC";
   }

   public String getStyleIdentifier() {
      return "sdVelnonexRC";
   }

   public String getTooltipCaption() {
      return BasePanel.getLangString("SystemDiagramTooltipVelnonexRC");
   }

   public String getImageName() {
      // Same SVG path that VelnonexRCRenderer paints; change both together.
      return "22x22/colored/system-diagram-tool_inubitrc_22.svg";
   }

   public AnchoredChildren getAnchoredChildren() {
      return anchoredChildren;
   }

   public ElementLabel getLabel() {
      // It returns the first ElementLabel among the anchored children; the cast narrows the
      // general lookup result.
      return (ElementLabel) anchoredChildren.getFirstChildOfClass(ElementLabel.class);
   }

   public ElementLabelLocation getLabelLocation() {
      return ElementLabelLocation.TOP;
   }

   public void translate(double x, double y) {
      super.translate(x, y);
      // The children are shifted with the shape so they keep their relative positions.
      anchoredChildren.translate(x, y);
   }

   public Object clone() {
      VelnonexRC clone = (VelnonexRC) super.clone();
      // The clone becomes the owner of the copied children, so the two instances do not share a
      // child list.
      clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
      return clone;
   }

}
