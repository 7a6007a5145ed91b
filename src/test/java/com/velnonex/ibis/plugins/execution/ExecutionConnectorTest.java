/*
 * Runs the execution connector against a real /bin/sh, so these tests need a POSIX shell. A
 * temporary folder is set as the engine root before any test and unset after all of them. The
 * tests check that configured environment variables reach the child process, that an XPath
 * placeholder and an input-file placeholder in the parameters both draw on the incoming message,
 * and that an empty command is refused.
 */
package com.velnonex.ibis.plugins.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExecutionConnectorTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void setRoot() {
		IBISController.setIBISRootDirectory(root.toString());
	}

	@AfterAll
	static void unsetRoot() {
		IBISController.unsetIBISRootDirectory();
	}

	@Test
	void theProgramSeesTheEnvironmentOfItsModule() throws Exception {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("Command", "/bin/sh");
		// The quoted part stays one argument for -c, so the shell itself expands the two variables
		// into "hi you".
		ph.setProperty("Parameters", "-c \"echo $GREETING $NAME\"");
		ph.setProperty("Environment", "GREETING=hi\nNAME=you");
		ph.setProperty("EnvVarEncoding", "newline");
		ph.setProperty("UseOutputStream", true);
		assertEquals("hi you\n", EngineRun.run(ExecutionConnector.class, ph, new byte[0]).text());

		// The same properties are reused with only the command blanked, so the expected failure
		// can only come from the empty command.
		ph.setProperty("Command", "");
		assertThrows(VelnonexException.class, () -> EngineRun.run(ExecutionConnector.class, ph, new byte[0]));
	}

	@Test
	void anXPathAndTheInputFileBothReadTheMessage() throws Exception {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("Command", "/bin/sh");
		ph.setProperty("Parameters", "-c \"echo {XPath:/order/id}; cat {InputFile}\"");
		ph.setProperty("UseOutputStream", true);
		byte[] order = "<order><id>42</id></order>".getBytes(StandardCharsets.UTF_8);
		// echo ends 42 with a newline, while cat copies the message unchanged, so the expected
		// text has no trailing newline.
		assertEquals("42\n<order><id>42</id></order>", EngineRun.run(ExecutionConnector.class, ph, order).text());
	}
}
