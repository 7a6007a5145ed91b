/*
 * Opens a remote file browser for a connector module in the module wizard and writes the picked
 * folder and file back into the wizard. actionPerformed creates a fresh chooser on a URL built by
 * getConnectionUrl. That URL draws on the module's credentials (from a stored alias or the login
 * properties), its server name and a start folder. The approved selection is split into folder and
 * file name, which are written only into an FTPConnectorFilePanel. The chosen folder is kept in
 * the instance, so the next opening starts there.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.googlecode.vfsjfilechooser2.VFSJFileChooser;
import com.googlecode.vfsjfilechooser2.exception.FolderPathNotExistException;
import com.googlecode.vfsjfilechooser2.utils.VFSURIParser;
import com.googlecode.vfsjfilechooser2.utils.VFSUtils;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.ftp.ui.module.FTPConnectorFilePanel;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;

import org.apache.commons.vfs2.FileObject;

/**
 * The action to open the remote file chooser in the wizard.
 */
public class OpenRemoteFileChooserAction extends AbstractAction {

	/**
	 * The defaultSerialUID. 
	 */
	private static final long serialVersionUID = 1L;	
	/**
	 * Rebuilt on every invocation, so the connection URL reflects the current module properties.
	 */
	private VFSJFileChooser fileChooser;
	private ModuleEditorWizardBasePanel moduleWizard;
	private ModulePropertyHandler modulePropertyHandler;
	/**
	 * Last folder chosen through this action instance; while it is empty, the start folder is
	 * derived from the FileName property.
	 */
	private String current_folder_Path = "";
	private static final IBISTracer Tracer = IBISTracer.getTracer(OpenRemoteFileChooserAction.class);
	
	/**
	 * Do not use default constructor.
	 */
	@SuppressWarnings("unused")
	OpenRemoteFileChooserAction() {}
		
	/**
	 * Constructs a new instance of {@link OpenRemoteFileChooserAction}.
	 * @param moduleWizard the wizard panel the chooser result is written to
	 * @param modulePropertyHandler the properties of the edited module
	 */
	public OpenRemoteFileChooserAction(ModuleEditorWizardBasePanel moduleWizard, ModulePropertyHandler modulePropertyHandler) {

		this.moduleWizard = moduleWizard;
		this.modulePropertyHandler = modulePropertyHandler;							
	}

	public void actionPerformed(ActionEvent actionEvent) {
		Tracer.debug("actionPerformed()");
		/**
		 * Initialize the vfs-file-chooser with the connection url of the module.
		 */
		try {
			fileChooser = new VFSJFileChooser(getConnectionUrl());			
			/**
			 * Show hidden files.
			 */
			fileChooser.setFileHidingEnabled(false);
			/**
			 * Disable Multiselection-mode.
			 */
			fileChooser.setMultiSelectionEnabled(false);

			// Parsed with Boolean.parseBoolean, so a missing value or anything other than "true"
			// counts as false.
			boolean isInputConnector = Boolean.parseBoolean(modulePropertyHandler.getProperty("InputConnector"));
			boolean isOutputConnector = Boolean.parseBoolean(modulePropertyHandler.getProperty("OutputConnector"));

			if(moduleWizard instanceof FTPConnectorFilePanel){

				boolean isDirectoryMode = ((FTPConnectorFilePanel)moduleWizard).getrBtnFolderSelected();
				             
				// An input connector in file mode allows files only. An input connector in folder
				// mode, or any output connector, allows files and directories, since && binds
				// before ||. Any other combination, or a wizard of another type, keeps the
				// chooser's default mode.
				if(isInputConnector && isDirectoryMode != true){

					fileChooser.setFileSelectionMode(VFSJFileChooser.SELECTION_MODE.FILES_ONLY);

				}else if(isInputConnector && isDirectoryMode || isOutputConnector){

					fileChooser.setFileSelectionMode(VFSJFileChooser.SELECTION_MODE.FILES_AND_DIRECTORIES);

				}
			}               	
			
			
			/**
			 * Show the dialog and get it's answer.
			 */
			VFSJFileChooser.RETURN_TYPE answer = fileChooser.showOpenDialog(BasePanel.myIBISConfigurationSuite);
			// A cancel or error answer leaves the wizard fields and the remembered folder
			// unchanged.
			if (answer == VFSJFileChooser.RETURN_TYPE.APPROVE) {
				/**
				 * If selected get the selected file object.
				 */
				FileObject aFileObject = fileChooser.getSelectedFileObject();
				String safeName = VFSUtils.getFriendlyName(aFileObject.toString());
				Tracer.debug("safeName is " + safeName);
				// Only an FTPConnectorFilePanel has the folder and file fields to fill, so other
				// wizards get nothing written back.
				if(StringUtil.isSet(safeName) &&  moduleWizard instanceof FTPConnectorFilePanel){
					final VFSURIParser vfsuriParser = new VFSURIParser(safeName);
					final StringBuilder filePath = new StringBuilder(vfsuriParser.getPath());

					String fileName = "";

					String folderPath = null;

					// A folder gets a trailing slash and an empty file name. A file is split after
					// its last '/', e.g. "/in/data.csv" gives folder "/in/" and file "data.csv".
					// Any other object type keeps only the folder part.
					if(aFileObject.isFolder()){

						folderPath = filePath.toString() + "/";

					} else if(aFileObject.isFile()){
						int fileNameIndex = filePath.lastIndexOf("/") + 1;
						fileName = filePath.substring(fileNameIndex);

						folderPath = filePath.substring(0,fileNameIndex);
					}
					else{
						int fileNameIndex = filePath.lastIndexOf("/") + 1;
						folderPath = filePath.substring(0,fileNameIndex);
					}

					// Remembered so that the next opening of the chooser starts in this folder.
					current_folder_Path = folderPath;

					//set folderName and fileName 
					((FTPConnectorFilePanel)moduleWizard).getTxtFolderName().setText(folderPath);
					((FTPConnectorFilePanel)moduleWizard).getTxtFileName().setText(fileName);
				}
			}
		} catch (FolderPathNotExistException unknownFolderName) {
			// A start folder that does not exist gets a localized message, while any other failure
			// shows the exception's own message; both are parented on the wizard.
			IBISMessage.getInstance().showError(moduleWizard, BasePanel.getLangString("DirectoryNotExist"));
			Tracer.debug(unknownFolderName.getMessage());
		} catch (Exception e) {
			IBISMessage.getInstance().showError(moduleWizard, e.getMessage());
			Tracer.debug(e.getMessage());
		}
	}

