/*
 * A rectangular partner management module shape that owns a small circular connector child and a
 * comment indicator, both placed relative to its bounds. The constructor builds the style objects,
 * adds a PartnerManagementChild to its AnchoredChildren, arranges it with
 * PartnerManagementChildArranger and then creates the CommentIndicator. translate and setBounds
 * keep anchored children in step with the rectangle, so moving shifts them by the same delta and
 * resizing lays them out again. clone gives the copy its own style objects and its own anchored
 * children bound to the copy, and it copies the element value id onto the copied child.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.BorderOnlyDraggableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DraggingAlignedLeftCenterDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableBorderType;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderTypeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

/**
 * A partner management module
 */
public class PartnerManagement extends RectangularDrawElement implements BorderOnlyDraggableDrawElement, DraggingAlignedLeftCenterDrawElement,
                                                                         ChangeableSizeElement, ChangeableBackgroundColorElement,
                                                                         ChangeableBorderTypeElement, ChangeableBorderColorElement, ChangeableFontStyleElement,
                                                                         CompoundDrawElement, GroupedDrawElement, LabeledDrawElement {

   /**
    * Static, so every instance shares these limits; the one-argument constructor takes its size
    * from here, and the three-argument constructor passes any requested size through
    * getCheckedDefaultSize.
    */
   private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 300, 150);

   private ChangeableColor changeableBackgroundColor;
   private ChangeableBorderType changeableBorderType;

   private ChangeableColor changeableBorderColor;
   private ChangeableFont changeableFont;

   /**
    * Children are found by class (getLabel, getChild), so the first child of each class is the one
    * returned.
    */
   private AnchoredChildren anchoredChildren;

   public PartnerManagement(Point position) {
       // Delegates through the Dimension constructor down to the three-argument constructor, so
       // every construction path ends up using the checked size.
       this(position, changeableSizeDefaultValues.getDefaultSize());
   }

   public PartnerManagement(Point position, Dimension dimension) {
       // The int width and height of the Dimension are widened to double.
       this(position, dimension.width, dimension.height);
   }

   public PartnerManagement(Point position, double w, double h) {
       // The requested size is checked against the shared defaults before the rectangle gets its
       // bounds, so the children below are arranged against the checked size.
       super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
       changeableBackgroundColor = new ChangeableColor(new Color(240, 240, 200));
       changeableBorderType = new ChangeableBorderType(2, 1.0F);
       changeableBorderColor = new ChangeableColor(new Color(153, 153, 127));
       changeableFont = new ChangeableFont(11, 0, Color.black);

       // The arranger comes from a shared getInstance lookup rather than a new object per module.
       anchoredChildren = new AnchoredChildren(PartnerManagementChildArranger.getInstance());
       // The child is first created at the module's own position; arrange on the next line moves
       // it onto the left edge, and without that call it would stay at the top-left point.
       anchoredChildren.addChild(new PartnerManagementChild(this, position));
       anchoredChildren.arrange(this);

       // create an indicator for comments
       new CommentIndicator(this);
   }

   /**
    * Returns the same string as getStyleIdentifier.
    */
   @Override
   public String getWorkflowModuleIdentifier() {
       return "PartnerManagement";
   }

   @Override
   public String getStyleIdentifier() {
       return "PartnerManagement";
   }

   @Override
   public ChangeableSizeDefaults getChangeableSizeDefaultValues() {
       return changeableSizeDefaultValues;
   }

   @Override
   public ChangeableColor getChangeableBackgroundColor() {
       return changeableBackgroundColor;
   }

   @Override
   public ChangeableBorderType getChangeableBorderType() {
       return changeableBorderType;
   }

   @Override
   public ChangeableColor getChangeableBorderColor() {
       return changeableBorderColor;
   }

   @Override
   public ChangeableFont getChangeableFont() {
       return changeableFont;
   }

   @Override
   public AnchoredChildren getAnchoredChildren() {
       return anchoredChildren;
   }

   /**
    * Children are moved by the same delta as the rectangle, so an anchored child keeps its offset
    * while the module is dragged.
    */
   @Override
   public void translate(double x, double y) {
       super.translate(x, y);
       anchoredChildren.translate(x, y);
   }

   /**
    * Anchored positions depend on the bounds, so they are recomputed after every resize or move
    * made through setBounds.
    */
   @Override
   public void setBounds(double x, double y, double w, double h) {
       super.setBounds(x, y, w, h);
       anchoredChildren.arrange(this);
   }

   /**
    * The label is looked up among the anchored children by class; the constructor itself adds no
    * ElementLabel.
    */
   @Override
   public ElementLabel getLabel() {
       return (ElementLabel)anchoredChildren.getFirstChildOfClass(ElementLabel.class);
   }

   @Override
   public ElementLabelLocation getLabelLocation() {
       // Places the label inside the rectangle at its top edge.
       return ElementLabelLocation.TOP_INSIDE;
   }

   public PartnerManagementChild getChild() {
       return (PartnerManagementChild)anchoredChildren.getFirstChildOfClass(PartnerManagementChild.class);
   }

   /**
    * Static type test that callers can use without holding a PartnerManagement instance.
    */
   public static boolean isChild(DrawElement drawElement) {
       return (drawElement instanceof PartnerManagementChild);
   }

   /**
    * Always true, so the module is reported as draggable only by its border.
    */
   @Override
   public boolean isBorderOnlyDraggable() {
       return true;
   }

   /**
    * super.clone leaves the copy sharing these fields with the original, so each style object is
    * cloned to keep edits to the copy from changing the original. The anchored children are cloned
    * against the copy so they belong to the new parent. Only when both the copy and its child
    * carry element values is the child's id overwritten with the parent's, which keeps the two ids
    * equal for lookups by id.
    */
   @Override
   public Object clone() {
       PartnerManagement clone = (PartnerManagement)super.clone();
       clone.changeableBackgroundColor = (ChangeableColor)changeableBackgroundColor.clone();
       clone.changeableBorderType = (ChangeableBorderType)changeableBorderType.clone();
       clone.changeableBorderColor = (ChangeableColor)changeableBorderColor.clone();
       clone.changeableFont = (ChangeableFont)changeableFont.clone();

       clone.anchoredChildren = (AnchoredChildren)anchoredChildren.clone(clone);
       if (clone.hasDrawElementValue()) {
           if ((clone.getChild() != null) && clone.getChild().hasDrawElementValue()) {
               clone.getChild().getDrawElementValue().setId(clone.getDrawElementValue().getId());
           }
       }
       return clone;
   }

}
