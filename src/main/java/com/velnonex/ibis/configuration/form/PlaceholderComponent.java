/*
 * Marks a spot for an element in the layout: in design mode it is an opaque, outlined panel with a
 * minimum size of 100 by 60, otherwise it is transparent and asks for no space.
 */
package com.velnonex.ibis.configuration.form;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.dom4j.Element;

public class PlaceholderComponent extends JPanel {

	private Element _element;
	private boolean _designMode;
	
	public PlaceholderComponent(Element element, boolean designMode) {
		this._element = element;
		this._designMode = designMode;
		setOpaque(_designMode);
		if(_designMode) {
			setBackground(ComponentFactory.DESIGN_BACKGROUND);	
		}
		if(_designMode) {
			setBorder(BorderFactory.createLineBorder(ComponentFactory.NON_VISIBLE_BACKGROUND, 1));	
		}
	}
		
	public Element getElement() {
		return _element;
	}	
	
	public Dimension getMinimumSize() {
		if(_designMode) {
			return new Dimension(100, 60);
		} else {
			return new Dimension(0, 0);
		}
	}	

	public Dimension getPreferredSize() {
		if(_designMode) {
			return super.getPreferredSize();
		} else {
			return new Dimension(0, 0);
		}
	}

	

}
