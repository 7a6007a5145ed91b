package com.velnonex.ibis.configuration.ui.factories;

import com.velnonex.ibis.configuration.ui.layout.PropertyLayoutAutoHeightResizeableComponent;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The ScrollPaneFactory creates scroll panes for IBIS components.
 * <ul>
 *   <li> It wraps components into the AutoHeightResizeablePropertyJScrollPane to support
 * resizing the component to fill the full height
 *   <li> increases scrolling speed
 * </ul>
 */
public class ScrollPaneFactory {
	/**
	 * Static factory only; no instances.
	 */
	private ScrollPaneFactory() {}	
	
	/**
	 * Creates a stripped scroll pane with no border and the default background color.
	 * 
	 * @param component a non null component
	 * @return an non null new scroll pane
	 */
	public static JScrollPane createStrippedScrollPane(Component component) {
		// The pane has no border and its own background, for embedding in panels that already draw
		// a frame.
		JScrollPane result = new JScrollPane(component);
		result.setBorder(BorderFactory.createEmptyBorder());
		result.setBackground(Colors.backgroundColor);
		result.setOpaque(false);
		return result;
	}

	/**
	 * Marker type: it adds no behaviour, and only its interface tells the property layout that
	 * this pane may grow to the full height.
	 */
	public static class AutoHeightResizeablePropertyJScrollPane extends JScrollPane implements PropertyLayoutAutoHeightResizeableComponent {

		public AutoHeightResizeablePropertyJScrollPane(Component parent) {
			super(parent);
		}
	}
	
	/**
	 * Wraps the component into the {@link JScrollPane} and increases the scroll speed
	 * of this component. Sets the default background color.
	 * @param component a non null component that has to be wrapped
	 * @return a non null scroll pane
	 */
	public static AutoHeightResizeablePropertyJScrollPane createAutoHeightResizeableScrollPane(Component component) {
		AutoHeightResizeablePropertyJScrollPane result = new AutoHeightResizeablePropertyJScrollPane(component);
		result.setBackground(Colors.backgroundColor);
		result.setOpaque(false);
		// Tables, lists and trees supply their own row-based scroll step; setting an explicit unit
		// increment would override it.
		if (!(component instanceof JTable) && !(component instanceof JList) && !(component instanceof JTree)) {
			// Scrolls 16 pixels per wheel or arrow step instead of the small default step.
			result.getVerticalScrollBar().setUnitIncrement(16);
		}
		return result;
	}	
	
	/**
	 * Wraps the component into the {@link JScrollPane} and increases the scroll speed
	 * of this component. Sets the default background color.
	 * @param component a non null component that has to be wrapped
	 * @return a non null scroll pane
	 */
	public static JScrollPane createScrollPane(Component component) {
		JScrollPane scrollPane = new JScrollPane(component);
		scrollPane.setBackground(Colors.backgroundColor);
		// The same exclusion applies here, so row-based components keep scrolling one row at a
		// time.
		if (!(component instanceof JTable) && !(component instanceof JList) && !(component instanceof JTree)) {
			scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		}
		return scrollPane;
	}

	public static JScrollPane createScrollPane(DrawSurface currentDesigner) {
		JScrollPane result = new JScrollPane(currentDesigner);		
		// The background goes on the viewport, not the pane, because the designer fills the
		// viewport area.
		result.getViewport().setBackground(Colors.backgroundColor);
		result.setOpaque(false);

		// The designer gets a reference to the pane that wraps it.
		currentDesigner.setScrollPane(result);
		
		return result;
	}
	
	/**
	 * Sets the visible row count of a table to display and wraps the table into a scroll pane.
	 * 
	 * @param table a non null table
	 * @param rows > 0 count of rows to be displayed
	 * @return a new scroll pane
	 */
	public static JScrollPane createScrollPane(JTable table, int rows) {
		// The row count is set before wrapping, so the new pane is sized from it.
		ComponentUtils.setVisibleRowCount(table, rows);
		return createScrollPane(table);
	}
	
	/**
	 * Sets the visible row count of a list to display and wraps the list into a scroll pane.
	 * 
	 * @param list a non null list
	 * @param rows > 0 count of rows to be displayed
	 * @return a new scroll pane
	 */
	public static JScrollPane createScrollPane(AbstractBaseList<?> list, int rows) {
		list.setVisibleRowCount(rows);
		return createScrollPane(list);
	}
	
	/**
	 * Sets the visible row count of a text component to display and wraps the text component into a scroll pane.
	 * 
	 * @param textComponent a non null text component
	 * @param rows > 0 count of rows to be displayed
	 * @return a new scroll pane
	 */
	public static JScrollPane createScrollPane(JTextComponent textComponent, int rows) {
		JScrollPane result = createScrollPane(textComponent);
		// Keeps the pane's natural width and replaces only the height, which is derived from the
		// row count.
		Dimension newPreferredSize = new Dimension(result.getPreferredSize().width, 
						                           ComponentUtils.determineTextComponentHeight(textComponent, rows));
		result.setPreferredSize(newPreferredSize);
		return result;
	}

	/**
	 * Sets the visible row count of a tree to display and wraps the tree into a scroll pane.
	 * 
	 * @param tree a non null tree
	 * @param rows > 0 count of rows to be displayed
	 * @return a new scroll pane
	 */
	public static JScrollPane createScrollPane(AbstractBaseTree<? extends DefaultMutableTreeNode> tree, int rows) {
		tree.setVisibleRowCount(rows);
		return createScrollPane(tree);
	}
}
