/*
 * Lays out a table element's children and, when the element gives odd or even row colors, puts a
 * colored panel behind each added component in its cell. It also decides whether it may stretch to
 * full width by checking its columns' width attributes.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.xslt.XsltUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.HashMap;

import javax.swing.JPanel;

import org.dom4j.Element;

public class TableLayoutPanel extends JPanel implements XulGroup {

	private Element _element;
	
	private Color _odd;
	private Color _even;
	
	/**
	 * Maps each added component to the row color placed behind it; it has no entry when that row's
	 * parity has no color.
	 */
	private HashMap<Component, Color> _backgrounds = new HashMap<Component, Color>();
	
	public TableLayoutPanel(Element element) {
		_element = element;
		// Colors are parsed with Color.decode, so values such as "#EEEEEE" or "0xEEEEEE" are
		// accepted; a missing attribute leaves that color null.
		String odd = _element.attributeValue("odd");
		if(odd!=null)
			_odd = Color.decode(odd);
		String even = _element.attributeValue("even");
		if(even!=null)
			_even = Color.decode(even);
	}
	
	/**
	 * Row 0 counts as even, so the first row takes the even color.
	 */
	public Color getRowColor(int index) {
		if((index%2)==0)
			return _even;
		else
			return _odd;
	}
	
	public Color getOdd() {
		return _odd;
	}
	
	public Color getEven() {
		return _even;
	}
	
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		Component p = getParent();
		if(p!=null && p instanceof AbsoluteLayoutDesignPanel) {			
			// Under an AbsoluteLayoutDesignPanel parent the size grows by twice the left inset and
			// twice the top inset.
			d.width += getInsets().left*2;
			d.height += getInsets().top*2;
		}
		return d;
	}	
	
	public Dimension getMaximumSize() {
		// Any column width containing a percent sign or "fill" lets the panel stretch to the
		// maximum width while keeping its preferred height.
		Dimension d;
		if(isFullWidth(_element))
			d = new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
		else
			d = getPreferredSize();
		return d;
	}
	
	private boolean isFullWidth(Element table) {
		for (Element row : XsltUtil.getChildList(table, "Row")) {
			for (Element column : XsltUtil.getChildList(row, "Column")) {
				String width = column.attributeValue("width", "");
				if(width.indexOf("%")>=0 || width.indexOf("fill")>=0) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void add(Component comp, String constraints, int cIndex, int rIndex) {
		super.add(comp, constraints);
		
		//add background panel
		if((rIndex%2==0&&_even!=null)||rIndex%2!=0&&_odd!=null) {
			// Added after the component so it lies behind it when Swing paints the children,
			// filling the same cell through the "full, full" constraint.
			JPanel colorPanel = new JPanel();
			Color rowColor = getRowColor(rIndex);
			colorPanel.setOpaque(true);
			colorPanel.setBackground(rowColor);
			_backgrounds.put(comp, rowColor);
			super.add(colorPanel, cIndex+", "+rIndex+", full, full");
		}
	}
	
	public Color getBackgroundFor(Component c) {
		return _backgrounds.get(c);
	}
	
	
	protected void paintChildren(Graphics g) {
		// A ClassCastException thrown while painting children is caught and ignored, so painting
		// of the panel goes on.
		try {
			super.paintChildren(g);
		} catch(ClassCastException e) {}
	}
	
}
