package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.licensing.VelnonexLicense;
import com.velnonex.ibis.licensing.VelnonexLicenseReader;
import com.velnonex.ibis.licensing.VelnonexLicenseRuntimeValidator;
import com.velnonex.ibis.licensing.LicenseDateException;
import com.velnonex.ibis.licensing.LicenseFileNotFoundException;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISDataSource;
import com.velnonex.ibis.server.IBISPluginEngine;
import com.velnonex.ibis.server.IBISRuntime;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.backup.config.ConfigMigrate;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheChangeEvent;
import com.velnonex.ibis.server.cache.CacheEntryBasedCounter;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheListener;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.data.CredentialType;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.NodeInformation;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.jdbc.JDBCBinaryStore;
import com.velnonex.ibis.server.datafacade.cache.configuration.LibDirectorySynchronizer;
import com.velnonex.ibis.server.datafacade.cache.configuration.PluginClassLoaderUpdate;
import com.velnonex.ibis.server.datafacade.cache.configuration.SystemClassLoaderUpdate;
import com.velnonex.ibis.server.datafacade.cache.configuration.UpdateClassLoaderCallable;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.utils.ServerConfigurationHandler;
import com.velnonex.ibis.utils.AbstractProfileEngine;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CacheFacade for configuration data
 */
