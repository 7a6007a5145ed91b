package com.velnonex.ibis.configuration.workflowtool.designer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * This implementation makes it possible to use a {@link DrawSurface} instance
 * as an {@link Icon}.
 * The known usage would be to paint the result of a {@link DrawSurface} in a
 * {@link JButton} to show a preview or ths in a {@link JTable} or {@link JTree}.
 *
 */
public class DrawSurfaceIcon implements Icon, Serializable {

	private JComponent parent;
	private DrawSurface drawSurface;

	/**
	 * Reused for every scaled image; setToScale overwrites it, so scales never accumulate between
	 * calls.
	 */
	private AffineTransform affineTransform = new AffineTransform();
	private RenderingHints myQualityRenderingHints;
    /**
     * Null until built; update() clears it before building again.
     */
    private BufferedImage cachedScaledImage;
    /**
     * Stays null when the surface has no element bounds; then no image is built and only the white
     * box is painted.
     */
    private java.awt.Dimension drawSurfaceSize;
    private Rectangle oldReshapeRectangle = new Rectangle();

    /**
     * Creates a new preview instance to pain the given result {@link DrawSurface}.
     *
     * @param parent
     *            The component where the icon should be painted at.
     * @param drawSurface
     *            The {@link DrawSurface} to be painted with a velnoNex workflow.
     */
	public DrawSurfaceIcon(final JComponent parent, final DrawSurface drawSurface) {
		this.parent = parent;
		this.drawSurface = drawSurface;
        this.drawSurface.setDoubleBuffered(false);
        final Rectangle r = drawSurface.getDecoratedUnionBounds(drawSurface.getModel().getDrawElements(), null);
        if(r != null) {
            // The size includes the bounds' offset plus a 5 pixel margin, so elements away from
            // the origin stay inside. Bounds at (10,20) sized 100x50 give 115x75.
            this.drawSurfaceSize = new Dimension(r.getSize().width + 5 + r.x, r.getSize().height + 5 + r.y);
            drawSurface.setSize(this.drawSurfaceSize);
        }
    }

    public DrawSurface getDrawSurface() {
        return this.drawSurface;
    }

    /**
     * The width of the icon follows the width of the parent (80 if it has no width yet)
     * or is 100 if the parent is not visible.
     */
	public int getIconWidth() {
		if (this.parent.isVisible()) {
			int w = this.parent.getWidth();
			// A parent 200 wide gives 190, one 25 wide gives the minimum 20, and a width of 0
			// gives 80.
			return w == 0 ? 80 : Math.max(20, w - 10);
		} else {
			return 100;
		}
	}

    /**
     * The height of the icon is set to the width
     * but at most 80.
     */
	public int getIconHeight() {
		// A width of 190 gives a height of 80; a width of 50 gives 50.
		return Math.min(80, this.getIconWidth());
	}

    /**
     * This is the main method of this class.
     */
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        // The white background is filled even when nothing else can be drawn.
        final Dimension d = new Dimension(this.getIconWidth(), this.getIconHeight());
        g.setColor(Color.white);
        g.fillRect(x, y, d.width, d.height);

        // This should never happen, but could be a good idea...
        if (this.drawSurface == null) {
            return;
        }

        // Built on first paint. If the parent is not showing, nothing is built and only the
        // background remains.
        if(this.cachedScaledImage == null) {
            this.update();
        }
        if(this.cachedScaledImage == null) {
            return;
        }
        // The image is centered. A 190x80 icon with a 160x80 image draws it at x+15, y.
        g.drawImage(this.cachedScaledImage,
            x + (d.width - this.cachedScaledImage.getWidth()) / 2,
            y + (d.height - this.cachedScaledImage.getHeight()) / 2, c);
    }

    /**
     * The component resize event
     */
    public void setBounds(final int x, final int y, final int w, final int h) {
        // Only a real change of bounds rebuilds the image; repeated identical calls do nothing.
        if(this.oldReshapeRectangle.x != x || this.oldReshapeRectangle.y != y
            || this.oldReshapeRectangle.width != w || this.oldReshapeRectangle.height != h) {
            this.oldReshapeRectangle.setBounds(x, y, w, h);
            this.update();
        }
    }

    /**
     * Updates this picture
     */
    private synchronized void update() {
        this.cachedScaledImage = null;
        if (this.parent.isShowing() && this.drawSurface != null) {
            this.createScaledImage();
            this.parent.revalidate();
            this.parent.repaint();
        }
    }

    /**
     * This implementation creates an image with scaled size to fit into this components size constraints.
     */
    private void createScaledImage() {
        if (this.drawSurface != null && this.drawSurfaceSize != null
                && this.drawSurfaceSize.width > 0 && this.drawSurfaceSize.height > 0) {
            final Dimension thisComponentSize = new Dimension(this.getIconWidth(), this.getIconHeight());
            final double scaleFactorWidth = thisComponentSize.width / this.drawSurfaceSize.getWidth();
            final double scaleFactorHeight = thisComponentSize.height / this.drawSurfaceSize.getHeight();
            // The smaller factor keeps the aspect ratio. A 400x200 surface in a 190x80 icon has
            // factors 0.475 and 0.4, so 0.4 gives 160x80.
            final double currentScaleFactor = Math.min(scaleFactorHeight, scaleFactorWidth);
            final int cw = (int) (this.drawSurfaceSize.width * currentScaleFactor);
            final int ch = (int) (this.drawSurfaceSize.height * currentScaleFactor);
            // Check, if there is really data to display
            if (cw > 0 && ch > 0) {
                Graphics2D g2 = null;
                try {
                    // TODO This needs some performance improvements...
                    this.cachedScaledImage = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_RGB);
                    g2 = this.cachedScaledImage.createGraphics();
                    this.setGraphicsHints(g2, currentScaleFactor); // Apply scaling and rendering hints to the graphics.
                    // The grid is turned off so the preview shows only the elements, and turned on
                    // again after printAll.
                    this.drawSurface.getGridPainter().setGridPaintingEnabled(false);
                    this.drawSurface.printAll(g2);// Get all width in right translation and scaling to this component.
                    // reset to old state
                    this.drawSurface.getGridPainter().setGridPaintingEnabled(true);
                } finally {
                    if (g2 != null) {
                        // Disposes the image graphics even if painting throws.
                        g2.dispose();
                    }
                }
            }
        }
    }

	/**
	 * sets some hints to a graphics
	 *
	 * @param g2d
	 *            the graphics to set the hints
	 */
	private void setGraphicsHints(final Graphics2D g2d, final double currentScaleFactor) {
		// ZOOM
		this.affineTransform.setToScale(currentScaleFactor, currentScaleFactor);
		// Scaling is applied to the fresh graphics of the image, so printAll draws the surface
		// reduced to the image size.
		g2d.transform(this.affineTransform);
		// Looks more accurate...
		if (this.myQualityRenderingHints == null) {
			// Built once and reused for every later image.
			this.myQualityRenderingHints = new RenderingHints(null);
			this.myQualityRenderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			this.myQualityRenderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			this.myQualityRenderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			this.myQualityRenderingHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			this.myQualityRenderingHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		g2d.setRenderingHints(this.myQualityRenderingHints);
	}
}
