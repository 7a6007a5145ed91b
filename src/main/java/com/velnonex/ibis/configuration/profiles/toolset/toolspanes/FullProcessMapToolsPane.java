/*
 * Builds the process-map tools pane that uses the full tool profile. The constructor hands the
 * superclass a drawing surface backed by the process-map element factory and value type. The inner
 * container renames only comments-type connection-line buttons before the superclass creates them.
 * The pane loads the full profile under TYPE_PROCESS_MAP and makes every non-null tool button
 * draggable.
 */
package com.velnonex.ibis.configuration.profiles.toolset.toolspanes;

import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapConnectionLineType;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapDrawElementFactory;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapToolsPane;
import com.velnonex.ibis.configuration.workflowtool.processmap.tools.ProcessMapConnectionLineTool;

import java.awt.Point;

/**
 * ProcessMapToolsPane using the full tool profile.
 */
public class FullProcessMapToolsPane extends ProcessMapToolsPane {
    /**
     * This inner class is package-private and non-static, so each instance is tied to the pane
     * that creates it.
     */
    class FullProcessMapToolButtonContainer extends ProcessMapToolsPane.ProcessMapsToolButtonContainer {
        public FullProcessMapToolButtonContainer(DrawSurface drawSurface) {
	        super(drawSurface);
        }
        
        @Override
        public ToolButtonContainer.ToolButton createConnectionLineToolButton(final Tool connectionLineTool, final String identifier, final String imageName, final String cmdAndTooltipText) {
        	
        	// The caller's identifier is kept unless the tool is a process-map connection-line
        	// tool of the comments type.
        	String localIdentifier = identifier;
        	if(connectionLineTool instanceof ProcessMapConnectionLineTool) {
        		// The line type is an enum constant compared with ==, so a null line type matches
        		// nothing and simply keeps the original identifier.
        		ProcessMapConnectionLineType lineType = ((ProcessMapConnectionLineTool)connectionLineTool).getConnectionLineType();
        		// For example, a tool of type Comments produces the identifier
        		// "CommentsConnectionLine". Any other line type leaves the identifier as passed.
        		if(lineType == ProcessMapConnectionLineType.Comments) {
        			localIdentifier = "CommentsConnectionLine";
        		}
        	}
        	
    	    // The tool, the image name and the tooltip text go to the superclass unchanged. Only
    	    // the identifier may have been replaced.
    	    return super.createConnectionLineToolButton( connectionLineTool, localIdentifier, imageName, cmdAndTooltipText );
	    }
    }
    
    /** The string identifying the process maps drawing surface type. */
    public static final String TYPE_PROCESS_MAP = "Process Maps";

    /** Returns whether the given type string equals the type identifying the process maps. */
    public static boolean isProcessMapsType(final String type) {
        // The comparison is case-sensitive, and a null type returns false.
        return TYPE_PROCESS_MAP.equals(type);
    }

    public FullProcessMapToolsPane( ) {
        // The anonymous surface is built inside the super call, so it cannot use this pane's
        // instance members.
        super(new DrawSurface() {

            @Override
            public DrawElement createDrawElement(final String dndIdentifier, final String dndSubIdentifier, final Point position) {
                // The sub-identifier is ignored. The process-map factory gets only the identifier
                // and the drop position.
                return ProcessMapDrawElementFactory.createDrawElement(dndIdentifier, position);
            }

            @Override
            public DrawElementValue createDrawElementValue( ) {
                return new ProcessMapDrawElementValue( );
            }

            @Override
            public String getComponentName( ) {
                // This component name, "FullProcessMapsTools", contains "Maps" in the plural, like
                // TYPE_PROCESS_MAP, and differs from the other panes' names.
                return "FullProcessMapsTools";
            }

            @Override
            public DrawModel getModel( ) {
                // Each call returns a newly created DefaultDrawModel, so no two calls share a
                // model through this method.
                return new DefaultDrawModel( );
            }

            @Override
            public SelectionModel getSelectionModel( ) {
                return new DefaultSelectionModel( );
            }

        });
    }
    
    @Override
    protected ToolButtonContainer createToolButtonContainer(DrawSurface drawSurface) {
        return new FullProcessMapToolButtonContainer(drawSurface);
    }
    
    @Override
    public ToolProfilesManager.ToolProfile getLastUsedProfile( ) {
        // The profile is fetched with the same constant that isProcessMapsType compares against.
        return ToolProfilesManager.getInstance( ).getFullToolProfile(TYPE_PROCESS_MAP);
    }

    @Override
    protected ToolButtonContainer.ToolButton getToolButton(final ToolProfilesManager.Tool tool) {
        // A null from the superclass passes straight through. Any real button is made draggable
        // first.
        ToolButtonContainer.ToolButton button = super.getToolButton(tool);
        if(button != null) {
            button.setDraggable(true);
        }
        
        return button;
    }	

}
