/*
 * Firewall is a rectangular diagram shape. It can be the source and the target of connections,
 * carries anchored child elements, shows its label above itself and has changeable size,
 * background colour and border colour. Every constructor funnels into the four-argument one, which
 * passes the requested size through the shared ChangeableSizeDefaults and then attaches a
 * CommentIndicator. translate and setBounds keep the anchored children moving with the shape and
 * re-arranged around it. clone replaces every mutable style holder and the child list, so a copy
 * shares none of them with its original. FirewallRenderer reads these colours and the size when
 * painting.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

public class Firewall extends RectangularDrawElement implements CompoundDrawElement, ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement, TooltipCaptionSupport, ChangeableSizeElement, ChangeableBackgroundColorElement, ChangeableBorderColorElement, LabeledDrawElement {
   /**
    * Static, so every Firewall shares these size limits; all requested sizes pass through
    * getCheckedDefaultSize before they reach the base class.
    */
   private static final ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(14, 14, 20, 40);
   /**
    * This is a per-instance colour holder; FirewallRenderer resolves it against the draw surface
    * and element when filling the body.
    */
   private ChangeableColor changeableBackgroundColor = new ChangeableColor(Colors.VELNONEX_RED);
   private ChangeableColor changeableBorderColor = new ChangeableColor(Color.black);
   /**
    * The anchored children are laid out by the shared SDChildArranger instance; getLabel searches
    * this collection for the label.
    */
   private AnchoredChildren anchoredChildren = new AnchoredChildren(SDChildArranger.getInstance());

   /**
    * With no size given, the default size from the shared limits is used.
    */
   public Firewall(Point position) {
      this(position, changeableSizeDefaultValues.getDefaultSize());
   }

   /**
    * Restores position and size from a saved style sheet; that size is still checked by the
    * four-argument constructor.
    */
   public Firewall(StyleSheet styleSheet) {
      this(styleSheet.getPosition(), styleSheet.getDimension());
   }

   public Firewall(Point position, Dimension dimension) {
      this(position, dimension.width, dimension.height);
   }

   public Firewall(Point position, double w, double h) {
      // The base class receives the size only after getCheckedDefaultSize has handled it, so the
      // raw w and h never become the bounds directly.
      super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
      // The indicator is built with this element and no reference to it is kept here.
      new CommentIndicator(this);
   }

   /**
    * It returns the same string as getStyleIdentifier; if one is changed, check whether the other
    * must follow.
    */
   public String getWorkflowModuleIdentifier() {
      return "sdFirewall";
   }

   public String getStyleIdentifier() {
      return "sdFirewall";
   }

   public String getTooltipCaption() {
      return BasePanel.getLangString("SystemDiagramTooltipFirewall");
   }

   public ChangeableSizeDefaults getChangeableSizeDefaultValues() {
      return changeableSizeDefaultValues;
   }

   public ChangeableColor getChangeableBorderColor() {
      return changeableBorderColor;
   }

   public AnchoredChildren getAnchoredChildren() {
      return anchoredChildren;
   }

   public ElementLabel getLabel() {
      // It returns the first ElementLabel among the anchored children; the cast is needed because
      // the lookup returns a general type.
      return (ElementLabel) anchoredChildren.getFirstChildOfClass(ElementLabel.class);
   }

   public ElementLabelLocation getLabelLocation() {
      return ElementLabelLocation.TOP;
   }

   public void translate(double x, double y) {
      // The children are shifted by the same offset as the shape, so they stay at the same
      // relative place.
      super.translate(x, y);
      anchoredChildren.translate(x, y);
   }

   public void setBounds(double x, double y, double w, double h) {
      super.setBounds(x, y, w, h);
      // Re-arranging must come after super.setBounds, because the arranger lays the children out
      // against the updated bounds.
      anchoredChildren.arrange(this);
   }

   public Object clone() {
      // super.clone alone would leave the copy pointing at this instance's colour holders and
      // children, so each one is replaced below.
      Firewall clone = (Firewall) super.clone();
      clone.changeableBackgroundColor = (ChangeableColor) changeableBackgroundColor.clone();
      clone.changeableBorderColor = (ChangeableColor) changeableBorderColor.clone();
      // The clone is given as the new owner, so copied children belong to the copy and not to this
      // element.
      clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
      return clone;
   }

   @Override
   public ChangeableColor getChangeableBackgroundColor() {
      return changeableBackgroundColor;
   }

}