public class ConfigurationDataCacheFacade extends AbstractDataCacheFacade implements ConfigurationDataFacade {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationDataCacheFacade.class);
	
	/** the public fields for counters (located in cluster cache */
	public static final CacheKey PROCESS_ID = new CacheKey("ProcessId");
	/**
	 * Both keys index idCache: PROCESS_ID backs processIdCounter and is also the entry that
	 * getProcessIdMaxRange reads and setProcessIdMaxRange replaces, while SEQUENCE_ID backs
	 * sequenceIdCounter.
	 */
	public static final CacheKey SEQUENCE_ID = new CacheKey("SequenceId");

	/** The cache key for connection configuration */
	private static final String IS_CONNECTION_CONFIGURATION = "IS_CONNECTION_CONFIGURATION";

	/** Key that stores the connection configuration locking node name */
	private static final String IS_CONNECTION_CONFIGURATION_LOCK_KEY_STR = "IS_CONNECTION_CONFIGURATION_LOCK_KEY";

	/** Key that stores the connection configuration locking node name */
	private static final CacheKey IS_CONNECTION_CONFIGURATION_LOCK_KEY = new CacheKey(IS_CONNECTION_CONFIGURATION_LOCK_KEY_STR);

	/** storage for download exported plugins and libs (ext) */
	public static final String LIB_EXT_BINARY_STORE = "IBIS_LIB_EXT_BINARY_STORE";
	
	/** storage for download exported plugins and libs (system) */
	public static final String LIB_SYS_BINARY_STORE = "IBIS_LIB_SYS_BINARY_STORE";
	
	/**
	 * Prefix of every application profile entry in configurationXmlStringsCache;
	 * getApplicationProfileNames lists exactly the keys that start with it and strips it off
	 * again.
	 */
	static final String APPLICATION_PROFILE_KEY_PREFIX = "APP_PROFILE_";
	/**
	 * Keys of the single XML documents kept in configurationXmlStringsCache; each is seeded from
	 * its file at construction only if no entry exists yet.
	 */
	private static final String IBIS_DEPLOY_XML_KEY = "IBIS_DEPLOY";
	private static final String PARTNERMANAGEMENT_CONFIG_XML_KEY = "PARTNERMANAGEMENT_CONFIG";
	private static final String SYSTEMDIAGRAM_CONFIG_XML_KEY = "SYSTEMDIAGRAM_CONFIG";
	static final String TOOL_PROFILES_XML_KEY = "TOOL_PROFILES";
	
	/**
	 * Suffix given to legacy files once their content is in the caches, and the fallback name
	 * tried when the main file is missing.
	 */
	private static final String FILE_EXTENSION_BAK = ".bak";
	
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms; getLicense on the coordinator revalidates the held license at
	 * most once per interval.
	 */
	private static final int LICENSE_CHECK_INTERVAL = 1000 * 60 * 60;  // 1 hour
	
	/** default user for initializing user data */
	public static final String ADMIN_NAME = "root";
	
	/**
	 * File name inside the conf directory; its keys are library file names and its values choose
	 * the store, where "PLUGIN" means libExtBinaryStore and any other value libSysBinaryStore.
	 */
	private static final String LIBRARIES_PROPERTIES = "libraries.properties";
	private static final String SERVER = "server";
	private static final String EXCEPTION_LOADING_THE_DELETED_LIBRARIES = "Exception loading the deleted libraries";
	/**
	 * Plugin name whose cached group updatePluginData moves from "Web Service Controls" to
	 * "Workflow Controls".
	 */
	private static final String REPLY = "Reply";

	/**
	 * Time of the last hourly license check on the coordinator; it is 0 until the first check has
	 * run and is reset to 0 after a license was loaded from the local backup file, which makes an
	 * expired license only set a system property instead of switching on maintenance mode.
	 */
	protected long licenseLastReadTime;
	/**
	 * Parsed license held between calls; ServerConfigurationCacheListener sets it to null so that
	 * the next getLicense reads the cache again.
	 */
	protected VelnonexLicense license;
    /**
     * Fair lock held for the whole of getLicense, so the license field and licenseLastReadTime are
     * read and written by one thread at a time.
     */
    protected final ReentrantLock licenseLock = new ReentrantLock(true);
	
	/**
	 * cache containing as keys the "ServerConfiguration" properties
	 */
    protected Cache<IBISProperty> serverConfigurationCache;

	/**
	 * Jar storage for plugin libraries; its uploads refresh the plugin class loader on every node.
	 */
	private BinaryStore libExtBinaryStore;
	/**
	 * Jar storage for system libraries; its uploads refresh the system class loader on every node.
	 */
	private BinaryStore libSysBinaryStore;
	private Cache<PluginData> pluginDataCache;
	private Cache<Profile> userProfilesCache;
	private Cache<Profile> processProfilesCache;
	/**
	 * Holds XML documents as strings: tool profiles, deploy, partner management, system diagram,
	 * connection configuration with its lock entry, and application profiles under
	 * APPLICATION_PROFILE_KEY_PREFIX.
	 */
	private Cache<String> configurationXmlStringsCache;
	private Cache<PasswordManagerData> passwordDataCache;

	/**
	 * Shared home of the counter entries PROCESS_ID and SEQUENCE_ID.
	 */
	private Cache<IBISProperty> idCache;

	/**
	 * Maps node names to aliases of the form "N" plus a number, assigned by setNodeAlias.
	 */
	protected Cache<String> nodeAliasCache;
	protected Cache<String> secretKeyDataCache;
    /**
     * Maps node names to a status string; the public constructor writes "ready" for this node if
     * it has no entry yet.
     */
    protected Cache<String> nodeReadyCache;

	/**
	 * Both counters are built on idCache, so the ids they hand out come from cache entries rather
	 * than from this object.
	 */
	private CacheEntryBasedCounter processIdCounter;
	private CacheEntryBasedCounter sequenceIdCounter;
	
	/**
	 * Receives the events that ServerConfigurationCacheListener fires for created and modified
	 * configuration properties.
	 */
	protected final PropertyChangeSupport propertyChangeListeners = new PropertyChangeSupport(this);	
	/**
	 * Set to true only after synchronizeExternalLibDirectory has finished without an exception;
	 * the same field also serves as the monitor of that method and of
	 * isExternalLibDirectorySynchronized.
	 */
	private Boolean isExternalLibDirectorySynchronized = Boolean.FALSE;

	/**
	 * Appended by getLibExtJarFileNames and getLibSystemJarFileNames to stored jar names that are
	 * listed in libraries.properties.
	 */
	public static final String DELETE_DELIMETER = "@@@delete";

	/**
	 * Start of the IOException messages of the two upload methods; the file name and, if known,
	 * the node follow it.
	 */
	public static final String FAILED_TO_UPLOAD_FILE = "Failed to upload file=";

	public static final String BAK_FOUND = "(.bak) found";

	protected ConfigurationDataCacheFacade(CacheManager cacheManager) {
		// Only calls the superclass; none of this class's caches, stores or counters are set here,
		// so they stay null unless a subclass assigns them.
		super(cacheManager);
	}
	
	public ConfigurationDataCacheFacade(CacheManager cacheManager, IBISDataSource dataSource) {
		// The order of steps matters: caches first, then the stores, then counters on idCache,
		// then seeding from files, then the AlarmSystem conversion on the seeded data, and the
		// listener last, so the puts made while seeding are done before this listener exists.
		super(cacheManager);
		LOGGER.debug("ConfigurationDataCacheFacade: constructor");
		
		// idCache: IBISProperty values (e.g. "ProcessID")
		idCache = getCacheAndAddToCachesList(CacheConfigurations.RUNTIME_PROPERTIES);
		// serverConfigurationCache: IBISProperty values (e.g. for property values in ServerConfigurationHandler)
		serverConfigurationCache = getCacheAndAddToCachesList(CacheConfigurations.SERVER_CONFIGURATION);
		// Each field takes the cache of one CacheConfigurations entry; these caches must be
		// present before initCachesFromFilesIfNeeded runs, since it reads and writes all of them
		// apart from the node caches.
		nodeAliasCache = getCacheAndAddToCachesList(CacheConfigurations.NODE_ALIAS);
		pluginDataCache = getCacheAndAddToCachesList(CacheConfigurations.PLUGIN_DATA);
		userProfilesCache = getCacheAndAddToCachesList(CacheConfigurations.USER_PROFILES);
		processProfilesCache = getCacheAndAddToCachesList(CacheConfigurations.PROCESS_PROFILES);
		configurationXmlStringsCache = getCacheAndAddToCachesList(CacheConfigurations.CONFIGURATION_XML_STRINGS);
		passwordDataCache = getCacheAndAddToCachesList(CacheConfigurations.PASSWORD_DATA);

		// Secret key data is kept as plain String values under string keys and is served by
		// getSecretKeyData and setSecretKeyData.
		secretKeyDataCache = getCacheAndAddToCachesList(CacheConfigurations.SECRETKEY_DATA);
		nodeReadyCache = getCacheAndAddToCachesList(CacheConfigurations.NODE_READY);


		// create and start the binary stores for the libraries
		libExtBinaryStore = new JDBCBinaryStore(LIB_EXT_BINARY_STORE, null, dataSource);
		// Each store is started right after creation and before any upload, listing or
		// synchronization uses it.
		libExtBinaryStore.start();
		libSysBinaryStore = new JDBCBinaryStore(LIB_SYS_BINARY_STORE, null, dataSource);
		libSysBinaryStore.start();

		// Counters are created before seeding but are not touched by it; they only read and
		// advance their idCache entries when an id is requested.
		processIdCounter = new CacheEntryBasedCounter(idCache, ConfigurationDataCacheFacade.PROCESS_ID);
		sequenceIdCounter = new CacheEntryBasedCounter(idCache, ConfigurationDataCacheFacade.SEQUENCE_ID);
		// Runs before the listener is added and before the AlarmSystem conversion, so that a
		// property loaded from the configuration file is converted as well.
		initCachesFromFilesIfNeeded();	
		
		// special case for that: if the AlarmsystemHD property is in the old type (boolean), then convert it
		// to select property with the value (Nonmonitoring if false)
		// or (Percentage if true)
		MapProperty alarmSystemProp = (MapProperty) serverConfigurationCache.get(CacheKey.cacheKey("AlarmSystem"));
		// Nothing is done when the AlarmSystem map property is absent.
		if (alarmSystemProp != null) {
			IBISProperty alarmSystemHDProp = alarmSystemProp.get("AlarmSystemHD");
			// Any type other than SelectProperty counts as the old boolean form; the shared
			// ServerConfiguration.AlarmSystemHD default receives the derived value and is then set
			// into the map in place of the removed entry.
			if (!SelectProperty.class.equals(alarmSystemHDProp.getType())) {
				// found old type
				boolean alarmSystemHDVal = alarmSystemHDProp.booleanValue();
				alarmSystemProp.removeProperty("AlarmSystemHD");
				String defaultValue = (alarmSystemHDVal) ? "Percentage" : "nonMonitoring";
				ServerConfiguration.AlarmSystemHD.setValue(defaultValue);
				alarmSystemProp.setProperty(ServerConfiguration.AlarmSystemHD);
			}
		}

		// Only a missing entry is filled, so an existing status for this node name is left as it
		// is.
		if (nodeReadyCache != null) {
            String statusProp = nodeReadyCache.get(CacheKey.cacheKey(getNodeName().getName()));
			if (statusProp == null) {
				// status of server initialized first time and set to "ready"
				nodeReadyCache.put(new CacheKey(getNodeName().getName()), "ready");
			}
		}

		// Added last; from here on each created or modified property is passed to
		// propertyChangeListeners.
		serverConfigurationCache.addListener(new ServerConfigurationCacheListener());
		
		LOGGER.debug("ConfigurationDataCacheFacade: constructor end");
	}
	
	/**
	 * to avoid problems during reading and writing files, this should be done in synchronized block
	 */
	public void synchronizeExternalLibDirectory() {
		// First removes from the binary stores the libraries that libraries.properties lists and
		// that no longer exist in the webapp lib directory, then rewrites or deletes that file,
		// and then lets LibDirectorySynchronizer match the "lib" directory against both stores.
		// Any exception is wrapped in a RuntimeException, and the flag then stays false.
		try {
			synchronized (isExternalLibDirectorySynchronized) {
				// Deleting deleted plugins from binary storage  
				File ibisRootDirectory = new File(IBISController.getIBISRootDirectory());
				// The "lib" directory next to the IBIS root directory is the one handed to
				// LibDirectorySynchronizer.
				File libDirectory = new File(ibisRootDirectory.getParent(), "lib");
				String libDirPath=ServerComponentRegistry.getInstance().getClassPathManager().getMainPath();
				String webappLibPath=null;
				// "bin" is tested first and both tests use the first match. Example: a main path
				// "/opt/inst/server/process_engine/lib" has no "bin" but contains "server", so the
				// result is "/opt/inst/" + "server/process_engine/webapps/ibis/WEB-INF/lib/". With
				// neither word webappLibPath stays null and removeLibsFromCache removes nothing.
				if(libDirPath.contains("bin")) {
					// in case of development: <workspace>\server\webapps\ibis\WEB-INF\lib\
					webappLibPath = libDirPath.substring(0, libDirPath.indexOf("bin")) + "webapps" + File.separator + "ibis" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator;
				} else if(libDirPath.contains(SERVER)) {
					// in case of production: <installation>\server\process_engine\webapps\ibis\WEB-INF\lib\
					webappLibPath = libDirPath.substring(0, libDirPath.indexOf(SERVER)) + "server" + File.separator + "process_engine" + File.separator + "webapps" + File.separator + "ibis" + File.separator + "WEB-INF" + File.separator + "lib" +  File.separator;
				}
				// This properties file contains the deleted library names.
				Properties properties = new Properties();
				String libraryPropertiesPath= IBISController.getIBISConfDirectory() + File.separator + LIBRARIES_PROPERTIES;  
				// Without the file nothing is removed and the method goes straight to the
				// directory synchronization.
				if (Files.exists(Paths.get(libraryPropertiesPath))) { 
					try (FileInputStream stream = new FileInputStream(libraryPropertiesPath)) {
						properties.load(stream);
					} 
					// removeLibsFromCache deletes handled names from properties, so afterwards the
					// file keeps only libraries whose jar is still present in the webapp lib
					// directory; if none remain the file is deleted, otherwise it is rewritten.
					Set<Object> libraryNames = properties.keySet();
					removeLibsFromCache(webappLibPath, properties, libraryNames);
					if(properties.size()==0)
						Files.deleteIfExists(Paths.get(libraryPropertiesPath));
					else properties.store(new FileWriter(libraryPropertiesPath), null);
				}
				// Runs after the removals above, so it works on stores that no longer hold the
				// deleted libraries.
				LibDirectorySynchronizer synchronizer = new LibDirectorySynchronizer(libDirectory, libSysBinaryStore, libExtBinaryStore);
				synchronizer.synchronize();
				// Set only after the synchronizer has returned; an exception before this point
				// leaves the flag false.
				isExternalLibDirectorySynchronized = true;
			}
		} catch (Exception t) {
		    throw new RuntimeException(t);	
		}  
	}

	/**
	 * For each listed name whose jar is missing under webappLibPath, removes the binary from the
	 * store chosen by the name's value and drops the name from properties. Names whose jar still
	 * exists stay, and nothing happens at all while webappLibPath is unset. Example:
	 * "a.jar=PLUGIN" with no a.jar present removes a.jar from libExtBinaryStore.
	 */
	private void removeLibsFromCache(String webappLibPath, Properties properties, Set<Object> libraryNames) {
		for(Object name: libraryNames) {
			String libraryName = (String) name;
			if(StringUtil.isSet(webappLibPath)) {
				File libFile = new File(webappLibPath + libraryName);// Get the lib from the lib path.
				if(!libFile.exists()) {// If lib is not present then remove it from the cache.
					// Only the exact value "PLUGIN" selects the plugin store; every other value
					// sends the removal to the system store.
					if(properties.get(libraryName).equals("PLUGIN")) { // Means that the deleted library belongs to the plugins.
						libExtBinaryStore.remove(BinaryPath.binaryPath(libraryName));
					} else {
						libSysBinaryStore.remove(BinaryPath.binaryPath(libraryName));
					}
					properties.remove(libraryName);
				}
			}
		}
	}
	
	/**
	 * Reads the flag that synchronizeExternalLibDirectory sets to true after a successful run.
	 */
	public boolean isExternalLibDirectorySynchronized () {
		synchronized (isExternalLibDirectorySynchronized) {
			return isExternalLibDirectorySynchronized;
		}
	}
	
	/**
	 * Server properties are read only when isServerConfigurationEmpty holds. Plugin and profile
	 * files are always passed in, because those methods also merge into caches that are already
	 * filled. Application profiles are overwritten from their files, and the four single XML
	 * documents are loaded only when their key is absent.
	 */
	private void initCachesFromFilesIfNeeded() {
		if (isServerConfigurationEmpty()) {
			LOGGER.debug("ServerConfigurationCache is empty");

			String configFileName = ConfigurationDataFileUtil.getConfigurationFileName();
			initConfigPropertiesFromFile(configFileName);
		}

		String pluginXmlFileName = ConfigurationDataFileUtil.getPluginXmlFileName();
		initPluginDataFromFile(pluginXmlFileName);

		String profileXMLFileName = ConfigurationDataFileUtil.getProfileXMLFileName();
		initProfileDataFromFile(profileXMLFileName);
		
		// Every listed application profile file is put unconditionally and replaces any cached
		// content under the same key.
		initApplicationProfilesFromFiles();

		if (!configXmlStringExists(CacheKey.cacheKey(TOOL_PROFILES_XML_KEY))) {
			initXmlContentFromFile(ConfigurationDataFileUtil.getToolProfileFileName(), TOOL_PROFILES_XML_KEY);
		}
		if (!configXmlStringExists(CacheKey.cacheKey(IBIS_DEPLOY_XML_KEY))) {
			initXmlContentFromFile(ConfigurationDataFileUtil.getIBISDeployXMLFileName(), IBIS_DEPLOY_XML_KEY);
		}
		if (!configXmlStringExists(CacheKey.cacheKey(PARTNERMANAGEMENT_CONFIG_XML_KEY))) {
			initXmlContentFromFile(ConfigurationDataFileUtil.getPartnermanagementConfigXMLFileName(), PARTNERMANAGEMENT_CONFIG_XML_KEY);
		}
		if (!configXmlStringExists(CacheKey.cacheKey(SYSTEMDIAGRAM_CONFIG_XML_KEY))) {
			initXmlContentFromFile(ConfigurationDataFileUtil.getSystemDiagramConfigXMLFileName(), SYSTEMDIAGRAM_CONFIG_XML_KEY);
		}
		
		// Runs on every construction and always writes the tool profiles entry back, as "" when
		// none is cached.
		replaceUmlautDefectContentInToolsProfile();

		// renaming files (if they exist)
		renameFileIfNeeded(ConfigurationDataFileUtil.getConfigurationFileName());
		// After the renames the main file names no longer exist, so on later starts the ".bak"
		// copy is read only where a cache is still empty, and a new file placed under the main
		// name is merged in on the next start.
		renameFileIfNeeded(ConfigurationDataFileUtil.getPluginXmlFileName());
		renameFileIfNeeded(ConfigurationDataFileUtil.getProfileXMLFileName());
		renameFilesIfNeeded(ConfigurationDataFileUtil.getApplicationProfileFilePathList());
		renameFileIfNeeded(ConfigurationDataFileUtil.getToolProfileFileName());
		renameFileIfNeeded(ConfigurationDataFileUtil.getIBISDeployXMLFileName());
		renameFileIfNeeded(ConfigurationDataFileUtil.getPartnermanagementConfigXMLFileName());
		renameFileIfNeeded(ConfigurationDataFileUtil.getSystemDiagramConfigXMLFileName());

	}

	/**
	 * Replaces two known damaged spellings in the tool profiles XML with forms that contain U+00E4
	 * and stores the result through setToolProfiles.
	 */
	private void replaceUmlautDefectContentInToolsProfile() {
		String toolProfilesContentAsString = getToolProfiles();
		String replaceWithUmlaut = toolProfilesContentAsString.replace("Aktivit??ten", "Aktivit\u00e4ten");
		String finalUmlautReplacedContent = replaceWithUmlaut.replace("Vollst??ndig", "Vollst\u00e4ndig");
		setToolProfiles(finalUmlautReplacedContent);
	}

	/**
	 * A cache that holds nothing but the ServerLicense entry still counts as empty, so a license
	 * stored by putLicense before the first start does not block loading the configuration file.
	 */
	private boolean isServerConfigurationEmpty() {
		if (serverConfigurationCache.isEmpty()) {
			return true;
		} else {
			Set<CacheKey> serverConfigKeys = serverConfigurationCache.keySet();
			return (serverConfigKeys.size() == 1) && serverConfigKeys.contains(CacheKey.cacheKey(ServerConfiguration.ServerLicense.getName())); 
		} 
	}

	/**
	 * A null cache counts as having no entry, so the caller then loads the file.
	 */
	private boolean configXmlStringExists(CacheKey cacheKey) {
		return (configurationXmlStringsCache != null) && configurationXmlStringsCache.containsKey(cacheKey);
	}

	/**
	 * The cache key comes from the file name alone, through getApplicationProfileKey; for example
	 * "/conf/app/Sales.xml.bak" becomes "APP_PROFILE_Sales.xml".
	 */
	private void initApplicationProfilesFromFiles() {
		LOGGER.debug("initApplicationProfilesFromFiles()");

		List<String> applicationProfiles = ConfigurationDataFileUtil.getApplicationProfileFilePathList();
		if ((applicationProfiles != null) && !applicationProfiles.isEmpty()) {
			for (String applicationProfile : applicationProfiles) {
				String content = getXmlContentFromFile(applicationProfile);
				String key = new File(applicationProfile).getName();
				putInConfigurationXMLStringCache(getApplicationProfileKey(key), content);
			}
		}
	}

	/**
	 * A missing or unreadable file still creates the entry, with "" as content.
	 */
	private void initXmlContentFromFile(String configFileName, String key) {
		LOGGER.debug("init {} from {}", key, configFileName);
		String content = getXmlContentFromFile(configFileName);
		putInConfigurationXMLStringCache(key, content);
	}

	/**
	 * Falls back to the ".bak" file only when the main file is missing, and returns "" when
	 * neither exists or reading as UTF-8 fails, so callers never get null.
	 */
	private String getXmlContentFromFile(String configFileName) {
		File xmlFile = new File(configFileName);
		if (!xmlFile.exists()) {
			xmlFile = new File(configFileName + FILE_EXTENSION_BAK);
			if (!xmlFile.exists()) {
				LOGGER.debug("getXmlContentFromFile: no {}{}", configFileName, BAK_FOUND);
				return "";
			}
		}
		LOGGER.debug("initialize data from {}", xmlFile.getName());
		
		try {
			return IBISFileHandler.readFileAsStringUTF8(xmlFile);
		} catch (IOException e) {
			LOGGER.warn("getXmlContentFromFile()", e);
			return "";
		}
	}

	/**
	 * The ".bak" fallback is used only while userProfilesCache is empty. With filled caches only
	 * the main file name is opened, and when it is missing the exception is caught and logged at
	 * debug level.
	 */
	private void initProfileDataFromFile(String configFileName) {
		File profileXmlFile = new File(configFileName);
		if (userProfilesCache.isEmpty()) {
			LOGGER.debug("UserProfilesCache is empty");
			if (!profileXmlFile.exists()) {
				profileXmlFile = new File(configFileName + FILE_EXTENSION_BAK);
				if (!profileXmlFile.exists()) {
					LOGGER.debug("initProfileDataFromFile: no {}{}", configFileName, BAK_FOUND);
					return;
				}
			} 
		}
		LOGGER.debug("initialize profile data from {}", profileXmlFile.getName());
		try (FileInputStream profileInputStream = new FileInputStream(profileXmlFile)) {
			List<Profile> profiles = AbstractProfileEngine.readProfiles(XmlUtil.getDocument(profileInputStream));
			// An empty cache takes the file's profiles as they are through setProfiles; otherwise
			// only user profiles are merged.
			if(userProfilesCache.isEmpty()) { // general case- when server is started for the first time.
				setProfiles(profiles);
			} else { // profiles already exist: merge the rights from the file
				updateProfilesAfterPatching(profiles);
			}
		} catch (VelnonexException | IOException ex) {
			// A failure is logged as an error only on first start, because with filled caches a
			// missing file is the normal case.
			if(userProfilesCache.isEmpty()) {
				LOGGER.error("error reading profile.xml", ex);
			}
			else {
				LOGGER.debug("Missing profile.xml file, hence no user profile update performed");
			}
		}
	}
	
	/**
	 * Process profiles in the list are skipped. A user profile already in the cache keeps its name
	 * and comment and gets its rights merged by refreshProfilesWithUpdatedProfile, while a user
	 * profile not yet cached is stored as given. A VelnonexException from the license lookup stops
	 * the loop, so profiles after that point stay untouched.
	 */
	public void updateProfilesAfterPatching(List<Profile> profiles) throws VelnonexException {
		LOGGER.info("start updateProfilesAfterPatching()");
		for (Profile profile : profiles) {
			if(!profile.isProcessProfile()) { // Only user profile should be updated.
				CacheKey cacheKey = CacheKey.cacheKey(profile.getName());
				if(userProfilesCache.containsKey(cacheKey)) {
					Profile originalProfile = userProfilesCache.get(cacheKey); // get existing user profile present in cache.
					// Both right sets are copied into new HashSets; the merge changes
					// existingUserRights, which then becomes the rights of the new Profile.
					Set<String> existingUserRights = new HashSet<>(originalProfile.getUseRights());
					Set<String> updatedUserRights = new HashSet<>(profile.getUseRights());
					refreshProfilesWithUpdatedProfile(existingUserRights, updatedUserRights);
					Profile updatedProfile = new Profile(originalProfile.getName(), "userRole", originalProfile.getComment(), existingUserRights);
					LOGGER.info("The updated user profile is {}", updatedProfile.getName());
					setUserProfile(updatedProfile); // set the modified user profile with updated profile details.
				} else {
					LOGGER.info("The updated user profile is {}", profile.getName());
					setUserProfile(profile); // If not present add the profile rights.
				}
 			}
		}
		LOGGER.info("exit updateProfilesAfterPatching()");
	}

	/*
	 * Update the privileges/user rights for the profiles.
	 */
	private void refreshProfilesWithUpdatedProfile(Set<String> existingUserRights, Set<String> updatedUserRights) throws VelnonexException {
		// A right stays if the file still lists it or the license lists it as a custom plugin;
		// otherwise it is dropped only if ConfigMigrate lists it as unsupported, and after that
		// every right from the file is added. Example: existing {A,B,C}, file {A,D}, C a custom
		// plugin, B unsupported: B is removed, D is added, giving {A,C,D}.
		Set<String> rightsToRemove = new HashSet<>();
		// getLicense may reload the license and on failure shuts the runtime down before the
		// exception reaches this method's caller.
		VelnonexLicense velnonexLicense = getLicense();
		for(String userRight: existingUserRights) { // Removing existing unsupported user rights
			if((updatedUserRights.contains(userRight)) || (velnonexLicense.getCustomPlugins().contains(userRight))) {
				continue;
			} else if(ConfigMigrate.getUnsupportedPlugins().contains(userRight)) {
				rightsToRemove.add(userRight);
			}
		}
		existingUserRights.removeAll(rightsToRemove);
		for(String newRight: updatedUserRights) { // Adding the new rights.
			if(!existingUserRights.contains(newRight)) {
				existingUserRights.add(newRight);
			}
		}
	}
	
	/**
	 * Same file selection as initProfileDataFromFile: the ".bak" fallback only for an empty cache,
	 * and otherwise the main file name, which is usually missing after the renaming done at
	 * construction.
	 */
	private void initPluginDataFromFile(String configFileName) {
		File pluginXmlFile = new File(configFileName);
		if (pluginDataCache.isEmpty()) {
			LOGGER.debug("PluginData is empty");
			if (!pluginXmlFile.exists()) {
				pluginXmlFile = new File(configFileName + FILE_EXTENSION_BAK);
				if (!pluginXmlFile.exists()) {
					LOGGER.debug("initPluginDataFromFile: no {}{}", configFileName, BAK_FOUND);
					return;
				}
			}
		}
		LOGGER.debug("initialize plugin data from {}", pluginXmlFile.getName());
		updatePluginData(pluginXmlFile); 
	}
	
	/**
	 * The Reply group correction runs before the file is read, even when the file is missing.
	 * Plugins from the file are added only under names not cached yet, so existing entries,
	 * including ones changed through setPlugin, are never overwritten here.
	 */
	private void updatePluginData(File pluginXmlFile) {
		PluginData replyPlugin = getPluginData(REPLY);
		if (replyPlugin != null && replyPlugin.getPluginGroup().equals("Web Service Controls")) {
			updateReplyPluginGroup();
		}
		try (FileInputStream pluginFileInputStream = new FileInputStream(pluginXmlFile)) {
			Map<String, PluginData> pluginsMap = IBISPluginEngine.readPluginsXMLInputStream(pluginFileInputStream);			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("adding {} plugins",  pluginsMap.size());
			}
			for (PluginData pluginData : pluginsMap.values()) {
				CacheKey cacheKey = CacheKey.cacheKey(pluginData.getPluginName());
				if (!pluginDataCache.containsKey(cacheKey)) {
					pluginDataCache.put(cacheKey, pluginData);
				}
			}
		} catch (VelnonexException | IOException e) {
			// As with profiles, a read failure is an error only while the cache is empty.
			if (pluginDataCache.isEmpty()) {
				LOGGER.error("error reading plugin file {}", pluginXmlFile.getAbsolutePath(), e);
			}
			else {
				LOGGER.debug("Missing plugin.xml file, hence no plug data update performed");
			}
		}
	}

	/**
	 * Replaces the Reply entry with a fixed definition in the "Workflow Controls" group, recorded
	 * with ADMIN_NAME and the current time formatted as dd.MM.yyyy HH:mm:ss.
	 */
	private void updateReplyPluginGroup() {
		PluginData pluginData = new PluginData(REPLY, "Workflow Controls", "com.velnonex.ibis.plugins.reply.IBISReply", 
		"IBIS Server Version 6.0", "com.velnonex.ibis.plugins.reply.IBISReplyClient", "Module Editor, IBIS Toolset Version 6.0",
		"icons/60x40/colored/replay.svg", "", ADMIN_NAME, new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
		pluginDataCache.put(new CacheKey(REPLY), pluginData);
	}
	
	/**
	 * Reads the configuration element of the file or of its ".bak" copy and stores each property
	 * through setProperty, replacing any entry with the same name. A null element results in no
	 * properties and no error.
	 */
	private void initConfigPropertiesFromFile(String configFileName) {
		File configFile = new File(configFileName);
		if (!configFile.exists()) {
			configFile = new File(configFileName + FILE_EXTENSION_BAK);
			if (!configFile.exists()) {
				LOGGER.debug("initConfigPropertiesFromFile: no {}{}", configFileName, BAK_FOUND);
				return;
			}
		}
		LOGGER.debug("initialize config properties from {}", configFile.getName());
		
		// Take existing configuration file will overwrite default configuration
		IBISPropertyHandler configProperties = new IBISPropertyHandler();
		Element configurationElement = ConfigurationDataFileUtil.getConfigurationFileContentAsElement(configFile.getAbsolutePath());
		if(configurationElement != null) {
			configProperties.read(configurationElement);
		}

		for (IBISProperty configProperty : configProperties.getPropertyArray()) {
			setProperty(configProperty);
		}
	}

	/**
	 * Renames the files, if needed (only works if the file still exists)
	 */
	private void renameFilesIfNeeded(List<String> configFileNames) {
		// Each path goes through renameFileIfNeeded, so paths that already end in ".bak" are
		// skipped.
		for (String configFileName : configFileNames) {
			renameFileIfNeeded(configFileName);
		}
	}

	/**
	 * Renames the file, if needed (only works if the file still exists)
	 */
	private void renameFileIfNeeded(String configFileName) {
		// Example: "conf/plugin.xml" is renamed to "conf/plugin.xml.bak"; a missing file or a name
		// that already ends in ".bak" is left alone.
		File configFile = new File(configFileName);
		if (configFile.exists() && !configFile.getName().endsWith(FILE_EXTENSION_BAK)) {
			LOGGER.debug("renaming {} to {}.bak (file is not used any more)", configFileName, configFileName);
			File backupFile = new File(configFileName + FILE_EXTENSION_BAK);
			IOFileUtils.rename(configFile, backupFile);
		}
	}
	
	@Override
	public IBISProperty getProperty(String propertyName) {
		// Properties are keyed by their name, so setProperty replaces any earlier property with
		// the same name.
		return serverConfigurationCache.get(CacheKey.cacheKey(propertyName));
	}

	@Override
	public void setProperty(IBISProperty property) {
		// This put goes through ServerConfigurationCacheListener, which fires a property change
		// event once the controller is running.
		serverConfigurationCache.put(CacheKey.cacheKey(property.getName()), property);
	}

	@Override	
	public boolean existsProperty(String propertyName) {
		return serverConfigurationCache.containsKey(CacheKey.cacheKey(propertyName));
	}

	@Override
	public void removeProperty(String propertyName) {
		serverConfigurationCache.remove(CacheKey.cacheKey(propertyName));
	}
	
	@Override
	public IBISPropertyHandler getAllProperties() {
		// Builds a new handler filled from the values the cache holds at the time of the call.
		IBISPropertyHandler properties = new IBISPropertyHandler();
        for (IBISProperty property : serverConfigurationCache.values()) {
		    properties.setProperty(property);
	    }		
		return properties;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Registered listeners receive the events that ServerConfigurationCacheListener fires,
		// with an event source that tells a local change apart from a remote one.
		propertyChangeListeners.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeListeners.removePropertyChangeListener(listener);
	}

	@Override
	public long getNextProcessId() {
		// The next id is produced by processIdCounter from its idCache entry.
		return processIdCounter.getNextId();
	}

	@Override
	public IBISProperty getProcessIdMaxRange() {
		return idCache.get(PROCESS_ID);
	}
	
	@Override
	public void setProcessIdMaxRange(IBISProperty newProcessId) {
		// The range only grows; a missing current or new value counts as 10000. Example: cached
		// 10000 and new 5000 keeps the old entry, while new 20000 replaces it.
		final long DEFAULT_RANGE_VALUE = 10000;
		long oldPID = (getProcessIdMaxRange() != null) ?((Long) getProcessIdMaxRange().getValue()) : DEFAULT_RANGE_VALUE;
		long newPID = (newProcessId != null) ?((Long) newProcessId.getValue()) : DEFAULT_RANGE_VALUE;
		if (newPID > oldPID) {
			LOGGER.debug("New ProcessId value is set : {}", newPID);
			idCache.put(PROCESS_ID, newProcessId);
		} else {
			LOGGER.debug("Old ProcessId value is kept : {}", oldPID);
		}
		
	}

	@Override
	public long getNextSequenceId() {
		// Same scheme as process ids, on the SEQUENCE_ID entry.
		return sequenceIdCounter.getNextId();
	}

	@Override
	public VelnonexLicense putLicense(final byte[] licenseData) throws VelnonexException {
		// The data is parsed and validated before anything is written, so data that fails
		// validation never reaches the cache; the raw bytes are stored and the parsed license is
		// returned.
		VelnonexLicenseReader licenseReader = new VelnonexLicenseReader();
		VelnonexLicense velnonexLicense = licenseReader.readLicense(new FastByteArrayInputStream(licenseData));

		VelnonexLicenseRuntimeValidator licenseValidator =
			new VelnonexLicenseRuntimeValidator();
		licenseValidator.validateLicense(velnonexLicense);		
		
		try {
            // The bytes are set on the result of copy() rather than on
            // ServerConfiguration.ServerLicense itself; the put then reaches
            // ServerConfigurationCacheListener, which clears the held license.
            InternalDocumentProperty p = (InternalDocumentProperty) ServerConfiguration.ServerLicense.copy();
            p.setValue(licenseData);
            serverConfigurationCache.put(CacheKey.cacheKey(ServerConfiguration.ServerLicense.getName()), p);
            return velnonexLicense;	            
        } catch (Exception t) {
            throw new VelnonexException("", t);
        }
	}
	
	/**
	 * Check for a local velnonex license file at the given filename.
	 * 
	 * @param fileName the license filename
	 * @return the validated license
	 * @throws VelnonexException if no file is found or the license is not valid
	 */
	protected VelnonexLicense readLicenseFile(String fileName) throws VelnonexException {
		LOGGER.info("Checking for local license file={}", fileName);
		
		// A null stream means no file was found and leads to LicenseFileNotFoundException naming
		// the conf directory; a file that is present must pass both the runtime validator and
		// validate().
		InputStream is = ConfigurationDataFileUtil.readLicenseDataFromFilesystem(fileName);
		if (is != null) {
			VelnonexLicenseReader licenseReader = new VelnonexLicenseReader();
			VelnonexLicense tmpLicense = licenseReader.readLicense(is);
			
			VelnonexLicenseRuntimeValidator licenseValidator =
				new VelnonexLicenseRuntimeValidator();
			
			licenseValidator.validateLicense(tmpLicense);		
			tmpLicense.validate();
			
			return tmpLicense;
		} else {
			throw new LicenseFileNotFoundException("NoLicenseFile", IBISController.getIBISConfDirectory());
		}
	}
	
	/**
	 * On the coordinator with a held license, the license is revalidated at most hourly and then
	 * returned. Every other call, which includes each call on non-coordinator nodes, reads and
	 * validates the license from the cache again. If the cache has no usable license, the local
	 * backup file is stored in the cache and returned. Any exception that escapes shuts the
	 * runtime down and is thrown again.
	 */
	@Override
	public VelnonexLicense getLicense() throws VelnonexException {
		long currentTime = System.currentTimeMillis();
		try {
	    licenseLock.lock();
			if (license != null && getCacheManager().isCoordinator()) {
				if (currentTime-licenseLastReadTime > LICENSE_CHECK_INTERVAL) {
					try {
						license.validate();
					} catch (LicenseDateException ex) {
						// A value of 0 means no hourly check has run yet or the license came from
						// the backup file; then only the system property is set. Otherwise
						// maintenance mode is switched on for all nodes and the cause is logged.
						if (licenseLastReadTime == 0) {
							System.setProperty("enableMaintenanceMode", "true");
						} else {
							enableMaintenanceModeAndLogCause(IBISUtilsHandler.getLangString("AlarmLicenseTimeout_SystemLogKey"),
									"License is out of date, joining maintenance mode.");
						}
					}
					// Updated whether validation passed or not, so an expired license is reported
					// at most once per interval.
					licenseLastReadTime = currentTime;
				}
				return license;
			} else {
				LOGGER.info("Reading license from cluster cache...");
				
				// read the provided license from cache
				VelnonexLicense tmpLicense = null;
				
				try {
					InternalDocumentProperty p = (InternalDocumentProperty) serverConfigurationCache.get(CacheKey.cacheKey(ServerConfiguration.ServerLicense.getName()));
					if (p == null) {
						LOGGER.warn("No license in cache.");
						throw new VelnonexException("NoLicenseInCache");
					}
									
					VelnonexLicenseReader licenseReader = new VelnonexLicenseReader();
					// tmpLicense is assigned before validation, so after a LicenseDateException it
					// still holds the parsed license, which the code below keeps while maintenance
					// mode is flagged through the system property.
					tmpLicense = licenseReader.readLicense(p.getInputStream());
					
					VelnonexLicenseRuntimeValidator licenseValidator =
						new VelnonexLicenseRuntimeValidator();
					
					licenseValidator.validateLicense(tmpLicense);		
					tmpLicense.validate();
				} catch (LicenseDateException ex) {
					LOGGER.warn("License in cache is out of date, joining maintenance mode.");
					System.setProperty("enableMaintenanceMode", "true");
				} catch (VelnonexException ex) {
					try {
						// read local backup license
						final String filename = "license.xml.imported";
						// Reached for a missing cache entry and for any other VelnonexException
						// while reading or validating the cached license; a backup that is valid
						// is also written back to the cache.
						tmpLicense = readLicenseFile(filename);
				
						license = putLicense(tmpLicense.getLicenseData()); // put license in cache
						// Resetting to 0 makes a later expiry of this backup license only set the
						// maintenance system property.
						licenseLastReadTime = 0L;
						return license;
					} catch (LicenseDateException ex2) {
						LOGGER.warn("Local license backup file '{}' is out of date.", "license.xml.imported");
						throw ex2;
					} catch (VelnonexException ex2) {
						LOGGER.info("No local license backup file found or it contains no valid license.");
						throw ex2;
					}
				}
						
				// avoid setting an unchanged license
				if ((null != tmpLicense) && tmpLicense.equals(license)) {
					LOGGER.debug("License not changed.");
				} else {			
					// A license equal to the held one leaves the field unchanged; a different one,
					// or null when parsing failed with a date error, replaces it.
					license = tmpLicense;
				}
			}			
		
			return license;
		} catch (Exception t) {
			// Any failure, including a missing license, stops the runtime when one is registered,
			// and the original exception is then thrown again.
			LOGGER.error("Error getting license", t);
			IBISRuntime runtime = ServerComponentRegistry.getInstance().getRuntime();
			if (runtime != null) {
				try {
					runtime.shutdown();
				} catch (Exception t2) {
					LOGGER.warn("Exception: ", t2);
				}
			}
			if (t instanceof VelnonexException) {
				throw (VelnonexException) t;
			} else {
			    throw new RuntimeException(t);
			}
		} finally {
			licenseLock.unlock();
		}
	}

	@Override
	public void enableMaintenanceModeAndLogCause(String causeKey, String causeMessage) {
		// Switches on maintenance mode for all nodes through the call variant without a license
		// check, logs the given cause as a system error and writes an audit entry. The audit entry
		// always uses the fixed license timeout key and message, whatever cause was passed. Only
		// VelnonexException is caught and logged.
		try {
			ServerComponentRegistry.getInstance().getMaintenanceModeManager().setMaintenanceModeForAllNodesNoLicenseCheck(true);
			ServerComponentRegistry.getInstance().getLogging().logSystemError(causeKey, causeMessage);
			ServerComponentRegistry.getInstance().getLogging().logsDAO.insertAuditLog(
					IBISUtilsHandler.getLangString("AlarmLicenseTimeout_SystemLogKey"),
				"NodeMaintenanceModeMap",
				System.currentTimeMillis(),
				true,
				"License is out of date, joining maintenance mode.",
				ADMIN_NAME,
				ADMIN_NAME);
		} catch (VelnonexException e) {
			LOGGER.error("error setting maintenance mode", e);
		}	
	}

	/**
	 * This method formats warning text and prints it in System.out
	 * @param message
	 * @param waitInSeconds
	 */
	public static void printReadableLogMessage(String message, int waitInSeconds) {
		// Prints the message framed by lines of 63 '#' characters and then blocks the calling
		// thread; the wait is computed in long, for example 30 seconds gives 30 * 1000L = 30000
		// ms.
		String prefix = "  > ";
		String lineSeparator = StringUtils.repeat("#", 63);
		System.out.println();
		System.out.println(lineSeparator);
		System.out.println();
		System.out.println("F A T A L   E R R O R");
		System.out.println();
		System.out.println(prefix + message);
		System.out.println();
		System.out.println(lineSeparator);
		System.out.println();
		
		try {
			int oneSecond = 1000;
			Thread.sleep(waitInSeconds * (long) oneSecond);
		} catch (InterruptedException e) {
			LOGGER.info("Sleep thread was interrupted. {}", e.getMessage(), e);
		}
	}
	@Override
	public InputStream getLicenseInputStream() throws VelnonexException {
		// Goes through getLicense, so this call may reload the license and, on failure, shut the
		// runtime down.
		return new FastByteArrayInputStream(getLicense().getLicenseData());
	}

	@Override
	public long getLicenseUpdateTimestamp() {
		// The modification time that the cache records for the license entry.
		return serverConfigurationCache.getModified(CacheKey.cacheKey(ServerConfiguration.ServerLicense.getName()));
	}
	
	@Override
	public void uploadLibExtJar(String fileName, byte[] fileContent) throws IOException {
		// The jar is written and closed before the class loader update runs on every node. The
		// method waits for each node's result, and the first failure ends it with an IOException
		// while the jar stays in the store.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("uploadLibExtJar() fileName={}", fileName);
		}

		OutputStream outputStream = libExtBinaryStore.getOutputStream(BinaryPath.binaryPath(fileName));
		outputStream.write(fileContent);
		outputStream.close();
		
		// update class loader
		DistributedTaskBuilder<Void> distributedTaskBuilder = getCacheManager().getAdvancedExecutorService().createDistributedTaskBuilder(
					new UpdateClassLoaderCallable(fileName, new PluginClassLoaderUpdate()));
		List<CompletableFuture<Void>> results = getCacheManager().getAdvancedExecutorService().executeEverywhere(distributedTaskBuilder.build());

		for (CompletableFuture<Void> result : results) {
			try {
				result.get();
			} catch (ExecutionException ex) {
				Throwable cause = ex.getCause();
				// An IOException from a node carries the node name as its message. Example: cause
				// message "node2" for "a.jar" gives "Failed to upload file=a.jar on node=node2".
				if (cause instanceof IOException ioEx) {
					String nodeName = ioEx.getMessage();
					throw new IOException(FAILED_TO_UPLOAD_FILE + fileName + " on node=" + nodeName, ioEx.getCause());
				}
				throw new IOException(FAILED_TO_UPLOAD_FILE + fileName, ex);
			} catch (CancellationException | InterruptedException ex) {
				throw new IOException(FAILED_TO_UPLOAD_FILE + fileName, ex);
			}
		}
	}

	@Override
	public InputStream getLibExtJarInputStream(String fileName) throws IOException {
		// Reads the stored jar under the same BinaryPath that uploadLibExtJar used to write it.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getLibExtJarInputStream() fileName={}", fileName);
		}
		return libExtBinaryStore.getInputStream(BinaryPath.binaryPath(fileName));
	}

	@Override
	public void removeLibExtJar(String fileName) {
		// Removes only the stored binary; it neither changes libraries.properties nor updates
		// class loaders.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeLibExtJar() fileName={}", fileName);
		}
		libExtBinaryStore.remove(BinaryPath.binaryPath(fileName));
	}

	@Override
	public boolean existsLibExtJar(String fileName) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("existsLibExtJar() fileName={}", fileName);
		}
		return libExtBinaryStore.contains(BinaryPath.binaryPath(fileName));
	}

	@Override
	public Set<String> getLibExtJarFileNames() {
		// Lists every stored plugin jar and adds DELETE_DELIMETER to names that
		// libraries.properties lists, whatever their value, so "x.jar" becomes "x.jar@@@delete".
		// When the file cannot be read the error is logged and all names are returned without the
		// suffix.
		Set<String> fileNames = new HashSet<>();
		// This properties file contains the deleted library names.
		Properties properties = new Properties();
		String libraryPropertiesPath= IBISController.getIBISConfDirectory() + File.separator + LIBRARIES_PROPERTIES;  
		try {
			if (Files.exists(Paths.get(libraryPropertiesPath))) {
				try (FileInputStream stream = new FileInputStream(libraryPropertiesPath)) {
					properties.load(stream);
				}
			}
		} catch (IOException e) {
			LOGGER.error("{}{}", EXCEPTION_LOADING_THE_DELETED_LIBRARIES, e.getMessage(), e);
		}
		for (BinaryPath binaryPath : libExtBinaryStore.getBinaryPaths()) {
			if(properties.containsKey(binaryPath.getStringPath())) { // Check whether the deleted file is present in properties file.
				fileNames.add(binaryPath.getStringPath() + DELETE_DELIMETER);// adding the delete suffix to deleted plugins.
			}
			else {
				fileNames.add(binaryPath.getStringPath());
			}
		}
		return fileNames;
	}
	
	@Override
	public void uploadLibSystemJar(String fileName, byte[] fileContent) throws IOException {
		// Same flow as uploadLibExtJar, using the system store and SystemClassLoaderUpdate.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("uploadLibSystemJar() fileName={}", fileName);
		}

		OutputStream outputStream = libSysBinaryStore.getOutputStream(BinaryPath.binaryPath(fileName));
		outputStream.write(fileContent);
		outputStream.close();
		
		// update class loader
		DistributedTaskBuilder<Void> distributedTaskBuilder = getCacheManager().getAdvancedExecutorService().createDistributedTaskBuilder(
					new UpdateClassLoaderCallable(fileName, new SystemClassLoaderUpdate()));
		List<CompletableFuture<Void>> results = getCacheManager().getAdvancedExecutorService().executeEverywhere(distributedTaskBuilder.build());
		for (CompletableFuture<Void> result : results) {
			try {
				result.get();
			} catch (ExecutionException ex) {
				Throwable cause = ex.getCause();
				// A node name is extracted only from an IOException cause; any other cause is
				// wrapped with the file name alone.
				if ((cause instanceof IOException)) {
					IOException ioEx = (IOException)cause;
					String nodeName = ioEx.getMessage();
					throw new IOException(FAILED_TO_UPLOAD_FILE + fileName + " on node=" + nodeName, ioEx.getCause());
				}
				throw new IOException(FAILED_TO_UPLOAD_FILE + fileName, ex);
			} catch (CancellationException | InterruptedException ex) {
				throw new IOException(FAILED_TO_UPLOAD_FILE + fileName, ex);
			}
		}

	}

	@Override
	public InputStream getLibSystemJarInputStream(String fileName) throws IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getLibSystemJarInputStream() fileName={}", fileName);
		}
		return libSysBinaryStore.getInputStream(BinaryPath.binaryPath(fileName));
	}

	@Override
	public void removeLibSystemJar(String fileName) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeLibSystemJar() fileName={}", fileName);
		}
		libSysBinaryStore.remove(BinaryPath.binaryPath(fileName));
	}

	@Override
	public boolean existsLibSystemJar(String fileName) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("existsLibSystemJar() fileName={}", fileName);
		}
		return libSysBinaryStore.contains(BinaryPath.binaryPath(fileName));
	}
	
	@Override
	public Set<String> getLibSystemJarFileNames() {
		Set<String> fileNames = new HashSet<>();
		// This properties file contains the deleted library names.
		Properties properties = new Properties();
		String libraryPropertiesPath= IBISController.getIBISConfDirectory() + File.separator + LIBRARIES_PROPERTIES;  
		try {
			if (Files.exists(Paths.get(libraryPropertiesPath))) {
				try (FileInputStream stream = new FileInputStream(libraryPropertiesPath)) {
					properties.load(stream);
				}
			}
		} catch (IOException e) {
			LOGGER.error("{}{}", EXCEPTION_LOADING_THE_DELETED_LIBRARIES, e.getMessage(), e);
		}
		for (BinaryPath binaryPath : libSysBinaryStore.getBinaryPaths()) {
			if(properties.containsKey(binaryPath.getStringPath())) { // Check whether the deleted file is present in properties file.
				fileNames.add(binaryPath.getStringPath() + DELETE_DELIMETER);// adding the delete suffix to deleted libraries.
			}
			else {
				fileNames.add(binaryPath.getStringPath());
			}
		}
		return fileNames;
	}

	@Override
	public Collection<PluginData> getPluginDataList() {
		// Returns the cache's values directly, not a copy made here.
		return pluginDataCache.values();
	}

	@Override
	public PluginData getPluginData(String pluginName) {
		return pluginDataCache.get(CacheKey.cacheKey(pluginName));
	}

	@Override
	public void removePlugin(String pluginName) {
		pluginDataCache.remove(CacheKey.cacheKey(pluginName));
	}

	@Override
	public void setPlugin(PluginData pluginData) {
		// Unlike the seeding from plugin.xml, this overwrites an existing entry with the same
		// plugin name.
		pluginDataCache.put(CacheKey.cacheKey(pluginData.getPluginName()), pluginData);
	}

	@Override
	public Set<String> getProcessProfileNames() {
		return CacheFacadeUtil.getCacheKeyNames(processProfilesCache);
	}

	@Override
	public Collection<Profile> getProcessProfiles() {
		return processProfilesCache.values();
	}

	@Override
	public Profile getProcessProfile(String profileName) {
		return processProfilesCache.get(CacheKey.cacheKey(profileName));
	}

	@Override
	public void setProcessProfile(Profile profile) {
		// Rejects user profiles, so processProfilesCache holds only process profiles.
		if (!profile.isProcessProfile()) {
			throw new IllegalArgumentException("not a process profile");
		}
		processProfilesCache.put(CacheKey.cacheKey(profile.getName()), profile);
	}

	@Override
	public void removeProcessRight(String profileName) {
		processProfilesCache.remove(CacheKey.cacheKey(profileName));
	}

	@Override
	public void clearProcessProfiles() {
		processProfilesCache.clear();
	}

	@Override
	public String getToolProfiles() {
		// Returns "" instead of the cached value whenever StringUtil.isSet rejects it, and so also
		// when there is no entry.
		String content = configurationXmlStringsCache.get(CacheKey.cacheKey(TOOL_PROFILES_XML_KEY));
		if (StringUtil.isSet(content)) {
			return content;
		} else {
			return "";
		}
	}

	@Override
	public void setToolProfiles(String toolProfilesContent) {
		putInConfigurationXMLStringCache(TOOL_PROFILES_XML_KEY, toolProfilesContent);
	}

	@Override
	public String getApplicationProfile(String profileName) {
		// The name is used as given, without ".bak" stripping; for example "Sales.xml" reads key
		// "APP_PROFILE_Sales.xml", and an unset name or content gives "".
		if (StringUtil.isSet(profileName)) {
			String content = configurationXmlStringsCache.get(CacheKey.cacheKey(APPLICATION_PROFILE_KEY_PREFIX + profileName));
			if (StringUtil.isSet(content)) {
				return content;
			}
		}
		return "";
	}

	@Override
	public List<String> getApplicationProfileNames() {
		List<String> profileNames = new ArrayList<>();
		
		// Only keys with the prefix are listed, with the prefix cut off, so the other XML strings
		// in the same cache are left out.
		Set<CacheKey> keys = configurationXmlStringsCache.keySet();
		for (CacheKey cacheKey : keys) {
			String key = cacheKey.getName();
			if (StringUtil.isSet(key) && key.startsWith(APPLICATION_PROFILE_KEY_PREFIX)) {
				profileNames.add(key.substring(APPLICATION_PROFILE_KEY_PREFIX.length()));
			}
		}
		return profileNames;
	}

	@Override
	public void removeApplicationProfile(String profileName) {
		if (StringUtil.isSet(profileName)) {
			configurationXmlStringsCache.remove(CacheKey.cacheKey(APPLICATION_PROFILE_KEY_PREFIX + profileName));
		}
	}

	@Override
	public Collection<Profile> getUserProfiles() {
		return userProfilesCache.values();
	}

	@Override
	public Set<String> getUserProfileNames() {
		return CacheFacadeUtil.getCacheKeyNames(userProfilesCache);
	}

	@Override
	public Profile getUserProfile(String profileName) {
		return userProfilesCache.get(CacheKey.cacheKey(profileName));
	}

	@Override
	public void setUserProfile(Profile profile) {
		// Mirror of setProcessProfile: process profiles are rejected here.
		if (profile.isProcessProfile()) {
			throw new IllegalArgumentException("not a user profile");
		}
		userProfilesCache.put(CacheKey.cacheKey(profile.getName()), profile);
	}

	@Override
	public void removeUserProfile(String profileName) {
		LOGGER.debug("removeUserProfile {}", profileName);
		userProfilesCache.remove(CacheKey.cacheKey(profileName));
	}

	@Override
	public void clearUserProfiles() {
		userProfilesCache.clear();
	}

	@Override
	public void serializeProfiles() throws VelnonexException {
		// Profiles are already in cache.
	}
	
	@Override
	public void setProfiles(Collection<Profile> profiles) {
		// Both caches are cleared first, so any profile missing from the argument is gone
		// afterwards; each profile then goes to the cache that matches its kind.
		clearUserProfiles();
		clearProcessProfiles();
		for (Profile profile : profiles) {
			if (profile.isProcessProfile()) {
				setProcessProfile(profile);
			} else {
				setUserProfile(profile);
			}
		}
	}

	@Override
	public String getIBISDeployXMLString() {
		// Returns the cached string without substituting "", unlike getToolProfiles.
		return getFromConfigurationXMLStringCache(IBIS_DEPLOY_XML_KEY);
	}

	@Override
	public String getPartnermanagementConfigXMLString() {
		return getFromConfigurationXMLStringCache(PARTNERMANAGEMENT_CONFIG_XML_KEY);
	}

	@Override
	public String getSystemDiagramConfigXMLString() {
		return getFromConfigurationXMLStringCache(SYSTEMDIAGRAM_CONFIG_XML_KEY);
	}

	@Override
	public void setIBISDeployXMLString(String xmlString) {
		putInConfigurationXMLStringCache(IBIS_DEPLOY_XML_KEY, xmlString);
	}

	@Override	
	public void setPartnermanagementConfigXMLString(String xmlString) {
		putInConfigurationXMLStringCache(PARTNERMANAGEMENT_CONFIG_XML_KEY, xmlString);
	}

	@Override
	public void setSystemDiagramConfigXMLString(String xmlString) {
		putInConfigurationXMLStringCache(SYSTEMDIAGRAM_CONFIG_XML_KEY, xmlString);
	}

	@Override	
	public void setApplicationProfileConfigXMLString(String applicationProfileName, String xmlString) {
		putInConfigurationXMLStringCache(getApplicationProfileKey(applicationProfileName), xmlString);
	}

	@Override
	public String getNodeAlias(String nodeName) {
		return nodeAliasCache.get(CacheKey.cacheKey(nodeName));
	}

	@Override
	public void setNodeAlias(String nodeName) {
		// Only a node without an alias gets one, numbered from the current cache size; for example
		// with two aliases present the new alias is "N3".
		if(!nodeAliasCache.containsKey(CacheKey.cacheKey(nodeName))) {
			int nodeCount = nodeAliasCache.size() + 1;
			String nodeAlias = "N" + nodeCount;
			nodeAliasCache.put(CacheKey.cacheKey(nodeName), nodeAlias);
		}
	}

	@Override
	public String getNodeReady(String nodeName) {
		return nodeReadyCache.get(CacheKey.cacheKey(nodeName));
	}

	@Override
	public void setNodeReady(String nodeName, String status) {
		// Overwrites any existing status for the node.
		nodeReadyCache.put(CacheKey.cacheKey(nodeName), status);
	}

    /**
     * Builds the cache key for an application profile name (a ".bak" suffix is cut off)
     * 
     * @param applicationProfileName the application profile name
     * @return the cache key name with prefix
     */
    private String getApplicationProfileKey(final String applicationProfileName) {
        String key = applicationProfileName;
        // Example: "Sales.xml.bak" becomes "APP_PROFILE_Sales.xml", while "Sales.xml" maps to the
        // same key.
        if (key.endsWith(FILE_EXTENSION_BAK)) {
            key = key.substring(0, key.length() - FILE_EXTENSION_BAK.length());
        }
        return APPLICATION_PROFILE_KEY_PREFIX + key;
    }
	
	private void putInConfigurationXMLStringCache(String key, String content) {
		// A null content is stored as "", so entries written through this helper never hold null.
		configurationXmlStringsCache.put(CacheKey.cacheKey(key), content != null ? content : "");
	}
	
	private String getFromConfigurationXMLStringCache(String key) {
		return configurationXmlStringsCache.get(CacheKey.cacheKey(key));
	}

	@Override
	public boolean isCoordinator() {
		return getCacheManager().isCoordinator();
	}
	
	@Override
	public NodeName getNodeName() {
		return getCacheManager().getNodeName();
	}
	
	@Override
	public NodeInformation getNodeInformation() {
		return new NodeInformation(getCacheManager().getConfiguration());
	}

	@Override
	public String getConnectionConfiguration() {
		return getFromConfigurationXMLStringCache(IS_CONNECTION_CONFIGURATION);
	}
	
	@Override
	public void setConnectionConfiguration(String connectionConfiguration) {
		// Storing a configuration also resets the lock entry to "", under the same name as the key
		// returned by getConnectionConfigurationLockKey.
		putInConfigurationXMLStringCache(IS_CONNECTION_CONFIGURATION, connectionConfiguration);
		putInConfigurationXMLStringCache(IS_CONNECTION_CONFIGURATION_LOCK_KEY_STR, "");
	}
	
	@Override
	public CacheKey getConnectionConfigurationLockKey() {
		return IS_CONNECTION_CONFIGURATION_LOCK_KEY;
	}

	@Override
	public Cache<String> getConfigurationXmlStringsCache() {
		return configurationXmlStringsCache;
	}

	@Override
	public boolean isClusterMode() {
		// Cluster mode means the cache configuration is not offline.
		return !getCacheManager().getConfiguration().isOffline();
	}

	@Override
	public Collection<PasswordManagerData> getPasswordManagerList() {
		// An empty cache gives an empty list instead of the cache's values.
		if (passwordDataCache.isEmpty()) {
			return Collections.emptyList();
		}
		return passwordDataCache.values();
	}

	@Override
	public PasswordManagerData getPasswordDataFromAlias(String alias) {
		// An unset alias gives null without a cache lookup.
		if (StringUtil.isNotSet(alias)) {
			return null;
		}
		return passwordDataCache.get(CacheKey.cacheKey(alias));
	}
	
	@Override
	public Optional<PasswordManagerData> getPasswordDataFromAlias(String alias, CredentialType credentialType) {
		// Keeps the entry only when its stored type matches the credential type's name, ignoring
		// case.
		return Optional.ofNullable(getPasswordDataFromAlias(alias))
				.filter(data -> credentialType.getName().equalsIgnoreCase(data.getType()));
	}
	
	@Override
	public Optional<PasswordManagerData> getPasswordDataFromAlias(String alias, List<CredentialType> credentialTypes) {
		// An unset alias or a null or empty type list gives an empty result; otherwise the stored
		// type is turned into a CredentialType and must equal one of the listed types.
		if (StringUtil.isNotSet(alias) || (credentialTypes == null) || credentialTypes.isEmpty()) {
			return Optional.empty();
		}
		return Optional.ofNullable(getPasswordDataFromAlias(alias))
				.filter(data -> credentialTypes.stream()
						.anyMatch(credentialType -> credentialType.equals(CredentialType.fromName(data.getType()))));
	}

	@Override
	public void setPasswordData(PasswordManagerData passwordManagerData) {
		// A null argument is ignored; the entry is keyed by its alias and replaces any earlier
		// entry under that alias.
		if (passwordManagerData != null) {
			passwordDataCache.put(new CacheKey(passwordManagerData.getAlias()), passwordManagerData);
		}
	}	

	@Override
	public void removePasswordData(List<String> aliases) {
		// Unset aliases in the list are skipped.
		aliases.forEach(alias -> {
			if (StringUtil.isSet(alias)) {
				passwordDataCache.remove(new CacheKey(alias));
			}
		});
	}
	
	@Override
	public void clearPasswordData() {
		passwordDataCache.clear();
	}

	/**
	 * Turns configuration cache changes into PropertyChangeEvents for propertyChangeListeners;
	 * creation is handled exactly like modification, and removals produce no event.
	 */
	class ServerConfigurationCacheListener implements CacheListener<IBISProperty> {

		@Override
		public void entryCreated(CacheChangeEvent<IBISProperty> evt) {
			entryModified(evt);
		};

		@Override
		public void entryModified(CacheChangeEvent<IBISProperty> cacheChangeEvent) {
			// events are ignored while the IBISController is not created or shutting down
			if (!IBISController.isControllerCreated() || IBISController.shutdownInProgress()) {
				// Nothing, including the license reset, happens before the controller exists or
				// while it shuts down.
				LOGGER.debug("-----CACHE----- IBISController not started. Ignore:  {}", cacheChangeEvent);
				return;
			}
			CacheKey key = cacheChangeEvent.getKey();
			if (ServerConfiguration.ServerLicense.getName().equals(key.getName())) {
				// A changed license entry makes the next getLicense call read and validate the
				// license from the cache again.
				license = null; // Set null, so next getLicense call will force license reload
			}
			Object oldValue = null; // would be necessary to compare objects in listeners
			// The event source is a LOCAL_NODE or REMOTE_NODE marker, not this facade. Since the
			// old value is always null, PropertyChangeSupport never drops the event as unchanged.
			Object source = cacheChangeEvent.isOriginLocal() ? ServerConfigurationHandler.EVENT_SOURCE.LOCAL_NODE
					: ServerConfigurationHandler.EVENT_SOURCE.REMOTE_NODE;
			propertyChangeListeners.firePropertyChange(new PropertyChangeEvent(
					source, key.getName(), oldValue, cacheChangeEvent.getValue()));
		}

		/** removal of serverConfigurationCache entries (keys) is ignored */
		@Override
		public void entryRemoved(CacheChangeEvent<IBISProperty> cacheChangeEvent) {
		}		
	}	
	
	@Override
	public String getSecretKeyData(String key) {
		// Values are stored and returned under a key built from the given string.
		return secretKeyDataCache.get(CacheKey.cacheKey(key));
	}

	@Override
	public void setSecretKeyData(String key, String value) {
		secretKeyDataCache.put(CacheKey.cacheKey(key), value);
	}

}
