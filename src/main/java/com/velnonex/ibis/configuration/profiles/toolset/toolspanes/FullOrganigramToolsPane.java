/*
 * Builds the organigram tools pane that uses the full tool profile. The constructor passes the
 * superclass a drawing surface that creates organigram elements and values. The inner container
 * gives every organigram connection-line button the fixed identifier "ConnectionLine". The pane
 * loads the full profile under TYPE_ORGANIGRAM_DESIGNER and makes each non-null tool button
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
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramElementFactory;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramToolsPane;
import com.velnonex.ibis.configuration.workflowtool.organigram.tools.OrganigramConnectionLineTool;

import java.awt.Point;

/**
 * OrganigramToolsPane using the full tool profile.
 */
public class FullOrganigramToolsPane extends OrganigramToolsPane {
    
    /**
     * This inner class is package-private and non-static, so it is visible only within this
     * package and is bound to a pane instance.
     */
    class FullOrganigramToolButtonContainer extends OrganigramToolsPane.OrganigramToolButtonContainer {
        public FullOrganigramToolButtonContainer(DrawSurface drawSurface) {
	        super(drawSurface);
        }
        
        @Override
        public ToolButtonContainer.ToolButton createConnectionLineToolButton(final Tool connectionLineTool, final String identifier, final String imageName, final String cmdAndTooltipText) {
        	
        	// The caller's identifier is the default, and it is kept for any tool that is not an
        	// OrganigramConnectionLineTool.
        	String localIdentifier = identifier;
        	if(connectionLineTool instanceof OrganigramConnectionLineTool) {
        		// Every organigram connection-line tool gets "ConnectionLine", whatever identifier
        		// was passed in. Two such buttons therefore end up with the same identifier.
        		localIdentifier = "ConnectionLine";
        	}
        	
    	    // Only the identifier may differ from the caller's arguments. The tool, the image name
    	    // and the tooltip text are forwarded unchanged.
    	    return super.createConnectionLineToolButton( connectionLineTool, localIdentifier, imageName, cmdAndTooltipText );
	    }
    }
        
    /** The string identifying the Organigram Designer drawing surface type. */
    public static final String TYPE_ORGANIGRAM_DESIGNER = "Organigram Designer";

    /** Returns whether the given type string equals the type identifying the Organigram Designer. */
    public static boolean isOrganigramType(final String type) {
        // The comparison is case-sensitive and a null type gives false.
        return TYPE_ORGANIGRAM_DESIGNER.equals(type);
    }

    public FullOrganigramToolsPane( ) {
        // The surface is an anonymous class built in the super call, so it can reach only static
        // members and its own methods.
        super(new DrawSurface() {

            @Override
            public DrawElement createDrawElement(final String dndIdentifier, final String dndSubIdentifier, final Point position) {
                // The sub-identifier is dropped. Only the identifier and the drop position reach
                // the organigram factory.
                return OrganigramElementFactory.createDrawElement(dndIdentifier, position);
            }

            @Override
            public DrawElementValue createDrawElementValue( ) {
                return new OrganigramDrawElementValue( );
            }

            @Override
            public String getComponentName( ) {
                return "FullOrganigramTools";
            }

            @Override
            public DrawModel getModel( ) {
                // Each call creates a fresh DefaultDrawModel. Nothing is cached, so repeated calls
                // return different instances.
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
        return new FullOrganigramToolButtonContainer(drawSurface);
    }
    
    @Override
    public ToolProfilesManager.ToolProfile getLastUsedProfile( ) {
        // The profile is looked up with the same constant that isOrganigramType checks, so the two
        // cannot drift apart.
        return ToolProfilesManager.getInstance( ).getFullToolProfile(TYPE_ORGANIGRAM_DESIGNER);
    }

    @Override
    protected ToolButtonContainer.ToolButton getToolButton(final ToolProfilesManager.Tool tool) {
        // A null from the superclass is returned as it is. Otherwise the button is made draggable
        // before it is returned.
        ToolButtonContainer.ToolButton button = super.getToolButton(tool);
        if(button != null) {
            button.setDraggable(true);
        }
        
        return button;
    }	

}
