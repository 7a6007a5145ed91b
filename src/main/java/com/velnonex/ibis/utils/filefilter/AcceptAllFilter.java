/*
 * Directory-stream filter that admits every path, used through the stateless FILTER singleton
 * because its constructor is private.
 */
package com.velnonex.ibis.utils.filefilter;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

public class AcceptAllFilter implements DirectoryStream.Filter<Path> {

	public static final AcceptAllFilter FILTER = new AcceptAllFilter();

	private AcceptAllFilter() {}
	
	@Override
	public boolean accept(Path path) throws IOException {
		return true;
	}

}
