/*
 * Shows a popup holding filter toggle buttons, stacked vertically in a scrollable panel. setData
 * appends one button at a time. The show overload sizes the popup to fit the scroll content and a
 * caller-supplied button panel, plus a margin. It then clamps the size to the screen space to the
 * right of and below the anchor component.
 */
package com.velnonex.ibis.configuration.globalsearch;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public class GlobalSearchFilterPopUp extends JPopupMenu {
	private JScrollPane scrollPane;
	
	private JPanel filterList = new JPanel();
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(GlobalSearchResultsTable.class);

	GlobalSearchFilterPopUp() {
		filterList.setBackground(Colors.backgroundColor);
		filterList.setLayout(new BoxLayout(filterList, BoxLayout.Y_AXIS));
		scrollPane = new JScrollPane(filterList);
		
		add(scrollPane);
		// As a focus cycle root, the popup keeps Tab traversal among its own components.
		setFocusable(true);
        setFocusCycleRoot(true);
        // This will enable the TAB key for navigating through components
        setFocusTraversalKeysEnabled(true);

	}

	public void show(Component component, int xCordinate, int yCordinate, JPanel buttonPanel) {
        Tracer.log("Filter popup for global search");        

		Dimension scroller = scrollPane.getPreferredSize();
		Dimension screen = getToolkit().getScreenSize();
		int widthgap = 50;
		int heightgap = 50;
		// The width is the content width plus the 50 pixel gap, capped at screen width minus the
		// gap. For example, 300 wide content on a 1920 screen gives 350; a 400 wide button panel
		// raises it to 450.
		int width = (scroller.width + widthgap) > screen.width? screen.width - widthgap: scroller.width + widthgap;
		if (buttonPanel.getPreferredSize().width > width) {
			width = buttonPanel.getPreferredSize().width + widthgap;
		}
		
		// This limits the popup to the space right of the component's screen x, less the gap and
		// 30 more pixels. At x 1700 on a 1920 screen the limit is 140, so a width of 350 becomes
		// 140. At x 1850 the limit is -10, so the width falls back to the 50 pixel minimum.
		int widthmax = screen.width - (widthgap + Double.valueOf(component.getLocationOnScreen().getX()).intValue() + 30);
		if (width > widthmax && widthmax > widthgap) {
			width = widthmax;
		} else if (width > widthmax && widthmax <= widthgap) {
			width = widthgap;
		}
		// The height works the same way: content height plus button panel height plus 50, clamped
		// to the space below the component's screen y, with 50 as the floor.
		int height = scroller.height + buttonPanel.getPreferredSize().height + heightgap;
		int heightmax = screen.height - (heightgap + Double.valueOf(component.getLocationOnScreen().getY()).intValue() + 30);
		if (height > heightmax && heightmax > heightgap) {
			height = heightmax;
		} else if (height > heightmax && heightmax <= heightgap) {
			height = heightgap;
		}
		
		
		setPopupSize(new Dimension(width, height));
		// The clamps use the component's own screen origin, not the x and y offsets passed here.
		super.show(component, xCordinate, yCordinate);
	}

	/**
	 * Buttons appear top to bottom in the order they are added.
	 */
	public void setData(JToggleButton item) {
		item.setBackground(Colors.backgroundColor);
		filterList.add(item);
	}

}
