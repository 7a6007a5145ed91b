/*
 * Provides the toolbar button that shows the current user's name and, when clicked, opens a popup
 * menu just below itself. Each click rebuilds the menu from CurrentUser, server configuration and
 * workspace state, so it always reflects the user's current state. The menu holds these sections
 * in order: user info, server and login entries, hijacking, user group switching, look-and-feel,
 * UI language, an optional diagram language submenu, and password change. The hijacking submenu
 * starts empty and is filled later on the Swing event queue, while holding a lock on the
 * IBISMenuBarHelper instance. Choosing a diagram language saves the key to the workspace, notifies
 * observers, and then refreshes the open diagram and the workflow tree.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.IBISPagingMenu;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.user.HierarchicalUserList;
import com.velnonex.ibis.configuration.user.HierarchicalUserList.UserEntityNode;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMenuBarHelper;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.VirtimoColors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.actions.HijackingDialogAction;
import com.velnonex.ibis.configuration.utils.actions.LeaveServerAction;
import com.velnonex.ibis.configuration.utils.actions.ResetHijackingAction;
import com.velnonex.ibis.configuration.utils.actions.SetLanguageAction;
import com.velnonex.ibis.configuration.utils.actions.SetLookAndFeelAction;
import com.velnonex.ibis.configuration.utils.actions.SwitchToUserGroupAction;
import com.velnonex.ibis.configuration.utils.actions.UserChangePasswordAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.DesignerLanguageUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.font.IconProvider;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.LanguagesProperty;

import de.virtimo.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

public class UserBurgerMenu extends ToolbarButton {

    private final static IBISTracer TRACER = IBISTracer.getTracer(UserBurgerMenu.class);

    /**
     * 18x18 black user icon, or null when IconProvider has none; it is shared by the button and by
     * UserMenuAction.
     */
    private static final Icon ICON = IconProvider.getIcon(Icons.USER, 18, 18, Color.BLACK)
            .orElse(null);
    /**
     * Orange variant of the same icon, passed to ToolbarButton as the selected-state icon.
     */
    private static final Icon SELECTED_ICON = IconProvider.getIcon(Icons.USER, 18, 18, VirtimoColors.PRIMARY_ORANGE)
            .orElse(null);

    /**
     * The user name becomes the label of the button's action, so the button displays the name.
     */
    public UserBurgerMenu(String userName) {
        super(new UserMenuAction(userName), ICON, SELECTED_ICON);
    }

    /**
     * Items appear in the order they are added, and the separators split the menu into account,
     * appearance and password sections.
     */
    private ISPopupMenu createPopupMenu() {
        ISPopupMenu menu = new ISPopupMenu();
        menu.add(createUserInformation());
        menu.addSeparator();
        // Whether the leave-server entry is offered depends on CurrentUser.isOnOtherServer() at
        // the moment the menu is built.
        menu.addOrNotActionMenuItem(new LeaveServerAction(), CurrentUser.isOnOtherServer());
        menu.addActionMenuItem(new AbstractToolsetAction(getLangString("LoginLogout")) {
            @Override
            public void perform(ActionEvent e) {
                // Re-initialises the toolset through the suite instance held statically by
                // BasePanel.
                BasePanel.myIBISConfigurationSuite.initializeToolset(true, true);
            }
        });
        menu.add(createUserHijackingMenu());
        // The reset entry is tied to CurrentUser.isHijacker(), the same flag that disables the
        // hijacking submenu.
        menu.addOrNotActionMenuItem(new ResetHijackingAction(), CurrentUser.isHijacker());
        menu.add(createSwitchToOtherUserGroupMenu());
        menu.addSeparator();
        menu.add(createLookupAndFeelMenu());
        menu.add(createLanguageMenu());
        // Added only when the server configures additional diagram languages; otherwise the
        // Optional is empty and nothing is added.
        createDiagramLanguageMenu().ifPresent(menu::add);
        menu.addSeparator();
        menu.addActionMenuItem(new UserChangePasswordAction(this));
        return menu;
    }

    private Component createUserInformation() {
        // Shows the user's name followed by the group in brackets, for example "name (group)".
        String message = String.format("%s (%s)", CurrentUser.getName(), CurrentUser.getGroup());
        Icon icon = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf2c2'), 16, 16);
        IBISJLabel label = new IBISJLabel(message);
        IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
        panel.add(new IBISJLabel(icon), BorderLayout.WEST);
        panel.add(label, BorderLayout.CENTER);
        return panel;
    }

    private IBISPagingMenu createUserHijackingMenu() {
        IBISPagingMenu menu = new IBISPagingMenu(getLangString("HijackingLogin"));
        updateHijackingMenu(menu);
        return menu;
    }

    /**
     * Returns right away and does the real work in invokeLater, so callers get a menu that is
     * still empty and disabled only once the queued task runs.
     */
    private void updateHijackingMenu(JMenu menu) {
        TRACER.debug("updateHijackingMenu()");

        if (menu == null) {
            return;
        }

        SwingUtilities.invokeLater(() -> {
            List<IBISUserEntity> users = null;
            UserEntityNode root = null;
            try {
                // Hijacking is offered only to a user who is not already hijacking and who holds
                // the enable_switch_user_mode right.
                boolean hijackingAllowed = !CurrentUser.isHijacker() && CurrentUser.hasUseRight("enable_switch_user_mode");
                if (hijackingAllowed) {
                    users = UserConfigPanel.getUserList();
                    root = (new HierarchicalUserList(users)).getRoot();
                }

                synchronized (IBISMenuBarHelper.getInstance()) {
                    menu.removeAll();
                    menu.setEnabled(false);

                    // users stays null when hijacking is not allowed, so hijackingAllowed must
                    // come first to short-circuit before users.isEmpty() is called.
                    if (hijackingAllowed && !users.isEmpty() && root != null) {

                        IBISJMenuItem chooseHijackingUserMenuItem = new IBISJMenuItem(new HijackingDialogAction());
                        chooseHijackingUserMenuItem.setName("MenuItem:ChooseHijackingUser");
                        menu.add(chooseHijackingUserMenuItem);
                        menu.addSeparator();

                        addHijackingMenu(menu, root.getChildren());

                        // The choose-user item and the separator always account for two
                        // components, so the menu is enabled only if at least one group or user
                        // entry was added after them.
                        menu.setEnabled(menu.getMenuComponentCount() > 2);
                    }
                }
            } catch (Exception e) {
                // An exception thrown after removeAll leaves the menu disabled and holding
                // whatever was added before the failure.
                TRACER.warn("Could not add the hijacking menu.", e);
            }
        });
    }

    /**
     * Walks the user tree depth-first, mirroring each group as a nested paging submenu and each
     * user as a hijack item.
     */
    private void addHijackingMenu(JMenu menu, Iterator<UserEntityNode> children) {
        if (children == null) {
            return;
        }

        while (children.hasNext()) {
            UserEntityNode entity = children.next();
            if (entity.isGroup()) {
                Iterator<UserEntityNode> subChildren = entity.getChildren();
                // A group whose children iterator is null gets no submenu at all; a group whose
                // children are all filtered out still gets an empty submenu.
                if (subChildren != null) {
                    IBISPagingMenu subMenu = new IBISPagingMenu(entity.getName());
                    menu.add(subMenu);
                    addHijackingMenu(subMenu, entity.getChildren());
                }

            } else {
                String userName = entity.getName();
                // The root account and the logged-in user are never offered as hijack targets.
                if (!"root".equals(userName) && !CurrentUser.getName().equals(userName)) {
                    IBISJMenuItem menuItem = IBISMenuBarHelper.getInstance().getHijackingMenuItem(userName);
                    menuItem.setName("MenuItem:HijackingUser:" + userName);
                    menu.add(menuItem);
                }
            }
        }
    }

    private IBISPagingMenu createSwitchToOtherUserGroupMenu() {
        IBISPagingMenu menu = new IBISPagingMenu(getLangString("SwitchToOtherUserGroup"));
        updateSwitchToOtherUserGroupMenu(menu);
        return menu;
    }

    /**
     * Rebuilds the group switcher from scratch, with the primary group first and any additional
     * groups below a separator.
     */
    private void updateSwitchToOtherUserGroupMenu(IBISPagingMenu menu) {
        TRACER.debug("updateSwitchToOtherUserGroupMenu()");

        if (menu == null) {
            return;
        }

        menu.removeAll();

        IBISJRadioButtonMenuItem radioMenuItem = new IBISJRadioButtonMenuItem(
                new SwitchToUserGroupAction(CurrentUser.getPrimaryUserGroup())
        );
        // The primary group is checked whenever no additional group is in use.
        radioMenuItem.setSelected(!CurrentUser.isUsingAdditionalUserGroup());
        menu.add(radioMenuItem);

        if (CurrentUser.hasAdditionalGroups()) {
            menu.setEnabled(true);
            menu.addSeparator();
            ButtonGroup userGroupsBG = new ButtonGroup();
            for (String userGroupName : CurrentUser.getAdditionalGroups()) {
                radioMenuItem = new IBISJRadioButtonMenuItem(new SwitchToUserGroupAction(userGroupName));
                // Group names are compared ignoring case, so an additional group of "Sales"
                // matches a used group of "sales".
                radioMenuItem.setSelected(userGroupName.equalsIgnoreCase(CurrentUser.getUsedAdditionalUserGroup()));
                userGroupsBG.add(radioMenuItem);
                menu.add(radioMenuItem);
            }
        } else {
            // With no additional groups the menu stays disabled and contains only the primary
            // group item.
            menu.setEnabled(false);
        }
    }

    private ISMenu createLanguageMenu() {
        ISMenu menu = new ISMenu(getLangString("Language"),
                ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf1ab'), 16, 16));
        ButtonGroup bgLang = new ButtonGroup();
        // Only German and English are offered; the item whose code equals
        // IBISConfigurationSuite.myLanguageString is pre-selected.
        menu.addRadioButtonMenuItem(new SetLanguageAction("German - Deutsch", "de"), IBISConfigurationSuite.myLanguageString.equals("de"), bgLang);
        menu.addRadioButtonMenuItem(new SetLanguageAction("English - Englisch", "en"), IBISConfigurationSuite.myLanguageString.equals("en"), bgLang);
        return menu;
    }

    private Optional<ISMenu> createDiagramLanguageMenu() {
        List<String> additionalLanguages = getAdditionalDiagramLanguages();
        if (additionalLanguages.isEmpty()) {
            return Optional.empty();
        }

        ISMenu menu = new ISMenu(getLangString("DesignerUsedLanguage"),
                ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf7a2'), 16, 16));

        ButtonGroup buttonGroup = new ButtonGroup();
        // Default is always added first and passed as selected; a saved language that matches an
        // entry below is also passed as selected.
        menu.addRadioButtonMenuItem(new SwitchDesignerLanguageAction("Default"), true, buttonGroup);
        String lastDisplayedLanguage = DesignerLanguageUtil.getUsedLanguage();
        additionalLanguages.forEach(languageKey -> menu.addRadioButtonMenuItem(
                new SwitchDesignerLanguageAction(languageKey),
                lastDisplayedLanguage.equals(languageKey), buttonGroup));

        return Optional.of(menu);
    }

    /**
     * Turns the server's Languages property into a list; a null array becomes an empty list, which
     * suppresses the diagram language menu.
     */
    private List<String> getAdditionalDiagramLanguages() {
        LanguagesProperty additionalLanguagesProperty = ServerConfiguration.getProperty(ServerConfiguration.Languages);
        String[] additionalLanguages = additionalLanguagesProperty.getLanguages();
        if (additionalLanguages != null) {
            return Arrays.asList(additionalLanguages);
        } else {
            return Collections.emptyList();
        }
    }

    private ISMenu createLookupAndFeelMenu() {
        ISMenu menu = new ISMenu(getLangString("LAF"),
                ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf06e'), 16, 16));
        ButtonGroup bgLAF = new ButtonGroup();
        // The Metal entry appears only while Metal is the active look-and-feel, so it cannot be
        // picked again once the user switches away.
        if (SetLookAndFeelAction.isMetalLookAndFeel()) {
            menu.addRadioButtonMenuItem(new SetLookAndFeelAction("MetalLAF"), SetLookAndFeelAction.isMetalLookAndFeel(), bgLAF);
        }
        menu.addRadioButtonMenuItem(new SetLookAndFeelAction("SystemLAF"), SetLookAndFeelAction.isSystemLookAndFeel(), bgLAF);
        menu.addRadioButtonMenuItem(new SetLookAndFeelAction("CrossPlatformLAF"), SetLookAndFeelAction.isCrossPlatformLookAndFeel(), bgLAF);
        return menu;
    }

    /**
     * Builds a new popup on every call instead of caching one, so every open reflects the current
     * user state.
     */
    private ISPopupMenu getPopupMenu() {
        return createPopupMenu();
    }

    private String getLangString(String key) {
        return BasePanel.getLangString(key);
    }

    private static class UserMenuAction extends AbstractToolsetAction {
        public UserMenuAction(String userName) {
            super(userName, ICON);
        }

        @Override
        public void perform(ActionEvent e) {
            showPopupMenu(e);
        }

        private void showPopupMenu(ActionEvent e) {
            // The event source must be the UserBurgerMenu itself; any other source causes the cast
            // to fail.
            UserBurgerMenu burgerMenu = (UserBurgerMenu) e.getSource();
            Point locationOnScreen = burgerMenu.getLocationOnScreen();
            // Converting the button's own screen origin back into its coordinates gives (0,0), so
            // a button 24 pixels high shows its popup at (0,24), just under its bottom edge.
            SwingUtilities.convertPointFromScreen(locationOnScreen, burgerMenu);
            burgerMenu.getPopupMenu().show(burgerMenu, locationOnScreen.x, locationOnScreen.y + burgerMenu.getBounds().height);
        }
    }

    private static class SwitchDesignerLanguageAction extends AbstractToolsetAction {
        /**
         * The key saved to the workspace and sent to observers when this action runs.
         */
        private final String languageKey;

        private SwitchDesignerLanguageAction(String languageKey) {
            // The label is computed from the constructor argument because the field has not been
            // assigned yet.
            setName(getDisplayName(languageKey));
            this.languageKey = languageKey;
        }

        private String getDisplayName(String languageKey) {
            if (DesignerLanguageUtil.isDefaultLanguage(languageKey)) {
                return languageKey;
            }

            // A key such as "fr" produces "French - Französisch (FR)", with display names taken
            // from the JDK Locale data.
            Locale locale = new Locale(languageKey);
            return locale.getDisplayLanguage(Locale.ENGLISH)
                    + " - " + locale.getDisplayLanguage(Locale.GERMAN)
                    + " (" + languageKey.toUpperCase() +")";
        }

        @Override
        public void perform(ActionEvent e) {
            // The key is stored before observers are notified, so a listener that reads the
            // workspace option sees the new value.
            setUsedLanguage(languageKey);
            ObservationManager.notifySync("DesignerLanguageChanged", languageKey); // trigger notification

            DrawSurface drawSurface = BasePanel.getWorkflowPanel().getCurrentDiagramSurface();
            // Diagram comments are refreshed only when a diagram surface is currently open.
            if (drawSurface != null) {
                drawSurface.updateCommentView();
            }
            // Marks the displayed workflow node as changed so the tree repaints that node in the
            // new language.
            BasePanel.getWorkflowPanel().getServerWorkflowTree().nodeChanged(BasePanel.getWorkflowPanel().getWorkflowTreeNodeInDisplay());
        }

        private void setUsedLanguage(String languageKey) {
            // An unset key is stored as "Default", the same key the Default menu item uses.
            if (StringUtil.isNotSet(languageKey)) {
                WorkSpace.setStringProperty(WorkbenchDiagramDesignerOptions.UsedLanguage, "Default");
            } else {
                WorkSpace.setStringProperty(WorkbenchDiagramDesignerOptions.UsedLanguage, languageKey);
            }
        }
    }
}
