package com.velnonex.ibis.configuration.profiles.application;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.utils.Executor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Cursor;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.dom4j.Document;

/**
 * 
 * This class provides some helper function to run an ApplicationProfile
 * 
 * 
 */
public class ApplicationProfileHelper {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ApplicationProfileHelper.class);

	public static final String PROFILE_EMAILCLIENT = "eMail Client";

	public static final String PROFILE_BROWSER = "Browser";

	public static final String PROFILE_SCRIPT_EDITOR = "Script Editor";

	public static final String PROFILE_PDF_VIEWER = "PDF Viewer";

	public static final String PROFILE_GENERIC_APPLICATION = "Generic Application";

	public static final String PROFILE_XML_EDITOR = "XML Editor";

	private static ApplicationProfile getProfileOrGenericApplication(String profileName) {
		ApplicationProfile profile = getProfile(profileName);
		if (profile == null) {
			return getProfile(PROFILE_GENERIC_APPLICATION); // use "Generic
															// Application" if
															// profileName
															// doesn't exist
		}
		return profile;
	}

	/**
	 * 
	 * @param profileName
	 *            of the wanted ApplicationProfile
	 * @return the <code>ApplicationProfile</code> with the given name
	 */
	public static ApplicationProfile getProfile(String profileName) {
		Document serverProf = ApplicationProfiles.getInstance().downloadProfile(profileName);
		if (serverProf == null) {
			return null;
		}
		Document clientProf = loadClientProfile(profileName);
		return new ApplicationProfile(profileName, serverProf, clientProf);
	}

	/**
	 * 
	 * @return a List of the standard profile names.
	 */
	public static Vector<String> getStandardProfileNameList() {
		Vector<String> standardList = new Vector<String>();

		standardList.add(PROFILE_BROWSER);
		standardList.add(PROFILE_EMAILCLIENT);
		standardList.add(PROFILE_GENERIC_APPLICATION);
		standardList.add(PROFILE_PDF_VIEWER);
		standardList.add(PROFILE_SCRIPT_EDITOR);
		return standardList;
	}

	/**
	 * 
	 * @param fileName
	 *            the name of the client profile file
	 * @return a Document representing the client profile
	 */
	private static Document loadClientProfile(String fileName) {
		String file = WorkSpace.getDirectoryInstallApplicationProfile() + File.separator + fileName;
		Document document = XmlUtil.getDocument(file);
		if (document == null) {
			document = ApplicationProfile.defaultClientDoc(fileName);
		}
		return document;
	}

	/**
	 * 
	 * removes the locally stored client profile file
	 * 
	 * @param profileName
	 *            of the profile to be deleted.
	 */
	private static void removeClientProfile(String profileName) {
		String file = WorkSpace.getDirectoryInstallApplicationProfile() + File.separator + profileName;
		IBISFileHandler.deleteFile(file);
	}

	/**
	 * removes the given profile from the server
	 * 
	 * @param profile
	 * @throws VelnonexException
	 *             if an error occurs.
	 */
	public static void removeProfile(ApplicationProfile profile) throws VelnonexException {
		// also remove locally stored client profile files.
		ApplicationProfiles.getInstance().removeProfile(profile.getName());
		removeClientProfile(profile.getName());
	}

	/**
	 * 
	 * @param command
	 *            the command to execute
	 * @param wait
	 *            <code>true</code> to wait for the command to execute before
	 *            proceeding
	 * 
	 * @throws VelnonexException
	 */
	public synchronized static void runApplication(final String[] command, final boolean wait) throws VelnonexException {
		Process p = null;
		try {

			if (command.length == 0 || (command.length == 1 && StringUtil.isNotSet(command[0]))) {
				throw new VelnonexException("ApplicationProfileCommandNotDefined");
			}

			BasePanel.myIBISConfigurationSuite.getParentFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// several tokens are executed as an array, a single command as one string
			if (command.length > 1) {
				p = Runtime.getRuntime().exec(command);
			}
			else {
				p = Runtime.getRuntime().exec(command[0]);
			}
			final Process process = p;
			// the program's output is read and dropped, so a program that writes more than a pipe
			// holds does not stop and waitFor returns
			drain(process.getInputStream());
			drain(process.getErrorStream());
			if (!wait) {
				SwingWorker worker = new SwingWorker(false) {
					@Override
					public Object construct() {
						try {
							process.waitFor();
						}
						catch (InterruptedException ie) {
							IBISMessage.getInstance().showError(ie);
						}
						return null;
					}
				};
				worker.start();
			}
			else {
				try {
					p.waitFor();
				}
				catch (InterruptedException ie) {
					IBISMessage.getInstance().showError(ie);
				}
			}
		}
		catch (IOException ex) {
			IBISMessage.getInstance().showError(ex);
			return;
		}
		finally {
			BasePanel.myIBISConfigurationSuite.getParentFrame().setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Reads the stream to its end on a thread of its own and drops what it reads.
	 */
	private static void drain(final InputStream stream) {
		Thread drainer = new Thread(() -> {
			try (InputStream in = stream) {
				in.transferTo(OutputStream.nullOutputStream());
			}
			catch (IOException e) {
				// the program has closed its end; nothing is left to read
			}
		}, "ApplicationProfileOutput");
		drainer.setDaemon(true);
		drainer.start();
	}

	/**
	 * 
	 * Runs the given profile
	 * 
	 * @param profileName
	 *            of the profile to be used
	 * @param filePath
	 *            the file to be passed to the external program
	 * @param forceUnModal
	 *            true to never wait for the program to finish
	 * @throws VelnonexException
	 */
	public static boolean runProfile(String profileName, File filePath, boolean forceUnModal) throws VelnonexException {
		return runProfile(getProfileOrGenericApplication(profileName), filePath.getAbsolutePath(), forceUnModal);
	}

	static synchronized boolean runProfile(ApplicationProfile profile, String dataPath, boolean forceUnModal)
			throws VelnonexException {
		if (profile == null) {
			throw new VelnonexException("ApplicationProfileNotDefined", "");
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("runProfileUI(): using profile [" + profile.getName() + "]");
		}

		String command = profile.getServerPath();
		String parameter = profile.getServerParameter();
		if (profile.getUseClient()) {
			command = profile.getClientPath();
			parameter = profile.getClientParameter();
		}

		boolean useData = profile.getUseData();
		boolean wait = profile.getUseModal();
		if (forceUnModal) {
			wait = false;
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("runProfile(): execute command [" + command + "]");
		}

		if (useData) {

			File file = new File(dataPath);
			int i = 0;
			while (!file.exists() && i < 10) {
				file = new File(dataPath);
				i++;
			}

			Document asDocument = XmlUtil.getDocument(dataPath);

			if (command.startsWith("/bin/sh") || command.startsWith("/bin/bash")) {
				/*
				 * If we just execute the command that refers to a script-file, we dont have the chance to build the parameter with
				 * a parameter such as %{file}. To be able to get this to work, we set the path of the script the "command" -
				 * ${File} parameter as an individual Stringarray as the last postion of the Stringarray 'cmd'
				 */

				parameter = Executor.buildCommand("", parameter, dataPath, null, asDocument, "", null);

				if (Tracer.isDebugEnabled()) {
					Tracer.debug("runProfile(): add parameter [" + parameter + "]");
				}

				StringTokenizer stok = new StringTokenizer(command, " ");

				String[] cmdArray = new String[stok.countTokens() + 1];

				int index = 0;

				while (stok.hasMoreTokens()) {
					cmdArray[index] = stok.nextToken();
					index++;
				}

				// write the build parameter to last postion of the command-array

				cmdArray[cmdArray.length - 1] = parameter;

				for (String cmd : cmdArray) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("CMD:" + cmd);
					}
				}

				runApplication(cmdArray, wait);
			}
			else {
				String startString = Executor.buildCommand(command, parameter, dataPath, null, asDocument, "", null);
				if (StringUtil.isNotSet(startString)) {
					throw new VelnonexException("ApplicationProfile.Error.CommandNotDefined", profile.getName());
				}
				runApplication(new String[] { startString }, wait);
			}
		}
		else { // dont use document
			String startString = command + " " + parameter;
			if (StringUtil.isNotSet(startString)) {
				throw new VelnonexException("ApplicationProfile.Error.CommandNotDefined", profile.getName());
			}
			runApplication(new String[] { startString }, wait);
		}

		return wait;
	}

	/**
	 * Run the specified profile with the data that is placed at
	 * <code>filePath</code><br>
	 * This method is UI safe, since exceptions are catched and shown to the
	 * user.<br>
	 * <br>
	 * This method should be used by UI components.
	 * 
	 * @param profileName
	 *            the profile to use, if PROFILE_BROWSER is not defined the
	 *            system browser will be opened
	 * @param filePath
	 *            the path to the file
	 * @param forceUnModal
	 *            if true, this method always returns immediately.
	 * @return <code>true</code> if a browser was opened or the profile waited
	 *         for the application.<br>
	 *         <code>false</code> otherwise or if an error occurred.
	 */
	public static boolean runProfileUI(String profileName, File filePath, boolean forceUnModal) {
		return runProfileUI(profileName, filePath.getAbsolutePath(), forceUnModal);
	}

	/**
	 * Run the specified profile with the data that is placed at
	 * <code>url</code><br>
	 * This method is UI safe, since exceptions are catched and shown to the
	 * user.<br>
	 * <br>
	 * This method should be used by UI components.
	 * 
	 * @param profileName
	 *            the profile to use, if PROFILE_BROWSER is not defined the
	 *            system browser will be opened
	 * @param url
	 *            the URL to open
	 * @param forceUnModal
	 *            if true, this method always returns immediately.
	 */
	public static void runProfileUI(String profileName, URL url, boolean forceUnModal) {
		try {
			if (UrlUtil.isFileURL(url)) {
				runProfileUI(profileName, new File(url.toURI()), forceUnModal);
			}
			else {
				runProfileUI(profileName, url.toExternalForm(), forceUnModal);
			}
		}
		catch (URISyntaxException e) {
			Tracer.warn("Cannot run profile " + profileName + " with URL: " + url, e);
		}
	}

	/**
	 * Run the specified profile with the data that is placed at
	 * <code>dataPath</code><br>
	 * This method is UI safe, since exceptions are catched and shown to the
	 * user.<br>
	 * <br>
	 * This method should be used by UI components.
	 * 
	 * @param profileName
	 *            the profile to use, if PROFILE_BROWSER is not defined the
	 *            system browser will be opened
	 * @param dataPath
	 *            the path to the file
	 * @param forceUnModal
	 *            if true, this method always returns immediately.
	 * @return <code>true</code> if a browser was opened or the profile waited
	 *         for the application.<br>
	 *         <code>false</code> otherwise or if an error occurred.
	 */
	@Deprecated
	public static boolean runProfileUI(String profileName, String dataPath, boolean forceUnModal) {
		Tracer.debug("runProfileUI(), dataPath: " + dataPath);
		try {
			String filePath = URLDecoder.decode(dataPath, "UTF-8");
			String filePrefix = "file:";
			String hash = "#";
			/**
			 * on windows the url looks like
			 * file:/C:/Developer/downloads/docs/index.html and on linux
			 * file:/home/... therefore we keep the string-part "/" on linux
			 * but we strip it on windows
			 */
			if (System.getProperty("os.name").contains("Windows")) {
				filePrefix += "/";
			}
			if (filePath.contains(filePrefix)) {
				filePath = filePath.split(filePrefix)[1];
			}
			if (filePath.contains(hash)) { // cutting anchors of the
											// documentation
											// dataPath
				filePath = filePath.split(hash)[0];
			}

			File documentationFile = new File(filePath.trim());
			// documentation folder does not exist; therefore the documentation
			// has not been installed correctly
			if (filePath.contains("documentation") && !documentationFile.exists() && !filePath.contains("bpm")) {
				throw new VelnonexException("ApplicationProfile.Documentation.NotInstalled");
			}

			boolean runProfile;
			synchronized (ApplicationProfileHelper.class) {

				ApplicationProfile profile = getProfileOrGenericApplication(profileName);

				boolean sameProfile = profile != null && profile.getName().equals(profileName);
				boolean loginPage = false;
				if (profile == null) {
					if (!dataPath.contains("Creating_and_Deleting_Login_Profiles.html")) {
						throw new VelnonexException("ApplicationProfileNotDefined", profileName);
					}
					loginPage = true;
				}

				if (profileName.equals(PROFILE_BROWSER) && !sameProfile || (profileName.equals(PROFILE_BROWSER) && loginPage)) {// open
																																	// a
																																	// browser
					String operatingSystem = System.getProperty("os.name").toLowerCase();
					Runtime systemRunTime = Runtime.getRuntime();
					if (operatingSystem.contains("win")) {
						systemRunTime.exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", dataPath });
					}
					else if (operatingSystem.contains("nix") || operatingSystem.contains("nux")) {
						String[] browsers = { "epiphany", "firefox", "mozilla", "konqueror", "netscape", "opera",
								"links", "lynx" };
						StringBuilder cmd = new StringBuilder();
						// the path is passed as positional parameter $1 so the shell does not interpret it
						for (int i = 0; i < browsers.length; i++) {
							cmd.append(i == 0 ? "" : " || ").append(browsers[i]).append(" \"$1\" ");
						}
						systemRunTime.exec(new String[] { "sh", "-c", cmd.toString(), "sh", dataPath });
					}
					else if (operatingSystem.contains("mac")) {
						systemRunTime.exec(new String[] { "open", dataPath });
					}
					else {
						Desktop.getDesktop().browse(URI.create(dataPath));
					}
					return true;
				}
				runProfile = runProfile(profile, dataPath, forceUnModal);
			}
			return runProfile;
		}
		catch (Exception e) {
			Tracer.error("runProfileUI()", e);
			IBISMessage.getInstance().showError(e);
			return false;
		}
	}

	/**
	 * stores the given document on disk
	 * 
	 * @param profileName
	 * @param document
	 */
	private static void saveClientProfile(String profileName, Document document) {
		String file = WorkSpace.getDirectoryInstallApplicationProfile() + File.separator + profileName;

		XmlUtilUI.documentToFile(document, file, true);
	}

	/**
	 * saves the given profile to the server and to the local folder
	 * 
	 * @param profile
	 */
	public static void saveProfile(ApplicationProfile profile) {
		ApplicationProfiles.getInstance().uploadProfile(profile.getName(), profile.getServerDocument());
		saveClientProfile(profile.getName(), profile.getClientDocument());
	}

	/**
	 * saves the given list of profiles to the server and to the local folder
	 * 
	 * @param applicationProfiles
	 */
	public static void saveProfiles(List<ApplicationProfile> applicationProfiles) {
		for (ApplicationProfile profile : applicationProfiles) {
			saveProfile(profile);
		}
	}

	private ApplicationProfileHelper() {
		// prevent instantiation
	}

	public static boolean isGenericApplication(ApplicationProfile profile) {
		if (profile == null) {
			return false;
		}
		return PROFILE_GENERIC_APPLICATION.equals(profile.getName());
	}

}
