/*
 * Draw surface that shows a given diagram model shrunk or grown to fit its own size, with no
 * scroll pane, grid, status panel or bird view. paint draws onto a copy of the Graphics.
 * paintComponent computes one scale factor from the diagram size, applies it, then paints the
 * layers and what follows them.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.BPDBaseDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.I_GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.DefaultScaler;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class InlineBPDDrawSurface extends BPDBaseDrawSurface {
	
	private static IBISTracer Tracer = IBISTracer.getTracer(InlineBPDDrawSurface.class);
	
	public InlineBPDDrawSurface(DrawModel drawModel) {
		// No scroll pane is attached; the diagram is fitted by scaling instead of scrolling.
		setScrollPane(null);
		setModel( drawModel );
		setSelectionModel( new DefaultSelectionModel() );
		setScaler( new DefaultScaler() );
	}
	
	/**
	 * Paints the (scaled) BPD without UI extras (grid, etc.)
	 */
	@Override
	public void paint(Graphics g) {
		if (g == null) {
            return;
        }
        // Drawing on a copy keeps the scale transform from leaking into the caller's Graphics; the
        // copy is disposed in finally even if painting throws.
        Graphics gCopy = g.create();
        try {
        	paintComponent(gCopy);
        } finally {
        	if (gCopy!=null) {
        		gCopy.dispose();
        	}
        }
	}
	
	@Override
	protected void paintComponent( Graphics g ) {
			// Any exception is logged and not rethrown, so a failed paint leaves the surface
			// partly drawn or blank instead of breaking the caller.
			try {
				Graphics2D g2d = (Graphics2D) g;
				Dimension diagramSize = computeDiagramSize();
				double currentScaleFactor = computeScaleFactor(diagramSize);
				g2d.scale( currentScaleFactor, currentScaleFactor);
                paintLayers( g2d );
                paintAfterLayers( g2d );
            }
            catch( Exception ex) {
            	Tracer.error("Could not paint the diagram.", ex);
            }
	}
	
	private double computeScaleFactor(Dimension diagramSize) {
		final int MARGIN_WHITSPACE = 12;
		// 12 pixels of margin are taken off both sides before dividing by the diagram size.
		double scaleFactorWidth = (double) (getWidth() - MARGIN_WHITSPACE) / diagramSize.width;
		double scaleFactorHeight = (double) (getHeight() - MARGIN_WHITSPACE) / diagramSize.height;
		
		// The smaller factor makes the whole diagram fit. Example: a 612 × 412 surface and a 1200
		// × 400 diagram give 0.5 and 1.0, so 0.5 is used.
		return Math.min(scaleFactorHeight, scaleFactorWidth);
	}
	
	/**
	 * Returning null means this surface has no grid painter.
	 */
	@Override
	public I_GridPainter getGridPainter() {
		return null;
	}

	/**
	 * Left empty because this surface has no status panel to update.
	 */
	@Override
	public void updateStatusPanel() {
	}

	/**
	 * Left empty because this surface has no bird view to refresh.
	 */
	@Override
	public void refreshBirdView() {
	}
}
