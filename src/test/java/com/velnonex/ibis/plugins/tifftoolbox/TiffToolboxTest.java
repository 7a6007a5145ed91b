/*
 * Checks that TiffToolbox splits a multi-page TIFF in a directory into one file per page, renames
 * the original, and reports a missing path with an error key. The test writes a two-page TIFF with
 * ImageIO's TIFF writer and marks each page with one white pixel at a different x position. It
 * then runs the plugin on the directory and reads every page file back, checking its pixels and
 * resolution tags.
 */
package com.velnonex.ibis.plugins.tifftoolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TiffToolboxTest {

    /**
     * The same configuration serves both the directory run and the missing-file run; only
     * DIRECTORY_OR_FILE differs.
     */
    private static void run(String directoryOrFile) throws Exception {
        IBISPropertyHandler ph = new IBISPropertyHandler();
        ph.setProperty(TiffToolboxOptions.DIRECTORY_OR_FILE, directoryOrFile);
        ph.setProperty(TiffToolboxOptions.ORIGINAL_FILES_ACTION, TiffToolboxOptions.RENAME_ACTION);
        ph.setProperty(TiffToolboxOptions.COMPRESSION_METHOD, "1");
        EngineRun.run(TiffToolbox.class, ph, new byte[0]);
    }

    /** A two-page TIFF in a folder is split into a file a page, each with its page and the resolution; the original is renamed. */
    @Test
    void splitsMultiPageTiffIntoPages(@TempDir Path dir) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(dir.resolve("scan.tif").toFile())) {
            writer.setOutput(out);
            // prepareWriteSequence and writeToSequence put both images into one file as separate
            // pages.
            writer.prepareWriteSequence(null);
            for (int page = 0; page < 2; page++) {
                BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_GRAY);
                // Page 0 gets value 255 at x=0 and page 1 gets 255 at x=1, so each output file can
                // be tied to its page.
                image.getRaster().setSample(page, 0, 0, 255);
                writer.writeToSequence(new IIOImage(image, null, null), null);
            }
            writer.endWriteSequence();
        }
        run(dir.toString());

        // RENAME_ACTION keeps the original under the same name with ".backup" appended.
        assertTrue(new File(dir.toFile(), "scan.tif.backup").exists());
        for (int page = 0; page < 2; page++) {
            // Page files are named after the original with "_P" and a three-digit, one-based
            // number: scan_P001.tif and scan_P002.tif.
            File pageFile = dir.resolve("scan_P00" + (page + 1) + ".tif").toFile();
            BufferedImage read = ImageIO.read(pageFile);
            assertEquals(255, read.getRaster().getSample(page, 0, 0));
            // The pixel marked on the other page must be 0, so two pages that were swapped or
            // duplicated would fail here.
            assertEquals(0, read.getRaster().getSample(1 - page, 0, 0));
            try (ImageInputStream in = ImageIO.createImageInputStream(pageFile)) {
                ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
                reader.setInput(in);
                // The page's metadata is turned into a TIFFDirectory so individual tags can be
                // looked up.
                TIFFDirectory fields = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
                assertTrue(fields.containsTIFFField(BaselineTIFFTagSet.TAG_X_RESOLUTION) && fields.containsTIFFField(BaselineTIFFTagSet.TAG_Y_RESOLUTION), pageFile.toString());
            }
        }
        VelnonexException e = assertThrows(VelnonexException.class, () -> run(dir.resolve("missing.tif").toString()));
        // The failure is identified by its error key, not by message text.
        assertEquals("tifftoolbox.error.couldNotFind", e.getErrorKey());
    }
}
