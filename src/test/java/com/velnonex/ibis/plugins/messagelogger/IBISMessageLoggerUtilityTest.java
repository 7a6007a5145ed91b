/*
 * Checks that the message logger module fails when its input stream throws part way through
 * reading, rather than passing on a cut message.
 */
package com.velnonex.ibis.plugins.messagelogger;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class IBISMessageLoggerUtilityTest {

	/** A message whose reading breaks off fails the module instead of passing on a cut message. */
	@Test
	void failsWhenTheInputBreaksOff() {
		InputStream breaksOff = new InputStream() {
			private int read;

			@Override
			public int read() throws IOException {
				// Returns five x bytes, then throws on the sixth read as a reset connection would.
				if (read++ < 5) {
					return 'x';
				}
				throw new IOException("connection reset");
			}
		};
		// Properties come from an empty handler, and any exception type satisfies the assertion.
		assertThrows(Exception.class, () -> EngineRun.run(IBISMessageLoggerUtility.class, new InputStream[] { breaksOff },
				EngineRun.propertyStreams(new IBISPropertyHandler(), null, null)));
	}
}
