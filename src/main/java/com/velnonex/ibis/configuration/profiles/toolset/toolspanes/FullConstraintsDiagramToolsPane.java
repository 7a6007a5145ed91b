/*
 * Builds the "full" constraints-diagram tools pane. The constructor gives the superclass a drawing
 * surface tied to the constraints-diagram element factory and value type. The inner container
 * renames connection-line buttons after the tool's current line type before the superclass builds
 * them. The pane also loads the full profile stored under "Resource Diagram Designer" and makes
 * every non-null tool button draggable.
 */
package com.velnonex.ibis.configuration.profiles.toolset.toolspanes;

import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramElementFactory;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramToolsPane;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools.ConstraintsDiagramConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer;

import java.awt.Point;

/**
 * ConstraintsDiagramToolsPane for the version "full".
 */
public class FullConstraintsDiagramToolsPane extends ConstraintsDiagramToolsPane {
    
    /**
     * This is a non-static inner class, so each container holds a reference to its enclosing pane.
     */
    public class FullConstraintsDiagramToolButtonContainer extends ConstraintsDiagramToolsPane.ConstraintsDiagramToolButtonContainer {
        public FullConstraintsDiagramToolButtonContainer(DrawSurface drawSurface) {
	        super(drawSurface);
        }
        
        @Override
	    public ToolButtonContainer.ToolButton createConnectionLineToolButton(final Tool connectionLineTool, final String identifier, final String imageName, final String cmdAndTooltipText) {
        	
        	// The method starts from the caller's identifier, so any other tool, or any line type
        	// not matched below, keeps the identifier that was passed in.
        	String localIdentifier = identifier;
        	if(connectionLineTool instanceof ConstraintsDiagramConnectionLineTool) {
        		// This value must not be null, because equals is called on it. Matching is exact
        		// and case-sensitive, so "Aggregation" would not match the "aggregation" branch.
        		String lineType = ((ConstraintsDiagramConnectionLineTool)connectionLineTool).getCurrentConnectionLineType();
        		// For example, a tool whose current type is "generalization" gets the identifier
        		// "Generalization". A type that matches none of the four branches falls through,
        		// and the original identifier is used.
        		if(lineType.equals("generalization")) {
        			localIdentifier = "Generalization";
        		}
        		else if(lineType.equals("aggregation")) {
        			localIdentifier = "Aggregation";
        		}
        		else if(lineType.equals("association")) {
        			localIdentifier = "Association";
        		}
        		else if(lineType.equals("composition")) {
        			localIdentifier = "Composition";
        		}
        	}
        	
    	    // Only the identifier can change here. The tool, the image name and the tooltip text
    	    // go to the superclass exactly as they were received.
    	    return super.createConnectionLineToolButton( connectionLineTool, localIdentifier, imageName, cmdAndTooltipText );
	    }
    }
    
    /** The string identifying the constraints diagram drawing surface type. */
    public static final String TYPE_RESOURCE_DIAGRAM_DESIGNER = "Resource Diagram Designer";

    /** Returns whether the given type string equals the type identifying the constraints diagram. */
    public static boolean isConstraintsDiagramType(final String type) {
        // The comparison is case-sensitive and a null type returns false.
        return TYPE_RESOURCE_DIAGRAM_DESIGNER.equals(type);
    }

    public FullConstraintsDiagramToolsPane( ) {
        // The anonymous surface is built inside the super call, so it cannot touch this pane's
        // instance members.
        super(new DrawSurface() {

            @Override
            public DrawElement createDrawElement(final String dndIdentifier, final String dndSubIdentifier, final Point position) {
                // The sub-identifier is not forwarded. The factory receives only the identifier
                // and the drop position.
                return ConstraintsDiagramElementFactory.createDrawElement(dndIdentifier, position);
            }

            @Override
            public DrawElementValue createDrawElementValue( ) {
                return new ConstraintsDiagramDrawElementValue( );
            }

            @Override
            public String getComponentName( ) {
                return "FullConstraintsDiagramTools";
            }

            @Override
            public DrawModel getModel( ) {
                // Each call returns a new DefaultDrawModel, so callers never share one instance
                // through this method.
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
        return new FullConstraintsDiagramToolButtonContainer(drawSurface);
    }
    
    @Override
    public ToolProfilesManager.ToolProfile getLastUsedProfile( ) {
        // The literal is the same value as TYPE_RESOURCE_DIAGRAM_DESIGNER, so the profile key and
        // the type check stay in step.
        return ToolProfilesManager.getInstance( ).getFullToolProfile("Resource Diagram Designer");
    }

    @Override
    protected ToolButtonContainer.ToolButton getToolButton(final ToolProfilesManager.Tool tool) {
        // A null button passes through untouched. A real button is made draggable first.
        ToolButtonContainer.ToolButton button = super.getToolButton(tool);
        if(button != null) {
            button.setDraggable(true);
        }
        
        return button;
    }
}
