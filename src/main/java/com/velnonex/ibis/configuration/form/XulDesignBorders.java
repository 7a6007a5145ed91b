/*
 * Marks up to two components in the form designer, one active and one selected, by wrapping a
 * coloured marker border around each component's existing inner border. Clearing a mark puts the
 * saved border back. Each set method first clears the previous mark of its kind, so each kind
 * tracks at most one component, and a flag decides whether clearing does anything. The four
 * one-sided red markers are built once in the constructor, while mode 4 and any other mode build a
 * fresh line border in the caller's colour.
 */
package com.velnonex.ibis.configuration.form;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * This class display a border for the active component in Xul design
 * 
 * @see XulBoard
 * 
 */
class XulDesignBorders {

	/**
	 * Each one-sided marker is a 1-pixel red line on one edge plus 1 pixel of empty padding on the
	 * other three edges, so every marker adds a 1-pixel inset on all sides and the content does
	 * not shift when the marker moves to another edge.
	 */
	private Border _left;
	private Border _right;
	private Border _top;
	private Border _bottom;
	/**
	 * Group variants paint the three padding edges in ComponentFactory.DESIGN_BACKGROUND instead
	 * of leaving them transparent; getBorder picks them for XulGroup components.
	 */
	private Border _leftGroup;
	private Border _rightGroup;
	private Border _topGroup;
	private Border _bottomGroup;
	private Border _originalActiveBorder;
	private Border _originalSelectedBorder;
	/**
	 * These flags, not a null check, decide whether clearing restores a border, so clearing twice
	 * restores only once.
	 */
	private boolean _selectedBorderSetted;
	private boolean _activeBorderSetted;

	private JComponent _activeComponent;
	private JComponent _selectedComponent;

	/**
	 * Create the design borders
	 * 
	 */
	public XulDesignBorders() {
		Border myBorder = BorderFactory.createMatteBorder(0, 1, 0, 0, Color.red);
		Border myEmptyBorder = BorderFactory.createEmptyBorder(1, 0, 1, 1);

		// The padding is the outer layer and the red line the inner one.
		_left = BorderFactory.createCompoundBorder(myEmptyBorder, myBorder);

		myEmptyBorder = BorderFactory.createMatteBorder(1, 0, 1, 1, ComponentFactory.DESIGN_BACKGROUND);
		_leftGroup = BorderFactory.createCompoundBorder(myEmptyBorder, myBorder);

		myBorder = BorderFactory.createMatteBorder(0, 0, 0, 1, Color.red);
		myEmptyBorder = BorderFactory.createEmptyBorder(1, 1, 1, 0);

		_right = BorderFactory.createCompoundBorder(myEmptyBorder, myBorder);

		myEmptyBorder = BorderFactory.createMatteBorder(1, 1, 1, 0, ComponentFactory.DESIGN_BACKGROUND);
		_rightGroup = BorderFactory.createCompoundBorder(myEmptyBorder, myBorder);

		myBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, Color.red);
		myEmptyBorder = BorderFactory.createEmptyBorder(0, 1, 1, 1);

		_top = BorderFactory.createCompoundBorder(myEmptyBorder, myBorder);

		myEmptyBorder = BorderFactory.createMatteBorder(0, 1, 1, 1, ComponentFactory.DESIGN_BACKGROUND);
		_topGroup = BorderFactory.createCompoundBorder(myEmptyBorder, myBorder);

		myBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.red);
		myEmptyBorder = BorderFactory.createEmptyBorder(1, 1, 0, 1);

		_bottom = BorderFactory.createCompoundBorder(myEmptyBorder, myBorder);

		myEmptyBorder = BorderFactory.createMatteBorder(1, 1, 0, 1, ComponentFactory.DESIGN_BACKGROUND);
		_bottomGroup = BorderFactory.createCompoundBorder(myEmptyBorder, myBorder);
	}

	/**
	 * Add an active component
	 * 
	 * @param pComponent
	 *            The component witch should get active
	 * @param pMode
	 *            The border type
	 */
	public void setComponentActive(JComponent pComponent, int pMode, Color pColor) {
		// Clearing first matters when the same component is activated again: its marked border is
		// restored before its border is read below, so the saved original is not a border added
		// here.
		clearActiveComponent();
		_activeComponent = pComponent;
		_originalActiveBorder = pComponent.getBorder();
		_activeBorderSetted = true;
		setNewBorder(pComponent, pColor, pMode);
	}

	/**
	 * Clear the active component
	 * 
	 */
	public void clearActiveComponent() {
		if (_activeBorderSetted) {
			resetOldBorder(_activeComponent, _originalActiveBorder);
			_activeBorderSetted = false;
		}
	}

	/**
	 * Add an selected component
	 * 
	 * @param pComponent
	 *            The component witch should get selected
	 */
	public void setComponentSelected(JComponent pComponent) {
		clearSelectedComponent();
		_selectedComponent = pComponent;
		_originalSelectedBorder = pComponent.getBorder();
		_selectedBorderSetted = true;
		// mode 4: full line border around the component
		setNewBorder(pComponent, XulBoard.BORDER_COLOR_SELECTED, 4);
	}

	/**
	 * Clear the selected component
	 * 
	 */
	public void clearSelectedComponent() {
		if (_selectedBorderSetted) {
			resetOldBorder(_selectedComponent, _originalSelectedBorder);
			_selectedBorderSetted = false;
		}
	}

	/**
	 * Only a component whose current border is a CompoundBorder gets a marker; its outer layer is
	 * dropped and the inner layer is wrapped again, so marking again replaces the marker rather
	 * than stacking one. Any other border is left unchanged, though the caller has already
	 * recorded it as the original.
	 */
	private void setNewBorder(JComponent pComponent, Color pColor, int pMode){
		Border origBorder = pComponent.getBorder();

		if (origBorder instanceof CompoundBorder) {
			origBorder = ((CompoundBorder) pComponent.getBorder()).getInsideBorder();
			pComponent.setBorder(getBorder(pComponent, origBorder, pMode, pColor));
		}
	}

	private void resetOldBorder(JComponent pComponent, Border pBorder) {
		pComponent.setBorder(pBorder);
	}

	// mode: 0 = left, 1 = top, 2 = right, 3 = bottom, otherwise a line border in the given color
	private Border getBorder(JComponent pComponent, Border pBorder, int pMode, Color pColor) {
		boolean isGroup = pComponent instanceof XulGroup;
		Border myBorder = null;
		if (pMode == 0) {
			myBorder = (isGroup) ? _leftGroup : _left;
		} else if (pMode == 2) {
			myBorder = (isGroup) ? _rightGroup : _right;
		} else if (pMode == 1) {
			myBorder = (isGroup) ? _topGroup : _top;
		} else if (pMode == 3) {
			myBorder = (isGroup) ? _bottomGroup : _bottom;
		} else {
			myBorder = BorderFactory.createLineBorder(pColor, (pColor == XulBoard.BORDER_COLOR_SELECTED) ? 1 : 1);
		}
		// Example: mode 2 on a non-group component with inner border B yields a compound of _right
		// around B, a red line on the right edge outside B.
		return BorderFactory.createCompoundBorder(myBorder, pBorder);
	}

}
