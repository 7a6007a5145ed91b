/*
 * Checks that the encoder plugin, run through the engine with a Type and a Style, turns UTF-8 text
 * with umlauts and a newline into the expected Base64 text, and that a decode run with the same
 * Style restores the original bytes exactly.
 */
package com.velnonex.ibis.plugins.encoder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class IBISEncoderTest {

	private static byte[] run(String type, String style, byte[] input) throws Exception {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("Type", type);
		ph.setProperty("Style", style);
		return EngineRun.run(IBISEncoder.class, ph, input).output.toByteArray();
	}

	@Test
	void base64EncodeIsUndoneByDecode() throws Exception {
		byte[] data = "Hallo Welt äöü\n".getBytes(StandardCharsets.UTF_8);
		byte[] encoded = run("encode", "base64", data);
		// trim lets the check ignore whitespace the encoder may put around its output, such as a
		// trailing line break.
		assertEquals("SGFsbG8gV2VsdCDDpMO2w7wK", new String(encoded, StandardCharsets.US_ASCII).trim());
		assertEquals(new String(data, StandardCharsets.UTF_8), new String(run("decode", "base64", encoded), StandardCharsets.UTF_8));
	}
}
