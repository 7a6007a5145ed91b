package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.IBISSystemProperties;
import com.velnonex.ibis.configuration.settings.AutoSaveLocalArtifacts;
import com.velnonex.ibis.configuration.utils.actions.SetLanguageAction;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.configuration.utils.options.WorkbenchOptions;
import com.velnonex.ibis.configuration.utils.options.XMLEditorDialogOptions;
import com.velnonex.ibis.server.utils.ServerConfigurationHandler.StoreOrderComparator;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.InaccessibleWorkingDirectoryException;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MissingWorkingDirectoryException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.io.AtomicFileOutputStream;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.ColorProperty;
import com.velnonex.ibis.utils.property.type.DoubleProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * {@link WorkSpace} provides access to the Toolsets workspace and configuration files.<br>
 *
 * The system user application data directory contains the following sub-directories:<br>
 * - conf<br>
 * - log<br>
 * - tmp<br>
 * - work<br>
 *
 * The <b>work dir</b> is split into directories that separate the different servers and users and their
 * settings from each other. You find a path like:<br>
 * <i>/work/host_port/user/tmp/</i><br>
 * This allows to store files in the user-specific temp directory.<br>
 * <i>/work/host_port/user/config.xml</i><br>
 * Stores all user-specific settings.<br>
 */
public final class WorkSpace {

    private static final IBISTracer Tracer = IBISTracer.getTracer(WorkSpace.class);

    private static final String TOOLSET = "Toolset";

    private static final String VELNONEX = "velnonex";

    /**
     * Logger for com.velnonex.ibis
     */
    private static Logger logger;

    /**
     * All {@link Appender} will have the same {@link Layout}. Any changes must happen here only.
     */
    private static PatternLayout appenderLayout;

    private static final String FILE_NAME_LOG = "toolset.log";

    private static final String FILE_NAME_CONFIG = "config.xml";

    static {
        // In server mode logger and appenderLayout are never assigned and stay null, and
        // configureTrace uses both. Tracing must therefore only be configured in toolset mode.
        if (!IBISConfigurationSuite.ToolsetInServerMode) {
            final LoggerContext context = ((Logger) LogManager.getLogger(IBISTracer.class)).getContext();

            logger = context.getLogger("com.velnonex.ibis");
            appenderLayout = PatternLayout.newBuilder().withPattern("%p %d{DATE} [%t] %c{1} - %m%n").build();
        }
    }
    /**
     * Null until init runs, so the install path getters only make sense afterwards.
     */
    private static File myToolsetInstallDirectory; // the toolset installation directory

    private static String mySystemUserApplicationDataDir;

    /**
     * Empty until initUser sets the user folder; user paths built before that are relative.
     */
    private static String myWorkSpaceDir = ""; // workspace dir default value is the empty String

    /**
     * Read once at class load; the routing of every get, set and remove depends on this list.
     */
    private static final List<String> SYSTEM_USER_OPTION_NAMES = SystemUserOptions.getAllOptionNames();
    /**
     * Indicates whether the WorkSpace has already been initialized.<br>
     * This variable is initialized to <b>false</b> if this class is loaded.
     */
    private static boolean myIsInitialized;

    /**
     * This Handler contains the specific properties for the current user.
     *
     */
    private static IBISPropertyHandler userProperties = new IBISPropertyHandler();

    /**
     * This Handler contains all settings for the current installation/system.
     *
     */
    private static IBISPropertyHandler systemUserProperties = new IBISPropertyHandler();

    /**
     * Makes this constructor private, thus prevent the creation of instances of this class and create an utility class.
     */
    private WorkSpace() {
    }

    public static boolean isWorkSpaceInitialized() {
        return myIsInitialized;

    }

    private static void initDefaultPropertiesByEmptyStart() {
        IBISProperty prop = getProperty(WorkbenchOptions.ShowServerInfoInStatusLine);
        prop.setValue(Boolean.TRUE);
        userProperties.setProperty(prop);

        prop = getProperty(WorkbenchOptions.ShowToolsetInfoInStatusLine);
        prop.setValue(Boolean.TRUE);
        userProperties.setProperty(prop);

        prop = getProperty(WorkbenchOptions.ShowMemoryBarInStatusLine);
        prop.setValue(Boolean.TRUE);
        userProperties.setProperty(prop);

        prop = getProperty(WorkbenchOptions.ShowExceptionMessageIndicatorInStatusLine);
        prop.setValue(Boolean.TRUE);
        userProperties.setProperty(prop);

        prop = getProperty(WorkbenchOptions.ShowProcessEngineStatus);
        prop.setValue(Boolean.TRUE);
        userProperties.setProperty(prop);
    }

