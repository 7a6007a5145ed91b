/*
 * Lays out children as label/field pairs in the container's child order, with every field starting
 * at the same x, the divider. Children registered under the FULLROW constraint take a whole row
 * and break the pairing. When no divider is set, it is the widest label found. Nested containers
 * that use this layout in a full row without a left-indented border also count toward that width,
 * so their labels line up with the outer ones. Layout first climbs from the container to the
 * outermost such enclosing container and measures the divider there. Hidden rows still get bounds
 * but take no vertical space.
 */
package com.velnonex.ibis.configuration.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * preferred layout manager for property-like gui, i.e. two columns, left ones is a label, second row
 * usually an input field.
 *
 */
public class PropertyLayout implements LayoutManager {
	
	/**
	 * String constraint that marks a child as spanning the whole row.
	 */
	public static final String FULLROW = "FullRow";

	private int hgap;
	private int vgap;
	
	/**
	 * Children added with the FULLROW constraint; lookups use the list's contains, so membership
	 * follows equals.
	 */
	private final List<Component> fullRowComponents = new ArrayList<>();
	/**
	 * -1 means the divider is computed from the labels on each use; any other value is used as
	 * given.
	 */
	private int divider = -1;
	
	public PropertyLayout(){
		this(5, 5);
	}

	public PropertyLayout(int hgap, int vgap){
		this.hgap = hgap;
		this.vgap = vgap;
	}
	
	public int getHgap() {
		return hgap;
	}

	/**
	 * Sets the horizontal gap between components.
	 *
	 * @param hgap the horizontal gap between components
	 */
	public void setHgap(int hgap) {
		if (hgap >= 0) {
			this.hgap = hgap;
		} else {
			throw new IllegalArgumentException("negative hgap");
		}
	}
	
	/**
	 * Returns the vertical gap between components.
	 *
	 * @return the vertical gap between components
	 */
	public int getVgap() {
		return vgap;
	}

	/**
	 * Sets the vertical gap between components.
	 *
	 * @param vgap the vertical gap between components
	 */
	public void setVgap(int vgap) {
		if (vgap >= 0) {
			this.vgap = vgap;
		} else {
			throw new IllegalArgumentException("negative vgap");
		}
	}
	
	public int getDivider(){
		return divider;
	}

	public void setDivider(int directlySetDivider){
		this.divider = directlySetDivider;
	}
	
	/**
	 * Returns the widest label width. It expects the children of a container that this layout
	 * instance manages, since full-row checks use this instance's list.
	 */
	public int computeDivider(Component[] components){
		int d = 0;
		for (int i = 0; i < components.length; i++) {
			Component comp1 = components[i];
			if (fullRowComponents.contains(comp1)) {
				// Recurse into a nested container that uses this layout, unless its border indents
				// the left edge, which would put its labels out of line anyway.
				if(comp1 instanceof Container && ! componentHasBorderWithLeftIndent(comp1)){
					LayoutManager layoutManager = ((Container)comp1).getLayout();
					if(layoutManager instanceof PropertyLayout){
						PropertyLayout propertyLayout = (PropertyLayout)layoutManager;
						d = Math.max(propertyLayout.computeDivider(((Container)comp1).getComponents()), d);
					}
				}
			} else {
				d = Math.max(comp1.getPreferredSize().width, d);
				// Skips the field paired with this label so that only the label widths are
				// measured.
				i++;
			}
		}
		return d;
	}
	

	private static boolean componentHasBorderWithLeftIndent(Component component) {
		if(component instanceof JComponent){
			JComponent jComponent = (JComponent)component;
			Border border = jComponent.getBorder();
			// A border that has a left inset moves the content to the right, so the nested labels
			// would not line up with the outer divider.
			return border != null && border.getBorderInsets(component).left > 0;
		}
		return false;
	}

	private int computeDivider(Container parent){
		Container topMostPropertyLayoutContainer = parent;
		// Climbs through full-row, non-indented containers so that nested blocks share a single
		// divider with the outermost one.
		while(componentIsInFullRowInPropertyLayout(topMostPropertyLayoutContainer) && ! componentHasBorderWithLeftIndent(topMostPropertyLayoutContainer)){
			topMostPropertyLayoutContainer = topMostPropertyLayoutContainer.getParent();
		}
		PropertyLayout layoutToUse = getCurrentPropertyLayout(parent, topMostPropertyLayoutContainer);
		return layoutToUse.computeDivider(topMostPropertyLayoutContainer.getComponents());
	}

	private PropertyLayout getCurrentPropertyLayout(Container parent, Container topMostPropertyLayoutContainer){
		if(topMostPropertyLayoutContainer.equals(parent)){
			return this;
		} else{
			// The loop only moves up when the child is in a full row of a parent that uses this
			// layout, so this cast holds.
			return (PropertyLayout) topMostPropertyLayoutContainer.getLayout();
		}
	}

