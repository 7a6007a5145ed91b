/*
 * Stores connection configuration text in the configuration facade, either passed in directly or
 * read from a file.
 */
package com.velnonex.ibis.server.backup.config;

import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class ConnectionConfigMigrationHelper {

	public void setConnectionConfiguration(DataFacade dataFacade, String content) {
		ConfigurationDataFacade cdf = dataFacade.getConfigurationDataFacade();
		cdf.setConnectionConfiguration(content);
	}

	public void setConnectionConfigurationFromFile(DataFacade dataFacade, String filePath) throws IOException {
		// The \\Z delimiter makes next() return the whole file as one token, read in the platform
		// default charset; an empty file makes next() throw NoSuchElementException.
		try (Scanner scanner = new Scanner(new File(filePath)).useDelimiter("\\Z")) {
			String content = scanner.next();
			setConnectionConfiguration(dataFacade, content);
		}
	}
}
