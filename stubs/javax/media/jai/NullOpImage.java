// Stand-in for JAI (javax.media.jai), which no package registry serves:
// the image of the null operation: its source unchanged (layout and configuration are those of the source).
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.util.Map;

public class NullOpImage extends OpImage {
    public NullOpImage(RenderedImage source, Object layout, Map<?, ?> configuration, int computeType) {
        super(source, computeType);
        if (layout != null) throw new IllegalArgumentException("A null operation keeps the layout of its source");
    }
}
