/*
 * Builds a toolbar button that, on each click, pops up a freshly built menu of the tool profiles
 * for one diagram type. The menu has one radio item per profile that the current user may use.
 * Items share a ButtonGroup, so at most one is selected, and the profile last used for this
 * diagram and user is preselected. Each item carries a SwitchToolProfileAction, which receives the
 * same diagram type and last-used property.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.SwitchToolProfileAction;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.SwingUtilities;

/**
 * This class represents the Tool Profile Burger Menu button
 *
 */
public class ToolProfileBurgerMenu extends ToolbarButton
{
    private final String diagramType;
    private final StringProperty lastUsedProfileProperty;

    /**
     *
     * @param menuName
     * @param diagramType - the type of the diagram.
     * @param lastUsedProfileProperty - the property where the last selected profile from the current diagram and user is stored.
     */
    @SuppressWarnings("unchecked")
    public ToolProfileBurgerMenu(String menuName, String diagramType, StringProperty lastUsedProfileProperty)
    {
        // The action is static and has no reference to this button, so it finds the button through
        // the event source when clicked. The icon is passed as null.
        super(new ToolProfileAction(menuName), null);

        this.diagramType = diagramType;
        this.lastUsedProfileProperty = lastUsedProfileProperty;
    }

    private ISPopupMenu createPopupMenu()
    {
        ISPopupMenu popupMenu = new ISPopupMenu();
        // Read on every build, so the selection reflects any switch made since the previous popup.
        ToolProfilesManager.ToolProfile lastProfile = ToolProfilesManager.getInstance().getCurrentUsersLastUsedProfile(diagramType, lastUsedProfileProperty);

        ButtonGroup profileGroup = new ButtonGroup();
        List<ToolProfilesManager.ToolProfile> toolProfiles = ToolProfilesManager.getInstance().getProfiles(diagramType);

        for(ToolProfilesManager.ToolProfile toolProfile : toolProfiles)
        {
            // Profiles the user may not use are left out entirely rather than shown disabled.
            if (isProfileEnabled(toolProfile)) {
                IBISJRadioButtonMenuItem toolProfileMenuItem = createRadioButtonMenuItem(lastProfile, toolProfile);
                profileGroup.add(toolProfileMenuItem);
                popupMenu.add(toolProfileMenuItem);
            }
        }

        return popupMenu;
    }

    private IBISJRadioButtonMenuItem createRadioButtonMenuItem(ToolProfilesManager.ToolProfile lastProfile, ToolProfilesManager.ToolProfile toolProfile) {
        IBISJRadioButtonMenuItem menuItem = IBISComponentFactory.createRadioButtonMenuItem(new SwitchToolProfileAction(toolProfile, diagramType, lastUsedProfileProperty))
                .withName(toolProfile.getIdentifier());

        // Matched by identifier rather than object identity. A null last profile leaves every item
        // unselected.
        if (lastProfile != null && lastProfile.getIdentifier().equals(toolProfile.getIdentifier())) {
            menuItem.setSelected(true);
        }
        return menuItem;
    }

    private boolean isProfileEnabled(ToolProfilesManager.ToolProfile toolProfile) {
        // System administrators see every profile, whatever the profile engine says.
        if (CurrentUser.isSystemAdministrator()) {
            return true;
        }

        if (BasePanel.getProfileEngine() == null) {
            // Without a profile engine, a non-administrator sees an empty menu.
            return false;
        }

        Set<String> useRights = BasePanel.getProfileEngine().getUseRights(CurrentUser.getRole());
        // Use rights are looked up for the user's role and compared with the profile identifier.
        return useRights.contains(toolProfile.getIdentifier());
    }

   private static class ToolProfileAction extends AbstractToolsetAction
   {
      public ToolProfileAction(String name)
      {
          super(name);
      }

      @Override
      public void perform(ActionEvent event) throws VelnonexException
      {
          showPopupMenu(event);
      }

      private void showPopupMenu(final ActionEvent event)
      {
          // The cast assumes the event comes from a ToolProfileBurgerMenu, since this action is
          // only installed by its constructor.
          ToolProfileBurgerMenu menu = (ToolProfileBurgerMenu) event.getSource();

          Point locationOnScreen = menu.getLocationOnScreen();
          // Converting the button's own screen location back into its coordinates gives its
          // origin.
          SwingUtilities.convertPointFromScreen(locationOnScreen, menu);

          // Adding the button height opens the menu directly below the button.
          menu.createPopupMenu().show(menu, locationOnScreen.x, locationOnScreen.y + menu.getBounds().height);
      }
   }
}