	/**
	 * Builds the connection url from the module properties (alias or login data, server name and
	 * the last chosen folder or the folder of the configured file name).
	 * @return The connection url.
	 */
	private String getConnectionUrl() {
		// Credentials stay empty strings if the alias lookup fails with a VelnonexException, which
		// is only logged.
		String username = "";
		String password = "";

		int iterator = 0;			
		try {
			if(modulePropertyHandler.getBoolProperty("IsAliasSelected") && StringUtil.isSet(modulePropertyHandler.getProperty("Alias"))){

				String alias = modulePropertyHandler.getProperty("Alias", "");

				final I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();         
				// The for-each gives no index, so iterator counts positions to fetch the matching
				// entry. There is no break, so when several entries contain the alias value, the
				// last one supplies the credentials.
				final Vector objectList = client.getObjectList(CurrentUser.getName(), "" , "alias");
				if(StringUtil.isSet(modulePropertyHandler.getProperty("IsAliasSelected"))){
					for(Object obj : objectList){
						if(obj.toString().contains("<Value>"+alias+"</Value>")){

							final PasswordManagerData pwdPasswordData = PasswordManagerData.createFromXMLString((String) objectList.get(iterator));
							final String encryptedPwd = pwdPasswordData.getPassword();
							username = pwdPasswordData.getUserName();    
							// The stored alias password is deciphered through PropertyHelper
							// before it goes into the URL.
							password = PropertyHelper.decipherPassword(encryptedPwd);

						}
						iterator += 1;

					}
				}
			} else {
				username = modulePropertyHandler.getProperty("Login");
				password = modulePropertyHandler.getProperty("Password");

			}
		} catch (VelnonexException e) {
			Tracer.error(e.getMessage());
		}

		String serverName = modulePropertyHandler.getProperty("ServerName");

		String folderPath = "";

		// Example: FileName "in/sub/data.csv" has its last '/' at 6, giving "in/sub" and then
		// "/in/sub/". "/data.csv" has it at 0 and gives "/", and a name without '/' leaves the
		// folder empty.
		if(current_folder_Path.equals("")){
			String fileName = modulePropertyHandler.getProperty("FileName");

			if( StringUtil.isSet(fileName) && fileName.length() > 1 && fileName.contains("/")){

				int fileNameIndex = fileName.lastIndexOf("/"); 

				if(fileNameIndex > 0){
					folderPath = fileName.substring(0,fileNameIndex);
					folderPath = folderPath.startsWith("/") ? folderPath : "/" + folderPath;
					folderPath = folderPath.endsWith("/") ? folderPath : folderPath + "/";

				} else {

					folderPath = "/";

				}
			}

		} else {

			folderPath = current_folder_Path;

		}


		final VFSURIParser parser = new VFSURIParser(serverName);
		final String scheme = parser.getProtocol().getName().toLowerCase();

		final String serverIp  = parser.getHostname();

		final String port  = parser.getPortnumber();	
		
		return new StringBuilder(scheme).append("://")
				.append(encodeUserInfo(username)).append(":").append(encodeUserInfo(password)).append("@")
				.append(serverIp).append(":").append(port)
				.append(folderPath).toString();
	}

	/**
	 * Percent-encodes a login or password for the user info part of the url.
	 * @param value the raw value, may be null
	 * @return the encoded value, or null if value is null
	 */
	private static String encodeUserInfo(String value) {
		// Null is returned as is, without encoding.
		if (value == null) {
			return null;
		}
		try {
			// URLEncoder encodes a space as '+', which is rewritten to "%20" for the URL, e.g. "a
			// b&c" becomes "a%20b%26c". Every Java platform supports UTF-8, so the catch only
			// converts the checked exception.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
