package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitter;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitterSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.event.MouseInputAdapter;

/**
 * This tool creates an DrawElement with the specified
 * drawElementIdentifier and drawElementSubIdentifier
 * at the currently clicked position in a
 * {@link DrawSurface}.
 * 
 * After the element has been added, this Tool signals
 * that it has finished.
 */
public abstract class AbstractDrawElementTool extends AbstractTool
{
    /**
     * These identifiers are passed unchanged to addDrawElementToDrawSurface on every click.
     */
    private String drawElementIdentifier;
    private String drawElementSubIdentifier;

    private MouseHandler mouseHandler = new MouseHandler();

    /**
     * Creates a new tool for creating mouse behavior for the
     * new {@link DrawElement} with the specified identifiers
     * to be added into a {@link DrawSurface}.
     * 
     * @param drawElementIdentifier The unique identifier representing
     *            the type of the {@link DrawElement} to create.
     * @param drawElementSubIdentifier The unique sub identifier representing
     *            the sub type of the {@link DrawElement} to create.
     */
    public AbstractDrawElementTool(String drawElementIdentifier, String drawElementSubIdentifier)
    {
        this.drawElementIdentifier = drawElementIdentifier;
        this.drawElementSubIdentifier = drawElementSubIdentifier;
    }

    /**
     * Installs a {@link MouseHandler} which creates a new
     * {@link DrawElement} with the specified identifier
     * at the currently clicked position in a {@link DrawSurface}.
     */
    public void install(DrawSurface surface)
    {
        surface.addMouseListener(mouseHandler);
    }

    /**
     * Removes the {@link MouseHandler} from the {@link DrawSurface}.
     */
    public void uninstall(DrawSurface surface)
    {
        surface.removeMouseListener(mouseHandler);
    }

    // this method must be implemented by a sub class !
    abstract public void addDrawElementToDrawSurface(DrawSurface drawSurface,
            Point pointOnTheModel,
            String drawElementIdentifier,
            String drawElementSubIdentifier,
            DrawElement initiatedOnDrawElement);

    /**
     * The {@link MouseHandler} listens on mouse clicks to
     * create a new {@link DrawElement} with the specified identifier
     * at the currently clicked position in a {@link DrawSurface}.
     */
    protected class MouseHandler extends MouseInputAdapter
    {
        /**
         * A press that has already been consumed is skipped, so only one listener acts on it;
         * consuming it here keeps others from acting as well.
         */
        public void mousePressed(MouseEvent e)
        {
            // is the Event consumed ?
            if (e.isConsumed()) return;
            // consume the event
            e.consume();

            // get the DrawSurface and the current Point on the mouse cursor
            DrawSurface drawSurface = (DrawSurface) e.getSource();
            // Screen coordinates are converted to model coordinates and then truncated to whole
            // model pixels.
            Point2D modelPoint2D = drawSurface.getScaler().fromScreen(e);
            Point modelPoint = new Point((int) modelPoint2D.getX(), (int) modelPoint2D.getY());
            
            // check whether we clicked on a connection line
            DrawElement initiatedOnDrawElement = null;
            // Stays null unless the surface supports splitting connection lines; the line lookup
            // may also find no line at the point.
            if (drawSurface instanceof ConnectionLineSplitterSupport)
			{				
    			ConnectionLineSplitterSupport connectionLineSplitterSupportDrawSurface = (ConnectionLineSplitterSupport)drawSurface;
				// clicked point found on a connection line
				ConnectionLineSplitter connectionLineSplitter = connectionLineSplitterSupportDrawSurface.getConnectionLineSplitter();
				// Lets the subclass insert the new element into the connection line that was
				// clicked.
				initiatedOnDrawElement = connectionLineSplitter.findConnectionLineAtPoint(modelPoint);
			}
            
            // add the new DrawElement to the DrawSurface
            addDrawElementToDrawSurface(drawSurface, modelPoint, drawElementIdentifier, drawElementSubIdentifier, initiatedOnDrawElement);
            // notify that this tool has finished
            fireToolFinished();
        }
    }
}
