/*
 * Builds a popup menu with the same item conventions as ISMenu: localized text with the key as
 * fallback, names with trailing dots stripped, and accelerators from an explicit key stroke, the
 * action, or the key-mapping bundle. Entries added as JMenuItem pass a height check against the
 * current screen height and go to a paging submenu, created on first need, once the menu is full.
 * Both show methods first hide trailing separators and skip showing a menu with no components.
 * removeAll also clears the paging submenu and drops it, so the next overflow starts a fresh one.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBoxMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButtonMenuItem;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.MissingResourceException;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class ISPopupMenu extends JPopupMenu  {

    /**
     * Pixels reserved for the entry about to be added when limitReached compares against the
     * screen height.
     */
    private static final int MENU_ITEM_HEIGHT = 80;
    private IBISPagingMenu pagingMenu;

    public ISPopupMenu() {
        super();
        setBackground(Colors.backgroundColor);
    }

    /**
     * A null action gives null; otherwise the item's enabled flag copies action.isEnabled() at the
     * moment of adding.
     */
    public IBISJMenuItem addActionMenuItem(Action action) {
        if (action == null) {
            return null;
        }
        return addActionMenuItem(action, action.isEnabled());
    }

    public IBISJMenuItem addActionMenuItem(Action action, boolean enabled) {
        if (action == null) {
            return null;
        }
        // JPopupMenu.add(Action) creates the item through createActionComponent below and returns
        // it, so the cast holds.
        IBISJMenuItem menuItem = (IBISJMenuItem)this.add(action);
        menuItem.setEnabled(enabled);
        return menuItem;
    }

    /**
     * The enabled state comes from canPerform rather than from isEnabled.
     */
    public IBISJMenuItem addActionMenuItem(AbstractToolsetAction action) {
        if (action == null) {
            return null;
        }
        return addActionMenuItem(action, action.canPerform());
    }

    /**
     * Builds items the same way as ISMenu.createActionComponent, using its getMenuItemName for the
     * component name.
     */
    @Override
    protected JMenuItem createActionComponent(Action action) {
        if (action == null) {
            return null;
        }
        IBISJMenuItem mi = new IBISJMenuItem()
        {
            @Override
            protected PropertyChangeListener createActionPropertyChangeListener(Action propertyChangeAction) {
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
        mi.setComponentName(ISMenu.getMenuItemName(name));
        mi.setHorizontalTextPosition(SwingConstants.TRAILING);
        mi.setVerticalTextPosition(SwingConstants.CENTER);
        return mi;
    }

    public IBISJMenuItem addOrNotActionMenuItem(Action action, boolean addIt) {
        if (action != null && addIt)
            return (IBISJMenuItem)add(action);
        else
            return null;
    }

    /**
     * Adds the item only when canUseAction is true and, through the next overload, enables it only
     * when canPerform is true.
     */
    public IBISJMenuItem addOrNotActionMenuItem(AbstractToolsetAction action) {
        if (action == null) {
            return null;
        }
        return addOrNotActionMenuItem(action, action.canUseAction());
    }

    public IBISJMenuItem addOrNotActionMenuItem(AbstractToolsetAction action, boolean addIt) {
        if (action == null) {
            return null;
        }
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

    public IBISJMenuItem addCommandMenuItem(ActionListener listener, String actionCommand) {
        // The cast selects the ImageIcon overload; a bare null would also match the
        // AbstractToolsetAction overload and be ambiguous.
        return addCommandMenuItem(listener, actionCommand, (ImageIcon)null);
    }

    public IBISJMenuItem addCommandMenuItem(ActionListener listener, String actionCommand, ImageIcon imageIcon) {
        return addCommandMenuItem(listener, actionCommand, imageIcon, null);
    }

    /**
     * The icon is the action's SMALL_ICON and the accelerator its getAcceleratorKey, which the
     * core overload uses instead of a bundle lookup; the enabled state comes from canPerform.
     */
    public IBISJMenuItem addCommandMenuItem(ActionListener listener, String actionCommand, AbstractToolsetAction action) {
        IBISJMenuItem menuItem = addCommandMenuItem(listener, actionCommand, (ImageIcon)action.getValue(Action.SMALL_ICON),
                action.getAcceleratorKey());
        menuItem.setEnabled(action.canPerform());
        return menuItem;
    }

    public IBISJMenuItem addCommandMenuItem(ActionListener listener, String actionCommand, ImageIcon imageIcon, boolean enabled) {
        IBISJMenuItem menuItem = addCommandMenuItem(listener, actionCommand, imageIcon, null);
        menuItem.setEnabled(enabled);
        return menuItem;
    }

    /**
     * Looks up the icon by name through ImageServer before delegating.
     */
    public IBISJMenuItem addCommandMenuItem(ActionListener listener, String actionCommand,
            String imageIconName, KeyStroke acceleratorKeyStroke) {
        return addCommandMenuItem(listener, actionCommand, ImageServer.getInstance().getImageIcon(imageIconName),
                acceleratorKeyStroke);
    }

    /**
     * Core of all command overloads. The name strips trailing dots as ISMenu.getMenuItemName does,
     * but without its unset check. Example: "Print..." gives withName("Print"), the action command
     * "Print..." and the Swing name "PopupItem:Print...".
     */
    public IBISJMenuItem addCommandMenuItem(ActionListener listener, String actionCommandName,
            ImageIcon imageIcon, KeyStroke acceleratorKeyStroke) {
        String text = BasePanel.getLangString(actionCommandName);
        if (text.trim().isEmpty())
        {
            text = actionCommandName;
        }

        String menuItemName = actionCommandName;
        while (menuItemName.endsWith(".") && menuItemName.length() > 1) {
            menuItemName = menuItemName.substring(0, menuItemName.length() - 1);
        }
        IBISJMenuItem menuItem =
                IBISComponentFactory.createMenuItem(text, imageIcon)
                        .withName(menuItemName);

        menuItem.setActionCommand(actionCommandName);
        menuItem.setName("PopupItem:"+actionCommandName);

        // An explicit key stroke wins; otherwise the bundle entry for the command is used, and a
        // missing entry leaves no accelerator.
        if (acceleratorKeyStroke != null) {
            menuItem.setAccelerator(acceleratorKeyStroke);
        } else {
            try {
                String strAccelerator = BasePanel.getKeyMappingResources().getString(actionCommandName);
                KeyStroke key = KeyStroke.getKeyStroke(strAccelerator);
                menuItem.setAccelerator(key);
            } catch (MissingResourceException m) {}
        }

        menuItem.addActionListener(listener);
        // Added only after the listener and accelerator are set, through the paging-aware
        // add(JMenuItem).
        this.add(menuItem);

        return menuItem;
    }

    public IBISJMenuItem addCommandMenuItem(ActionListener listener, String actionCommand, boolean enabled) {
        IBISJMenuItem menuItem = addCommandMenuItem(listener, actionCommand);
        menuItem.setEnabled(enabled);
        return menuItem;
    }

    /**
     * A false addIt adds nothing and returns null.
     */
    public IBISJMenuItem addOrNotCommandMenuItem(ActionListener listener, String actionCommand, boolean addIt) {
        if (addIt)
            return addCommandMenuItem(listener, actionCommand);
        else
            return null;
    }

    /**
     * The item is selected before it joins the group; ButtonGroup.add clears that selection if the
     * group already has a selected member.
     */
    public IBISJRadioButtonMenuItem addRadioButtonMenuItem(Action action, boolean selected, ButtonGroup buttonGroup) {
        if (action == null) {
            return null;
        }
        IBISJRadioButtonMenuItem radioMenuItem = IBISComponentFactory.createRadioButtonMenuItem(action)
                .withName((String) action.getValue(Action.NAME));
        radioMenuItem.setSelected(selected);
        this.add(radioMenuItem);
        buttonGroup.add(radioMenuItem);
        return radioMenuItem;
    }

    /**
     * The check box's selection is set directly and it joins no group.
     */
    public IBISJCheckBoxMenuItem addCheckboxMenuItem(Action action, boolean selected) {
        if (action == null) {
            return null;
        }
        IBISJCheckBoxMenuItem checkbox = IBISComponentFactory.createCheckBoxMenuItem(action)
                .withName((String) action.getValue(Action.NAME));
        checkbox.setSelected(selected);
        this.add(checkbox);
        return checkbox;
    }

    /**
     * Adds a separator to the popupmenu on the condition that the
     * menu does not end with a separator or is empty.
     *
     */
    @Override
    public void addSeparator() {
        if (getComponentCount() == 0 ||
                getComponent(getComponentCount() - 1) instanceof Separator) {
            return;
        } else {
            add(new JPopupMenu.Separator());
        }
    }


    public ISMenu addMenu(String i18nLabel) {
        return addMenu(i18nLabel, null);
    }

    public ISMenu addMenu(String i18nLabel, ImageIcon imageIcon) {
        String text = BasePanel.getLangString(i18nLabel);
        if (text.trim().isEmpty())
        {
            text = i18nLabel;
        }
        ISMenu menu = new ISMenu(text, imageIcon);
        this.add(menu);
        return menu;
    }


    /**
     * Shows the menu at the event's position on its source component.
     */
    public void show(MouseEvent e) {
        cleanMenu();
        if (getComponentCount() > 0) {
            super.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Overrides the standard entry point so that both show methods do the same separator cleanup
     * and empty check.
     */
    @Override
    public void show(Component invoker, int x, int y) {
        cleanMenu();
        if (getComponentCount() > 0) {
            super.show(invoker, x, y);
        }
    }

    // Hides trailing separators, starting from the end of the menu
    private void cleanMenu() {
        // Hidden items do not stop the walk: for [A, separator, B hidden, separator], both
        // separators are hidden and the loop stops at A. Separators are only hidden here and never
        // shown again, and any exception ends the cleanup silently.
        try {
            for (int i = getComponentCount() - 1; i >= 0; --i) {
                Component menuComponent = getComponent(i);
                if (menuComponent instanceof Separator) {
                    menuComponent.setVisible(false);
                } else {
                    if (menuComponent.isVisible()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same overflow routing as ISMenu.add; submenus from addMenu also pass through here, but
     * separators and anything added as a plain Component do not.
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
     * Same sum as ISMenu.limitReached, but the screen height is read on every call. Example: on a
     * 900 pixel screen with 41 pixel items, 20 items give 820 + 80 = 900, so the 21st item goes to
     * the paging submenu.
     */
    private boolean limitReached() {
        double height = 0;
        int count = getComponentCount();
        while (count-- > 0) {
            Component comp = getComponent(count);
            if(comp != null) {
                height += comp.getPreferredSize().getHeight();
            }
        }
        return height + MENU_ITEM_HEIGHT >= getCurrentScreenHeight();
    }

    private double getCurrentScreenHeight() {
        return Toolkit.getDefaultToolkit().getScreenSize().getHeight();
    }

    /**
     * super.removeAll already detaches the paging submenu; its own items are cleared and the field
     * is reset so the next overflow builds a new one.
     */
    @Override
    public void removeAll() {
        super.removeAll();
        if (pagingMenu != null) {
            pagingMenu.removeAll();
            pagingMenu = null;
        }
    }
}
