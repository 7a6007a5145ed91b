package com.velnonex.ibis.plugins.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileConnectorTest {

	/** Runs the connector as the engine does: created by class name, three streams per array. */
	private static String run(IBISPropertyHandler ph, String input, OutputStream vars) throws Exception {
		I_IBISPluginInterface plugin = (I_IBISPluginInterface) Class.forName(FileConnector.class.getName())
				.getDeclaredConstructor().newInstance();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		plugin.execute(
				new InputStream[] { new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)),
						new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(new byte[0]) },
				new InputStream[] { ph.getInputStream(), new IBISPropertyHandler().getInputStream(), null },
				new OutputStream[] { out, OutputStream.nullOutputStream(), OutputStream.nullOutputStream() },
				new OutputStream[] { OutputStream.nullOutputStream(), vars, OutputStream.nullOutputStream() });
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void writesThenReadsAFile(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("out.txt");
		IBISPropertyHandler write = new IBISPropertyHandler();
		write.setProperty("OutputConnector", true);
		write.setProperty("FileName", file.toString());
		run(write, "line one\nline two", OutputStream.nullOutputStream());
		assertEquals("line one\nline two", Files.readString(file));

		IBISPropertyHandler read = new IBISPropertyHandler();
		read.setProperty("InputConnector", true);
		read.setProperty("FileName", dir.resolve("*.txt").toString());
		ByteArrayOutputStream vars = new ByteArrayOutputStream();
		assertEquals("line one\nline two", run(read, "", vars));
		assertEquals("out.txt",
				new IBISPropertyHandler(new ByteArrayInputStream(vars.toByteArray())).getProperty("ReadFileName"));
	}

	@Test
	void readsFilesMatchingAPatternInNumberOrder(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("in10.txt"), "ten");
		Files.writeString(dir.resolve("in2.txt"), "two");
		IBISPropertyHandler read = new IBISPropertyHandler();
		read.setProperty("InputConnector", true);
		read.setProperty("FileName", dir.resolve("in*.txt").toString());
		read.setProperty("DeleteFile", true);
		assertEquals("two", run(read, "", OutputStream.nullOutputStream()));
		assertEquals("ten", run(read, "", OutputStream.nullOutputStream()));
	}
}
