package com.velnonex.ibis.configuration.workflowtool.designer;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Extends java.awt.Shape, so hit tests such as intersects are available; the draw model uses
 * intersects to decide whether a grouped element is released.
 */
public interface DrawElement extends Shape {
    
    public Rectangle2D getBounds2D(Rectangle2D bounds);
    
    public ExtBounds getExtBounds();
    
    /**
     * Returns the center point of the graphical object related to this draw element.
     * @param cp If not null a given Point2D where the center should be stored in.
     * 
     * @see Point2D
     * 
     * @return cp The center.
     */
    public Point2D getCenter(Point2D cp);
    
    
    /**
     * Returns a connectionpoint for the graphical object to the given connection line destination.
     * @param line The destination point of the connection line.
     * @param cp A given Point2D where the connection point should be stored in.
     * 
     * @see Point2D
     * 
     * @return cp The connection point.
     */
    public Point2D getConnection(Point2D line, Point2D cp);
    
    
    /**
     * Replaces both position and size in one call; translate only shifts the position.
     */
    public void setBounds(double x, double y, double width, double height);
    
    public void setBounds(ExtBounds bounds);
    
    /**
     * Moves the object in x and y direction.
     * 
     * @param x The number of steps on the x-axis.
     * @param y The number of steps on the y-axis.
     */
    public void translate(double x, double y);
    
    /**
     * Returns the workflow module identifier of the drawelement.
     * If there is no workflow module assigned to this drawelement null will be returned.
     * 
     * @return id The workflow module identifier or null if there is no workflow module assigned.
     */
    public String getWorkflowModuleIdentifier();
    
    
    /**
     * Indicates whether if a drawelement value is assigned.
     * @return boolean True if there is a draw element value object, otherwise false.
     */
    public boolean hasDrawElementValue();
    
    
    /**
     * Set the draw element value object to this draw element.
     * 
     * @param drawElementValue The draw element value.
     */
    public void setDrawElementValue(DrawElementValue drawElementValue);
    
    
    
    /**
     * Returns the draw element value object of this draw element.
     * 
     * @return The draw element value or null if no draw element value is assigned.
     */
    public DrawElementValue getDrawElementValue();
    
    /**
     * Removes the draw element value object from this draw element. 
     */
    public void removeDrawElementValue();
    
    
    public boolean drawWithDropShadow();
    
    /**
     * Declared public so callers can clone through this interface. Object.clone is protected, so
     * implementations must override it publicly.
     */
    public Object clone();
}
