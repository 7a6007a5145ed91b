/*
 * Hands out Swing menus and menu items from per-kind caches, so rebuilding a menu bar reuses the
 * same component instances instead of making new ones. Menus are keyed by action command. Plain,
 * check-box and radio items are keyed by their parent menu's text plus their resolved title, and
 * the HijackingAction items are keyed by user name. On every fetch a reused component is reset
 * (children, accelerator, action listeners, enabled state) and then set up again, so the caller
 * gets it as if it were new. All state lives in the single shared instance, and clear drops the
 * caches so that later fetches build fresh components.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBoxMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButtonMenuItem;
import com.velnonex.ibis.configuration.utils.actions.HijackingAction;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Helper class that handles different cached objects for the stacked menu
 * bars.
 * <p/>
 * Cached items are reused: when an item is fetched again, its previously
 * attached {@link ActionListener}s are removed before the new one is added,
 * so each listener is attached only once.
 */
public class IBISMenuBarHelper implements Singleton {
    //singleton instance
    private static final IBISMenuBarHelper INSTANCE = new IBISMenuBarHelper();

    //caches
    private final Map<String, ISMenu> menuCache = new HashMap<String, ISMenu>();
    /**
     * Shared by every menu: because the key includes the parent menu's text, the same title under
     * two menus yields two separate items.
     */
    private final Map<String, IBISJMenuItem> menuItemCache =
        new HashMap<String, IBISJMenuItem>();
    // CheckBoxMenuItems are cached separately from MenuItems
    private final Map<String, IBISJCheckBoxMenuItem> checkBoxMenuItemCache =
        new HashMap<String, IBISJCheckBoxMenuItem>();
    // RadioButtonMenuItems are cached separately from other MenuItems
    private final Map<String, IBISJRadioButtonMenuItem> radioButtonMenuItemCache =
        new HashMap<String, IBISJRadioButtonMenuItem>();
    /**
     * Keyed by the user name alone; an entry is made once and afterwards only gets its action
     * command set again.
     */
    private final Map<String, IBISJMenuItem> hijackingMenuCache =
    	new HashMap<String, IBISJMenuItem>();

    /**
     * Instantiates a new IBIS menu bar helper.
     */
    private IBISMenuBarHelper() {
        // hide
    }

    /**
     * Gets the one and only instance of IBISMenuBarHelper.
     *
     * @return single instance of IBISMenuBarHelper
     */
    public static IBISMenuBarHelper getInstance() {
        return INSTANCE;
    }

    /**
     * (Re-)Fetches a given menu.
     * A menu taken from the cache has all its components removed.
     *
     * @param actionCommandName the actual action command name representing the menu
     * @return the -re-fetched menu.
     */
    public ISMenu getMenu(String actionCommandName) {
        // The title comes from the language strings; unlike the item getters, there is no fallback
        // to the command name when none is found.
        String title = BasePanel.getLangString(actionCommandName);

        // Menus are cached by action command, not by title, so a changed language string updates
        // the text of the same menu instance.
        ISMenu menu = menuCache.get(actionCommandName);
        if (menu == null) {
            menu = new ISMenu(title);
            menuCache.put(actionCommandName, menu);
        } else {
            // Removes the items added on the previous build; the caller must add them again, for
            // example through the item getters below.
            menu.removeAll();
            menu.setText(title);
        }

        menu.setActionCommand(actionCommandName);
        // Undoes any disabling done while the menu was last in use.
        menu.setEnabled(true);

        return menu;
    }

    /**
     * @param userName the user name, also used as action command
     * @return the cached menu item with a {@link HijackingAction} for the given user
     */
    public IBISJMenuItem getHijackingMenuItem(String userName) {
    	// Creates the item with its action only for a user name not seen before; later calls
    	// return that same instance.
    	IBISJMenuItem menuItem = 
    		hijackingMenuCache.computeIfAbsent(userName, 
    				(key) -> new IBISJMenuItem(new HijackingAction(key)));
        // Unlike the other getters, a reused item keeps its listeners and enabled state; only the
        // action command is set again.
        menuItem.setActionCommand(userName);
        return menuItem;
    }
    
    /**
     * (Re-)Fetches a given menu-item and attaches it to the caller.
     * One instance per item and menu is cached.
     *
     * @param menu              the -re-calling menu.
     * @param listener          the action listener to be attached.
     * @param actionCommandName the actual action command name representing the menu item
     * @return the -re-fetched menu item.
     */
    public IBISJMenuItem getMenuItem(JMenu menu, ActionListener listener, String actionCommandName) {
        String title = BasePanel.getLangString(actionCommandName);

        // Falls back to the raw command, so the item never gets an empty label when no language
        // string exists.
        if (StringUtil.isNotSet(title)) {
            title = actionCommandName;
        }

        //each menu might contain different items, so even if an
        //item exists for another menu, it should be NEW for this
        //menu!
        String cacheKey = createCacheKey(menu.getText(), title);

        // The key is built from resolved text, e.g. menu "File" and title "Open" give "File@Open";
        // two commands whose titles match under one menu therefore share one item.
        IBISJMenuItem menuItem = menuItemCache.get(cacheKey);

        if (menuItem == null) {
            menuItem = new IBISJMenuItem(title);
            menuItemCache.put(cacheKey, menuItem);
        } else {
            //remove all current customization
            menuItem.setAccelerator(null);

            // Strips every ActionListener left from the earlier use, so only the listener added
            // below is attached when the item is returned.
            EventListener listeners[] = menuItem.getListeners(ActionListener.class);
            for (int counter = listeners.length - 1; counter >= 0; counter--) {
                menuItem.removeActionListener((ActionListener) listeners[counter]);
            }

            // Re-enables an item that its previous user may have disabled.
            menuItem.setEnabled(true);
        }

        menuItem.setActionCommand(actionCommandName);
        // Runs after the accelerator was cleared above, so a command without a key mapping ends up
        // with no accelerator.
        setAccelerator(menuItem, actionCommandName);
        menuItem.addActionListener(listener);
        return menuItem;
    }

