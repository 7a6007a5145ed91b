// Stand-in for JAI (javax.media.jai), which no package registry serves:
// an image made by an operation; here the base of NullOpImage, passing everything on to its source.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

public abstract class OpImage implements RenderedImage {
    /** the operation's cost lies in reading or writing */
    public static final int OP_IO_BOUND = 2;
    protected final RenderedImage source;
    protected final int computeType;

    protected OpImage(RenderedImage source, int computeType) {
        this.source = source;
        this.computeType = computeType;
    }

    public int getOperationComputeType() { return computeType; }

    public Vector<RenderedImage> getSources() { Vector<RenderedImage> v = new Vector<>(); v.add(source); return v; }
    public Object getProperty(String name) { return source.getProperty(name); }
    public String[] getPropertyNames() { return source.getPropertyNames(); }
    public ColorModel getColorModel() { return source.getColorModel(); }
    public SampleModel getSampleModel() { return source.getSampleModel(); }
    public int getWidth() { return source.getWidth(); }
    public int getHeight() { return source.getHeight(); }
    public int getMinX() { return source.getMinX(); }
    public int getMinY() { return source.getMinY(); }
    public int getNumXTiles() { return source.getNumXTiles(); }
    public int getNumYTiles() { return source.getNumYTiles(); }
    public int getMinTileX() { return source.getMinTileX(); }
    public int getMinTileY() { return source.getMinTileY(); }
    public int getTileWidth() { return source.getTileWidth(); }
    public int getTileHeight() { return source.getTileHeight(); }
    public int getTileGridXOffset() { return source.getTileGridXOffset(); }
    public int getTileGridYOffset() { return source.getTileGridYOffset(); }
    /**
     * Every call is handed straight to the single source, with no tile computation and no tile
     * cache; in JAI an OpImage extends PlanarImage, takes a list of sources and caches the tiles
     * it computes.
     */
    public Raster getTile(int x, int y) { return source.getTile(x, y); }
    public Raster getData() { return source.getData(); }
    public Raster getData(Rectangle rect) { return source.getData(rect); }
    public WritableRaster copyData(WritableRaster raster) { return source.copyData(raster); }
}
