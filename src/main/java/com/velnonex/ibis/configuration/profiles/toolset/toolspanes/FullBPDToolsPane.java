/*
 * Builds the "full" BPD tools pane. The constructor hands the superclass a drawing surface whose
 * element factory, value type, models and component name are all fixed to BPD. The overridden
 * hooks make the superclass use a container that builds its selection button with a localized
 * tooltip, take the full tool profile stored under "BPD", and mark every non-null tool button they
 * return as draggable.
 */
package com.velnonex.ibis.configuration.profiles.toolset.toolspanes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementFactory;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDToolsPane;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer;

import java.awt.Point;

/**
 * BPDToolsPane for the version "full".
 */
public class FullBPDToolsPane extends BPDToolsPane {
  
    /**
     * This is a non-static inner class, so each container keeps a reference to the
     * FullBPDToolsPane that created it.
     */
    public class FullBPDToolButtonContainer extends BPDToolsPane.BPDToolButtonContainer {
        public FullBPDToolButtonContainer(DrawSurface drawSurface) {
            super(drawSurface);
        }
        
        @Override
        public ToolButtonContainer.ToolButton createSelectionToolButton(String identifier) {
            // The caller's identifier is kept as it is. The tooltip is read from the language
            // resources under "DiagramSelectionToolTooltip", so it follows the current UI
            // language.
            return createPointAndClickToolButton(identifier, null, "22x22/colored/selection_22.png", BasePanel.getLangString("DiagramSelectionToolTooltip"));
        }
    }
    
    /** The string identifying the bpd drawing surface type. */
    public static final String TYPE_BPD = "BPD";

    /** Returns whether the given type string equals the type identifying the bpd. */
    public static boolean isBPDType(final String type) {
        // The check is case-sensitive and tolerates null: a null type or "bpd" gives false.
        return TYPE_BPD.equals(type);
    }

    public FullBPDToolsPane( ) {
        // The anonymous surface is created inside the super call, so it can use only static
        // members and its own methods, not this pane's fields.
        super(new DrawSurface() {

            @Override
            public DrawElement createDrawElement(final String dndIdentifier, final String dndSubIdentifier, final Point position) {
                // The drag-and-drop identifier, the sub-identifier and the drop position all go
                // straight to the BPD factory.
                return BPDDrawElementFactory.createDrawElement(dndIdentifier, dndSubIdentifier, position);
            }

            @Override
            public DrawElementValue createDrawElementValue( ) {
                return new BPDDrawElementValue( );
            }

            @Override
            public String getComponentName( ) {
                return "FullBPDTools";
            }

            @Override
            public DrawModel getModel( ) {
                // Each call builds a new DefaultDrawModel. Nothing here caches it, so separate
                // calls get separate instances.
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
        return new FullBPDToolButtonContainer(drawSurface);
    }
    
    @Override
    public ToolProfilesManager.ToolProfile getLastUsedProfile( ) {
        // The literal "BPD" is the same value as TYPE_BPD, so the profile is looked up under the
        // key that isBPDType accepts.
        return ToolProfilesManager.getInstance( ).getFullToolProfile("BPD");
    }

    @Override
    protected ToolButtonContainer.ToolButton getToolButton(final ToolProfilesManager.Tool tool) {
        // A null from the superclass is returned unchanged. Any other button is made draggable
        // before it is handed back.
        ToolButtonContainer.ToolButton button = super.getToolButton(tool);
        if(button != null) {
            button.setDraggable(true);
        }
        
        return button;
    }
}
