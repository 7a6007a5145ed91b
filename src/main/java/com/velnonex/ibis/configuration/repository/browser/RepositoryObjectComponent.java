/*
 * A Swing thumbnail tile for one repository object. loadImage reads a file as SVG or raster image
 * and records whether that worked. paintComponent draws the result scaled and centred inside a
 * 2-pixel margin over a background, or draws a grey cross when loading failed. Selection and focus
 * are plain flags set by the owner that only pick the border and background colours, and the
 * preferred size is the configured thumbnail size.
 */
package com.velnonex.ibis.configuration.repository.browser;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.ChooseRepositoryImageAction;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

public class RepositoryObjectComponent extends JComponent {
    /**
     * The status stays UNPROCESSED until loadImage runs. loadImage sets NO_IMAGE first and
     * upgrades it to IMAGE_LOADED only when something was read, so any failure leaves NO_IMAGE.
     */
    static private enum Status {

        UNPROCESSED, IMAGE_LOADED, NO_IMAGE

    };

    static private final IBISTracer Tracer = IBISTracer.getTracer(RepositoryObjectComponent.class);

    /**
     * These values are only reported as the preferred size. The layout may still give the tile
     * another size, and painting follows getWidth and getHeight.
     */
    private int thumbnailWidth = 40, thumbnailHeight = 40;
    private Color backgroundColor = Color.white, backgroundFocusColor = new Color(245, 245, 245), borderColor = Color.lightGray,
                    borderSelectionColor = Color.red, errorColor = Color.lightGray;

    private RepositoryObject repositoryObject;
    private Image image = null;
    private SvgPainter svgPainter = null;
    private File file = null;
    private Status status = Status.UNPROCESSED;

    private boolean selected = false;
    private boolean hasFocus = false;

    public RepositoryObjectComponent() {
    }

    public RepositoryObjectComponent( final RepositoryObject repositoryObject ) {
        setRepositoryObject(repositoryObject);
    }

    /**
     * A null object is stored but keeps the previous tooltip. Otherwise the tooltip is the
     * localized text filled with the object's path.
     */
    public void setRepositoryObject( final RepositoryObject repositoryObject ) {
        this.repositoryObject = repositoryObject;

        if (repositoryObject != null) {
            setToolTipText(BasePanel.getLangString("Repository.ImageBrowser.tooltip", new String[] {repositoryObject
                            .getPath()}));
        }
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(thumbnailWidth, thumbnailHeight);
    }

    public RepositoryObject getRepositoryObject() {
        return this.repositoryObject;
    }

    /**
     * Any exception while reading is logged and leaves status NO_IMAGE. ImageIO.read returning
     * null for an undecodable file also leaves NO_IMAGE. The repaint runs in every case so the
     * tile shows the outcome.
     */
    public void loadImage( final File f ) {
        status = Status.NO_IMAGE;

        try {
            file = f;

            if (ChooseRepositoryImageAction.isSVG(f.getAbsolutePath())) {
                svgPainter = new SvgPainter(f);

                if (svgPainter != null) {
                    status = Status.IMAGE_LOADED;
                }
            }
            else {
                image = ImageIO.read(f);

                if (image != null) {
                    status = Status.IMAGE_LOADED;
                }
            }
        }
        catch (final Exception ex) {
            Tracer.error("Could not load the image from the file:" + file, ex);
        }

        repaint();
    }

    public File getFile() {
        return file;
    }

    /**
     * A raster image is drawn in preference to an SVG painter when both are set. The cross appears
     * only when neither is present and loading has been tried, so an untried tile shows just
     * background and border.
     */
    @Override
    protected void paintComponent( final Graphics g ) {
        super.paintComponent(g);

        double scaleX = 1.0;
        double scaleY = 1.0;
        int drawWidth, drawHeight, xLoc, yLoc;

        g.setColor(hasFocus ? backgroundFocusColor : backgroundColor);

        g.fillRect(0, 0, getWidth(), getHeight());

        if (this.image != null) {

            int cw = getWidth() - 4;
            int ch = getHeight() - 4;
            int w = image.getWidth(this);
            int h = image.getHeight(this);

            // For example, a 44x44 tile gives a 40x40 area. An 80x20 image gives scales 0.5 and 2;
            // the smaller, 0.5, is kept, so the image is drawn 40x10 at (2, 17).
            scaleX = ((double) cw) / w;
            scaleY = ((double) ch) / h;

            // never enlarge raster images beyond their natural size
            scaleX = scaleY = Math.min(1, Math.min(scaleY, scaleX));

            drawWidth = (int) (w * scaleX);
            drawHeight = (int) (h * scaleY);

            xLoc = 2 + (cw - drawWidth) / 2;
            yLoc = 2 + (ch - drawHeight) / 2;

            g.drawImage(image, xLoc, yLoc, drawWidth, drawHeight, this);
        }
        else if (this.svgPainter != null) {
            int cw = getWidth() - 4;
            int ch = getHeight() - 4;
            float w = svgPainter.getWidth();
            float h = svgPainter.getHeight();

            scaleX = ((double) cw) / w;
            scaleY = ((double) ch) / h;

            // Unlike the raster branch, the scale is not capped at 1, so vector art grows to fill
            // the area. A 10x20 SVG in a 40x40 area scales by 2 to 20x40 at (12, 2).
            scaleX = scaleY = Math.min(scaleY, scaleX);

            drawWidth = (int) (w * scaleX);
            drawHeight = (int) (h * scaleY);

            xLoc = 2 + (cw - drawWidth) / 2;
            yLoc = 2 + (ch - drawHeight) / 2;

            // The painter draws from the origin, so the graphics is shifted to the centred
            // position. It is shifted back afterwards so the border is drawn at the tile's own
            // corners.
            g.translate(xLoc, yLoc);

            svgPainter.paint((Graphics2D) g, drawWidth, drawHeight);

            g.translate(-xLoc, -yLoc);
        }
        else if (this.status == Status.NO_IMAGE) {
            g.setColor(errorColor);
            g.drawLine(0, 0, getWidth() - 1, getHeight() - 1);
            g.drawLine(getWidth() - 1, 0, 0, getHeight() - 1);
        }

        if (isSelected()) {
            g.setColor(borderSelectionColor);
        }
        else {
            g.setColor(borderColor);
        }

        // Subtracting one from width and height keeps the right and bottom edges inside the
        // component.
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * This only stores the flag; the border colour changes on the next paint.
     */
    public void setSelected( final boolean selected ) {
        this.selected = selected;
    }

    public void setThumbnailSize( final int width, final int height ) {
        this.thumbnailWidth = width;
        this.thumbnailHeight = height;
    }

    public void setBackgroundColor( final Color c ) {
        this.backgroundColor = c;
    }

    public void setBackgroundFocusColor( final Color c ) {
        this.backgroundFocusColor = c;
    }

    public void setBorderColor( final Color c ) {
        this.borderColor = c;
    }

    public void setBorderSelectionColor( final Color c ) {
        this.borderSelectionColor = c;
    }

    public void setHasFocus( final boolean focus ) {
        this.hasFocus = focus;
    }

    /**
     * This returns the flag set through setHasFocus instead of Swing keyboard focus, so the owner
     * decides which tile is drawn with the focus background.
     */
    @Override
    public boolean hasFocus() {
        return this.hasFocus;
    }
}
