/*
 * NIO directory-stream filter that keeps only regular files and skips directories and special
 * entries; symbolic links are followed, and FILTER is the only instance.
 */
package com.velnonex.ibis.utils.filefilter;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class NioFileOnlyFilter implements DirectoryStream.Filter<Path> {

	public static final NioFileOnlyFilter FILTER = new NioFileOnlyFilter();
	
	private NioFileOnlyFilter() {}
	
	@Override
	public boolean accept(Path file) throws IOException {
		return Files.isRegularFile(file);
	}

}
