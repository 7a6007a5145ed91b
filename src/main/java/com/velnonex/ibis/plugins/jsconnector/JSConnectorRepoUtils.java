/*
 * Turns a repository archive into a module setting: it downloads the archive, writes it to a local
 * file and imports that file under /Root/<targetDirectory>. It then points the module properties
 * at the new repository path and switches them to repository mode. It also looks up a module's
 * mapped archive and shows a message in the workflow top bar when the lookup fails. One shared
 * instance serves all callers and holds no state between calls.
 */
package com.velnonex.ibis.plugins.jsconnector;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.RepositoryFileImporter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class JSConnectorRepoUtils {

	private static IBISTracer Tracer = IBISTracer.getTracer(JSConnectorRepoUtils.class);
	/**
	 * Created eagerly when the class loads.
	 */
	private static JSConnectorRepoUtils instance = new JSConnectorRepoUtils();

	/**
	 * Empty private default constructor to prevent instantiation.
	 */

	private JSConnectorRepoUtils() {
	}

	/**
	 * Method to retrieve the singular instance of this class.
	 * 
	 * @return the shared instance
	 */
	public static JSConnectorRepoUtils getInstance() {
		if (instance == null) {
			synchronized (instance) {
				if (instance == null) {
					instance = new JSConnectorRepoUtils();
				}
			}
		}
		return instance;
	}



	/**
	 * Downloads the archive, writes it to a local file named after the text after the last
	 * '/', then imports that file. If there is no separator, the whole path is used as
	 * the name. The import is skipped when writing fails.
	 */
	public void updateRepositoryJSArchive(String repoPath, ModulePropertyHandler prop, String targetDirectory) throws VelnonexException, IOException {
		RepositoryClient repoClient = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
				CurrentUser.getUsedAdditionalUserGroup());

		byte[] bytesJSArchive = repoClient.downloadData(repoPath);
		// A relative name, so the file is written in the process's working directory.
		String fileName = repoPath.substring(repoPath.lastIndexOf('/')+1);
		if (writeBytesToFile(bytesJSArchive, fileName) == true){
			uploadFileInrepository(fileName, targetDirectory, prop);
		}
		
	}


	/**
	 * With fileName "app.war" and targetDirectory "JS", REPO_PATH becomes "/Root/JS/app.war". Both
	 * paths are set before the import, so they change even if it fails; only the mode switch and
	 * the save depend on success.
	 */
	public void uploadFileInrepository(String fileName, String targetDirectory, ModulePropertyHandler moduleProperty) {
		String archivePath = fileName;
		File file = new File(archivePath);

		RepositoryFileImporter importer = new RepositoryFileImporter(file, "/Root/" + targetDirectory);

		String filePath = "/Root/" + targetDirectory + "/" + file.getName();
		moduleProperty.setProperty(JSConnectorPropertyPanel.Options.REPO_PATH, filePath);
		moduleProperty.setProperty(JSConnectorPropertyPanel.Options.ARCHIVE_PATH, "");
		
		try {
			importer.doImport();
			moduleProperty.setProperty(JSConnectorPropertyPanel.Options.FILE_SELECT_FROM, "RepoRadioButton");
			moduleProperty.save(moduleProperty.getFile());
		} catch (VelnonexException e) {
			Tracer.error("Failed to write repository file: ", e);
		}
	}


	private boolean writeBytesToFile(byte[] bytesFile, String fileName) {
		// Returns true only when the write and the close both finish; any IO error is printed to
		// standard output and gives false.
		boolean writeDone = false;

		FileOutputStream fileOuputStream;
		try {
			fileOuputStream = new FileOutputStream(fileName);
			fileOuputStream.write(bytesFile);
			fileOuputStream.close();
			writeDone = true;
		} catch (FileNotFoundException ex) {
			System.out.println("FileNotFoundException : " + ex);
		} catch (IOException ioe) {
			System.out.println("IOException : " + ioe);
		}

		return writeDone;
	}



	public void updateTopBarPanelJSConnector(String moduleName) {
		String warFileName = null;
		// Reads the module's REPO_PATH; if the repository lookup throws, the top bar shows a
		// message instead of an error.
		warFileName = ServerModules.getInstance().getModulePropertyHandler(new ModuleKey(moduleName, null)).getProperty(JSConnectorPropertyPanel.Options.REPO_PATH);
		try {
			GenericRepositoryAccess.getInstance(CurrentUser.getName()).getRepositoryObjectByPath(warFileName, null);
		} catch (VelnonexException e) {
			Tracer.error("War file " + warFileName + " not present in repository!" + e);
			setTopBarInformation(warFileName);
		}

	}

	private void setTopBarInformation(String warFileName) {
		String protocol = "inubitrepository://";
		String infoText = "";
		// The protocol prefix is joined to the stored path to form the location shown in the
		// message.
		infoText = BasePanel.getLangString("MappedWarFileDoesNotExistInRepository", protocol + warFileName);
		BasePanel.getWorkflowPanel().getWorkflowTopBarPanel().setInformation(infoText);
	}
}
