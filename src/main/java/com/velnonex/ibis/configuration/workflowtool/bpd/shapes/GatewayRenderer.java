/*
 * Paints gateways from SVG icons, keeping one painter per gateway type that the constructor loads
 * once for each renderer instance. paintDrawElement reads the type from the element's data object
 * and shifts the origin by the expansion. It then styles and paints the matching icon at the
 * element's size, or draws a plain rectangle when no painter is registered for the type. For
 * event-based gateways, adjustStyle also switches parts of the icon on or off to show the
 * instantiate flag and the parallel or exclusive variant.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Hashtable;

public class GatewayRenderer extends BaseBPDDrawElementRenderer {
	
	/**
	 * Both tables are keyed by gateway type and are filled together in createSVGPainter.
	 */
	protected Hashtable< BPMNGatewayType , String > controltypeToFileName;
	protected Hashtable< BPMNGatewayType , SvgPainter > gatewaySVGs;
	
	public GatewayRenderer() {
		setFont( DEFAULT_FONT );
		controltypeToFileName = new Hashtable< BPMNGatewayType , String >( 6 );
		gatewaySVGs = new Hashtable< BPMNGatewayType, SvgPainter >( 6 );
		
		//create all necessary SVGPainters
		createSVGPainter( BPMNGatewayType.ExclusiveDataBased , "22x22/colored/legacy/gateway_exclusive_databased.svg" );
		createSVGPainter( BPMNGatewayType.EventBased , "22x22/colored/legacy/gateway_exclusive_eventbased.svg" );
		createSVGPainter( BPMNGatewayType.Inclusive , "22x22/colored/legacy/gateway_inclusive.svg" );
		createSVGPainter( BPMNGatewayType.Complex , "22x22/colored/legacy/gateway_complex.svg" );
		createSVGPainter( BPMNGatewayType.Parallel , "22x22/colored/legacy/gateway_parallel.svg" );
	}
	
	private void createSVGPainter( BPMNGatewayType controlType , String svgFileName ) {
		controltypeToFileName.put( controlType , svgFileName );
		gatewaySVGs.put( controlType , BPDSvgUtil.createSvgPainter(svgFileName) );
	}
	
	@Override
	public void paintDrawElement( Graphics2D g ) {
		Gateway gateway = (Gateway) getDrawElement();
		BPMNGateway bPMNGateway = gateway.getModuleSpecificDataObject();
		int width = (int) gateway.getWidth();
		int height = (int) gateway.getHeight();
		// The origin is offset by the renderer's expansion on both axes, and the same amount is
		// subtracted again at the end.
		final int originX = getExpansion();
		final int originY = getExpansion();
		g.translate( originX , originY );
		// A type with no registered painter yields null here and takes the rectangle branch.
		SvgPainter svgPainter = gatewaySVGs.get( bPMNGateway.getGatewayType() );
		if ( svgPainter != null ) {
			adjustStyle( svgPainter, gateway, bPMNGateway );
			svgPainter.paint(g, width, height);
		} else {
			g.drawRect( 0 , 0 , width , height );
		}
		// Undoing the translation leaves the caller's Graphics at its original origin for later
		// drawing.
		g.translate( -originX , -originY );
	}
	
	protected void adjustStyle( SvgPainter svgPainter , Gateway gateway , BPMNGateway bPMNGateway ) {
		//apply fill and border color of the gateway body
		Color backgroundColor = gateway.getChangeableBackgroundColor().getColor( getDrawSurface() , gateway );
		svgPainter.setFillColor( "body" , backgroundColor );
		Color borderColor = gateway.getChangeableBorderColor().getColor();
		svgPainter.setBorderColor( "body" , borderColor );
		// Only event-based gateways change part visibility; the icons of other types are painted
		// as loaded apart from their colors.
		if ( bPMNGateway.isGatewayType( BPMNGatewayType.EventBased ) ) {
			// Both branches set the value explicitly because one painter object is reused for
			// every gateway of this type, so a visibility set for one gateway would otherwise
			// carry over to the next.
			if ( bPMNGateway.isInstantiate() ) {
				svgPainter.setValue( "innerCircle" , "visibility", "hidden" );
			} else {
				svgPainter.setValue( "innerCircle" , "visibility", "visible" );
			}
			// The exclusive and parallel symbols are always set as a pair, so exactly one of them
			// is visible.
			if ( bPMNGateway.isEventBasedGatewayType( BPMNGateway.EventBasedGatewayType.Parallel ) ) {
				svgPainter.setValue( "exclusiveSymbol" , "visibility", "hidden" );
				svgPainter.setValue( "parallelSymbol" , "visibility", "visible" );
			} else {
				svgPainter.setValue( "exclusiveSymbol" , "visibility", "visible" );
				svgPainter.setValue( "parallelSymbol" , "visibility", "hidden" );
			}
		}
	}	
}
