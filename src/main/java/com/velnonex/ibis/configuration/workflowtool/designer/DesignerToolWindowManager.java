package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.ui.docking.ISToolWindowManager;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.mousescroller.MouseScrollableComponent;
import com.velnonex.ibis.configuration.ui.mousescroller.MouseScrollableUI;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JScrollPane;

import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindow;
import org.noos.xing.mydoggy.plaf.ui.ToolWindowDescriptor;

/**
 * The DesignerToolWindowManager is responsible to manage all toolwindows in the designer frame.
 * It listens on all internal events of the toolwindows and toolpanes.
 */
public class DesignerToolWindowManager extends ISToolWindowManager {
    
    private DrawSurface drawSurface;
    

    public DesignerToolWindowManager(String persistanceFilename) {
        
        super(persistanceFilename);
        
        drawSurface = null;  
    
        // Add a internal propery change listener
        addInternalPropertyChangeListener("visible", new PropertyChangeListener() {
            
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
               
                Object evtSource = evt.getSource();
                
                if(evtSource instanceof MyDoggyToolWindow) {
                    
                    ToolWindowDescriptor twDescriptor = ((MyDoggyToolWindow) evtSource).getDescriptor();
                    
                    // Check for AbstractToolPane
                    if(twDescriptor.getToolWindow().getComponent() instanceof AbstractToolPane) {
                        
                        AbstractToolPane toolPane = (AbstractToolPane) twDescriptor.getToolWindow().getComponent();
                        
                        toolPane.toolWindowSetVisible(twDescriptor.getToolWindow().isVisible());
                    }
                }
            }
        });  
    }


    /**
     * Sets the related draw surface to the designer tool window manager.
     * 
     * @param drawSurface
     *            The related draw surface.
     */
    public void setDrawSurface(DrawSurface drawSurface) {

        // A null surface only clears the reference; content set by an earlier call stays in the
        // window.
        this.drawSurface = drawSurface;

        if (drawSurface != null) {

            // The surface gets a back reference to this manager before it is wrapped for display.
            drawSurface.setDesignerToolWindowManager(this);
            
            // Add the draw surface in a scrollpane
            JScrollPane sp = ScrollPaneFactory.createScrollPane(drawSurface);

            // Register scrollable component
            final MouseScrollableComponent mouseScrollableComponent = new MouseScrollableComponent(sp,
                    new MouseScrollableUI());
            
            // Set the draw surface as content to the draw surface window
            setContent("Designer.DrawSurfaceWindow", mouseScrollableComponent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ToolWindow addToolWindow(String id, String title, Icon icon, Component toolPane,
            ToolWindowAnchor toolWindowAnchor) {
            
        // The pane receives its ToolWindow so it can refer to the window that hosts it.
        ToolWindow toolWindow = super.addToolWindow(id, title, icon, toolPane, toolWindowAnchor);
        
        // Check if tool pane is instance of AbstractToolPane
        if(toolPane instanceof AbstractToolPane) {
            ((AbstractToolPane) toolPane).setToolWindow(toolWindow);
        }
        
        return toolWindow;
    }

    /**
     * @return the drawSurface
     */
    public DrawSurface getDrawSurface() {
        return drawSurface;
    }
    
}
