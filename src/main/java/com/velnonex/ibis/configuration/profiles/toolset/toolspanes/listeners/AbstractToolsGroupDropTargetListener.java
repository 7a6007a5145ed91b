/*
 * Accepts drag-and-drop of tool buttons onto a tool button group and adds the dropped tool to the
 * matching group of the pane's current tool profile. While a drag is in progress, dragEnter,
 * dragOver and dropActionChanged accept only copy actions whose first data flavor is named
 * "ToolButtonIdentifier". On drop, the first two flavors supply an identifier and a
 * sub-identifier. appendToolButton then adds the tool to the profile group whose display name
 * matches the group title, copies display names from the global tool, rebuilds the pane and fires
 * a profile-changed event. Subclasses supply the target group and the pane through the two
 * abstract getters.
 */
package com.velnonex.ibis.configuration.profiles.toolset.toolspanes.listeners;

import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.CustomToolsPaneHelper;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolsPane;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonGroup;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * base class for drop listeners that append dropped tool buttons to a tool button group.
 *
 */
public abstract class AbstractToolsGroupDropTargetListener implements DropTargetListener {

    /**
     * Used only to log failures while reading transfer data in drop.
     */
    private final static IBISTracer Tracer = IBISTracer.getTracer(AbstractToolsGroupDropTargetListener.class);

    /**
     * Copy is the only action offered; the same value is used to accept drags and to filter the
     * source's actions in isDragOk.
     */
    public static int getAcceptableDropActions() {
        return DnDConstants.ACTION_COPY;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        // The same check runs on enter and on every move, so the drag feedback stays current.
        checkDrag(dtde);
    }

    /**
     * No state is kept during a drag, so there is nothing to undo on exit.
     */
    @Override
    public void dragExit(DropTargetEvent dte) {
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        checkDrag(dtde);
    }

    /**
     * Shared by dragEnter and dragOver; dropActionChanged repeats the same logic with the branches
     * swapped.
     */
    private void checkDrag(DropTargetDragEvent dtde) {
        if (isDragOk(dtde)) {
            dtde.acceptDrag(getAcceptableDropActions());
        } else {
            dtde.rejectDrag();
        }
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        // Any flavor or IO failure is logged and ends in the rejectDrop at the bottom.
        try {
            // get transferable with label
            Transferable trans = dtde.getTransferable();

            // only the first data flavor is checked
            DataFlavor[] dataFlavors = trans.getTransferDataFlavors();
            // The flavor's presentable name identifies the kind of payload, and its representation
            // class gives the data type.
            String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
            Class<?> classOfTransferable = dataFlavors[0].getRepresentationClass();
            Object dataOfTransferable = trans.getTransferData(dataFlavors[0]);
            // Both the String class and the name must match; any other transferable skips this
            // block and is rejected after the try.
            if (classOfTransferable.equals(String.class) && "ToolButtonIdentifier".equals(
                    nameOfTransferable)) {

                String dndIdentifier = (String) dataOfTransferable;
                // The second flavor carries the sub-identifier, so the payload is read as
                // identifier first and sub-identifier second.
                String dndSubIdentifier = (String) trans.getTransferData(dataFlavors[1]);

                // The drop is accepted only if the tool was actually appended; appendToolButton
                // returns false for a missing profile, a missing group or the excluded custom
                // task.
                boolean dropAccepted = appendToolButton(dndIdentifier, dndSubIdentifier);
                if (dropAccepted) {
                    dtde.acceptDrop(dtde.getDropAction());
                    // Reports a successful transfer to the drag source.
                    dtde.getDropTargetContext().dropComplete(true);
                } else {
                    dtde.rejectDrop();
                }
                // Returning here skips the final rejectDrop, which is meant for unknown payloads
                // and read errors.
                return;
            }
        } catch (UnsupportedFlavorException | IOException ex) {
            // After logging, control falls through to the rejectDrop below.
            Tracer.error("drop()", ex);
        }
        // Reached for non-matching transferables and after a caught exception.
        dtde.rejectDrop();
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
        // Re-evaluated when the user changes the drop action mid-drag, for example with modifier
        // keys.
        if (!isDragOk(dtde)) {
            dtde.rejectDrag();
        } else {
            dtde.acceptDrag(getAcceptableDropActions());
        }
    }

