package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.data.BPMNDataInput;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Renderer for DataInput class drawelement for BPD module
 */
public class DataInputRenderer extends BaseBPDDrawElementRenderer {
	
	/**
	 * Constructor for DataInputRenderer
	 */
	public DataInputRenderer() {
		// The font is set once for this renderer instance.
		setFont( DEFAULT_FONT );
	}
	
	
	/**
	 * Method to paint DrawElement given by super class
	 * @param g graphics to draw
	 */
	public void paintDrawElement( Graphics2D g ) {
		DataInput dataObject = ( DataInput ) getDrawElement();
		BPMNDataInput bpmnDataObject = dataObject.getModuleSpecificDataObject();
		
		int width  = ( int ) dataObject.getWidth();
		int height = ( int ) dataObject.getHeight();
		
		int expansion = getExpansion();
		int startX = expansion;
		int startY = expansion;

		// move the origin to the element's expansion while painting
		g.translate( startX, startY );
		// Both branches fall through to the translate below, which undoes the shift made above.
		SvgPainter dataObjectPainter = BPDSvgUtil.getCachedSvgPainter( "22x22/colored/legacy/data_input.svg" );
		if( dataObjectPainter != null ) {
			adjustStyle( dataObjectPainter, dataObject, bpmnDataObject);
			// The icon is scaled to the element's current width and height.
			dataObjectPainter.paint( g, width, height );
		}
		else {
			// If the icon cannot be loaded, a plain rectangle of the element's size is drawn
			// instead.
			g.drawRect( 0, 0, width, height );
		}

		// restore the translation
		g.translate( -startX, -startY );
	}
	
	/**
	 * Adjusts the icon style to the element's colors and collection flag
	 * @param dataObjectPainter the icon
	 */
	protected void adjustStyle( SvgPainter dataObjectPainter, DataInput dataObject, BPMNDataInput bpmnDataObject  ) {
        // Colors are applied to the icon part named "body" on every paint, so style changes appear
        // on the next repaint.
        Color backgroundColor = dataObject.getChangeableBackgroundColor().getColor( getDrawSurface(), dataObject );
        dataObjectPainter.setFillColor( "body", backgroundColor );
        Color borderColor = dataObject.getChangeableBorderColor().getColor();
        dataObjectPainter.setBorderColor( "body", borderColor );

        // Both branches set the value, so a painter reused between elements never keeps the
        // previous element's collection marker.
        if (bpmnDataObject.isCollection()) {
            dataObjectPainter.setValue( "collection", "visibility", "visible" );
        } else {
            dataObjectPainter.setValue( "collection", "visibility", "hidden" );
        }
    }
}
