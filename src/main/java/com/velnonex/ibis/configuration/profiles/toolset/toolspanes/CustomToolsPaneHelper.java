package com.velnonex.ibis.configuration.profiles.toolset.toolspanes;

import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonGroup;
import com.l2fprod.common.swing.JTaskPaneGroup;

import java.util.Map;
import java.util.Set;

/**
 * 
 * Provides some helpful methods for dealing with custom tool buttons.
 *
 */
public final class CustomToolsPaneHelper {
    
    /** Identifier of the "Base" tool group. */
    public static final String BASE_GROUP_IDENTIFIER = "Base";

    /** Create a default base tool group with the german name "Basis" and the english name "Base". */
    public static ToolProfilesManager.ToolProfileGroup createBaseGroup() {
        // Both names are stored so getProfileGroup, which checks every translation
        // case-insensitively, finds this group by "basis" as well as by "BASE".
        final ToolProfilesManager.ToolProfileGroup baseGroup = new ToolProfilesManager.ToolProfileGroup();
        baseGroup.setDisplayName("de","Basis");
        baseGroup.setDisplayName("en","Base");
        return baseGroup;
    }
    
    /** Returns the selected ToolButton inside the CustomToolsPane
     *  or null if no ToolButton is selected 
     */
    public static ToolButtonContainer.ToolButton getSelectedButton(final I_CustomToolsPane customToolsPane) {
        //Check every toolbuttongroup if it contains a selected toolbutton
        for (JTaskPaneGroup group :customToolsPane.getCustomToolButtonPane().getToolButtonGroups()) {
            // Only expanded groups are searched, so a selected button inside a collapsed group is
            // never reported. The first match in pane order wins.
            if (group.isExpanded() && group instanceof ToolButtonGroup) {
                ToolButtonContainer.ToolButton selectedButton = ((ToolButtonGroup)group).getSelectedButton();
                if (selectedButton != null) {
                    return selectedButton;
                }
            }    
        }
        
        return null;
    }
    
    /**
     * Returns the selected group inside this element or <code>null</code> if
     * none of its groups is selected.
     * 
     * @return the selected group
     */
    public static ToolButtonGroup getSelectedButtonGroup(final I_CustomToolsPane customToolsPane) {
        
        //Check every tool button group if it is selected
        for (JTaskPaneGroup group : customToolsPane.getCustomToolButtonPane( ).getToolButtonGroups( )) {
            // An explicitly selected group takes precedence over the group that holds the selected
            // button.
            if (group instanceof ToolButtonGroup && ((ToolButtonGroup)group).isSelected( )) {
                return (ToolButtonGroup)group;
            }    
        }
        
        //If none of the tool button groups is selected, determine it by the selected button
        ToolButtonContainer.ToolButton selectedButton = getSelectedButton(customToolsPane);
        
        // This fallback goes through getSelectedButton, so it also ignores buttons in collapsed
        // groups.
        return selectedButton != null ? getToolButtonGroup(customToolsPane, selectedButton) : null;
    }
    
    /** Returns the ToolButtonGroup containing the specified ToolButton or null if no group contains it. */
    public static ToolButtonGroup getToolButtonGroup(final I_CustomToolsPane customToolsPane, final ToolButtonContainer.ToolButton button) {
        for (JTaskPaneGroup group : customToolsPane.getCustomToolButtonPane( ).getToolButtonGroups( )) {
            // Groups that are plain JTaskPaneGroups are skipped. If several groups contain the
            // button, the first one in pane order is returned.
            if (group instanceof ToolButtonGroup && ((ToolButtonGroup)group).containsButton(button)) {
                return (ToolButtonGroup)group;
            }
        }
        
        return null;
    }
    
    /** 
     * Searches for a specified group. If found the group as ToolProfileGroup is returned
     * @param groupName The name to search for in any translation of the group.
     * @param profile The ToolProfile in which the group must be contained.
     * @return The group or null if no ToolProfileGroup could be found.
     */
    public static ToolProfilesManager.ToolProfileGroup getProfileGroup(final String groupName, final ToolProfilesManager.ToolProfile profile) {
        ToolProfilesManager.ToolProfileGroup result = null;
        for (ToolProfilesManager.ToolProfileGroup group :profile.getToolProfileGroups()) {

            Map<String,String> names = group.getDisplayNames();
            Set<Map.Entry<String, String>> entries = names.entrySet();
            for ( Map.Entry<String, String> entry:entries) {
                // Any language's display name may match, ignoring case. A null groupName throws a
                // NullPointerException here once a group has at least one name.
                if (groupName.equalsIgnoreCase(entry.getValue())) {
                    result = group;
                    break;
                }
            }

            // The inner break only leaves the loop over names, so this stops the search at the
            // first matching group in profile order.
            if (result != null) {
                break;
            }
        }
        return result;
    }
    
    
    /**
     * Returns the group with the specified title.
     * 
     * @param title the title to search for
     * 
     * @return the group with the specified title
     */
    public static ToolButtonGroup getToolButtonGroup(final I_CustomToolsPane customToolsPane, final String title) {
            
        for (JTaskPaneGroup toolButtonGroup : customToolsPane.getCustomToolButtonPane( ).getToolButtonGroups( )) {
            if (toolButtonGroup instanceof ToolButtonGroup) {
                // Title comparison ignores case. A null title argument matches no group.
                if (((ToolButtonGroup) toolButtonGroup).getTitle( ).equalsIgnoreCase(title))
                    return (ToolButtonGroup) toolButtonGroup;
            }    
        }
        
        return null;
    }
    
    /** Deselects all ToolButtonGroups inside the CustomToolsPane. */
    public static void deselectToolButtonGroups(final I_CustomToolsPane customToolsPane) {
        for (JTaskPaneGroup group : customToolsPane.getCustomToolButtonPane( ).getToolButtonGroups( )) {
            // Groups that are not ToolButtonGroups are left unchanged.
            if (group instanceof ToolButtonGroup && ((ToolButtonGroup)group).isSelected()) {
                ((ToolButtonGroup)group).setSelected(false);
            }
        }
    }

    private CustomToolsPaneHelper( ) {
        //just to prevent instantiation
    }
}
