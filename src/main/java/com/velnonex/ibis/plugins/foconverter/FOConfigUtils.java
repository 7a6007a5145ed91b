package com.velnonex.ibis.plugins.foconverter;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.repository.RepositoryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;

public class FOConfigUtils {
	public static final String DEFAULT_CONFIGFILE_PATH = "inubitrepository:///Global/System/Mapping Templates/FO Converter/fop.xconf";

	/**
	 * Copies the repository's default FOP configuration into the IBIS temp directory so that FOP
	 * can read it as a plain file. Every call writes its own uniquely named copy there, which the
	 * caller deletes once FOP has read it.
	 */
	public static File getDefaultConfigFile() throws IOException {
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		File configFile;
		try {
            String repoPath = RepositoryUtils
                 .getRepositoryFilePath(DEFAULT_CONFIGFILE_PATH);
			  // get the default configuration file
			  inputStream = GenericRepositoryAccess.getInstance().getInputStream(repoPath, null);
			  Path ibisFopTmpFile = Files.createTempFile(
					  Paths.get(IBISController.getIBISTempDirectory()), "fop", ".xconf");
			  configFile = ibisFopTmpFile.toFile();
			  outputStream = new FileOutputStream(configFile);
			  IOUtils.copy(inputStream, outputStream);
	    } finally {
			// The input stream is closed before the output stream. Either stream may still be null
			// if an earlier step threw.
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
	    }

		return configFile;
	}

	/**
	 * Only builds a path inside the IBIS temp directory. No file is created here.
	 */
	static Path getFopTmpFile(String file) {
		return Paths.get(IBISController.getIBISTempDirectory(), file);
	}

}
