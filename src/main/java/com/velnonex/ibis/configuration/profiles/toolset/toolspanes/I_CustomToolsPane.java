package com.velnonex.ibis.configuration.profiles.toolset.toolspanes;

import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.AppendToolGroupAction;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.DeleteToolButtonAction;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.DeleteToolGroupAction;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.EditToolGroupAction;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonGroup;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonPane;

import java.awt.event.MouseAdapter;

/**
 * 
 * This interface is implemented by all custom tools panes.
 *
 */
public interface I_CustomToolsPane {

    /** Returns the selected ToolButton inside the CustomToolsPane or null if no ToolButton is selected */
    public ToolButtonContainer.ToolButton getSelectedToolButton();

    /**
     * Returns the selected group inside this element or <code>null</code> if
     * none of its groups is selected.
     */
    public ToolButtonGroup getSelectedToolButtonGroup();

    /** Returns the MouseAdapter used for the CustomToolsPane. */
    public MouseAdapter getMouseAdapter();

    /**
     * Each pane supplies its own actions for deleting, editing and appending tool buttons and
     * groups.
     */
    public DeleteToolButtonAction getDeleteToolButtonAction();

    public DeleteToolGroupAction getDeleteToolGroupAction();

    public EditToolGroupAction getEditToolGroupAction();

    public AppendToolGroupAction getAppendToolGroupAction();

    /**
     * CustomToolsPaneHelper calls getToolButtonGroups on this result without a null check.
     * Implementations must therefore never return null, or every helper lookup throws.
     */
    public ToolButtonPane getCustomToolButtonPane();

    /**
     * Fires a tool profile changed event.
     * 
     * @param newProfileType
     *        the type of the new tool profile
     * 
     * @param newProfileName
     *        the name of the new tool profile
     */
    public void fireProfileChanged(String newProfileType, String newProfileName);

    /** Gets the ToolProfile of this pane. */
    public ToolProfilesManager.ToolProfile getProfile();

}
