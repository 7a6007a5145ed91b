package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;

import java.awt.Component;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A {@link JMenu} class for menus containing {@link JMenuItem}s with so many
 * entries, that the popup exceeds the screen size. If the preferred height of
 * the {@link Component} people want to add do not fit into the remaining screen
 * space this menu starts a submenu and moves the new item there.
 * CAUTION: this can be applied recursively, so pretty long
 * popups could arise...
 * 
 * CAUTION: this only measures the default screen size once, so for multi screen
 * setups the limit may not fit every screen...
 * 
 */
public class IBISPagingMenu extends JMenu {

	/**
	 * Static, and measured once by the first constructor call. All menus in the process share this
	 * value.
	 */
	private static Double currentScreenHeight;
	private IBISPagingMenu pagingMenu;

	public IBISPagingMenu(String item) {
		super(item);
		setBackground(Colors.backgroundColor);
		setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
		if (currentScreenHeight == null) {
			currentScreenHeight = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
		}
	}

	/**
	 * general helper method to check for when we actually have to paging...
	 * sums up the heights of all {@link Component}s except the first and decides...
	 * 
	 * @return true if a new item has to be moved to the submenu
	 */
	private boolean limitReached() {
		// Reserved height in pixels kept free on top of the items.
		double limit = 80;
		double height = 0;
		// Index 0 is left out of the sum.
		for (int i = getMenuComponentCount()-1; i > 0; i--) {
			Component comp = getMenuComponent(i);
			if (comp != null) {
				height += comp.getPreferredSize().getHeight();
			}
		}
		// Once the items plus the reserve reach the screen height, later items go to the submenu.
		return (height + limit) >= currentScreenHeight;
	}

	private IBISPagingMenu getNextMenu() {
		if (pagingMenu == null) {
			pagingMenu = new IBISPagingMenu(BasePanel.getLangString("IBISPagingMenuMore"));
			// super.add bypasses the limit check, so the submenu entry itself is never diverted.
			// It is created once and reused.
			super.add(pagingMenu);
		}
		return pagingMenu;
	}


	@Override
	public void removeAll() {
		super.removeAll();
		if (pagingMenu != null) {
			// The submenu is cleared and dropped, so the next overflow creates a fresh one.
			pagingMenu.removeAll();
			pagingMenu = null;
		}
	}

	@Override
	public Component add(Component comp) {
		if (limitReached()) {
			return getNextMenu().add(comp);
		} else {
			return super.add(comp);
		}
	}

	@Override
	public JMenuItem add(JMenuItem menuItem) {
		if (limitReached()) {
			return getNextMenu().add(menuItem);
		} else {
			return super.add(menuItem);
		}
	}
}