    /**
     * (Re-)Fetches a given check-box menu-item and attaches it to the caller.
     *
     * @param menuText          the text of the menu in which the check box menu will be contained
     * @param listener          the action listener to be attached
     * @param actionCommandName the actual action command name representing the menu item
     * @return the -re-fetched check box menu item
     */
    public IBISJCheckBoxMenuItem getCheckBoxMenuItem(String menuText, ActionListener listener, String actionCommandName) {
        String title = BasePanel.getLangString(actionCommandName);

        if (StringUtil.isNotSet(title)) {
            title = actionCommandName;
        }

        //each menu might contain different items, so even if an
        //item exists for another menu, it should be NEW for this
        //menu!
        String cacheKey = createCacheKey(menuText, title);

        // Same reuse rules as getMenuItem, but the key uses the menu text passed in, since no
        // JMenu is given; a separate map keeps check-box items apart from plain items with the
        // same key.
        IBISJCheckBoxMenuItem menuItem = checkBoxMenuItemCache.get(cacheKey);

        if (menuItem == null) {
            menuItem = new IBISJCheckBoxMenuItem(title);
            checkBoxMenuItemCache.put(cacheKey, menuItem);
        } else {
            //remove all current customization
            menuItem.setAccelerator(null);

            EventListener listeners[] = menuItem.getListeners(ActionListener.class);
            for (int i = listeners.length - 1; i >= 0; i--) {
                menuItem.removeActionListener((ActionListener) listeners[i]);
            }

            menuItem.setEnabled(true);
        }

        menuItem.setActionCommand(actionCommandName);
        setAccelerator(menuItem, actionCommandName);
        menuItem.addActionListener(listener);
        return menuItem;
    }

    /**
     * (Re-)Fetches a given radio button menu-item and attaches it to the caller.
     *
     * @param menuText          the text of the menu in which the radio button menu item will be contained
     * @param listener          the action listener to be attached.
     * @param actionCommandName the actual action command name representing the menu item
     * @return the -re-fetched radio button menu item
     */
    public IBISJRadioButtonMenuItem getRadioButtonMenuItem(String menuText, ActionListener listener, String actionCommandName) {
        String title = BasePanel.getLangString(actionCommandName);

        if (StringUtil.isNotSet(title)) {
            title = actionCommandName;
        }

        //each menu might contain different items, so even if an
        //item exists for another menu, it should be NEW for this
        //menu!
        String cacheKey = createCacheKey(menuText, title);

        IBISJRadioButtonMenuItem menuItem = radioButtonMenuItemCache.get(cacheKey);

        // A reused radio item is also taken out of its former button group before its accelerator
        // and listeners are cleared, so the caller can put it in a new group.
        if (menuItem == null) {
            menuItem = new IBISJRadioButtonMenuItem(title);
            radioButtonMenuItemCache.put(cacheKey, menuItem);
        } else {
            //remove all current customization
            menuItem.getModel().setGroup(null);
            menuItem.setAccelerator(null);

            EventListener listeners[] = menuItem.getListeners(ActionListener.class);
            for (int i = listeners.length - 1; i >= 0; i--) {
                menuItem.removeActionListener((ActionListener) listeners[i]);
            }

            menuItem.setEnabled(true);
        }

        menuItem.setActionCommand(actionCommandName);
        setAccelerator(menuItem, actionCommandName);
        menuItem.addActionListener(listener);
        return menuItem;
    }

    /**
     * Clears the cache without disposing the hold elements.
     * Note: This won't clear the elements attached!
     */
    public void clear() {
        // Only forgets the components; menus already built keep them, and the next fetch for any
        // key creates a new instance.
        menuCache.clear();
        menuItemCache.clear();
        checkBoxMenuItemCache.clear();
        radioButtonMenuItemCache.clear();
        hijackingMenuCache.clear();
    }
    
	/**
	 * creates the key from the parent menu name and its child
	 * @param menuName the text of the parent menu
	 * @param menuItem the title of the child item
	 * @return the cache key
	 */
	private static String createCacheKey(String menuName, String menuItem) {
		return menuName + "@" + menuItem;
	}

    private static void setAccelerator(final JMenuItem menuItem, final String cmd) {
        try {
            // Looks the command up in the key-mapping resources; KeyStroke returns null for text
            // it cannot parse, which leaves no accelerator, and a command with no mapping throws
            // MissingResourceException, which is swallowed.
            final String strAccelerator = BasePanel.getKeyMappingResources().getString(cmd);
            final KeyStroke key = KeyStroke.getKeyStroke(strAccelerator);
            menuItem.setAccelerator(key);
        } catch (final MissingResourceException e) {
            // do nothing
        }
    }

}
