package com.velnonex.ibis.configuration.utils.fileviewer;

import java.io.IOException;

/**
 * Describes the data which is the basis of the FileViewer.
 *
 */
public interface I_FileViewerData {

	/**
	 * Initializes the data for the given file name.
	 */
	void initialize(String logFileName) throws IOException;
	
}
