// Stand-in for JAI's TIFF codec (com.sun.media.jai.codec), which no package registry serves; it hands on to the JDK's ImageIO TIFF plugin:
// an input stream that can be read from any position.
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;
import javax.imageio.stream.ImageInputStream;

public abstract class SeekableStream extends InputStream {
    /** The stream as an ImageIO input stream, for the decoders. */
    abstract ImageInputStream imageInputStream() throws IOException;
}
