/*
 * Exercises the file connector in its writing and reading roles on temporary folders. One run
 * writes a message to a named file, and a later run reads it back through a wildcard and reports
 * the matched name in the run's variables. Reading with deletion takes one matching file per run
 * in number order. A recursive folder read over two subfolders with a 1KB size limit is expected
 * to report a ReadFileSize of 1.
 */
package com.velnonex.ibis.plugins.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileConnectorTest {

	private static EngineRun run(IBISPropertyHandler ph, String input) throws Exception {
		return EngineRun.run(FileConnector.class, ph, input.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void writesThenReadsAFile(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("out.txt");
		IBISPropertyHandler write = new IBISPropertyHandler();
		write.setProperty("OutputConnector", true);
		write.setProperty("FileName", file.toString());
		run(write, "line one\nline two");
		assertEquals("line one\nline two", Files.readString(file));

		IBISPropertyHandler read = new IBISPropertyHandler();
		read.setProperty("InputConnector", true);
		// The wildcard can only match out.txt, the single file in the fresh folder, so the read is
		// deterministic.
		read.setProperty("FileName", dir.resolve("*.txt").toString());
		EngineRun r = run(read, "");
		assertEquals("line one\nline two", r.text());
		assertEquals("out.txt", r.variables().getProperty("ReadFileName"));
	}

	@Test
	void readsFilesMatchingAPatternInNumberOrder(@TempDir Path dir) throws Exception {
		// A plain name sort would put in10 before in2, because '1' sorts before '2'; the expected
		// order is in2 first, then in10.
		Files.writeString(dir.resolve("in10.txt"), "ten");
		Files.writeString(dir.resolve("in2.txt"), "two");
		IBISPropertyHandler read = new IBISPropertyHandler();
		read.setProperty("InputConnector", true);
		read.setProperty("FileName", dir.resolve("in*.txt").toString());
		// Each file is deleted after it is read, so a second run with the same properties finds
		// only the next file.
		read.setProperty("DeleteFile", true);
		assertEquals("two", run(read, "").text());
		assertEquals("ten", run(read, "").text());
	}

	@Test
	void theSizeLimitOfAFolderCountsTheFilesOfEachSubfolder(@TempDir Path dir) throws Exception {
		for (String sub : new String[] { "a", "b" }) {
			Files.createDirectories(dir.resolve(sub));
			// Each subfolder holds 600 bytes: either one alone stays under 1KB, but the two
			// together (1200) exceed it.
			Files.write(dir.resolve(sub).resolve("data.txt"), new byte[600]);
		}
		IBISPropertyHandler read = new IBISPropertyHandler();
		read.setProperty("InputConnector", true);
		read.setProperty("DirectoryMode", true);
		read.setProperty("FileName", dir.resolve("*.txt").toString());
		read.setProperty("OutputStyle", "XML");
		read.setProperty("DirectoriesInclusive", true);
		read.setProperty("DirectoriesRecursive", true);
		read.setProperty("DirectorySizeLimit", true);
		read.setProperty("DirectorySizeLimitvalue", "1KB");
		assertEquals("1", run(read, "").variables().getProperty("ReadFileSize"));
	}
}
