package com.sun.media.jai.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** A page written by the TIFF encoder stand-in reads back with the same pixels and the resolution fields given. */
class ImageCodecTest {

    @Test
    void encodedPageDecodesToSamePixelsAndFields() throws Exception {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 6; y++) image.setRGB(x, y, (x * 30) << 16 | (y * 40) << 8 | 7);
        TIFFEncodeParam param = new TIFFEncodeParam();
        param.setCompression(5); // LZW
        param.setExtraFields(new TIFFField[] {
                new TIFFField(282, TIFFField.TIFF_RATIONAL, 1, new long[][] {{300, 1}}),
                new TIFFField(283, TIFFField.TIFF_RATIONAL, 1, new long[][] {{200, 1}}),
                new TIFFField(296, TIFFField.TIFF_SHORT, 1, new char[] {2})});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageCodec.createImageEncoder("tiff", out, param).encode(image);

        File file = File.createTempFile("codec", ".tif");
        file.deleteOnExit();
        Files.write(file.toPath(), out.toByteArray());
        try (SeekableStream stream = new FileSeekableStream(file)) {
            ImageDecoder decoder = ImageCodec.createImageDecoder("tiff", stream, new TIFFDecodeParam());
            assertEquals(1, decoder.getNumPages());
            RenderedImage page = decoder.decodeAsRenderedImage(0);
            BufferedImage read = (BufferedImage) page;
            for (int x = 0; x < 8; x++) for (int y = 0; y < 6; y++) assertEquals(image.getRGB(x, y), read.getRGB(x, y));
            TIFFDirectory dir = (TIFFDirectory) page.getProperty("tiff_directory");
            assertTrue(dir.isTagPresent(282));
            assertArrayEquals(new long[] {300, 1}, dir.getField(282).getAsRational(0));
            assertArrayEquals(new long[] {200, 1}, dir.getField(283).getAsRational(0));
            assertEquals(2, dir.getField(296).getAsChars()[0]);
        }
    }
}
