/*
 * Partner is a resizable rectangular container shape that groups other diagram elements and can be
 * dragged only by its border. It can be the source and the target of connections and is a parent
 * for workflow links. Besides size and colours, it has a changeable font and text alignment, which
 * PartnerRenderer uses to style the label component. The border colour and the font colour are
 * both derived from the default background colour by darkening it with BRIGHTNESS. Construction,
 * movement, resizing and cloning follow the same pattern as the other system diagram shapes: sizes
 * are checked by shared defaults, and children are moved and re-arranged with the shape.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.BorderOnlyDraggableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableTextAlignment;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableTextAlignmentElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

public class Partner extends RectangularDrawElement implements BorderOnlyDraggableDrawElement, GroupedDrawElement, CompoundDrawElement, ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement, ChangeableSizeElement, ChangeableBackgroundColorElement, ChangeableBorderColorElement, ChangeableFontStyleElement, ChangeableTextAlignmentElement, TooltipCaptionSupport, WorkflowLinkParentDrawElement {
   /**
    * This factor is passed to GfxUtil.changeBrightness to derive the default border colour and
    * font colour from the background colour.
    */
   private static final float BRIGHTNESS = 0.4f;
   /**
    * Static, so every Partner shares one set of size limits; the constructors check requested
    * sizes through it.
    */
   private static final ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 200, 100);
   private ChangeableColor changeableBackgroundColor = new ChangeableColor(new Color(240, 240, 200));
   /**
    * Field order matters here: this initializer reads changeableBackgroundColor, which must
    * already be set by the line above.
    */
   private ChangeableColor changeableBorderColor = new ChangeableColor(GfxUtil.changeBrightness(changeableBackgroundColor.getColor(), BRIGHTNESS));
   /**
    * The font colour is derived in the same way as the border colour, so the two defaults match.
    */
   private ChangeableFont changeableFont = new ChangeableFont(11, 0, GfxUtil.changeBrightness(changeableBackgroundColor.getColor(), BRIGHTNESS));
   /**
    * PartnerRenderer reads the vertical and horizontal alignment from this holder when it styles
    * the label.
    */
   private ChangeableTextAlignment changeableTextAlignment = new ChangeableTextAlignment(2, 1);
   /**
    * The anchored children are laid out by the shared SDChildArranger instance whenever the bounds
    * change.
    */
   private AnchoredChildren anchoredChildren = new AnchoredChildren(SDChildArranger.getInstance());

   /**
    * With no size given, the default size from the shared limits is used.
    */
   public Partner(Point position) {
      this(position, changeableSizeDefaultValues.getDefaultSize());
   }

   /**
    * Restores position and size from a saved style sheet; that size is still checked in the
    * four-argument constructor.
    */
   public Partner(StyleSheet styleSheet) {
      this(styleSheet.getPosition(), styleSheet.getDimension());
   }

   public Partner(Point position, Dimension dimension) {
      this(position, dimension.width, dimension.height);
   }

   public Partner(Point position, double w, double h) {
      // The requested size goes through getCheckedDefaultSize before the base class stores it.
      super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
      // The indicator is built with this element and no reference to it is kept.
      new CommentIndicator(this);
   }

   public String getWorkflowModuleIdentifier() {
      return "sdPartner";
   }

   public String getStyleIdentifier() {
      return "sdPartner";
   }

   public String getTooltipCaption() {
      return BasePanel.getLangString("SystemDiagramTooltipPartner");
   }

   public ChangeableSizeDefaults getChangeableSizeDefaultValues() {
      return changeableSizeDefaultValues;
   }

   public ChangeableColor getChangeableBorderColor() {
      return changeableBorderColor;
   }

   public ChangeableFont getChangeableFont() {
      return changeableFont;
   }

   public ChangeableTextAlignment getChangeableTextAlignment() {
      return changeableTextAlignment;
   }

   /**
    * It always returns true, so alignment can be edited for every Partner.
    */
   public boolean showChangeableTextAlignmentPanel() {
      return true;
   }

   public AnchoredChildren getAnchoredChildren() {
      return anchoredChildren;
   }

   public void translate(double x, double y) {
      // Moving the children by the same offset keeps them fixed relative to the container.
      super.translate(x, y);
      anchoredChildren.translate(x, y);
   }

   public void setBounds(double x, double y, double w, double h) {
      super.setBounds(x, y, w, h);
      // The children are arranged after the bounds update, so their layout uses the new size.
      anchoredChildren.arrange(this);
   }

   public boolean isBorderOnlyDraggable() {
      // It always returns true, which is this type's answer for BorderOnlyDraggableDrawElement.
      return true;
   }

   public Object clone() {
      // Each of the four style holders and the children is replaced below, so editing a copy's
      // style leaves the original unchanged.
      Partner clone = (Partner) super.clone();
      clone.changeableBackgroundColor = (ChangeableColor) changeableBackgroundColor.clone();
      clone.changeableBorderColor = (ChangeableColor) changeableBorderColor.clone();
      clone.changeableFont = (ChangeableFont) changeableFont.clone();
      clone.changeableTextAlignment = (ChangeableTextAlignment) changeableTextAlignment.clone();
      // The clone becomes the owner of the copied children.
      clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
      return clone;
   }

   @Override
   public ChangeableColor getChangeableBackgroundColor() {
      return changeableBackgroundColor;
   }

}
