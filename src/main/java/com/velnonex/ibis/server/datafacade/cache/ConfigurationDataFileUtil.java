package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.licensing.LicenseFileNotFoundException;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Utilities class to generate configuration file path and read file.
 */
public class ConfigurationDataFileUtil {
	private static final IBISTracer Tracer = IBISTracer.getTracer(ConfigurationDataFileUtil.class);

	/**
	 * Backup suffix stripped from application profile paths.
	 */
	private static final String FILE_EXTENSION_BAK = ".bak";
	// static space for license name
	public static final String LICENSE_XML_FILE_NAME = "license.xml";
	/**
	 * Resolves to "license.xml.imported".
	 */
	public static final String LICENSE_XML_BAK_FILE_NAME = LICENSE_XML_FILE_NAME + ".imported";
	public static final String TOOL_PROFILES_FILENAME = "tool_profiles.xml";
	public static final String IBIS_DEPLOY_XML_FILENAME = "ibis_deploy.xml";

	/**
	 * Return configuration file content as root element.
	 *
	 * @param configurationFileName
	 *            The configuration file name to read
	 * @return the Root element, null otherwise if not exist file or not read
	 */	
	public static Element getConfigurationFileContentAsElement(String configurationFileName) {
		// Returns null for a missing file, a parse error or a null document; it never throws.
		File configFile = new File(configurationFileName);
		if (!configFile.exists()) {
			return null;
		}
		Document doc = null;
		try {
			doc = XmlUtil.getDocumentThrowing(configFile);
		} catch (Exception ex) {
			Tracer.error("getConfigurationFileContentAsElement: error parsing configFile", ex);
			return null;
		}
		if (doc == null) {
			return null;
		}
		return doc.getRootElement();
	}
	
	/**
	 * @return ibis_config.xml file name used on the local fs
	 */
	public static String getConfigurationFileName() {
		// Example: conf directory "/opt/conf" gives "/opt/conf/ibis_config.xml". The same pattern
		// applies to the other name getters.
		return IBISController.getIBISConfDirectory() + File.separator + "ibis_config.xml";
	}

	/**
	 * @return plugin.xml file name used on the local fs
	 */
	public static String getPluginXmlFileName() {
		return IBISController.getIBISConfDirectory() + File.separator + "plugin.xml";
	}

	/**
	 * @return profile.xml file name used on the local fs
	 */
	public static String getProfileXMLFileName() {
		return IBISController.getIBISConfDirectory() + File.separator + "profile.xml";
	}
	
	/**
	 * @return tool_profiles.xml file name used on the local fs
	 */
	public static String getToolProfileFileName() {
		return IBISController.getIBISConfDirectory() + File.separator + TOOL_PROFILES_FILENAME;
	}
	
	/**
	 * @return ibis_deploy.xml file name used on the local fs
	 */
	public static String getIBISDeployXMLFileName() {
		return IBISController.getIBISConfDirectory() + File.separator + IBIS_DEPLOY_XML_FILENAME;
	}

	/**
	 * @return partnermanagement_config.xml file name used on the local fs
	 */
	public static String getPartnermanagementConfigXMLFileName() {
		return IBISController.getIBISConfDirectory() + File.separator + "partnermanagement_config.xml";
	}
	
	/**
	 * @return systemdiagram_config.xml file name used on the local fs
	 */
	public static String getSystemDiagramConfigXMLFileName() {
		return IBISController.getIBISConfDirectory() + File.separator + "systemdiagram_config.xml";
	}

	/**
	 * Get list of application profile file names.
	 * 
	 * @return unsorted list of file names, empty list if no files.
	 */
	public static List<String> getApplicationProfileFilePathList() {
		File appDir = new File(IBISController.getIBISConfDirectory() + File.separator + "app");
		if (appDir.exists() && appDir.isDirectory()) {
			// Only readable regular files are accepted, so subdirectories are skipped. listFiles
			// returns null on an I/O error.
			File[] fileList = appDir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File path) {
					return (path.isFile() && path.canRead());
				}
			});
			if (fileList != null && fileList.length > 0) {
				List<String> fileNameList = new Vector<String>(fileList.length);
				for (File file : fileList) {
					final String fileName = file.getAbsolutePath();
					// Example: "/opt/conf/app/a.xml.bak" becomes "/opt/conf/app/a.xml". A file and
					// its ".bak" copy both yield that same path.
					if (fileName.endsWith(FILE_EXTENSION_BAK)) {
						fileNameList.add(fileName.substring(0, fileName.length() - FILE_EXTENSION_BAK.length()));
					} else {
						fileNameList.add(fileName);
					}
				}
				return fileNameList;
			}
		}
		// Returns an empty mutable list when the directory is missing, is not a directory, or
		// holds no accepted file.
		return new ArrayList<String>(0);
	}
	
	/**
	 * reads the license file from the filesystem
	 * 
	 * @return the {@link InputStream} of the license file
	 * @throws LicenseFileNotFoundException
	 *             if there is no such file or it cannot be opened
	 */
	public static InputStream readLicenseDataFromFilesystem(String licenseFileName) throws VelnonexException {
		// use license file from within configuration folder
		File licenseFile = new File(IBISController.getIBISConfDirectory(), licenseFileName);
		
		if (Tracer.isDebugEnabled()) {
		    Tracer.debug("License path: " + licenseFile.getAbsolutePath());
		}
		// isFile is false both for a missing path and for a directory.
		if (!licenseFile.isFile()) {
			throw new LicenseFileNotFoundException("NoLicenseFile", IBISController.getIBISConfDirectory()); //$NON-NLS-1$
		}
		try {
			// The caller owns and must close the returned stream. Any open failure is traced and
			// rethrown as LicenseFileNotFoundException.
			return new FileInputStream(new File(IBISController.getIBISConfDirectory(),
					licenseFileName));
		} catch (Exception ex) {
			Tracer.warn(ex);
			throw new LicenseFileNotFoundException("NoLicenseFile", IBISController.getIBISConfDirectory()); //$NON-NLS-1$
		}
	}

	/**
	 * Rename license.xml file from within the configuration to disabled file.
	 * 
	 * @throws VelnonexException
	 */
	public static void renameLicenseFile() throws VelnonexException {
		// use license.xml file from within configuration folder
		File licenseFile = new File(IBISController.getIBISConfDirectory(),
				LICENSE_XML_FILE_NAME);
		File licenseBakFile = new File(IBISController.getIBISConfDirectory(),
				LICENSE_XML_BAK_FILE_NAME);

		if (Tracer.isDebugEnabled()) {
		    Tracer.debug("License path: " + licenseFile.getAbsolutePath());
		}
		// Throws plain VelnonexException here, not LicenseFileNotFoundException.
		if (!licenseFile.isFile()) {
			throw new VelnonexException("NoLicenseFile", IBISController.getIBISConfDirectory()); //$NON-NLS-1$
		}
		try {
			// REPLACE_EXISTING overwrites an earlier license.xml.imported. The source file is gone
			// afterwards.
			Files.move(licenseFile.toPath(), licenseBakFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new VelnonexException("FailedRenameLicenseFileToBak", e);
		}
	}
}
