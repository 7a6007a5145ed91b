package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import javax.swing.UIManager;

/**
 * A panel that is drawn with a gradient.
 *
 */
public class GradientPanel extends IBISJPanel
{

    /**
     * Start color for the gradient
     */
    protected Color fromGradientColor = Colors.backgroundColor;

    /**
     * Gradient ends with this color
     */
    protected Color toGradientColor = UIManager.getLookAndFeelDefaults().getColor("control");

    /**
     * Constructs a new GradientPanel.
     */
    public GradientPanel()
    {
        super();
    }

    /** Constructs a new GradientPanel.
     * @param isDoubleBuffered flag to use double buffering for this panel
     */
    public GradientPanel(boolean isDoubleBuffered)
    {
        super(isDoubleBuffered);
    }

    /** Constructs a new GradientPanel.
     * @param layout the panel's layout manager
     */
    public GradientPanel(LayoutManager layout)
    {
        super(layout);
    }

    /** Constructs a new GradientPanel.
     * @param layout the panel's layout manager
     * @param isDoubleBuffered flag to use double buffering for this panel
     */
    public GradientPanel(LayoutManager layout, boolean isDoubleBuffered)
    {
        super(layout, isDoubleBuffered);
    }

    /**
     * Paints this component.
     *
     * @param g the Graphics object being used for rendering
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        // Fills the whole area itself instead of calling super, so the gradient replaces the
        // normal background.
        Graphics2D g2d = (Graphics2D) g;
        Dimension dim = getSize();
        Rectangle2D rect = new Rectangle2D.Float(0, 0, dim.width, dim.height);
        g2d.setPaint(getGradientPaint(dim));
        g2d.fill(rect);
    }

    /**
     * Sets the initial color of the gradient for the background.
     *
     * @param fromGradientColor the Color to start the gradient of this component with
     */
    public void setFromGradientColor(Color fromGradientColor)
    {
        this.fromGradientColor = fromGradientColor;
    }

    /**
     * Returns the initial color of the gradient for the background.
     *
     * @return the color to start the gradient of this component with
     */
    public Color getFromGradientColor()
    {
        return fromGradientColor;
    }

    /**
     * Sets the final color of the gradient for the background of this panel.
     *
     * @param toGradientColor the Color of the gradient's ending
     */
    public void setToGradientColor(Color toGradientColor)
    {
        this.toGradientColor = toGradientColor;
    }

    /**
     * Returns the final color of the gradient for the background of this panel.
     *
     * @return the color of the gradients ending
     */
    public Color getToGradientColor()
    {
        return toGradientColor;
    }

    /**
     * Returns the gradient paint used to draw this panel.
     *
     * @param dim the Dimension of the panel - as the color depends on the width of the panel
     * @return a Paint object
     */
    protected Paint getGradientPaint(Dimension dim)
    {
        //Gradient starts at 5% and ends at 95% of total width
        float x1 = dim.width * 0.05f;
        // For a width of 200, the gradient runs from x=10 to x=190. Left of 10 is solid
        // fromGradientColor and right of 190 is solid toGradientColor.
        float x2 = dim.width * 0.95f;
        GradientPaint grad =
                new GradientPaint(x1, 0, fromGradientColor,
                x2, 0, toGradientColor);
        return grad;
    }

    /**
     * Returns the name of this component
     *
     * @return Gradient
     */
    @Override
    public String getComponentName()
    {
        // Fixed name for every GradientPanel. Subclasses override it.
        return "Gradient";
    }

}
