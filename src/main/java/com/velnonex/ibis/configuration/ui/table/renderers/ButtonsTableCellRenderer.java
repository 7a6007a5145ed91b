/*
 * Renders a table cell as a panel with a fixed strip of the supplied Swing components on its left
 * and this renderer itself filling the rest, painted with selection or alternating row colours.
 * The constructor builds that composite panel once, and every call to
 * getTableCellRendererComponent lets the superclass set up this renderer for the cell, then
 * recolours the same panel and returns it. Tooltips come from whichever supplied component lies
 * under the mouse.
 */
package com.velnonex.ibis.configuration.ui.table.renderers;

import com.velnonex.ibis.configuration.utils.treetable.ColorTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * This, delegating table cell renderer, is intended
 * to render nothing but buttons (Swing components) 
 *
 */
public class ButtonsTableCellRenderer extends ColorTableCellRenderer {
	
	/* Main JPanel to render */
	protected final JPanel renderer;
	
	public ButtonsTableCellRenderer(Color foreground, Color background, Color secondBackground, JComponent ... components) {
		super(foreground, background, secondBackground);
		
		// A left-aligned FlowLayout with zero gaps packs the components edge to edge, and the
		// empty border adds 2 pixels on the left and right only.
		final JPanel btnsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		btnsPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        for(JComponent c : components) {
        	btnsPanel.add(c);
        }
        // Kept transparent so the row colour of the outer panel shows behind the components.
        btnsPanel.setOpaque(false);
        
      // create main JPanel to render
  	  renderer = new JPanel(new BorderLayout()) {
  		  @Override
  		  public String getToolTipText(MouseEvent event) {
  			  // The point is relative to the outer panel, and it also fits the buttons panel
  			  // because that panel sits at the left edge of a borderless panel. A point in a gap
  			  // of the buttons panel yields the panel's own tooltip, and a point outside it gives
  			  // null, so the call falls back to super.
  			  Component mouseOverComp = btnsPanel.getComponentAt(event.getX(), event.getY());
  			  if (mouseOverComp instanceof JComponent) {
  				  return ((JComponent) mouseOverComp).getToolTipText();
  			  }
  			  return super.getToolTipText(event);
  		  }
  	  };
  	  // add buttons panel
  	  renderer.add(btnsPanel, BorderLayout.WEST);
  	  
      // add this panel
  	  renderer.add(this, BorderLayout.CENTER);
       
  	  renderer.setBorder(null);
  	  // Opaque so that the background chosen per cell is actually painted.
  	  renderer.setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Called only to set up this component, which is nested inside renderer; its return value
		// is dropped because the table paints the composite panel.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (isSelected) {
			renderer.setBackground(_selectedBackground);
		} else {
			renderer.setForeground(_unselectedForeground);
			// Example: rows 1 and 3 get _unselectedBackground, while rows 0 and 2 get
			// _unselectedSecondBackground.
			if (row % 2 != 0) {
				renderer.setBackground(_unselectedBackground);
			} else {
				renderer.setBackground(_unselectedSecondBackground);
			}
		}
		return renderer;
	}


	
}
