package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.animation.DrawSurfaceAnimation;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableBoundsEdit;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * An abstract action to execute diagram auto layouting into.
 */
public abstract class AbstractDiagramLayouter extends AbstractAction
{
    /**
     * LAYOUTING_TIMEOUT is 5000 ms, and the texts at 193 and 240 repeat "5 seconds", so change
     * them together.
     */
    private static IBISTracer Tracer = IBISTracer.getTracer(AbstractDiagramLayouter.class);

    /**
     * The maximum amount of time in milliseconds we want to give the layouting to do its job.
     */
    private static long LAYOUTING_TIMEOUT = 1000*5;
    
    private DrawSurface drawSurface = null;
    
    private boolean layoutingIsRunning;
    private boolean layoutingError;
    private boolean layoutingTimedOut;
    private Exception layoutingException = null;
    
    /**
     * Get the drawSurface to execute diagram auto-layouting into.
     * @return the drawSurface
     */
    public DrawSurface getDrawSurface()
    {
        return drawSurface;
    }
    
    /**
     * Set the drawSurface to execute diagram auto-layouting into.
     * @param drawSurface the drawSurface to set
     */
    public void setDrawSurface(DrawSurface drawSurface)
    {
        this.drawSurface = drawSurface;
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
    	// Thrown before the try block, so this goes to the caller and not to the toolset error
    	// dialog.
    	if (drawSurface==null)
    		throw new IllegalArgumentException("No draw surface to auto layout given.");
    	
    	// save current diagram
    	ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
    	
    	// Any failure, including error or timeout, is logged and shown as a toolset exception
    	// instead of reaching the caller.
    	try
    	{
	        // The visible area and selection are taken before layouting so a reload after a
	        // failure can restore them.
	        final DrawModel drawModel = drawSurface.getModel();
	        Rectangle visibleRect = drawSurface.getVisibleRect();
	        List<String> idsOfSelectedDrawElements = drawSurface.getIDsOfTheCurrentlySelectedElements();
	
	        // Copies are taken so the same set of elements is recorded for undo both before and
	        // after layouting.
	        List<DrawElement> allDrawElements = new ArrayList<DrawElement>(drawModel.getDrawElements());
	        List<ConnectionLine> allConnectionLines = new ArrayList<ConnectionLine>(drawModel.getConnectionLines());
	        
	        // create animation
	        DrawSurfaceAnimation animation = new DrawSurfaceAnimation(drawSurface, allDrawElements);
	        
	        // store old boundings
	        UndoableBoundsEdit undoableBoundsEdit = new UndoableBoundsEdit(drawSurface);
			// Old positions must be kept before layout() moves anything, or the undo step cannot
			// restore them.
			undoableBoundsEdit.keepOldJunctures(allConnectionLines);
			undoableBoundsEdit.keepOldDrawElementValues(allDrawElements);
	
	        // layout...
	        threadedLayouting(drawModel, LAYOUTING_TIMEOUT);
	        
	        // On error or timeout the model may be half laid out, so the workflow is reloaded from
	        // its saved state before reporting.
	        if (layoutingError)
	        {
	        	// reload model
		        BasePanel.getWorkflowPanel().showWorkflow(drawSurface.getCurrentWorkflowTreeNode(), false, false, false, visibleRect, idsOfSelectedDrawElements);
	
	        	throw layoutingException;
	        }
        	else if (layoutingTimedOut)
        	{
				// reload model
		        BasePanel.getWorkflowPanel().showWorkflow(drawSurface.getCurrentWorkflowTreeNode(), false, false, false, visibleRect, idsOfSelectedDrawElements);

        		// Like the error case, the reload happens first and the exception only reports the
        		// failure.
        		throw new Exception("The layouting of the diagram took more than 5 seconds and has been canceled.");
        	}
	        
	        // store undo/redo-information
	        undoableBoundsEdit.keepNewJunctures(allConnectionLines);
	        // New values are recorded only after a successful layout, so failed runs add no undo
	        // step.
	        undoableBoundsEdit.keepNewDrawElementValues(allDrawElements);
	        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableBoundsEdit);
	        
	        // update layers
	        drawSurface.getLayerHandler().updateLayerLevels();
	
	        // update draw surface
	        drawSurface.getModel().changed();
	
	        // perform layouting animation		
	        boolean animationEnabled = animation.playWhenEnabled();
	
	        // repaint the draw surface, if the animation has been disabled.
	        if (! animationEnabled)
	        	drawSurface.repaintDrawSurface();
    	}
    	catch (Exception ex)
    	{
    		Tracer.error(ex);
    		InstantMessagingDialog.addToolsetException("Could not layout the diagram.", ex);
    	}
    }
    
    /**
     * Runs layout() on its own thread and blocks the caller until it finishes, fails or exceeds
     * the timeout.
     */
    private void threadedLayouting(final DrawModel drawModel, final long timeout) throws InterruptedException
    {
    	// The flags are reset on every run because this action can be triggered many times.
    	layoutingIsRunning = true;
    	layoutingError = false;
    	layoutingTimedOut = false;
    	
        // layout
        final Thread layoutingThread = new Thread( new Runnable ()
    	{
    		public void run()
    		{
    			try
    			{
    				layout(drawModel);
    				
    				// Cleared only on normal completion; after an error or a stop the waiting loop
    				// clears it.
    				layoutingIsRunning = false;
    			}
    			catch (ThreadDeath ex)
    			{
    				// Stopping the thread raises ThreadDeath here; it is not recorded as an error,
    				// since the timeout flag already reports it.
    				Tracer.info("Stopped the layouting because it took more than 5 seconds.");
    			}
    			catch (Exception ex)
    			{
    				layoutingException = ex;
    				layoutingError = true;
    			}
    		}
    	});
        // As a daemon, a thread that is still running does not keep the JVM from exiting.
        layoutingThread.setDaemon(true);
        layoutingThread.start();
        
        // waiting
        long layoutingStartTime = System.currentTimeMillis();
        // Nothing notifies this object, so the wait below only acts as a 50 ms pause.
        final Object synchronizedObject = new Object();
        // Polls every 50 ms, so a timeout is noticed up to about 50 ms after it has passed.
        while (layoutingIsRunning)
        {
            // layouting took more than 'timeout' milliseconds, end it now.
            if (System.currentTimeMillis() - layoutingStartTime > timeout)
            {
            	// stop layouting
            	layoutingThread.stop();
            	layoutingTimedOut = true;
            }
            
            // error or timeout?
            if (layoutingError || layoutingTimedOut)
            {
            	// Ends the wait at once on error or timeout instead of waiting for the thread.
            	layoutingIsRunning = false;
            	break;
            }
            
            // wait
            synchronized (synchronizedObject)
            {
            	synchronizedObject.wait(50);
            }
        }
    }
    
    /**
     * Execute the layout-algorithm.
     * @param drawModel The drawModel which is to layout.
     * @throws Exception when the layout operation failed for any reason.
     */
    public abstract void layout(DrawModel drawModel) throws Exception;
}
