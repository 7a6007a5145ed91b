/*
 * Builds a Swing menu whose items get localized text, a component name taken from their command or
 * action name, and an accelerator from a key-mapping bundle or from the action itself. Each item
 * added through add(JMenuItem), including submenus from addMenu, first passes a height check. Once
 * the summed preferred heights of the existing entries plus a fixed reserve reach the screen
 * height, new items go to a paging submenu that is created on first need. Static helpers build
 * command items that other menus can use as well.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBoxMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButtonMenuItem;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.MissingResourceException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class ISMenu extends JMenu {

	private static final long serialVersionUID = 1L;
	private static final int MENU_ITEM_HEIGHT = 80;

	/**
	 * Screen height in pixels, read once by the first constructor call and shared by all
	 * instances; limitReached never sees a later change in screen size.
	 */
	private static Double currentScreenHeight;
	private IBISPagingMenu pagingMenu;

	public ISMenu(String menuName) {
		super(menuName);
		init();
	}

	public ISMenu(String menuName, ImageIcon imageIcon) {
		super(menuName);
		setIcon(imageIcon);
		init();
	}

	/**
	 * Runs from both constructors after super(menuName), so the screen height is cached before any
	 * item can be added.
	 */
	private void init() {
		if (currentScreenHeight == null)
		{
			currentScreenHeight = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
		}

		setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
        setBackground(Colors.backgroundColor);
	}

	/**
	 * Sends each item either into this menu or, once limitReached is true, into the paging
	 * submenu, returning whatever the receiving menu returns. Submenus from addMenu take this path
	 * too, because ISMenu is itself a JMenuItem.
	 */
	@Override
	public JMenuItem add(JMenuItem menuItem) {
		if (limitReached()) {
			return this.getNextMenu().add(menuItem);
		}
		else {
			return super.add(menuItem);
		}
	}

	/**
	 * The component name is the action's NAME value cast to String, so NAME must be a String or
	 * null. The accelerator is set before the item is added.
	 */
	public IBISJMenuItem addActionMenuItem(AbstractAction action) {
		IBISJMenuItem menuItem = IBISComponentFactory.createMenuItem(action)
				.withName((String) action.getValue(Action.NAME));
		setAccelerator(menuItem, action);
		return (IBISJMenuItem)this.add(menuItem);
	}

    /**
     * Passes through the AbstractAction overload, so the accelerator comes from getAcceleratorKey;
     * the item is enabled only when canPerform is true.
     */
    public IBISJMenuItem addActionMenuItem(AbstractToolsetAction action) {
        return addActionMenuItem(action, action.canPerform());
    }

	public IBISJMenuItem addActionMenuItem(AbstractAction action, boolean enabled) {
		IBISJMenuItem menuItem = addActionMenuItem(action);
		menuItem.setEnabled(enabled);
		return menuItem;
	}

	/**
	 * JMenu.add(Action) builds the item with createActionComponent below and returns it, which is
	 * why the cast holds. A null action or a false addIt adds nothing and returns null.
	 */
	public IBISJMenuItem addOrNotActionMenuItem(Action action, boolean addIt) {
		if (action != null && addIt)
			return (IBISJMenuItem)add(action);
		else
			return null;
	}

    /**
     * Adds the item only when canUseAction is true; this resolves to the AbstractToolsetAction
     * overload below, so the enabled state comes from canPerform.
     */
    public IBISJMenuItem addOrNotActionMenuItem(AbstractToolsetAction action) {
        return addOrNotActionMenuItem(action, action.canUseAction());
    }

    public IBISJMenuItem addOrNotActionMenuItem(AbstractToolsetAction action, boolean addIt) {
        return addOrNotActionMenuItem(action, addIt, action.canPerform());
    }

    public IBISJMenuItem addOrNotActionMenuItem(Action action, boolean addIt, boolean enabled) {
        if (action != null && addIt) {
            IBISJMenuItem menuItem = (IBISJMenuItem)add(action);
            menuItem.setEnabled(enabled);
            return menuItem;
        } else {
            return null;
        }
    }

	public IBISJMenuItem addCommandMenuItem(ActionListener listener, String strCmd) {
		return addCommandMenuItem(this, listener, strCmd);
	}

    /**
     * The given name replaces the name taken from strCmd, after the same trailing-dot stripping.
     */
    public IBISJMenuItem addCommandMenuItem(ActionListener listener, String strCmd, String name) {
        IBISJMenuItem menuItem = addCommandMenuItem(listener, strCmd);
        menuItem.setComponentName(getMenuItemName(name));
		return menuItem;
	}

	/**
	 * The item goes through addToMenu.add, so an ISMenu target may place it in its paging submenu;
	 * the created item is returned either way.
	 */
	public static IBISJMenuItem addCommandMenuItem(JMenu addToMenu, ActionListener listener, String strCmd) {
        IBISJMenuItem menuItem = createCommandMenuItem(listener, strCmd);
	    addToMenu.add(menuItem);
	    return menuItem;
	}

	public static IBISJMenuItem createCommandMenuItem(ActionListener listener, String strCmd) {
		return createCommandMenuItem(listener, strCmd, null);
	}

	/**
	 * Called by JMenu.add(Action). The component name is the action's NAME with trailing dots
	 * stripped, or an empty string when NAME is null.
	 */
	@Override
	protected JMenuItem createActionComponent(Action action) {
		IBISJMenuItem mi = new IBISJMenuItem()
		{
			@Override
			protected PropertyChangeListener createActionPropertyChangeListener(Action propertyChangeAction) {
				// Uses the listener the menu supplies for this item and falls back to the item's
				// own default when that is null.
				PropertyChangeListener pcl = createActionChangeListener(this);
				if (pcl == null) {
					pcl = super.createActionPropertyChangeListener(propertyChangeAction);
				}
				return pcl;
			}
		};
		String name = "";
		Object objName = action.getValue(Action.NAME);
		if (objName != null) name = objName.toString();
		mi.setComponentName(getMenuItemName(name));
		mi.setHorizontalTextPosition(SwingConstants.TRAILING);
		mi.setVerticalTextPosition(SwingConstants.CENTER);
		return mi;
	}

	/**
	 * The text is the language string for strCmd, or strCmd itself when that string is blank; trim
	 * is called on it, so getLangString must return non-null. Example: "Open..." gives the name
	 * "Open" and the action command "Open...".
	 */
	public static IBISJMenuItem createCommandMenuItem(ActionListener listener, String strCmd, ImageIcon imageIcon) {

        String menuItemText = BasePanel.getLangString(strCmd);
        if (menuItemText.trim().isEmpty())
        {
            menuItemText = strCmd;
        }

        IBISJMenuItem menuItem =
                IBISComponentFactory.createMenuItem(menuItemText, imageIcon)
                        .withName(getMenuItemName(strCmd));

        menuItem.setActionCommand(strCmd);
		setAccelerator(menuItem, strCmd);
		menuItem.addActionListener(listener);
		return menuItem;
	}

    public static IBISJCheckBoxMenuItem createCommandMenuItemWithCheckBox(ActionListener listener, String strCmd) {
        return createCommandMenuItemWithCheckBox(listener, strCmd, null);
    }

    public static IBISJCheckBoxMenuItem createCommandMenuItemWithCheckBox(ActionListener listener, String strCmd, ImageIcon imageIcon) {

        String menuItemText = BasePanel.getLangString(strCmd);
        if (menuItemText.trim().isEmpty())
        {
            menuItemText = strCmd;
        }

        IBISJCheckBoxMenuItem menuItem =
                IBISComponentFactory.createCheckBoxMenuItem(menuItemText, imageIcon)
                        .withName(getMenuItemName(strCmd));

        menuItem.setActionCommand(strCmd);
        setAccelerator(menuItem, strCmd);
        menuItem.addActionListener(listener);
        return menuItem;
    }

	/**
	 * A command with no entry in the key-mapping bundle throws MissingResourceException, which is
	 * ignored, so the item has no accelerator. KeyStroke.getKeyStroke returns null for a string it
	 * cannot parse, which also leaves none.
	 */
	private static void setAccelerator(JMenuItem menuItem, String cmd) {
		try {
			String strAccelerator = BasePanel.getKeyMappingResources().getString(cmd);
			KeyStroke key = KeyStroke.getKeyStroke(strAccelerator);
			menuItem.setAccelerator(key);
		} catch (MissingResourceException m) {}
	}

    /**
     * Only an AbstractToolsetAction supplies an accelerator here; other actions leave the item
     * unchanged.
     */
    private void setAccelerator(JMenuItem menuItem, AbstractAction action) {
        if (action instanceof AbstractToolsetAction) {
            menuItem.setAccelerator(((AbstractToolsetAction)action).getAcceleratorKey());
        }
    }

    /**
     * Strips every trailing dot but keeps at least one character. "Save..." gives "Save", "..."
     * gives ".", and an unset command gives an empty string.
     */
    public static String getMenuItemName(String command) {
        if (StringUtil.isNotSet(command)) {
            return "";
        }
        String menuItemName = command;
        while (menuItemName.endsWith(".") && menuItemName.length() > 1) {
            menuItemName = menuItemName.substring(0, menuItemName.length() - 1);
        }
        return menuItemName;
    }

    /**
     * The item joins the group before setSelected, so selecting it moves the group's selection to
     * this item.
     */
    public IBISJRadioButtonMenuItem addRadioButtonMenuItem(Action action, boolean selected, ButtonGroup buttonGroup) {
        IBISJRadioButtonMenuItem radioMenuItem = IBISComponentFactory.createRadioButtonMenuItem(action)
                        .withName((String) action.getValue(Action.NAME));
        buttonGroup.add(radioMenuItem);
        radioMenuItem.setSelected(selected);
        this.add(radioMenuItem);

        return radioMenuItem;
    }

    /**
     * Adds a separator to the menu on the condition that the
     * menu does not end with a separator or is empty.
     *
     */
    @Override
	public void addSeparator() {
    	if (getMenuComponentCount() == 0 ||
    			getMenuComponent(getMenuComponentCount() - 1) instanceof JPopupMenu.Separator) {
    		return;
    	} else {
    		super.addSeparator();
    	}
    }


    public ISMenu addMenu(String i18nLabel) {
        return addMenu(i18nLabel, null);
    }

    /**
     * When the language string is blank, the label falls back to the key. The submenu goes through
     * add(JMenuItem), so it lands in the paging submenu if this menu is full.
     */
    public ISMenu addMenu(String i18nLabel, ImageIcon imageIcon) {
        String s = BasePanel.getLangString(i18nLabel);
        if (s.trim().isEmpty())
        {
            s = i18nLabel;
        }
        ISMenu menu = new ISMenu(s, imageIcon);
        this.add(menu);
        return menu;
    }

    /**
     * super.add places the paging entry without the height check, which would otherwise send it
     * into itself.
     */
    private IBISPagingMenu getNextMenu()
    {
        if (this.pagingMenu == null)
        {
            this.pagingMenu = new IBISPagingMenu(BasePanel.getLangString("IBISPagingMenuMore"));
            super.add(pagingMenu);
        }
        return this.pagingMenu;
    }

    /**
     * Sums the preferred heights of all current entries and reserves MENU_ITEM_HEIGHT for the next
     * one. Example: on a 1080 pixel screen with 40 pixel items, 25 items give 1000 + 80 = 1080,
     * which reaches the limit, so the 26th item goes to the paging submenu.
     */
    private boolean limitReached() {
        double height = 0;
        int count = getMenuComponentCount();
        while (count-- > 0) {
            Component comp = getMenuComponent(count);
            if(comp != null) {
                height += comp.getPreferredSize().getHeight();
            }
        }
        return height + MENU_ITEM_HEIGHT >= currentScreenHeight;
    }


}
