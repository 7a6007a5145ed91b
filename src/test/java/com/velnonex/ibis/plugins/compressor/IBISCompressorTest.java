/*
 * Runs the compressor plugin in memory through two helpers that set the action, the archive style
 * and the entry name data.txt, and return the output bytes. The short helper uses ZIP. Round trip
 * tests pack and unpack with ZIP and with 7z, and check the leading signature bytes of the packed
 * form. Two further tests expect damaged or cut 7z input to fail with the key InternalPluginError,
 * and a stored archive with a subdirectory to be listed as XML with each file's size.
 */
package com.velnonex.ibis.plugins.compressor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class IBISCompressorTest {

	private static byte[] run(byte[] input, String action) throws Exception {
		return run(input, action, IBISCompressor.STYLE_ZIP);
	}

	private static byte[] run(byte[] input, String action, String style) throws Exception {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty(IBISCompressor.Options.ACTION, action);
		ph.setProperty(IBISCompressor.Options.STYLE, style);
		ph.setProperty(IBISCompressor.Options.FILENAME, "data.txt");
		return EngineRun.run(IBISCompressor.class, ph, input).output.toByteArray();
	}

	@Test
	void zipThenUnzipGivesTheInputBack() throws Exception {
		byte[] data = "Hello compressor, hello compressor, hello compressor".getBytes(StandardCharsets.UTF_8);
		byte[] zipped = run(data, IBISCompressor.ACTION_COMPRESS);
		// Every ZIP archive starts with the local file header signature, whose first two bytes are
		// P and K.
		assertEquals('P', zipped[0]);
		assertEquals('K', zipped[1]);
		assertArrayEquals(data, run(zipped, IBISCompressor.ACTION_DECOMPRESS));
	}

	@Test
	void sevenZipThenUnpackGivesTheInputBack() throws Exception {
		byte[] data = "Hello 7-Zip, hello 7-Zip".getBytes(StandardCharsets.UTF_8);
		byte[] packed = run(data, IBISCompressor.ACTION_COMPRESS, IBISCompressor.STYLE_7ZIP);
		// A 7z archive starts with the characters 7 and z.
		assertEquals('7', packed[0]);
		assertEquals('z', packed[1]);
		assertArrayEquals(data, run(packed, IBISCompressor.ACTION_DECOMPRESS, IBISCompressor.STYLE_7ZIP));
	}

	@Test
	void aDamaged7zArchiveEndsInAnErrorInsteadOfWrongData() throws Exception {
		StringBuilder text = new StringBuilder();
		// A fixed seed makes the input, and so the packed archive, the same in every run, so the
		// flipped byte always lands in the same place.
		java.util.Random random = new java.util.Random(7);
		for (int i = 0; i < 500; i++) {
			// 500 random integers written in hex give up to 4000 characters of text that has
			// little repetition.
			text.append(Integer.toHexString(random.nextInt()));
		}
		byte[] packed = run(text.toString().getBytes(StandardCharsets.UTF_8), IBISCompressor.ACTION_COMPRESS, IBISCompressor.STYLE_7ZIP);
		packed[40] ^= 0x55; // a byte of the packed data, behind the 32-byte signature header
		VelnonexException e = assertThrows(VelnonexException.class,
				() -> run(packed, IBISCompressor.ACTION_DECOMPRESS, IBISCompressor.STYLE_7ZIP));
		assertEquals("InternalPluginError", e.getErrorKey());
	}

	@Test
	void listsTheContentOfAnArchiveMadeBy7z() throws Exception {
		// made by `7z a two-files.7z one.txt d/two.txt`: LZMA2 data and an LZMA-packed header
		byte[] archive;
		try (InputStream in = IBISCompressorTest.class.getResourceAsStream("two-files.7z")) {
			archive = in.readAllBytes();
		}
		Document listing = DocumentHelper.parseText(new String(
				run(archive, IBISCompressor.ACTION_LIST_CONTENT, IBISCompressor.STYLE_7ZIP), StandardCharsets.UTF_8));
		// Sizes are in bytes: one.txt holds 10 and two.txt holds 17. two.txt is listed under a
		// Directory element for d/.
		assertEquals("10", listing.valueOf("/IBISDirectory/File[@path='one.txt']/@size"));
		assertEquals("17", listing.valueOf("/IBISDirectory/Directory[@path='d/']/File[@name='two.txt']/@size"));
		// a cut archive ends in the plugin's own error
		VelnonexException e = assertThrows(VelnonexException.class,
				() -> run(Arrays.copyOf(archive, 100), IBISCompressor.ACTION_LIST_CONTENT, IBISCompressor.STYLE_7ZIP));
		assertEquals("InternalPluginError", e.getErrorKey());
	}
}
