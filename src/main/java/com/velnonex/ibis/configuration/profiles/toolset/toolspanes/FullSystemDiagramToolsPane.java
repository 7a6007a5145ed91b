/*
 * Builds the system-diagram tools pane that uses the full tool profile. The constructor supplies
 * the superclass with a drawing surface that creates system-diagram elements and values. The inner
 * container gives every system-diagram connection-line button the identifier "ConnectionLine". The
 * pane loads the full profile under TYPE_SYSTEM_DIAGRAM_DESIGNER and marks each non-null tool
 * button draggable.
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
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramElementFactory;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramToolsPane;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools.SystemDiagramConnectionLineTool;

import java.awt.Point;

/**
 * SystemDiagramToolsPane using the full tool profile.
 */
public class FullSystemDiagramToolsPane extends SystemDiagramToolsPane {    
    /**
     * This inner class is package-private and non-static, so each container keeps a reference to
     * its enclosing pane.
     */
    class FullSystemDiagramToolButtonContainer extends SystemDiagramToolsPane.SystemDiagramToolButtonContainer {
        public FullSystemDiagramToolButtonContainer(DrawSurface drawSurface) {
	        super(drawSurface);
        }
        
        @Override
        public ToolButtonContainer.ToolButton createConnectionLineToolButton(final Tool connectionLineTool, final String identifier, final String imageName, final String cmdAndTooltipText) {
        	
        	// The caller's identifier stays in place for any tool that is not a
        	// SystemDiagramConnectionLineTool.
        	String localIdentifier = identifier;
        	if(connectionLineTool instanceof SystemDiagramConnectionLineTool) {
        		// Every system-diagram connection-line tool is renamed to "ConnectionLine",
        		// regardless of the identifier passed in. Several such buttons therefore share
        		// that identifier.
        		localIdentifier = "ConnectionLine";
        	}
        	
    	    // Only the identifier may change. The tool, the image name and the tooltip text are
    	    // forwarded unchanged.
    	    return super.createConnectionLineToolButton( connectionLineTool, localIdentifier, imageName, cmdAndTooltipText );
	    }
    }
    
    /** The string identifying the system diagram drawing surface type. */
    public static final String TYPE_SYSTEM_DIAGRAM_DESIGNER = "System Diagram Designer";

    /** Returns whether the given type string equals the type identifying the system diagram. */
    public static boolean isSystemDiagramType(final String type) {
        // The comparison is case-sensitive, and a null or differently cased type gives false.
        return TYPE_SYSTEM_DIAGRAM_DESIGNER.equals(type);
    }

    public FullSystemDiagramToolsPane( ) {
        // The anonymous surface is created inside the super call, so it can use only static
        // members and its own methods.
        super(new DrawSurface() {

            @Override
            public DrawElement createDrawElement(final String dndIdentifier, final String dndSubIdentifier, final Point position) {
                // The sub-identifier is not passed on. The factory receives only the identifier
                // and the drop position.
                return SystemDiagramElementFactory.createDrawElement(dndIdentifier, position);
            }

            @Override
            public DrawElementValue createDrawElementValue( ) {
                return new SystemDiagramDrawElementValue( );
            }

            @Override
            public String getComponentName( ) {
                return "FullSystemDiagramTools";
            }

            @Override
            public DrawModel getModel( ) {
                // Each call builds a separate DefaultDrawModel. Nothing here caches it, so
                // repeated calls never return the same instance.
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
        return new FullSystemDiagramToolButtonContainer(drawSurface);
    }
    
    @Override
    public ToolProfilesManager.ToolProfile getLastUsedProfile( ) {
        // The profile key is the same constant that isSystemDiagramType checks, so the lookup and
        // the type test agree.
        return ToolProfilesManager.getInstance( ).getFullToolProfile(TYPE_SYSTEM_DIAGRAM_DESIGNER);
    }

    @Override
    protected ToolButtonContainer.ToolButton getToolButton(final ToolProfilesManager.Tool tool) {
        // If the superclass returns null, that null is returned unchanged. Otherwise the button is
        // made draggable before it is handed back.
        ToolButtonContainer.ToolButton button = super.getToolButton(tool);
        if(button != null) {
            button.setDraggable(true);
        }
        
        return button;
    }	

}