    private boolean isDragOk(DropTargetDragEvent e) {
        // Bitwise test of the offered actions. A source offering only ACTION_MOVE (2) gives 2 & 1
        // = 0 and is rejected, while ACTION_COPY_OR_MOVE (3) gives 3 & 1 = 1 and passes.
        if ((e.getSourceActions() & getAcceptableDropActions()) == 0) {
            return false;
        }
        // only the first data flavor is checked for the tool button identifier
        DataFlavor[] dataFlavors = e.getCurrentDataFlavors();

        // Only the flavor name is checked here; drop additionally requires a String representation
        // class.
        String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
        if ("ToolButtonIdentifier".equals(nameOfTransferable)) {
            return true;
        }

        return false;
    }

    /**
     * appends the dropped/dragged toolButton to my toolsPane / toolsProfileGroup etc... and fires the profile changed
     * event.
     *
     * @param buttonIdentifier
     * @param buttonSubIdentifier
     */
    public boolean appendToolButton(String buttonIdentifier, String buttonSubIdentifier) {
        // Without a profile on the pane there is nothing to add the tool to.
        ToolProfilesManager.ToolProfile profile = getCustomToolsPane().getProfile();
        if (profile == null) {
            return false;
        }

        // The title is captured before setContent rebuilds the pane, because the group is looked
        // up again by this name afterwards.
        String groupName = getToolButtonGroup().getTitle();
        // The group is matched by a case-insensitive comparison of display name and group title.
        ToolProfilesManager.ToolProfileGroup profileGroup = getProfileGroup(profile);
        if (profileGroup == null) {
            return false;
        }
        // don't append the bpd_custom task
        if ("BPD_Task_Custom".equals(buttonIdentifier)) {
            return false;
        }

        // addTool returns the new tool, which receives the global display names below.
        ToolProfilesManager.Tool tool = profileGroup.addTool(buttonIdentifier, buttonSubIdentifier);
        // append the display names
        ToolProfilesManager.Tool globalTool = ToolProfilesManager.getInstance().getTool(buttonIdentifier, buttonSubIdentifier);
        if ((globalTool != null) && (!globalTool.getDisplayNames().isEmpty())) {
            Map<String, String> displayNames = globalTool.getDisplayNames();
            Set<Map.Entry<String, String>> entries = displayNames.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                tool.setDisplayName(entry.getKey(), entry.getValue());
            }
        }

        // Only an AbstractToolsPane can be rebuilt from the profile; any other pane just receives
        // the event below.
        if (getCustomToolsPane() instanceof AbstractToolsPane) {
            AbstractToolsPane toolsPane = (AbstractToolsPane) getCustomToolsPane();

            // recreate the CustomToolsPane so the new tool is shown
            toolsPane.setContent(profile);

            // setContent recreates the groups, so the group is fetched again by title and expanded
            // to show the new tool. A null result leaves nothing to expand.
            ToolButtonGroup toolButtonGroup = CustomToolsPaneHelper.getToolButtonGroup(getCustomToolsPane(), groupName);
            if (toolButtonGroup != null) {
                toolButtonGroup.setExpanded(true);
            }
        }
        // Fired for every successful append, whatever the pane type.
        getCustomToolsPane().fireProfileChanged(buttonIdentifier, buttonSubIdentifier);

        return true;
    }

    /**
     * Returns the first profile group whose display name equals the button group title ignoring
     * case (for example "Events" matches "events"), or null if none matches.
     */
    private ToolProfilesManager.ToolProfileGroup getProfileGroup(ToolProfilesManager.ToolProfile profile) {
        ToolButtonGroup group = getToolButtonGroup();

        List<ToolProfilesManager.ToolProfileGroup> profileGroups = profile.getToolProfileGroups();
        for (ToolProfilesManager.ToolProfileGroup toolProfileGroup : profileGroups) {
            String groupName = toolProfileGroup.getDisplayName();
            if (groupName.equalsIgnoreCase(group.getTitle())) {
                return toolProfileGroup;
            }
        }
        return null;
    }

    /**
     * Subclasses supply the drop target group and the pane whose profile is changed.
     */
    public abstract ToolButtonGroup getToolButtonGroup();
    public abstract I_CustomToolsPane getCustomToolsPane();

}
