// Stand-in for JAI's TIFF codec (com.sun.media.jai.codec), which no package registry serves; it hands on to the JDK's ImageIO TIFF plugin:
// makes TIFF decoders and encoders on the JDK's TIFF reader and writer. A decoded page carries its directory as the
// image property "tiff_directory"; an encoder writes with the asked compression and adds the extra fields.
package com.sun.media.jai.codec;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.stream.ImageOutputStream;

public final class ImageCodec {
    private static final String JDK_TIFF_METADATA = "javax_imageio_tiff_image_1.0";

    private ImageCodec() {
    }

    private static ImageReader jdkReader() throws IOException {
        for (Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("tiff"); it.hasNext(); ) {
            ImageReader r = it.next();
            if (JDK_TIFF_METADATA.equals(r.getOriginatingProvider().getNativeImageMetadataFormatName())) return r;
        }
        throw new IOException("No TIFF reader in this JDK");
    }

    private static ImageWriter jdkWriter() throws IOException {
        for (Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("tiff"); it.hasNext(); ) {
            ImageWriter w = it.next();
            if (JDK_TIFF_METADATA.equals(w.getOriginatingProvider().getNativeImageMetadataFormatName())) return w;
        }
        throw new IOException("No TIFF writer in this JDK");
    }

    public static ImageDecoder createImageDecoder(String format, SeekableStream stream, TIFFDecodeParam param) throws IOException {
        // Any format but TIFF throws IOException, whereas JAI's ImageCodec also makes decoders for
        // formats such as BMP, PNG and JPEG.
        if (!"tiff".equalsIgnoreCase(format)) throw new IOException("Only TIFF is supported, not " + format);
        ImageReader reader = jdkReader();
        reader.setInput(stream.imageInputStream());
        boolean paletteAsShorts = param != null && param.getDecodePaletteAsShorts();
        return new ImageDecoder() {
            public int getNumPages() throws IOException {
                return reader.getNumImages(true);
            }

            public RenderedImage decodeAsRenderedImage(int page) throws IOException {
                IIOImage image = reader.readAll(page, null);
                BufferedImage decoded = (BufferedImage) image.getRenderedImage();
                if (paletteAsShorts && decoded.getColorModel() instanceof IndexColorModel
                        && ((IndexColorModel) decoded.getColorModel()).getMapSize() > 2) {
                    // a palette image (not a bilevel one) is expanded to 16-bit colours instead of keeping its indices
                    BufferedImage rgb = new BufferedImage(decoded.getWidth(), decoded.getHeight(), BufferedImage.TYPE_USHORT_565_RGB);
                    rgb.createGraphics().drawImage(decoded, 0, 0, null);
                    decoded = rgb;
                }
                Hashtable<String, Object> properties = new Hashtable<>();
                properties.put("tiff_directory", new TIFFDirectory(javax.imageio.plugins.tiff.TIFFDirectory.createFromMetadata(image.getMetadata())));
                ColorModel cm = decoded.getColorModel();
                return new BufferedImage(cm, decoded.getRaster(), cm.isAlphaPremultiplied(), properties);
            }
        };
    }

    public static ImageEncoder createImageEncoder(String format, OutputStream out, TIFFEncodeParam param) throws IOException {
        // Any format but TIFF throws IOException, whereas JAI's ImageCodec also makes encoders for
        // formats such as BMP, PNG and JPEG.
        if (!"tiff".equalsIgnoreCase(format)) throw new IOException("Only TIFF is supported, not " + format);
        return image -> {
            ImageWriter writer = jdkWriter();
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                ImageWriteParam writeParam = writer.getDefaultWriteParam();
                String compression = compressionName(param == null ? TIFFEncodeParam.COMPRESSION_NONE : param.getCompression());
                if (compression != null) {
                    writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    writeParam.setCompressionType(compression);
                }
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), writeParam);
                if (param != null && param.getExtraFields() != null) {
                    javax.imageio.plugins.tiff.TIFFDirectory dir = javax.imageio.plugins.tiff.TIFFDirectory.createFromMetadata(metadata);
                    for (TIFFField f : param.getExtraFields()) dir.addTIFFField(f.field);
                    metadata = dir.getAsMetadata();
                }
                writer.write(null, new IIOImage(image, null, metadata), writeParam);
            } finally {
                writer.dispose();
            }
        };
    }

    /** The JDK writer's name for a TIFF Compression tag value; null for none. */
    private static String compressionName(int compression) throws IOException {
        switch (compression) {
            case BaselineTIFFTagSet.COMPRESSION_NONE: return null;
            case BaselineTIFFTagSet.COMPRESSION_CCITT_RLE: return "CCITT RLE";
            case BaselineTIFFTagSet.COMPRESSION_CCITT_T_4: return "CCITT T.4";
            case BaselineTIFFTagSet.COMPRESSION_CCITT_T_6: return "CCITT T.6";
            case BaselineTIFFTagSet.COMPRESSION_LZW: return "LZW";
            case BaselineTIFFTagSet.COMPRESSION_JPEG: return "JPEG";
            case BaselineTIFFTagSet.COMPRESSION_ZLIB: return "ZLib";
            case BaselineTIFFTagSet.COMPRESSION_PACKBITS: return "PackBits";
            case BaselineTIFFTagSet.COMPRESSION_DEFLATE: return "Deflate";
            default: throw new IOException("Unknown TIFF compression " + compression);
        }
    }
}