    /**
     * Initialize the WorkSpace.<br>
     * Determines the system user application data directory, creates the directory structure, loads the
     * system user settings, configures client logging and triggers the auto save of local artifacts.
     *
     * @param pToolsetInstallDirectory
     *            The Installation Directory for the Toolset.
     */
    public static void init(File pToolsetInstallDirectory) {
        Tracer.debug("init(toolsetInstallDirectory=" + pToolsetInstallDirectory + ")");
        myToolsetInstallDirectory = pToolsetInstallDirectory;

        /*
         * Determine the systemUserAppDir or in other words where we can write. Take last option of all: The toolset folder
         * inside install directory.
         */
        boolean systemUserApplicationDataDirectoryDidNotExist = false;

        /*
         * Take dir from environment variable first - take same version
         */
        if (StringUtil.isNotSet(mySystemUserApplicationDataDir)) {
            final String systemEnvironmentWorkdir = System.getenv("VELNONEX_TOOLSET_WORKDIR");
            if (canUseAsSystemUserAppDir(systemEnvironmentWorkdir)) {
                // Here major+minor of the toolset-version is used ...
                final String systemUserApplicationDataDir = buildDirectoryPath(systemEnvironmentWorkdir, VELNONEX, TOOLSET,
                        IBISVersion.getActualVersion().getMajor() + "." + IBISVersion.getActualVersion().getMinor());
                // True only if the directory was created just now. An existing one, or a failed
                // mkdirs, gives false, and no shipped files are copied.
                systemUserApplicationDataDirectoryDidNotExist = createMultipleDirs(systemUserApplicationDataDir);
                mySystemUserApplicationDataDir = systemUserApplicationDataDir;
            }
        }

        /*
         * Take dir from VM parameter when above option fails
         */
        if (StringUtil.isNotSet(mySystemUserApplicationDataDir)) {
            final String vmParameterWorkdir = IBISSystemProperties.getToolsetWorkingDirectory();
            if (canUseAsSystemUserAppDir(vmParameterWorkdir)) {
                // Here major+minor of the toolset-version is used ...
                final String systemUserApplicationDataDir = buildDirectoryPath(vmParameterWorkdir, VELNONEX, TOOLSET,
                        IBISVersion.getActualVersion().getMajor() + "." + IBISVersion.getActualVersion().getMinor());
                systemUserApplicationDataDirectoryDidNotExist = createMultipleDirs(systemUserApplicationDataDir);
                mySystemUserApplicationDataDir = systemUserApplicationDataDir;
            }
        }

        /*
         * Try the windows application data directory (environment variable)
         */
        if (StringUtil.isNotSet(mySystemUserApplicationDataDir)) {
            final String windowsDataDir = System.getenv("APPDATA");
            if (canUseAsSystemUserAppDir(windowsDataDir)) {
                // Here major+minor of the toolset-version is used ...
                final String systemUserApplicationDataDir = buildDirectoryPath(windowsDataDir, VELNONEX, TOOLSET,
                        IBISVersion.getActualVersion().getMajor() + "." + IBISVersion.getActualVersion().getMinor());
                systemUserApplicationDataDirectoryDidNotExist = createMultipleDirs(systemUserApplicationDataDir);
                mySystemUserApplicationDataDir = systemUserApplicationDataDir;
            }
        }

        /*
         * Try under unix home (yes - SystemProperty)
         */
        if (StringUtil.isNotSet(mySystemUserApplicationDataDir)) {
            final String unixDataDir = IBISSystemProperties.getUserHome();
            if (canUseAsSystemUserAppDir(unixDataDir)) {
                // Here major+minor of the toolset-version is used ...
                final String systemUserApplicationDataDir = buildDirectoryPath(unixDataDir, "." + VELNONEX, TOOLSET,
                        IBISVersion.getActualVersion().getMajor() + "." + IBISVersion.getActualVersion().getMinor());
                systemUserApplicationDataDirectoryDidNotExist = createMultipleDirs(systemUserApplicationDataDir);
                mySystemUserApplicationDataDir = systemUserApplicationDataDir;
            }
        }

        /*
         * Take install dir as last resort
         */
        if (StringUtil.isNotSet(mySystemUserApplicationDataDir)) {
            // Used as it is, without the velnonex/Toolset/version suffix, and without copying
            // shipped config, logins or work files.
            mySystemUserApplicationDataDir = pToolsetInstallDirectory.getAbsolutePath();
        }

        /*
         * Create the basic directory structure if not yet existing.
         */
        createSingleDir(getSystemUserConfDirectory());
        // Shipped profiles are copied only into a newly created folder, so existing user profiles
        // are never overwritten. Copy failures are ignored.
        if (createSingleDir(getDirectoryInstallApplicationProfile())) {
            /*
             * Create the app and copy the standard client profiles xml
             */
            try {
                IBISFileHandler.copyDirectoryRecursively(myToolsetInstallDirectory + File.separator + "conf" + File.separator + "app",
                        getDirectoryInstallApplicationProfile());
            } catch (VelnonexException ex) {
            }
        }

        if (createSingleDir(getDirectoryInstallMonitorView())) {
            /*
             * Create the view and copy the standard client view xml
             */
            try {
                IBISFileHandler.copyDirectoryRecursively(myToolsetInstallDirectory + File.separator + "conf" + File.separator + "view",
                        getDirectoryInstallMonitorView());
            } catch (VelnonexException ex) {
            }
        }

        createSingleDir(getSystemUserLogDirectory());
        createSingleDir(getSystemUserTmpDirectory());

        // Install subfolders are created only when the install directory is writable; otherwise
        // they may be missing.
        if (myToolsetInstallDirectory.canWrite()) {
            createSingleDir(getDirectoryInstallConf());
            createSingleDir(getDirectoryInstallTemplates());
            createSingleDir(getDirectoryInstallTmp());
        }

        /*
         * When we needed to create the userApplicationData dir, we need to provide a sample config and the workbench default work dir
         */
        if (systemUserApplicationDataDirectoryDidNotExist) {
            /*
             * Copy the shipped config to config dir
             */
            try {
                IBISFileHandler.copyFile(myToolsetInstallDirectory + File.separator + "conf" + File.separator + FILE_NAME_CONFIG,
                        mySystemUserApplicationDataDir + File.separator + "conf" + File.separator + FILE_NAME_CONFIG);
            } catch (VelnonexException ex) {
            }

            /*
             * Copy default logins file to config dir
             */
            try {
                IBISFileHandler.copyFile(myToolsetInstallDirectory + File.separator + "conf" + File.separator + "logins.xml",
                        mySystemUserApplicationDataDir + File.separator + "conf" + File.separator + "logins.xml");
            } catch (VelnonexException ex) {
            }

            /*
             * Copy shipped work directory to user work dir
             */
            try {
                IBISFileHandler.copyDirectoryRecursively(myToolsetInstallDirectory + File.separator + "work",
                        mySystemUserApplicationDataDir + File.separator + "work", true);
            } catch (VelnonexException ex) {
            }

        }

        // load toolset preferences
        systemUserProperties = load(systemUserProperties, WorkSpace.getSystemUserConfDirectory(), FILE_NAME_CONFIG);

        /*
         * Init trace for installation directory
         */
        configureTrace();

        /*
         * Trigger or disable the auto save of local artifacts
         */
        AutoSaveLocalArtifacts.getInstance().triggerOrDisableAutoSave();

        // Set last. A runtime exception in an earlier step leaves the flag false.
        myIsInitialized = true;
    }

