/*
 * Abstract base for rectangular EL shapes that have a styleable size, background, border and font,
 * and that own anchored children placed by ELChildArranger. The constructor checks the size, lets
 * the subclass create its inbound and outbound ELChild, arranges the children and then creates a
 * CommentIndicator. After that, translate moves the children by the same offset, and setBounds
 * arranges them again for the new size. clone copies every style object and every child, then
 * gives the inbound child the same persistent id as the whole shape, since one shape is stored as
 * two draw elements.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.BorderOnlyDraggableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DraggingAlignedLeftCenterDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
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
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.util.ArrayList;

public abstract class ELDrawElement<T extends ELChild>
		extends RectangularDrawElement
		implements BorderOnlyDraggableDrawElement, DraggingAlignedLeftCenterDrawElement, ChangeableSizeElement,
		ChangeableBackgroundColorElement, ChangeableBorderTypeElement, ChangeableBorderColorElement, ChangeableFontStyleElement,
		CompoundDrawElement, GroupedDrawElement, LabeledDrawElement, TooltipCaptionSupport {

	/**
	 * One defaults object shared by all EL shapes; the constructor uses it through
	 * getCheckedDefaultSize to check each requested size.
	 */
	private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 300, 150);

	/**
	 * Each instance has its own collection; clone replaces it with a copy whose children point to
	 * the clone.
	 */
	protected AnchoredChildren anchoredChildren = new AnchoredChildren(ELChildArranger.getInstance());
	/**
	 * The style fields hold mutable objects, so clone swaps in copies; otherwise restyling a clone
	 * would also restyle the original.
	 */
	protected ChangeableColor changeableBackgroundColor = new ChangeableColor(new Color(245, 245, 245, 255));
	protected ChangeableBorderType changeableBorderType = new ChangeableBorderType(2, 1.0f);
	private ChangeableColor changeableBorderColor = new ChangeableColor(new Color(138, 138, 138));
	private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);

	public ELDrawElement(Point p) {
		// With no size given, the shared default size is used.
		this(p, changeableSizeDefaultValues.getDefaultSize());
	}

	public ELDrawElement(Point p, Dimension d) {
		this(p, d.width, d.height);
	}

	public ELDrawElement(Point p, double w, double h) {
		super(p, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
		// Runs during this constructor, before any subclass field initializers, so subclass
		// implementations must not rely on their own instance fields.
		initializeAnchoredChildren(p);
		// Arranging needs the children created on the line above, and the bounds already set by
		// super.
		anchoredChildren.arrange(this);

		new CommentIndicator(this);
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
	public ChangeableColor getChangeableBorderColor() {
		return changeableBorderColor;
	}

	@Override
	public ChangeableBorderType getChangeableBorderType() {
		return changeableBorderType;
	}

	@Override
	public ChangeableFont getChangeableFont() {
		return changeableFont;
	}

	/**
	 * Override to add the inbound and outbound {@link ELChild} of the {@link ELDrawElement}.
	 *
	 * @param p the point where the DrawElement is inserted
	 */
	protected abstract void initializeAnchoredChildren(Point p);

	@Override
	public AnchoredChildren getAnchoredChildren() {
		return anchoredChildren;
	}

	@Override
	public void translate(double x, double y) {
		super.translate(x, y);
		// Children move by the same offset, so their positions relative to the shape stay correct
		// without arranging them again.
		anchoredChildren.translate(x, y);
	}

	@Override
	public void setBounds(double x, double y, double w, double h) {
		super.setBounds(x, y, w, h);
		// A change in size moves the edges the children are anchored to, so they are placed again.
		anchoredChildren.arrange(this);
	}

	@Override
	public ElementLabel getLabel() {
		return (ElementLabel) anchoredChildren.getFirstChildOfClass(ElementLabel.class);
	}

	@Override
	public ElementLabelLocation getLabelLocation() {
		return ElementLabelLocation.TOP_INSIDE;
	}

	/**
	 * Hook that subclasses can override to return false; clone checks it before it copies the
	 * inbound child's id.
	 */
	public boolean hasInboundAndOutboundChilds() {
		return true;
	}

	public T getInboundChild() {
		// Unchecked cast; it relies on the subclass adding children of type T.
		return (T) getChild(InboundOutboundChild.Type.INBOUND);
	}

	public T getOutboundChild() {
		return (T) getChild(InboundOutboundChild.Type.OUTBOUND);
	}

	/**
	 * Returns the first ELChild of the given type in child order, or null when there are no
	 * children or none of that type.
	 */
	private ELChild getChild(InboundOutboundChild.Type childType) {
		if (anchoredChildren.existChildren()) {
			ArrayList<AnchoredDrawElement> childs = anchoredChildren.getAllChildren();
			for (AnchoredDrawElement child : childs) {
				if (child instanceof ELChild) {
					ELChild elChild = (ELChild) child;
					if (elChild.getType() == childType) {
						return elChild;
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean isBorderOnlyDraggable() {
		return true;
	}

	@Override
	public Object clone() {
		// super.clone copies fields one by one, so the shared style objects and child collection
		// are replaced below.
		ELDrawElement clone = (ELDrawElement) super.clone();

		// Create a copy of all changeable attributes
		clone.changeableBackgroundColor = (ChangeableColor) changeableBackgroundColor.clone();
		clone.changeableBorderColor = (ChangeableColor) changeableBorderColor.clone();
		clone.changeableBorderType = (ChangeableBorderType) changeableBorderType.clone();
		clone.changeableFont = (ChangeableFont) changeableFont.clone();

		// Clone all children and refer the parent to this clone
		clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);

		/*--- ELDRAW element specific code because there are two drawelements in one shape---*/
		// Set inbound-child-persistentId to persistentId of the whole ELDrawElement -> default clone assigned new persistentId to the inbound-child
		if (clone.hasDrawElementValue() &&
				clone.hasInboundAndOutboundChilds() && clone.getInboundChild() != null
				&& clone.getInboundChild().hasDrawElementValue()) {
			// Done only when the shape and its inbound child both have a value and the hook allows
			// it; the inbound child then takes, for example, the clone's id X instead of the new
			// id given by the default clone.
			clone.getInboundChild().getDrawElementValue().setId(clone.getDrawElementValue().getId());
		}
		return clone;
	}
}
