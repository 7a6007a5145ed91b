package com.velnonex.ibis.plugins.compressor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class IBISCompressorTest {

	/** Runs the plugin as the engine does: created by class name, three streams per array. */
	private static byte[] run(byte[] input, String action) throws Exception {
		return run(input, action, IBISCompressor.STYLE_ZIP);
	}

	private static byte[] run(byte[] input, String action, String style) throws Exception {
		I_IBISPluginInterface plugin = (I_IBISPluginInterface) Class.forName(IBISCompressor.class.getName())
				.getDeclaredConstructor().newInstance();
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty(IBISCompressor.Options.ACTION, action);
		ph.setProperty(IBISCompressor.Options.STYLE, style);
		ph.setProperty(IBISCompressor.Options.FILENAME, "data.txt");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		plugin.execute(
				new InputStream[] { new ByteArrayInputStream(input), new ByteArrayInputStream(new byte[0]),
						new ByteArrayInputStream(new byte[0]) },
				new InputStream[] { ph.getInputStream(), new IBISPropertyHandler().getInputStream(), null },
				new OutputStream[] { out, OutputStream.nullOutputStream(), OutputStream.nullOutputStream() },
				new OutputStream[] { OutputStream.nullOutputStream(), new ByteArrayOutputStream(),
						OutputStream.nullOutputStream() });
		return out.toByteArray();
	}

	@Test
	void zipThenUnzipGivesTheInputBack() throws Exception {
		byte[] data = "Hello compressor, hello compressor, hello compressor".getBytes(StandardCharsets.UTF_8);
		byte[] zipped = run(data, IBISCompressor.ACTION_COMPRESS);
		assertEquals('P', zipped[0]);
		assertEquals('K', zipped[1]);
		assertArrayEquals(data, run(zipped, IBISCompressor.ACTION_DECOMPRESS));
	}

	@Test
	void sevenZipThenUnpackGivesTheInputBack() throws Exception {
		byte[] data = "Hello 7-Zip, hello 7-Zip".getBytes(StandardCharsets.UTF_8);
		byte[] packed = run(data, IBISCompressor.ACTION_COMPRESS, IBISCompressor.STYLE_7ZIP);
		assertEquals('7', packed[0]);
		assertEquals('z', packed[1]);
		assertArrayEquals(data, run(packed, IBISCompressor.ACTION_DECOMPRESS, IBISCompressor.STYLE_7ZIP));
	}
}
