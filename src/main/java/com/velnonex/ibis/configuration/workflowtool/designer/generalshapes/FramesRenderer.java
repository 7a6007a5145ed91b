/*
 * Paints a frame shape as a filled rectangle with an optional border, then lays its label on top
 * through one reused wrapping label. paintComponent runs the base renderer's painting first, then
 * the label component from getUserComponent, then ExternalDocumentPainter, so each later step
 * draws over the earlier ones. paintDrawElement reads size, colours and border style from the
 * Frames element and draws inside a Graphics translation that it undoes before returning.
 * getUserComponent applies the frame's font, colour, text and alignment to the shared label, and
 * picks its margins from the horizontal alignment.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.ui.labels.IBISWrappingLabel;
import com.velnonex.ibis.configuration.workflowtool.ExternalDocumentPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.SwingConstants;

public class FramesRenderer extends DefaultDrawElementRenderer
{    
	
	/**
	 * A single label instance is reconfigured on every getUserComponent call, so every caller gets
	 * the same object and it only holds the latest frame's settings.
	 */
	private IBISWrappingLabel reusedComponent = new IBISWrappingLabel();
	
	/**
	 * Pixel margin used for the top inset and for the side the text is aligned to.
	 */
	private final int defaultMargin = 4;	

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		paintUserComponent(g);
	    ExternalDocumentPainter.paint(g, getDrawElement(), this);
	}	    	
	
	public void paintDrawElement(Graphics2D g)
	{
		Frames framesDrawElement = (Frames) getDrawElement();
		int width = (int) framesDrawElement.getWidth();
    	int height = (int) framesDrawElement.getHeight();
    	// Both offsets come from getExpansion, so the rectangle is inset equally on x and y, and
    	// the translation is reversed at the end of the method.
    	int originX = getExpansion();
    	int originY = getExpansion();
		g.translate(originX, originY);
    	g.setColor(framesDrawElement.getChangeableBackgroundColor().getColor());        
        // After the translation, the fill starts at the expanded origin and covers exactly the
        // element's integer width and height.
        g.fillRect( 0, 0, width, height );        
        // line type 0 means no border
        if( !framesDrawElement.getChangeableBorderType().isLineType(0))
		{
			// The current stroke is saved so the border stroke does not affect anything painted
			// later with the same Graphics.
			Stroke oldStroke = g.getStroke();			
			g.setStroke(framesDrawElement.getChangeableBorderType().getStroke());
			g.setColor(framesDrawElement.getChangeableBorderColor().getColor());			
			// With Java2D semantics, drawRect outlines an area one pixel wider and taller than the
			// fill, for example 101 by 51 for a 100 by 50 frame.
			g.drawRect( 0, 0, width, height );    		
	    	g.setStroke(oldStroke);
		}      
        // Undoes the translation so callers get the Graphics back at its original origin.
        g.translate(-originX, -originY);        
	}


	@Override
	public Component getUserComponent()
	{
		// With no label set this returns null, and paintComponent then has no text component to
		// paint.
		String label = getLabel();
		if( StringUtil.isSet(label) )
		{
			Frames frame = (Frames) getDrawElement();
			reusedComponent.setFont(FontsCache.getFont(frame.getChangeableFont()));
			reusedComponent.setForeground(frame.getChangeableFont().getColor());
			reusedComponent.setText(label);			
			reusedComponent.setHorizontalAlignment(frame.getChangeableTextAlignment().getHorizontalAlignment());							
			reusedComponent.setVerticalAlignment(frame.getChangeableTextAlignment().getVerticalAlignment());			
			// Margins depend on the alignment: RIGHT gives insets (4, -8, 0, 4), CENTER gives (4,
			// -2, 0, -2), and every other value gives (4, 4, 0, -8), so the side opposite the text
			// gets the negative inset.
			if( SwingConstants.RIGHT == frame.getChangeableTextAlignment().getHorizontalAlignment() )
			{
				reusedComponent.setMargin(new Insets( defaultMargin, - 8,  0, defaultMargin ));
			}
			else if( SwingConstants.CENTER == frame.getChangeableTextAlignment().getHorizontalAlignment() )
			{								
				reusedComponent.setMargin(new Insets( defaultMargin, - 2,  0, -2 ));			
			}
			else
			{
				// This branch covers LEFT and any other horizontal alignment constant, such as
				// LEADING or TRAILING.
				reusedComponent.setMargin(new Insets( defaultMargin, defaultMargin,  0, -8 ));												
			}
			return reusedComponent;
		}
		else
		{
			return null;
		}
	}
    
}
