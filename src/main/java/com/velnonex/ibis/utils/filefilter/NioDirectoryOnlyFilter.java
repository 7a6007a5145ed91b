/*
 * NIO directory-stream filter that keeps only directories, following symbolic links as
 * Files.isDirectory does by default; FILTER is the only instance.
 */
package com.velnonex.ibis.utils.filefilter;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class NioDirectoryOnlyFilter implements DirectoryStream.Filter<Path> {

	public static final NioDirectoryOnlyFilter FILTER = new NioDirectoryOnlyFilter();

	private NioDirectoryOnlyFilter() {}

	@Override
	public boolean accept(Path file) throws IOException {
		return Files.isDirectory(file);
	}

}
