package com.velnonex.ibis.plugins.encoder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.server.data.PluginExecutorData;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class IBISEncoderTest {

	private static InputStream props(IBISPropertyHandler ph) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ph.save(bos);
		return new ByteArrayInputStream(bos.toByteArray());
	}

	private static byte[] run(String type, String style, byte[] input) throws Exception {
		// The engine creates the plugin by class name (PluginExecutorData.getPluginObject).
		I_IBISPluginInterface plugin = (I_IBISPluginInterface) PluginExecutorData.getPluginObject(IBISEncoder.class.getName());
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("Type", type);
		ph.setProperty("Style", style);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		plugin.execute(new InputStream[] { new ByteArrayInputStream(input) },
				new InputStream[] { props(ph), props(new IBISPropertyHandler()) },
				new OutputStream[] { out }, new OutputStream[] { new ByteArrayOutputStream(), new ByteArrayOutputStream() });
		return out.toByteArray();
	}

	@Test
	void base64EncodeIsUndoneByDecode() throws Exception {
		byte[] data = "Hallo Welt äöü\n".getBytes(StandardCharsets.UTF_8);
		byte[] encoded = run("encode", "base64", data);
		assertEquals("SGFsbG8gV2VsdCDDpMO2w7wK", new String(encoded, StandardCharsets.US_ASCII).trim());
		assertEquals(new String(data, StandardCharsets.UTF_8), new String(run("decode", "base64", encoded), StandardCharsets.UTF_8));
	}
}