	private static boolean componentIsInFullRowInPropertyLayout(Component component){
		if(component.getParent() != null && component.getParent().getLayout() instanceof PropertyLayout){
			PropertyLayout parentPropertyLayout = (PropertyLayout)component.getParent().getLayout();
			return parentPropertyLayout.isFullRowConstrained(component);
		}
		return false;
	}

	public boolean isFullRowConstrained(Component component){
		return fullRowComponents.contains(component);
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		// Only the FULLROW name is recorded; other names leave the component as an ordinary pair
		// member.
		if(PropertyLayout.FULLROW.equals(name)){
			fullRowComponents.add(comp);
		}
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		fullRowComponents.remove(comp);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int width = 0;
		int height = 0;
		Component[] comps = parent.getComponents();
		// Preferred size measures only this container's own labels, without the climb used during
		// layout.
		int d = divider == -1 ? computeDivider(comps) : divider;

		int numberOfVisibleRows = 0;
		for (int i = 0; i < comps.length; i++) {
			Component comp1 = comps[i];
			Dimension d1 = comp1.getPreferredSize();
			if (isFullRowConstrained(comp1)) {
				if(comp1.isVisible()){
					numberOfVisibleRows++;
					width = Math.max(width, d1.width);
					height += d1.height;
				}
			} else {
				i++;
				if(i < comps.length){
					Component comp2 = comps[i];
					// A pair adds a row only when both members are visible.
					if(comp1.isVisible() && comp2.isVisible()){
						numberOfVisibleRows++;
						Dimension d2 = comp2.getPreferredSize();

						width = Math.max(width, d + hgap + d2.width);

						height += Math.max(d1.height, d2.height);
					}
				} else {
					// An unpaired last component is sized as a label column only.
					if(comp1.isVisible()){
						numberOfVisibleRows++;
						width = Math.max(width, d);
						height += d1.height;
					}
				}
			}
		}

		// Gaps go between visible rows: 3 rows and vgap 5 add 10; zero rows add nothing.
		height += Math.max(0, (numberOfVisibleRows - 1) * vgap);
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		// The minimum is fixed at 10 by 10, whatever the children are.
		return new Dimension(10, 10);
	}

	@Override
	public void layoutContainer(Container parent) {

		final Insets insets = parent.getInsets();
		final int width = parent.getWidth() - (insets.left) - (insets.right);
		int x = insets.left;
		int y = insets.top;
		final Component[] components = parent.getComponents();
		// Uses the outermost enclosing property layout's labels, so nested rows align.
		int dividerPosition = divider == -1 ? computeDivider(parent) : divider;
		for (int i = 0; i < components.length; i++) {
			Component comp1 = components[i];
			if(isFullRowConstrained(comp1)){
				y = setFullRowBounds(width, x, y, comp1);
			} else {
				i++;
				if(i < components.length){
					int h1 = comp1.getPreferredSize().height;

					Component comp2 = components[i];
					int h2 = comp2.getPreferredSize().height;
					// Marked components keep their current height once it is positive, instead of
					// their preferred height.
					if(comp2 instanceof PropertyLayoutAutoHeightResizeableComponent){
						if(comp2.getHeight() > 0){
							h2 = comp2.getHeight();
						}
					}
					// The field fills the space right of the divider and gap, capped at its
					// maximum width.
					int w2 = Math.min(comp2.getMaximumSize().width, (width - dividerPosition - hgap));
					comp2.setBounds(x + dividerPosition + hgap, y, w2, h2);

					if(h1 != h2 && h1 > 0 && h2 > 0){
						// The label is shifted so its Y alignment matches within the taller row;
						// it moves up if the field is shorter.
						int verticalCorrection = calculateVerticalCorrection(comp1, h1, h2);
						comp1.setBounds(x, y + verticalCorrection, dividerPosition, h1);
					} else{
						comp1.setBounds(x, y, dividerPosition, h1);
					}

					// Hidden pairs are still placed but do not advance y, so the next row overlaps
					// them.
					if (comp1.isVisible() && comp2.isVisible()) {
						y += Math.max(h1, h2);
						y += vgap;
					}
				} else{
					// An unpaired last component gets only the divider's width.
					y = setFullRowBounds(dividerPosition, x, y, comp1);
				}
			}
		}
	}

	/**
	 * Places a component at full width with its preferred height and returns the y for the next
	 * row; invisible components do not advance it.
	 */
	private int setFullRowBounds(int width, int x, int yCoordinate, Component comp1) {
		int y = yCoordinate;
		int h1 = comp1.getPreferredSize().height;

		comp1.setBounds(x, y, width, h1);
		if(comp1.isVisible()){
			y += h1;
			y += vgap;
		}
		return y;
	}

	/**
	 * Alignment 0.5, label height 20 and field height 40 give (int)(0.5 × 20) = 10 pixels down.
	 */
	private int calculateVerticalCorrection(Component comp1, int h1, int h2) {
		float va = comp1.getAlignmentY();
		return (int)(va * (h2 - h1));
	}

}