    private static boolean canUseAsSystemUserAppDir(final String systemUserAppDir) {
        // Only an existing directory qualifies; write access is not checked.
        if (StringUtil.isSet(systemUserAppDir)) {
            final File systemUserAppDirFile = new File(systemUserAppDir);
            return systemUserAppDirFile.isDirectory();
        }
        return false;
    }

    /**
     * Joins the parts with the separator, skipping it where a part already ends with one. The last
     * part gets none: ("/home/u/", ".velnonex", "Toolset") gives "/home/u/.velnonex/Toolset".
     */
    private static String buildDirectoryPath(final String... parts) {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            final String part = parts[i];
            result.append(part);
            if (i < (parts.length - 1)) {
                if (!part.endsWith(File.separator)) {
                    result.append(File.separator);
                }
            }
        }

        return result.toString();
    }

    /**
     * True only if created now. False if the path already exists, even as a file, or if mkdir
     * fails, which includes a missing parent.
     */
    private static boolean createSingleDir(final File dir) {
        // create directory if there's no directory with the same name
        return (!dir.exists() && dir.mkdir());
    }

    private static boolean createSingleDir(final String path) {
        return createSingleDir(new File(path));
    }

    /**
     * Creates the directory including all missing parent directories.
     *
     * @param path
     * @return true if the directory was created, false otherwise.
     */
    private static boolean createMultipleDirs(final String path) {
        final File dir = new File(path);
        // False also when the directory already existed.
        return dir.mkdirs();
    }

    /**
     * Initialize the user working directory and settings.<br>
     * Used for user login.<br>
     *
     * @param pServerURL
     *            The URL of the server that this user will work on
     * @param pUserName
     *            The username of the user that logs in.
     * @throws MissingWorkingDirectoryException
     *             If the working directory of the users workspace does not exist.
     * @throws InaccessibleWorkingDirectoryException
     *             If the working directory of the users workspace can not be accessed.
     */
    public static void initUser(String pServerURL, final String pUserName) throws MissingWorkingDirectoryException,
    InaccessibleWorkingDirectoryException {
        Tracer.debug("initUser() - " + pUserName);

        /* initialize dirs */
        final String myWorkSpaceServerDir = getSystemUserApplicationDataDirectory() + File.separator + "work" + File.separator + createDirectoryName(pServerURL, true);        
        myWorkSpaceDir = myWorkSpaceServerDir + pUserName;
        File userFileDir = new File(myWorkSpaceDir);
        
        final String myWorkSpaceIPServerDir = getSystemUserApplicationDataDirectory() + File.separator + "work" + File.separator + createDirectoryName(pServerURL, false);        
        final String myWorkSpaceIPDir = myWorkSpaceIPServerDir + pUserName;
        File userFileIPDir = new File(myWorkSpaceIPDir);
        
        // Runs before the case-insensitive lookup and before the properties are loaded, so a
        // workspace that exists only under the IP address folder is moved to the host name folder
        // and found there. The whole server folder is renamed, so every user below it moves along.
        renameDirectoryIPDirectoryExist(myWorkSpaceServerDir, userFileDir, myWorkSpaceIPServerDir, userFileIPDir);
        setMyWorkSpaceDir(pUserName, myWorkSpaceServerDir, userFileDir);
        // Rebuilt because setMyWorkSpaceDir may have switched myWorkSpaceDir to a folder that
        // differs in case.
        userFileDir = new File(myWorkSpaceDir);
        // The same handler instance is cleared and refilled, so the previous login's user settings
        // are dropped.
        userProperties = load(userProperties, myWorkSpaceDir, FILE_NAME_CONFIG);
        // Empty means no config file or an unreadable one; a first start gets these defaults
        // instead.
        if (userProperties.isEmpty()) {
            userProperties.setProperty(getProperty(XMLEditorDialogOptions.MaxFileSize));

            initDefaultPropertiesByEmptyStart();
        }

        // Must follow the load because the language is read from the loaded properties.
        setUserLanguage(userFileDir);
    }

    /**
     * Sets the language of this user from the user properties if the user directory exists,
     * otherwise creates the user directory.
     *
     * @param pUserFileDir
     *            The user file dir.
     * @throws InaccessibleWorkingDirectoryException
     *             if the user directory can not be accessed or created
     * @throws MissingWorkingDirectoryException
     *             if the user directory is missing
     */
    private static void setUserLanguage(File pUserFileDir) throws InaccessibleWorkingDirectoryException, MissingWorkingDirectoryException {
        if (pUserFileDir.exists() && pUserFileDir.isDirectory()) {
            // "de" selects German. Any other value, including "en" or "fr", selects English.
            // Without a Language value the current locale is kept.
            final String tmpString = getProperty("Language");
            if (tmpString != null) {
                IBISConfigurationSuite.myLanguageString = tmpString;
                IBISUtilsHandler.myLanguageString = tmpString;
                if ("de".equals(IBISConfigurationSuite.myLanguageString)) {
                    Locale.setDefault(Locale.GERMAN);
                } else {
                    Locale.setDefault(Locale.ENGLISH);
                }

                SetLanguageAction.reloadSwingLanguageResources();

            }

            // will throw an exception if directory is inaccessible
            IBISFileHandler.directoryAccessCheckRecursively(new File(myWorkSpaceDir));
        } else {
            // create directory structure
            Tracer.debug("checkForUserDirectories: create new user root dir");

            final File tFile = new File(pUserFileDir, "tmp");
            // mkdirs creates the user folder together with tmp. It returns false if the folders
            // could not be created, which is reported as inaccessible.
            if (!tFile.mkdirs()) {
                throw new InaccessibleWorkingDirectoryException("Directory is inaccessible.", pUserFileDir.getAbsolutePath());
            }
        }
    }

    /**
     * Sets the work space for this user to an existing user directory whose name matches the user name ignoring case.
     *
     * @param pUserName
     *            The user name to use.
     * @param pServerDir
     *            The server dir to use.
     * @param pUserFileDir
     *            The user file dir to use.
     */
    private static void setMyWorkSpaceDir(final String pUserName, final String pServerDir, final File pUserFileDir) {
        // Equivalent to !exists(). An exactly matching folder is kept as it is.
        if (!pUserFileDir.exists() && !pUserFileDir.isDirectory()){
            // pServerDir ends with the separator from createDirectoryName; one character is cut
            // off so the folder itself can be listed.
            File serverDir = new File(pServerDir.substring(0, pServerDir.length() -1));
            if (serverDir.exists() && serverDir.isDirectory()) {
                String[] users = serverDir .list();
                if (users != null) {
                    for (String user: users) {
                        // The first name in list order wins. File.list gives no defined order, so
                        // with folders "Bob" and "BOB" the chosen one is not fixed.
                        if (user.equalsIgnoreCase(pUserName)) {
                            // found
                            myWorkSpaceDir = pServerDir + user;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Renames an existing server directory named by IP address to the server directory named by host name,
     * if the user directory exists only below the IP address directory.
     */
    private static void renameDirectoryIPDirectoryExist(final String pServerDir, final File pUserFileDir,
            final String pIPServerDir, final File pUserFileIPDir) {
        // Renames only when this user's folder exists below the IP name and not below the host
        // name. If both names are equal, both checks look at the same folder and nothing is
        // renamed. A failed rename, for example because the host folder already exists for other
        // users, is only traced.
        if (pUserFileIPDir.exists() && pUserFileIPDir.isDirectory() && 
                !pUserFileDir.exists() && !pUserFileDir.isDirectory()) {
            File ipDirectory = new File(pIPServerDir);
            File hostDirectory = new File(pServerDir);
            if (! ipDirectory.renameTo(hostDirectory)) {
                Tracer.debug("Unable to rename ip folder to host name folder");
            }
        }
    }
    

    /**
     * This method builds a directory name for the specific server url of the form host_port followed by the file separator.
     *
     * @param pServerURL
     *            The server url to user.
     * @param pUseHostName
     *            The flag indicating whether to use host name in the directory
     *
     * @return String The directory name for the specific server url, or an empty string on failure.
     */
    private static String createDirectoryName(final String pServerURL, boolean pUseHostName) {

        String result = "";

        try {
            final URL url = new URL(pServerURL);
            String host;
            
            if (pUseHostName) {
                host = getHostNameFromServerURL(url);
            } else {
                host = getHostFromServerURL(url);
                // Colons of IPv6 addresses are not allowed in Windows file names. For example,
                // "fe80:0:0:0:0:0:0:1" becomes "fe80.0.0.0.0.0.0.1".
                host = host.replace(":", ".");
            }
            
            result = host + "_" + url.getPort() + File.separator;
        } catch (Exception ex) {
            Tracer.error("Could not create the directory name for the given server url:" + pServerURL);
            // With an empty name the server directory becomes the bare work directory, and the
            // user folder is placed directly below work.
            return "";
        }

        return result;
    }
    
    private static String getHostFromServerURL(URL url) {
        String host = url.getHost();
        try {
            InetAddress inetAddress = getInetAddress(host);
            return inetAddress.getHostAddress();            
        } catch (UnknownHostException e) {
            Tracer.error("Could not get the ip address for the host: " + host);
        }
        // An unresolvable host is used unchanged, so both folder names then use the URL host.
        return host;
    }
    
    private static String getHostNameFromServerURL(URL url) {
        String host = url.getHost();
        try {
            // The host name comes from the server's ServerHostName object, not from the URL. The
            // URL host is used only when that value is unset or the lookup fails.
            String hostName = getServerHostName();
            //Hostname should be set. In case of Unset a fallback value will be used.
            return StringUtil.isSet(hostName) ? hostName : host;
        } catch (VelnonexException velnonexException) {
            Tracer.error(velnonexException.getMessage() + host);
        }
        return host;
    }
    
    private static String getServerHostName() throws VelnonexException {
        try {
            I_IBISClientInterface client = IBISClient.getNonBlockingInstance();
            // Without a client the empty string is returned, which makes the caller use the URL
            // host.
            return client != null ? client.getObject(CurrentUser.getName(), "ServerHostName", "") : "";
        } catch (VelnonexException e) {
            Tracer.error("Unable to fetch server host name from Target System :" + e);
            // For this message the literal text UserIsNotRegistered is returned and becomes the
            // host part of the server directory name. Any other failure is rethrown, and
            // getHostNameFromServerURL then falls back to the URL host.
            if(e.getMessage().contains("UserIsNotRegistered")) {
            	return "UserIsNotRegistered";
            }
            throw e;
        }
    }
    
    private static InetAddress getInetAddress(String hostName) throws UnknownHostException {
        // localhost goes through getLocalHost instead of being resolved by name, so the folder is
        // named after this machine's address.
        if ("localhost".equals(hostName)) {
            return InetAddress.getLocalHost();
        }
        
        return InetAddress.getByName(hostName);
    }
    
    /**
     * Method loads properties from the given file if it exists.
     *
     * @param ph
     *            The handler to clear and fill; a new one is created if null.
     * @param directory
     *            The parent directory of the file to read.
     * @param filename
     *            The name of the file to read the properties from.
     * @return {@link IBISPropertyHandler} The handler holding the loaded properties.
     */
    private static IBISPropertyHandler load(IBISPropertyHandler ph, String directory, String filename) {
        IBISPropertyHandler pHandler = ph;
        // A null handler is replaced by a new one; a given one is cleared and reused.
        if (pHandler == null) {
            pHandler = new IBISPropertyHandler();
        } else {
            pHandler.clear();
        }

        try {
            pHandler.read(new FileInputStream(new File(directory, filename)));
        } catch (Exception ex) {
            // Any read failure, including a missing file, is only traced, and the handler stays
            // empty.
            Tracer.debug("WorkSpace.load: (" + directory + "/" + filename + ")" + ex.getMessage());
        }
        return pHandler;
    }

    /**
     * Returns the {@link File} object for the Toolset installation directory.<br>
     *
     * @return {@link File} Toolsets installation directory.
     */
    public static File getToolsetInstallDirectory() {
        return myToolsetInstallDirectory;
    }

    public static String getSystemUserApplicationDataDirectory() {
        return mySystemUserApplicationDataDir;
    }

    /**
     * Returns the {@link File} object for the current users working directory.<br>
     *
     * @return {@link File} The users working directory.
     */
    public static File getDirectoryUser() {
        return new File(myWorkSpaceDir);
    }

    /**
     * @return {@link String} The temporal folder of the current users working directory.<br>
     */
    public static String getDirectoryUserTmp() {
        return getDirectoryUser() + File.separator + "tmp" + File.separator;
    }

    /**
     * @return {@link String} The working directory of the current SystemUser.<br>
     */
    public static String getSystemUserConfDirectory() {
        return getSystemUserApplicationDataDirectory() + File.separator + "conf";
    }

    /**
     * @return {@link String} The working directory of the current SystemUser apps folder.<br>
     */
    public static String getDirectoryInstallApplicationProfile() {
        return getSystemUserConfDirectory() + File.separator + "app";
    }

    /**
     * @return {@link String} the directory for installation of monitoring views
     */
    public static String getDirectoryInstallMonitorView() {
        return getSystemUserConfDirectory() + File.separator + "view";
    }

    /**
     * @return {@link String} The working directory of the current systemUser logging.<br>
     */
    public static String getSystemUserLogDirectory() {
        return getSystemUserApplicationDataDirectory() + File.separator + "log" + File.separator;
    }

    /**
     * @return {@link String} The working directory of the current systemUser tmp directory.<br>
     */
    public static String getSystemUserTmpDirectory() {
        return getSystemUserApplicationDataDirectory() + File.separator + "tmp" + File.separator;
    }

    /**
     * @return {@link String} The template directory path of the toolset installation.
     */
    public static String getDirectoryInstallTemplates() {
        return getToolsetInstallDirectory() + File.separator + "templates";
    }

    /**
     * @return {@link String} The lib directory of the toolset installation.<br>
     */
    public static String getDirectoryInstallLib() {
        return getToolsetInstallDirectory() + File.separator + "lib" + File.separator;
    }

    /**
     * @return {@link String} The plugin directory of the toolset installation.
     */
    public static String getDirectoyInstallPlugins() {
        return getToolsetInstallDirectory() + File.separator + "lib" + File.separator + "ext" + File.separator;
    }

    /**
     * @return {@link String} The conf directory of the toolset installation.
     */
    public static String getDirectoryInstallConf() {
        return getToolsetInstallDirectory() + File.separator + "conf";
    }

    /**
     * @return {@link File} The tmp directory of the toolset installation.
     */
    public static File getDirectoryInstallTmp() {
        return new File(getToolsetInstallDirectory(), "tmp");
    }

    /**
     * @return {@link File} The tmp directory of the toolset installation for storing temporary plugins.
     */
    public static File getDirectoryInstallPluginTmp() {
        return new File(getDirectoryInstallTmp(), "plugins");
    }

    /**
     * Returns the path of the properties file of the given module in the user tmp directory.
     *
     * @param pModuleName
     * @return the path of the module properties file
     *
     */
    public static String getModulePropertiesFilePath(String pModuleName) {
        return getDirectoryUserTmp() + pModuleName + ".xml";
    }

    /**
     * Adds a property change listener to the {@link WorkSpace}
     *
     * @param pPropertyChangeListener
     *            The property change listener to be added.
     */
    public static void addPropertyChangeListener(final PropertyChangeListener pPropertyChangeListener) {
        userProperties.addPropertyChangeListener(pPropertyChangeListener);
    }

    /**
     * Adds a property change listener to the {@link WorkSpace}
     *
     * @param propertyName
     *            The name of the property to be listened on.
     * @param pPropertyChangeListener
     *            The property change listener to be added.
     */
    public static void addPropertyChangeListener(final String propertyName, final PropertyChangeListener pPropertyChangeListener) {
        userProperties.addPropertyChangeListener(propertyName, pPropertyChangeListener);
    }

    /**
     * Removes a property change listener from the {@link WorkSpace}.
     *
     * @param pPropertyChangeListener
     *            The property change listener to remove.
     */
    public static void removePropertyChangeListener(final PropertyChangeListener pPropertyChangeListener) {
        userProperties.removePropertyChangeListener(pPropertyChangeListener);
    }

    /**
     * Returns a boolean property with the given name. If there's no property with this name
     * the default value will be returned.
     *
     * @param pPropertyName
     *            The name of the property to retrieve the value from
     * @param pDefaultValue
     *            The default value to return if the property is not defined.
     * @return boolean The value of the requested property if set, otherwise the default value.
     */
    public static boolean getBooleanProperty(final String pPropertyName, final boolean pDefaultValue) {
        String value = getProperty(pPropertyName);
        if (value == null) {
            return pDefaultValue;
        } else {
            // Only "true", in any case, gives true. "yes" or "1" give false.
            return Boolean.parseBoolean(value);
        }
    }

    /**
     * Returns an integer property with the given name. If there's no property with this name
     * the default value will be returned.
     *
     * @param pPropertyName
     *            The name of the property to retrieve the value from
     * @param pDefaultValue
     *            The default value to return if the property is not defined.
     * @return int The value of the requested property if set, otherwise the default value.
     */
    public static int getIntegerProperty(final String pPropertyName, final int pDefaultValue) {
        String val = getProperty(pPropertyName);
        // Parsed as a double and truncated toward zero: "3.9" gives 3, "-2.5" gives -2. Values
        // beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE. Non-numeric text throws
        // NumberFormatException.
        return null == val ? pDefaultValue : (int) Double.parseDouble(val);
    }

    /**
     *
     * Returns whether the given property is existing in the toolset configuration.<br>
     *
     * @param property
     *            The Property to look for
     * @return boolean True if a value is set for the property's name, otherwise false.
     *
     */
    public static boolean existsProperty(IBISProperty property) {
        String value = getProperty(property.getName());
        if (value == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns a string property with the given name.
     *
     * @param pPropertyName
     *            The name of the property to retrieve the value from.
     * @return String The value of the property or null if the property is not defined.
     */
    public static String getProperty(final String pPropertyName) {
        // Names in SYSTEM_USER_OPTION_NAMES are read only from the system user file and never from
        // the user file.
        if (SYSTEM_USER_OPTION_NAMES.contains(pPropertyName)) {
            return systemUserProperties.getProperty(pPropertyName);
        } else {
            return userProperties.getProperty(pPropertyName);
        }
    }

    /**
     * Returns whether the given property is included in the list of workspace properties.
     *
     * @param pPropertyName
     *            The name of the property to retrieve the value from.
     * @return boolean True, iff the property is defined; otherwise, false.
     */
    public static boolean containsProperty(final String pPropertyName) {
        if (SYSTEM_USER_OPTION_NAMES.contains(pPropertyName)) {
            return systemUserProperties.containsProperty(pPropertyName);
        } else {
            return userProperties.containsProperty(pPropertyName);
        }
    }

    /**
     * Returns a string property with the given default name and value.
     *
     * @param pPropertyName
     *            The name of the property to retrieve the value from.
     * @param pDefaultValue
     *            The default value.
     * @return String The value of the property or default if the property is not defined.
     */
    public static String getProperty(final String pPropertyName, final String pDefaultValue) {
        String val = getProperty(pPropertyName);
        return null == val ? pDefaultValue : val;
    }

    /**
     * Returns the workspace property for the given default property, given by the name.
     * If this property is not set, a copy of the given default property is stored and returned.
     * @param pDefaultProperty The default property holding the name and value
     * @return The property given by {@link IBISProperty#getName()} or the copy of the default property
     */
    public static IBISProperty getProperty(IBISProperty pDefaultProperty) {
        String defaultPropertyName = pDefaultProperty.getName();
        IBISProperty property;
        if (SYSTEM_USER_OPTION_NAMES.contains(defaultPropertyName)) {
            property = systemUserProperties.get(defaultPropertyName);
            if (property == null) {
                // On a miss, a copy of the default is stored, so reading adds the property.
                // Storing a copy keeps later changes off the passed default object.
                property = pDefaultProperty.copy();
                systemUserProperties.setProperty(property);
            }
        } else {
            property = userProperties.get(defaultPropertyName);
            if (property == null) {
                property = pDefaultProperty.copy();
                userProperties.setProperty(property);
            }
        }

        return property;
    }

    /**
     * Sets the string representation of a new value for a user property specified by its name.<br>
     * After the successfull setting, {@link WorkSpace#saveProperties()} has to be called for persistence.<br>
     *
     * @param pPropertyKey
     *            The key (= name) of the property that should be set.
     * @param pPropertyValue
     *            The new value of the property.
     */
    public static void setProperty(String pPropertyKey, String pPropertyValue) {
            // Always writes to the user properties, even for a system user option name, whose
            // reads go to the system user properties.
            userProperties.setProperty(new StringProperty(pPropertyKey, pPropertyValue));
    }

    /**
     * Sets the given property.<br>
     * After the successfull setting, {@link WorkSpace#saveProperties()} has to be called for persistence.<br>
     *
     * @param pNewProperty
     *            The property that should be set.
     */
    public static void setProperty(IBISProperty pNewProperty) {
        if (SYSTEM_USER_OPTION_NAMES.contains(pNewProperty.getName())) {
            setSystemUserProperty(pNewProperty);
        } else {
            userProperties.setProperty(pNewProperty);
        }
    }

    /**
     * Sets a new value for the property specified.<br>
     * After successful setting, {@link WorkSpace#saveProperties()} has to be called for persistence.<br>
     *
     * @param pProperty
     *            The property that should be set.
     * @param pNewValue
     *            The new value.
     */
    public static void setProperty(IBISProperty pProperty, Object pNewValue) {
        if (SYSTEM_USER_OPTION_NAMES.contains(pProperty.getName())) {
            IBISProperty property = systemUserProperties.get(pProperty);
            property.setValue(pNewValue);
            // Goes through setSystemUserProperty so that changed trace options reconfigure the
            // logging.
            setSystemUserProperty(property);
        } else {
            IBISProperty property = userProperties.get(pProperty);
            property.setValue(pNewValue);
            userProperties.setProperty(property);
        }

    }

    /**
     * Remove the IBISProperty from the current set of properties.<br>
     * After successful setting, {@link WorkSpace#saveProperties()} has to be called for persistence.<br>
     *
     * @param pProperty
     *            The property that should be removed.
     */
    public static void removeProperty(IBISProperty pProperty) {
        if (SYSTEM_USER_OPTION_NAMES.contains(pProperty.getName())) {
            systemUserProperties.removeProperty(pProperty.getName());
        } else {
            userProperties.removeProperty(pProperty.getName());
        }
    }

    /**
     * Returns all user and system user properties as a {@link MapProperty}.
     *
     * @return MapProperty all current properties.
     */
    public static MapProperty getProperties() {
        MapProperty map = userProperties.toMapProperty();
        map.setProperties(systemUserProperties.toMapProperty());
        return map;
    }

    /**
     * This method saves the user properties of the workspace to a local file.<br>
     */
    public static synchronized void saveProperties() {
        // Only the user properties are written here; the system user properties are written by
        // saveRootProperties.
        File file = new File(getDirectoryUser(), FILE_NAME_CONFIG);

        try (AtomicFileOutputStream atomicFileOutputStream = new AtomicFileOutputStream(file);){

            File directoryUser = WorkSpace.getDirectoryUser();
            // Before initUser, myWorkSpaceDir is "" and new File("").exists() is false, so only a
            // warning is traced.
            if (directoryUser.exists()) {

                userProperties.save(atomicFileOutputStream, new StoreOrderComparator(userProperties));

            } else {
                Tracer.warn("Workspace dir not initialized.");
            }
        } catch (IOException ex) {
            Tracer.info("IOException ignored ... " + ex.getMessage());
        }
    }

    public static String getSystemUserProperty(String pPropertyName) {
        return systemUserProperties.getProperty(pPropertyName);
    }

    public static void setSystemUserProperty(IBISProperty pNewProperty) {
        systemUserProperties.setProperty(pNewProperty);

        // Changing any trace option rebuilds the appenders at once. The value is persisted only by
        // saveRootProperties.
        if (pNewProperty.getName().equals(SystemUserOptions.TraceUniqueFile.getName())
                || pNewProperty.getName().equals(SystemUserOptions.TraceIsActive.getName())
                || pNewProperty.getName().equals(SystemUserOptions.TraceOnStdOut.getName())
                || pNewProperty.getName().equals(SystemUserOptions.TracingLevel.getName())
                || pNewProperty.getName().equals(SystemUserOptions.TracingMaxBackupIndex.getName())
                || pNewProperty.getName().equals(SystemUserOptions.TracingMaxFileSize.getName())) {
            configureTrace();
        }
    }

    public static synchronized void saveRootProperties() {
        File file = new File(getSystemUserConfDirectory(), FILE_NAME_CONFIG);

        try (AtomicFileOutputStream atomicFileOutputStream = new AtomicFileOutputStream(file);) {
            systemUserProperties.save(atomicFileOutputStream, new StoreOrderComparator(systemUserProperties));
        } catch (IOException ex) {
            Tracer.info("IOException ignored ... " + ex.getMessage());
        }
    }

    /**
     * Configure and initialize tracing for installation directory.
     */
    private static synchronized void configureTrace() {
        Tracer.debug("Reconfigure tracing... ");
        try {
            // Appenders from an earlier call are removed first. Without this, each reconfiguration
            // would attach another console and file appender, and every line would be written once
            // per call.
            Collection<Appender> appenders = logger.getAppenders().values();

            for (Appender app : appenders) {
                logger.removeAppender(app);
            }

            Level level = Level.ERROR;
            if (getProperty(SystemUserOptions.TraceIsActive).booleanValue()) {
                // While tracing is inactive the level stays ERROR. Level.toLevel falls back to
                // DEBUG for a name it does not know, so an unknown level name traces more, not
                // less.
                level = Level.toLevel(getProperty(SystemUserOptions.TracingLevel).getStringValue());
            }

            // Configure trace for com.velnonex.ibis
            logger.setLevel(level);
            final LoggerContext context = logger.getContext();
            final Configuration configuration = context.getConfiguration();
            // 1) Console Appender
            if (getProperty(SystemUserOptions.TraceOnStdOut).booleanValue()) {
                ConsoleAppender workbenchConsoleAppender =
                        ConsoleAppender.newBuilder().setName("workbenchConsoleAppender").setLayout(appenderLayout).build();

                // An appender that is not started does not write events.
                workbenchConsoleAppender.start();
                logger.addAppender(workbenchConsoleAppender);

                // Registered in the configuration as well, so updateLoggers below keeps it.
                configuration.addAppender(workbenchConsoleAppender);
            }

            // 2) File Appender
            RollingFileAppender workbenchRollingFileAppender =
                    RollingFileAppender.newBuilder().setLayout(appenderLayout).withFileName(getCurrentToolsetTracePath())
                    .withFilePattern(getCurrentToolsetTracePath() + "%i").setName("workbenchFileAppender")
                    .withPolicy(SizeBasedTriggeringPolicy.createPolicy(getProperty(SystemUserOptions.TracingMaxFileSize).getStringValue()))
                    .build();

            workbenchRollingFileAppender.start();
            logger.addAppender(workbenchRollingFileAppender);

            configuration.addAppender(workbenchRollingFileAppender);

            // Update all currently loggers
            Collection<LoggerConfig> loggerConfigs = configuration.getLoggers().values();
            // Every configured logger, not only com.velnonex.ibis, gets the trace level and is made
            // additive, so its events also reach the parent appenders. The change takes effect
            // only with updateLoggers below.
            for (LoggerConfig loggerConfig : loggerConfigs) {
                loggerConfig.setLevel(level);
                loggerConfig.setAdditive(true);
            }
            context.updateLoggers(configuration);

            Tracer.debug("Trace reconfigured.");
        } catch (Exception ex) {
            Tracer.fatal("Error reconfiguring tracing", ex);
        }
    }

    /**
     * Returns the path of the current toolset trace file. A unique id of the client can be prepended to the file name.
     *
     * @return The path to the current toolset trace file.
     */
    public static String getCurrentToolsetTracePath() {
        // With unique files enabled but no client id set, the shared toolset.log is used.
        if (isTraceUniqueFileAndClientUIDSet()) {
            // Colons are removed from the client id: "ab:cd" gives "abcd-toolset.log".
            String uuid = CurrentUser.getClientUID().replace(":", "");
            return getSystemUserLogDirectory() + uuid + "-" + FILE_NAME_LOG;
        } else {
            return getSystemUserLogDirectory() + FILE_NAME_LOG;
        }
    }

    /**
     * Returns true when the option unique tracing is true and the uid of the current client is set.
     *
     * @return True when unique log functionality is enabled and CurrentUser has a set clientUID
     */
    public static boolean isTraceUniqueFileAndClientUIDSet() {
        return getProperty(SystemUserOptions.TraceUniqueFile).booleanValue() && StringUtil.isSet(CurrentUser.getClientUID());
    }

    public static String getWorkbenchTraceLogEnabledFormat() {
        return isTraceUniqueFileAndClientUIDSet() ? TOOLSET + "@" : "toolset.";
    }

    /**
     * @param pBooleanOption
     *            The boolean property thats value should be returned.
     * @return The current value of the property. Its default value if no value is set by the user.
     */
    public static boolean getBooleanProperty(BooleanProperty pBooleanOption) {
        IBISProperty prop = getProperty(pBooleanOption);
        if (prop instanceof BooleanProperty) {
            return prop.booleanValue();
        }
        // Reached when a property of this name is stored with another type. getProperty stores the
        // default on a miss, so a missing property never gets here.
        throw new IllegalArgumentException("The property (" + prop + ") is not a BooleanProperty.");
    }

    /**
     * @param pBooleanOption
     *            The property to set.
     * @param pNewValue
     *            The new boolean value for the property.
     */
    public static void setBooleanProperty(BooleanProperty pBooleanOption, boolean pNewValue) {
        setProperty(pBooleanOption, Boolean.valueOf(pNewValue));
    }

    /**
     * @param pStringOption
     *            The string property thats value should be returned.
     * @return The value of the property.
     */
    public static String getStringProperty(StringProperty pStringOption) {
        // Like all typed getters, this stores a copy of the default if nothing is set.
        return getProperty(pStringOption).getStringValue();
    }

    /**
     * @param pStringOption
     *            The property to set.
     * @param pNewValue
     *            The new value for the property.
     */
    public static void setStringProperty(StringProperty pStringOption, String pNewValue) {
        setProperty(pStringOption, pNewValue);
    }

    /**
     * @param pIntegerOption
     *            The property to read.
     * @return The value of the property.
     */
    public static int getIntegerProperty(IntegerProperty pIntegerOption) {
        return getProperty(pIntegerOption).integerValue();
    }

    /**
     * @param pIntegerOption
     *            The property to set.
     * @param pNewValue
     *            The new value for the property.
     */
    public static void setIntegerProperty(IntegerProperty pIntegerOption, int pNewValue) {
        setProperty(pIntegerOption, Integer.valueOf(pNewValue));
    }

    /**
     * @param pDoubleOption
     *            The property to read.
     * @return The value of the property.
     */
    public static double getDoubleProperty(DoubleProperty pDoubleOption) {
        return getProperty(pDoubleOption).doubleValue();
    }

    /**
     * @param pDoubleOption
     *            The property to set.
     * @param pNewValue
     *            The new value for the property.
     */
    public static void setDoubleProperty(DoubleProperty pDoubleOption, double pNewValue) {
        setProperty(pDoubleOption, Double.valueOf(pNewValue));
    }

    /**
     * @param pColorOption
     *            The property to read.
     * @return The value of the property.
     */
    public static Color getColorProperty(ColorProperty pColorOption) {
        IBISProperty ibisProperty = getProperty(pColorOption);
        try {
            return ((ColorProperty) ibisProperty).getColor();
        } catch (ClassCastException ex) {
            // A stored property of another type is reported as IllegalArgumentException, like
            // getBooleanProperty does.
            throw new IllegalArgumentException("The property (" + ibisProperty + ") is not a ColorProperty.");
        }
    }

    /**
     * @return the workspace folder for shared data which can be accessed by toolset client or server
     */
    public static File getDirectoryInstallSharedTmp() {
        return new File(getDirectoryInstallTmp(), "shared");
    }

}
