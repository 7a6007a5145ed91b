/*
 * Accepts drags whose source allows copying and whose first data flavor is named
 * ToolButtonIdentifier. On drop, it adds that tool to the profile's "Base" group, creating the
 * group when it is missing. The drop reads two flavors, the first giving the button identifier and
 * the second the sub-identifier. appendToolButton copies the global tool's display names onto the
 * new entry, refreshes the pane when it is an AbstractToolsPane, and then calls
 * fireProfileChanged. Subclasses supply the target pane through getCustomToolsPane.
 */
package com.velnonex.ibis.configuration.profiles.toolset.toolspanes.listeners;

import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.CustomToolsPaneHelper;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolsPane;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Drop target listener that appends dropped tool buttons to the base group
 * of the profile of a custom tools pane.
 */
public abstract class AbstractCustomToolsPaneDropTargetListener implements DropTargetListener {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractCustomToolsPaneDropTargetListener.class);

    /**
     * Copy is the only action offered; isDragOk rejects a source whose actions do not include
     * copy.
     */
    public static int getAcceptableDropActions( ) {
        return DnDConstants.ACTION_COPY;
    }

    /* (non-Javadoc)
     * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
     */
    @Override
    public void dragEnter(DropTargetDragEvent e) {
        checkDrag(e);
    }

    /* (non-Javadoc)
     * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
     */
    @Override
    public void dragExit(DropTargetEvent e) {
        // do nothing
    }

    /* (non-Javadoc)
     * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
     */
    @Override
    public void dragOver(DropTargetDragEvent e) {
        checkDrag(e);
    }

    /**
     * Accepts the drag if it carries a tool button identifier, rejects it otherwise.
     * @param e
     */
    private void checkDrag(DropTargetDragEvent e) {
        // This runs on both enter and over, so the accept or reject state is re-evaluated
        // continuously as the drag moves.
        if(isDragOk(e)) {
            e.acceptDrag(getAcceptableDropActions());
        }
        else {
            e.rejectDrag();
        }
    }

    /* (non-Javadoc)
     * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
     */
    @Override
    public void drop(DropTargetDropEvent e) {
        try {
            Transferable trans = e.getTransferable();
            DataFlavor[] dataFlavors = trans.getTransferDataFlavors();
            // Only the first flavor's name and class decide whether the drop matches; the second
            // flavor is read only after that match.
            String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
            Class<?> classOfTransferable = dataFlavors[0].getRepresentationClass();

            Object dataOfTransferable = trans.getTransferData(dataFlavors[0]);

            // The drop needs both a String representation class and the ToolButtonIdentifier name,
            // whereas isDragOk checks only the name.
            if (classOfTransferable.equals(String.class) && ("ToolButtonIdentifier").equals(nameOfTransferable)) {

            	String dndIdentifier = (String) dataOfTransferable;
            	String dndSubIdentifier = (String) trans.getTransferData(dataFlavors[1]);

            	boolean dropAccepted = appendToolButton(dndIdentifier, dndSubIdentifier);

            	if(dropAccepted) {
            		// The drop is accepted with the event's own action before dropComplete(true)
            		// reports success to the source.
            		e.acceptDrop(e.getDropAction());
            		e.getDropTargetContext().dropComplete(true);
            	}
            	else {
            		e.rejectDrop();
            	}
            	// Returning here means the rejectDrop below runs only for unmatched flavors or
            	// after a transfer exception.
            	return;
            }
        }
        catch ( UnsupportedFlavorException ex ) {
            Tracer.error("drop()", ex);
        }
        catch ( IOException ex ) {
        	Tracer.error("drop()", ex);
        }

        e.rejectDrop();
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent e) {
        // This repeats checkDrag's test, so changing the drop action, for example switching from
        // copy to move, can flip the result.
        if(!isDragOk(e)) {
            e.rejectDrag();
        }
        else {
            e.acceptDrag(getAcceptableDropActions());
        }
    }

    private boolean isDragOk(DropTargetDragEvent e) {
        // get data flavor being dragged
        DataFlavor[] dataFlavors = e.getCurrentDataFlavors();

        // test if the source supports the acceptable drop actions
        if ((e.getSourceActions() & getAcceptableDropActions()) == 0) {
            return false;
        }

        String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
        if (("ToolButtonIdentifier").equals(nameOfTransferable)) {
            return true;
        }

        return false;
    }

    /**
     * Returns false without changing anything when the pane has no profile or the identifier is
     * BPD_Task_Custom; otherwise it returns true after adding the tool.
     */
    public boolean appendToolButton(String buttonIdentifier, String buttonSubIdentifier) {

    	I_CustomToolsPane customToolsPane = getCustomToolsPane();
		ToolProfilesManager.ToolProfile profile = customToolsPane.getProfile();
		if (profile == null) {
			return false;
		}

		if ("BPD_Task_Custom".equals(buttonIdentifier)) {
			return false;
		}

		// The base group is looked up by the name "Base", and a newly created one is appended to
		// the profile's groups before the tool is added.
		ToolProfilesManager.ToolProfileGroup baseGroup = CustomToolsPaneHelper.getProfileGroup("Base", profile);
		if (baseGroup == null) {
			baseGroup = CustomToolsPaneHelper.createBaseGroup();
			profile.getToolProfileGroups().add(baseGroup);
		}

		ToolProfilesManager.Tool tool = baseGroup.addTool(buttonIdentifier, buttonSubIdentifier);

		// When no global tool matches the identifiers, the added entry keeps whatever names
		// addTool gave it.
		ToolProfilesManager.Tool globalTool = ToolProfilesManager.getInstance().getTool(buttonIdentifier,buttonSubIdentifier);
		if (globalTool != null) {
			Map<String, String> displayNames = globalTool.getDisplayNames();
			Set<Map.Entry<String, String>> entries = displayNames.entrySet();
			for ( Iterator<Map.Entry<String, String>> iter = entries.iterator(); iter.hasNext(); ) {
				Map.Entry<String, java.lang.String> element = iter.next();
				tool.setDisplayName(element.getKey(), element.getValue());
			}
		}

		// update tool panel
		if (customToolsPane instanceof AbstractToolsPane) {
			((AbstractToolsPane)customToolsPane).setContent(profile);
		}
		// Listeners are notified only after the profile and the pane content have been updated.
		customToolsPane.fireProfileChanged(buttonIdentifier, buttonSubIdentifier);
		return true;
    }

	public abstract I_CustomToolsPane getCustomToolsPane();

}
