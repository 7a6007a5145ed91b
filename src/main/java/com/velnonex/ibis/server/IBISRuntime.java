/*
 * Starts up and shuts down the server runtime, and keeps its configuration files and start/stop
 * log. init reads ibis.xml with the cluster keys stripped, builds the NodeConfiguration and
 * applies the disk-check settings from ibis.properties. startup then binds two data sources into
 * JNDI and builds the data facade. It sets up tracing and logging on the controller path only,
 * checks the license, initializes facades, server configuration and user engine, then runs
 * controller, MBean, migration, JSch and cluster steps. init must run before startup, because
 * startup reads the nodeConfiguration field that init sets. shutdown undoes this and stops the
 * connection pool last.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.licensing.VelnonexLicense;
import com.velnonex.ibis.licensing.LicenseDateException;
import com.velnonex.ibis.licensing.LicenseFileNotFoundException;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.cluster.event.ISClusterEventManager;
import com.velnonex.ibis.server.clustermanager.ClusterManager;
import com.velnonex.ibis.server.connectionController.IBISConnectionController;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.DataFacadeFactory;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.datafacade.cache.ConfigurationDataCacheFacade;
import com.velnonex.ibis.server.jmx.IbisMBeanFactory;
import com.velnonex.ibis.server.jmx.JMXRegistrationHelper;
import com.velnonex.ibis.server.jmx.MBeanRegisterInfo;
import com.velnonex.ibis.server.observation.HddObserver;
import com.velnonex.ibis.server.utils.ServerConfigurationHandler;
import com.velnonex.ibis.server.utils.shutdown.ShutdownHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.SecretDataHandlerSwitch;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.LoggersProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.jcraft.jsch.JSch;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * This class is responsible for starting up and shutting down the iBIS server
 * and thus controls all initialization.
 * 
 *
 */
public class IBISRuntime {
    static {
        ((org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getLogger("org.infinispan"))
                .setAdditive(false);
        ((org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getLogger("org.jgroups"))
                .setAdditive(false);
    }

    /**
     * Action label for the start entry in startShutdown.log; initStartShutdownLog writes it
     * followed by " Time: ", and getStartUpShutdownTime selects by it but searches for the literal
     * "System Start Time:", so both must stay in step.
     */
    public static final String SYSTEM_START = "System Start";

    /**
     * Tracer used by every method here, including the static getStartUpShutdownTime.
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(IBISRuntime.class);

    /**
     * Resolved against the configuration directory; read in readIbisXml, written back by
     * saveIbisXml, and copied into the backups by backupIbisXml.
     */
    public static final String IBIS_XML_FILENAME = "ibis.xml";

    /**
     * Optional properties file; readIBISProperties only logs a warning when it is missing.
     */
    public static final String IBIS_PROPERTIES = "ibis.properties";
    
    /**
     * Temporary file that backupIbisXml deletes, if present, once the backups have been written.
     */
    public static final String IBIS_XML_TMP_FILENAME = "ibis.xml.tmp";

    /**
     * Connection pool bean name given to the main data source, but only when the JNDI lookup
     * returns an IBISDataSource.
     */
    private static final String IBIS_TOMCAT_CONNECTION_POOL_MBEAN = "jdbc/IBISDB";
    /**
     * Connection pool bean name for the repository data source, used under the same condition as
     * the main one.
     */
    private static final String IBISJCR_TOMCAT_CONNECTION_POOL_MBEAN = "jdbc/IBISJCRDB";

    /**
     * Key in ibis.properties; the disk settings are applied only when both this key and
     * MinimumHardDiskSizeInMB are present.
     */
    private static final String INTERVAL_FILE_AND_DISK_CHECK = "IntervalFileAndDiskCheckInMilliSec";
    /**
     * Node property read in checkForPriorRegularStartup to choose where the root user is looked
     * up.
     */
    private static final String IDENTITY_PROVIDER = "IdentityProvider";
    /**
     * Compared case-insensitively with the IdentityProvider value, so "KEYCLOAK" and "Keycloak"
     * both select the user engine lookup.
     */
    private static final String KEYCLOAK = "keycloak";
	/**
	 * java.util.logging logger name through which start and shutdown lines are appended to
	 * startShutdown.log.
	 */
	public static final String LOGGERNAME_STARTUPSHUTDOWN = "startupshutdown";
	/**
	 * Pattern for the time stamp in startShutdown.log: abbreviated weekday, day, abbreviated
	 * month, four-digit year and 24-hour time with seconds, in the default locale.
	 */
	private static final String START_UP_SHUTDOWN_FORMAT = "E, dd MMM yyyy HH:mm:ss";
	/**
	 * Action label for the shutdown entry; it must match the literal "System Shutdown Time:"
	 * searched in getStartUpShutdownTime.
	 */
	public static final String SYSTEM_SHUTDOWN = "System Shutdown";

    /** the node config, e.g. if it is run in cluster or standalone mode */
    private NodeConfiguration nodeConfiguration;

    /** our servlet context */
    private final ServletContext servletContext;
    /** the utility class to hold our datasource */
    private IBISDataSource ibisDataSource;
    
    /**
     * Set only when registerMBeans actually registers beans; it stays null otherwise, and
     * unregisterMBeans then does nothing.
     */
    private JMXRegistrationHelper jmxRegistrationHelper;

    /**
     * Static and shared by all instances; checkForPriorRegularStartup appends an HTML error
     * paragraph to it, and nothing here clears it.
     */
    public static StringBuilder ibisRuntimeReport = new StringBuilder();

    /**
     * Newest backup of ibis.xml, rewritten on every backupIbisXml call.
     */
    private static final String IBIS_XML_FILENAME_BACKUP1 = "ibis.xml.bak.1";
    /**
     * Older backup; it receives the previous newest backup only when ibis.xml has changed since
     * that backup.
     */
    private static final String IBIS_XML_FILENAME_BACKUP2 = "ibis.xml.bak.2";

    /**
     * These names equal the literals used in the static block, initTracing and
     * setLogLevelsOnClusterDebug.
     */
    public static final String ORG_INFINISPAN = "org.infinispan";
    public static final String ORG_JGROUPS = "org.jgroups";
    public static final String ORG_INFINISPAN_JMX_CACHE_JMX_REGISTRATION = "org.infinispan.jmx.CacheJmxRegistration";
    public static final String ORG_INFINISPAN_JMX_RESOURCE_DMBEAN = "org.infinispan.jmx.ResourceDMBean";
    public static final String ORG_INFINISPAN_DISTEXEC_DEFAULT_EXECUTOR_SERVICE = "org.infinispan.distexec.DefaultExecutorService";

    /** Create a new IBIS runtime
     * 
     * @param servletContext the servlet context as supplied by the servlet container
     */
    public IBISRuntime(ServletContext servletContext) {
        // Kept until startupController hands it to the controller.
        this.servletContext = servletContext;
        // Registered in the constructor, so other components can reach this runtime through the
        // registry before init or startup run.
        ServerComponentRegistry.getInstance().setRuntime(this);
    }

    /** Initialize the iBIS server runtime */
    public void init() {
        // The steps run in order: the node configuration must exist before readIBISProperties,
        // whose shutdown path reads the node name from it. Any failure is wrapped into a
        // RuntimeException, and the controller receives the configuration only after every step
        // succeeded.
        TRACER.debug("init...");
        try {
            // Set before any property file is read, so the property classes already run in server
            // mode while ibis.xml is parsed.
            SecretDataHandlerSwitch.setIsServer(true);
            IBISPropertyHandler ph = readIbisXml();
            // Built from the handler after the six cluster keys were removed, so those keys never
            // enter the node configuration from ibis.xml.
            nodeConfiguration = new NodeConfiguration(ph);
            readIBISProperties();
            // Writes through the node configuration, after ibis.properties has been applied.
            saveIbisXml();
        } catch (Exception ex) {
            throw new RuntimeException("IBIS Startup failed.", ex);
        }
        IBISController.setNodeConfiguration(nodeConfiguration);
    }

    private Path getIbisXmlFile() {
        // Both the relative configuration directory and the file name come from constants or the
        // controller, so the same path is used for reading, saving and backups.
        return Paths.get(IBISController.getIBISConfDirectory(), IBIS_XML_FILENAME);
    }

    /**
     * Read ibis.xml without the cluster properties
     * @return the property handler of ibis.xml
     * @throws IOException if ibis.xml cannot be read
     */
    protected IBISPropertyHandler readIbisXml() throws IOException {
        Path ibisXmlFile = getIbisXmlFile();
        // Throws IOException for a missing or unreadable file before a handler is built; init
        // wraps it as a startup failure.
        verifyCanRead(ibisXmlFile);

        return removeClusterProperties(ibisXmlFile);
    }

    /**
     * Remove Cluster properties from ibis.xml file
     * @param ibisXmlFile
     * @return the property handler without cluster properties
     */
    public IBISPropertyHandler removeClusterProperties(Path ibisXmlFile) {
        IBISPropertyHandler ibisPropertyHandler = new IBISPropertyHandler(ibisXmlFile.toFile());
        // Removes keys only from the in-memory handler: operation mode, cache task modes, bind
        // address, cluster name, cluster password and zone name. Two of these names are plain
        // literals and are not taken from NodeConfiguration.
        ibisPropertyHandler.removeProperty(NodeConfiguration.OPERATION_MODE.getName());
        ibisPropertyHandler.removeProperty("ClusterCacheTaskDataModesConfig");
        ibisPropertyHandler.removeProperty(NodeConfiguration.CLUSTER_BIND_ADDRESS.getName());
        ibisPropertyHandler.removeProperty(NodeConfiguration.CLUSTER_NAME.getName());
        ibisPropertyHandler.removeProperty("ClusterPassword");
        ibisPropertyHandler.removeProperty(NodeConfiguration.ZONE_NAME.getName());
        return ibisPropertyHandler;
    }

    private void readIBISProperties() {
        // Only IOException is caught below. A value that cannot be cast to Long on the later line
        // escapes as ClassCastException and fails init.
        File initialFile = new File(IBISController.getIBISConfDirectory(), IBIS_PROPERTIES);
        try (InputStream targetStream = new FileInputStream(initialFile)) {
            Properties ibisProperties = new Properties();
            ibisProperties.load(targetStream);

            // Both keys must be present. For example, a file with only MinimumHardDiskSizeInMB=500
            // leaves both settings at their defaults.
            if(ibisProperties.getProperty("MinimumHardDiskSizeInMB") != null
                    && (ibisProperties.getProperty(INTERVAL_FILE_AND_DISK_CHECK) != null)) {
                ServerConfiguration.IntervalFileAndDiskCheckInMilliSec
                        .setValue(ibisProperties.getProperty(INTERVAL_FILE_AND_DISK_CHECK));
                ServerConfiguration.MinimumHardDiskSizeInMB
                        .setValue(ibisProperties.getProperty("MinimumHardDiskSizeInMB"));

                Long minMemorySize = (Long) ServerConfiguration.MinimumHardDiskSizeInMB.getValue();
                // A minimum of zero or less skips the observer entirely. With a positive minimum,
                // the node is shut down when the observer's check returns true.
                if(minMemorySize > 0 && HddObserver.checkMinimumMemoryAvailability()){
                    TRACER.error(IBISUtilsHandler.getErrorLangString("MinimumMemoryNotAvailable"));
                    TRACER.fatal(IBISUtilsHandler.getErrorLangString("MinimumMemoryNotAvailable"));
                    ShutdownHelper shutdownHelper = new ShutdownHelper();
                    shutdownHelper.shutdownNode(nodeConfiguration.getNodeName());
                }
            }
        } catch (IOException e) {
          // A missing or unreadable file is not fatal; startup continues with the configured
          // defaults.
          TRACER.warn("Issue while loading " + IBIS_PROPERTIES);
        }
    }

    private void readPasswordProperties(DataFacade dataFacade) {
        // Keys come from PropertyHelper, are written to the configuration under fixed names in
        // their toString form, and are then set back on PropertyHelper; any failure only logs a
        // warning.
        SecretKey secretKey = PropertyHelper.getSecretKey();
        SecretKey secretAesKey = PropertyHelper.getSecretAesKey();
        try {
            ConfigurationDataFacade cfd = dataFacade.getConfigurationDataFacade();
            cfd.setSecretKeyData("SecretKey", secretKey.toString());
            cfd.setSecretKeyData("SecretAesKey", secretAesKey.toString());
            PropertyHelper.setSecretKey(secretKey);
            PropertyHelper.setSecretAesKey(secretAesKey);
        } catch (Exception e) {
            TRACER.warn("Issue while loading secret_key.properties");
        }
    }

    /**
     * throws IOException if file could not be read
     * @param file
     * @throws IOException 
     */
    void verifyCanRead(Path file) throws IOException {
        //explicitly load attributes here so runtime fails with exception if file is not readable
        Files.readAttributes(file, BasicFileAttributes.class);
    }

    /**
     * Save the node configuration to ibis.xml
     */
    void saveIbisXml() {
        // The target file is set just before save, so save writes to ibis.xml in the configuration
        // directory.
        nodeConfiguration.setFileToSaveConfigTo(getIbisXmlFile().toFile());
        nodeConfiguration.save();
    }

    /**
     * Performs iBIS-Startup procedure
     * @param doControllerStartup 
     */
    public void startup(boolean doControllerStartup) {
        // With doControllerStartup false, tracing, logging, the controller, maintenance mode and
        // MBeans are skipped, and a root user must already exist. Any failure is logged. A missing
        // license file also prints the installer message, and checked exceptions are wrapped in
        // RuntimeException.
        TRACER.debug("Startup...");
        try {
            
            if(doControllerStartup) {
                //if tracing, do tracing init here, must be before anything else
                initTracing();
            }
            
            // Must come first, because getDataFacade builds the factory from the ibisDataSource
            // field set here.
            configureDataSources();
            DataFacade dataFacade = getDataFacade();
            
            //-- initialize logging only on controller startup
            if(doControllerStartup) {
                // Logging setup needs the data facade, because the tracing preferences are read
                // from the stored configuration.
                resetLoggerToUserPreference(dataFacade);
                doCustomLoggingInit(dataFacade);
                TRACER.log("start logging");
            }
            
            //init thread factory to create new threads with proper name from this point on
            NamedThreadFactory.initialize(dataFacade.getConfigurationDataFacade().getNodeName());

            // Checked before dataFacade.initialize, so an invalid license or a cluster node
            // without the cluster plugin stops startup early.
            checkLicense(dataFacade);           
            
            TRACER.debug("init data facades");
            // The cast has no type check here, so a facade that is not a CacheDataFacade fails
            // startup with ClassCastException.
            ServerComponentRegistry.getInstance().setISClusterEventManager(new ISClusterEventManager(((CacheDataFacade)dataFacade).getCacheManager()));
            dataFacade.initialize();
            
            //-- read config values from database, e.g. index
            initializeServerConfiguration(dataFacade);            
        
            // Both calls check for a CacheDataFacade themselves. Only the cluster coordinator
            // updates the known-nodes list.
            traceClusterInfo(dataFacade);   
            updateKnownNodes(dataFacade);
        
            // The user engine must exist before checkForPriorRegularStartup, because one of its
            // branches looks up root through IBISUserEngine.
            initializeUserEngine(dataFacade);
            if(!doControllerStartup){
                 checkForPriorRegularStartup(dataFacade);
            }
    
            
            //init of IBISController, scheduler
            if(doControllerStartup) {
                //listen to prop-change for logger (level, appender)
                ServerComponentRegistry.getInstance().getCustomLogging().registerPropertyChangeListener();
                // The custom logging listener is registered on the line before, so logger changes
                // arriving after the scheduler starts are already picked up.
                startupController();
                String miaintenanceProp =  "enableMaintenanceMode";
                // Either system property turns on maintenance mode. server.maintenance.mode
                // matches "true" case-insensitively, while enableMaintenanceMode must be exactly
                // "true". Only the latter is reset to "false" afterwards.
                if((System.getProperty("server.maintenance.mode") != null && System.getProperty("server.maintenance.mode").equalsIgnoreCase("true"))     || 
                   (System.getProperty(miaintenanceProp) != null && System.getProperty(miaintenanceProp).equals("true"))){
                    dataFacade.getConfigurationDataFacade().enableMaintenanceModeAndLogCause(IBISUtilsHandler.getLangString("AlarmLicenseTimeout_SystemLogKey"), "License in cache is out of date, joining maintenance mode.");
                    System.setProperty(miaintenanceProp, "false");
                }
                // MBeans are registered only after the controller is running.
                registerMBeans();     
            }
         
            //ibis-specific migration steps
            doCleanModuleVersionFromAttic(dataFacade);
            
            //store the secret keys in the configuration
            readPasswordProperties(dataFacade);
            
        	//fill startShutdown.log file
			initStartShutdownLog(SYSTEM_START);

			//Load JSch configuration
			loadJschConfiguration();

            //cluster registration
            IBISConnectionController.checkConnectionManagerConnections();
            // The cluster starts after the connection check. The password migration follows and
            // reads aliases from the user engine created earlier.
            ClusterManager clusterManager= new ClusterManager(dataFacade,nodeConfiguration);
            clusterManager.startCluster();
            migratePasswordsToCredentialManager(dataFacade);

        } catch (Exception ex) {
            // The license-file case gets an extra readable message. Every exception is rethrown as
            // unchecked, so the caller always sees a failed startup.
            TRACER.error("Error on startup", ex);
            if(ex instanceof LicenseFileNotFoundException) {
                printLicenseNotFoundErrorMessage();
            }
            if(ex instanceof RuntimeException) {
                throw (RuntimeException)ex;
            } else {
                throw new RuntimeException(ex);
            }
        }
    }

    private void migratePasswordsToCredentialManager(DataFacade dataFacade) {
        // This is a run-once flag. A missing or false stored value runs the migration and then
        // stores true. A failure stores false, so the next startup tries again.
        IBISProperty migratePasswordProperty = ServerConfiguration.MIGRATE_PASSWORDS.copy();
        try {
            IBISProperty migratePasswordsToCredential = dataFacade.getConfigurationDataFacade().getProperty(ServerConfiguration.MIGRATE_PASSWORDS.getName());
            if(migratePasswordsToCredential == null || !migratePasswordsToCredential.booleanValue()) {
                TRACER.debug("migratePasswordsToCredentialManager : migration of passwords to credential manager starts.");
                CredentialsDataUpdater credentialsDataUpdater = new CredentialsDataUpdater();
                credentialsDataUpdater.setDefaultCredentialTypeAndRestorePassword(dataFacade,IBISUserEngine.getInstance().getAliases());
                migratePasswordProperty.setValue(true);
                dataFacade.getConfigurationDataFacade().setProperty(migratePasswordProperty);
                TRACER.debug("migratePasswordsToCredentialManager : migration of passwords to credential manager is success.");
            } else {
                TRACER.debug("migratePasswordsToCredentialManager : migration of passwords to credential manager is completed already once.");
            }
        } catch (Exception e) {
            TRACER.error("migratePasswordsToCredentialManager : migration of password to credential manager has an error.",e);
            migratePasswordProperty.setValue(false);
            // This write in the error path is not guarded. If it throws, the exception escapes to
            // startup's catch block.
            dataFacade.getConfigurationDataFacade().setProperty(migratePasswordProperty);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadJschConfiguration() {
        // The map is read from a copy of the property. A null map leaves JSch unchanged, and
        // values of other property types are skipped.
        Map<String, Object> jschMap = (Map<String, Object>) ServerConfiguration.getProperty(ServerConfiguration.JschTypesMap).copy().getValue();
        if (jschMap != null) {
            for (Map.Entry<String, Object> entry : jschMap.entrySet()) {
                if (entry.getValue() instanceof StringProperty) {
                    JSch.setConfig(entry.getKey(), String.valueOf(((StringProperty) entry.getValue()).getStringValue()));
                } else if (entry.getValue() instanceof IntegerProperty) {
                    JSch.setConfig(entry.getKey(), String.valueOf(((IntegerProperty) entry.getValue()).integerValue()));
                } else if (entry.getValue() instanceof BooleanProperty) {
                    String jschBooleanValue;
                    // Booleans reach JSch as "yes" or "no" rather than "true" or "false".
                    if (String.valueOf(((BooleanProperty) entry.getValue()).booleanValue()).equals("true")) {
                        jschBooleanValue = "yes";
                    } else {
                        jschBooleanValue = "no";
                    }
                    JSch.setConfig(entry.getKey(), jschBooleanValue);
                } else if (entry.getValue() instanceof StringListProperty) {
                    // Entries are joined with commas: a list of "a" and "b" builds "a,b," and is
                    // trimmed to "a,b" below.
                    List<Object> jschValues = (List<Object>) entry.getValue();
                    Iterator<Object> it = jschValues.iterator();
                    Object jschValue = "";
                    while(it.hasNext()) {
                        jschValue = jschValue.toString() + it.next() + ",";
                    }
                    // strip the trailing comma, if any
                    String joinedValue = jschValue.toString();
                    // An empty list yields "" and is passed on unchanged, because there is no
                    // trailing comma to strip.
                    JSch.setConfig(entry.getKey(), joinedValue.isEmpty() ? joinedValue : joinedValue.substring(0, joinedValue.length() - 1));
                }
            }
        }
    }

    protected void checkForPriorRegularStartup(DataFacade dataFacade) throws Exception{
        IBISUserEntity rootUser;
        // With the identity provider setting equal to the KEYCLOAK constant, root is looked up
        // through the user engine; otherwise it comes straight from the user data facade.
        if(nodeConfiguration != null && nodeConfiguration.getProperties().getProperty(IDENTITY_PROVIDER) != null && KEYCLOAK.equalsIgnoreCase(nodeConfiguration.getProperties().getProperty(IDENTITY_PROVIDER))) {
            rootUser = IBISUserEngine.getInstance().getUser("root");
        } else {
          rootUser = dataFacade.getUserDataFacade().getUser("root");
        }
        // A missing root user means the server was never initialized. The report gets an HTML
        // error paragraph and the exception fails startup.
        if(rootUser == null){
           TRACER.info("");
           ibisRuntimeReport.append("<p><br/><b>ERROR - Please, initialize the server at least once before performing migration" +
                        "</b></p>");
           TRACER.info("\nERROR - \n\n");
          
           throw new VelnonexException("Please, initialize the server at least once before performing migration. ");
        }
    }

    /** bring current logger settings in sync with what the user prefers
     * as of now, all of this is tightly coupled with the log4j2 configuration.
     * 
     * @param dataFacade
     */
    private void resetLoggerToUserPreference(DataFacade dataFacade) {
        // Each preference is taken from the stored configuration when present, otherwise from the
        // ServerConfiguration default. When tracing is inactive, no log4j setting is changed.
        boolean tracingIsActiveProperty = Optional.ofNullable(dataFacade.getConfigurationDataFacade()
                .getProperty(ServerConfiguration.TracingIsActive.getName())).map(p -> p.booleanValue()).orElse(ServerConfiguration.TracingIsActive.booleanValue());

        if (tracingIsActiveProperty) {

            // Cluster debug mode forces DEBUG, whatever level is stored.
            String tracingLevel = nodeConfiguration.isClusterDebug() ? Level.DEBUG.name() : Optional
                    .ofNullable(dataFacade.getConfigurationDataFacade().getProperty(ServerConfiguration.TracingLevel.getName()))
                    .map(p -> p.getStringValue()).orElse(ServerConfiguration.TracingLevel.getStringValue());

            String filesize = Optional.ofNullable(
                    dataFacade.getConfigurationDataFacade().getProperty(ServerConfiguration.TracingMaxFileSize.getName()))
                    .map(p -> p.getStringValue()).orElse(ServerConfiguration.TracingMaxFileSize.getStringValue());
            // Parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException
            // and fails startup.
            int maxBackupIndex = Integer.parseInt(Optional.ofNullable(
                    dataFacade.getConfigurationDataFacade().getProperty(ServerConfiguration.TracingMaxBackupIndex.getName()))
                    .map(p -> p.getStringValue()).orElse(ServerConfiguration.TracingMaxBackupIndex.getStringValue()));

            // find the base logger used of all loggers using this class! this will find
            // config for logger velnonex and ibis.
            // that is not necessarily the logger we are seeing here, but it is the logger
            // with the biggest impact on the log output anyway.
            LoggerContext ctx = ((org.apache.logging.log4j.core.Logger) LogManager
                    .getLogger(IBISTracer.class)).getContext();
            // get logger config, similar to log4j2.xml
            org.apache.logging.log4j.core.config.Configuration config = ctx.getConfiguration();

            // from config, build a new rollover strategy based on user preference
            DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(maxBackupIndex))
                    .withMin("1").withFileIndex("max")
                    .withConfig(config).build();

            // The same strategy is given to every RollingFileAppender. With maxBackupIndex 5,
            // indices 1 to 5 are kept, and with fileIndex "max" the higher index holds the newer
            // file. Other appender types are left alone.
            Collection<Appender> appenders = config.getAppenders().values();
            for (Appender appender : appenders) {
                if (appender instanceof RollingFileAppender) {
                    RollingFileAppender rollingFileAppender = (RollingFileAppender) appender;
                    RollingFileManager rollingFileManager = rollingFileAppender.getManager();

                    // assign user tracing preferences
                    rollingFileManager.setRolloverStrategy(strategy);
                    // The size string is parsed by log4j, so a value such as "10 MB" triggers a
                    // rollover at that size.
                    rollingFileManager.setTriggeringPolicy(SizeBasedTriggeringPolicy.createPolicy(filesize));

                    // start appender if it is not running
                    if (!appender.isStarted()) {
                        appender.start();
                    }
                }
            }

            // set user prefered tracing level
            Collection<LoggerConfig> loggerConfigs = config.getLoggers().values();
            for (LoggerConfig loggerConfig : loggerConfigs) {
                // Every logger config gets the same level, which overwrites levels set earlier by
                // setLogLevelsOnClusterDebug. An unknown level name becomes DEBUG through
                // Level.toLevel.
                loggerConfig.setLevel(Level.toLevel(tracingLevel));
            }

            // Needed so the changed appenders and levels take effect on the existing loggers.
            ctx.updateLoggers();        
        }
    }

    /**
     * Clean up module versions from the attic once
     *
     * @param dataFacade db connection
     */
    private void doCleanModuleVersionFromAttic(DataFacade dataFacade) {
        // A run-once flag, like the password migration: the cleanup runs while the stored value is
        // missing or false. It covers each entity the engine returns for root, then stores true,
        // or false on failure.
        IBISProperty cleanModuleVersionProperty = ServerConfiguration.CLEAN_MODULE_VERSIONS_FROM_ATTIC.copy();
        try {
            IBISProperty cleanModuleVersionsFromAttic = dataFacade.getConfigurationDataFacade().getProperty(ServerConfiguration.CLEAN_MODULE_VERSIONS_FROM_ATTIC.getName());
            TRACER.log("doCleanModuleVersionFromAttic" + cleanModuleVersionsFromAttic);
            if(cleanModuleVersionsFromAttic == null || !cleanModuleVersionsFromAttic.booleanValue()) {
                List<IBISUserEntity> userList = IBISUserEngine.getInstance().getUserAndGroupsListForUser("root");
                for (IBISUserEntity userEntity : userList) {
                    CleanModuleVersions.clean(userEntity);    
                }
                cleanModuleVersionProperty.setValue(true);
                dataFacade.getConfigurationDataFacade().setProperty(cleanModuleVersionProperty);
            }
        }
        catch (Exception e) {
            TRACER.error("doCleanModuleVersionFromAttic : Cleanup might not have worked.", e);
            cleanModuleVersionProperty.setValue(false);
            dataFacade.getConfigurationDataFacade().setProperty(cleanModuleVersionProperty);
        }
    }


    private void doCustomLoggingInit(DataFacade dataFacade) {
        // A stored value that is not a LoggersProperty, including a missing one, falls back to the
        // default TracingCustom property.
        IBISProperty tracingCustomProperty =
                dataFacade.getConfigurationDataFacade().getProperty(ServerConfiguration.TracingCustom.getName());
        LoggersProperty loggersProperty = tracingCustomProperty instanceof LoggersProperty ? (LoggersProperty) tracingCustomProperty
                : ServerConfiguration.TracingCustom;


        ServerComponentRegistry.getInstance().getCustomLogging().startup(loggersProperty);
        TRACER.log("custom logging started");
    }

    /** Print info that needs to be found by the installer:
     * the license file is missing.
     */
    private void printLicenseNotFoundErrorMessage() {
        // The path stays null when it cannot be made canonical, and the message is still printed.
        String ibisConfDirPath = null;
        try {
            ibisConfDirPath = new File(IBISController.getIBISConfDirectory()).getCanonicalPath();
        } catch (IOException e) {
            //ignore
        }
        String errorMessage = new VelnonexException("NoLicenseFile", ibisConfDirPath).getFormattedMessageForLog();
        int waitInSeconds = 15;
        
        // The message is handed over together with a wait of 15 seconds.
        ConfigurationDataCacheFacade.printReadableLogMessage(errorMessage, waitInSeconds);
    }

    protected void registerMBeans() {
        // Internal beans are registered only when public beans are, because both checks sit inside
        // the public registration branch.
        if (nodeConfiguration.isRegisterIbisMBeans()) {

            jmxRegistrationHelper = getJmxRegistrationHelper();

            IbisMBeanFactory ibisMBeanFactory = IbisMBeanFactory.getInstance();
            Set<MBeanRegisterInfo> publicBeans = ibisMBeanFactory.createPublicBeans();
            jmxRegistrationHelper.registerBeans(publicBeans);

            if (nodeConfiguration.isRegisterIbisInternalMBeans()) {
                Set<MBeanRegisterInfo> internalBeans = ibisMBeanFactory.createInternalBeans();
                jmxRegistrationHelper.registerBeans(internalBeans);
            }
        } else {
            TRACER.debug("Skipped MBean registration as configured for this node");
        }

    }

    /**
     * Kept as a separate method, so a subclass can supply its own helper.
     */
    protected JMXRegistrationHelper getJmxRegistrationHelper(){
        return new JMXRegistrationHelper();
    }

    protected void unregisterMBeans(){
        // Null when registration was skipped. An unregister failure only logs a warning, so
        // shutdown continues.
        if( jmxRegistrationHelper != null){
            try {
                jmxRegistrationHelper.unregisterAllBeans();
            } catch (VelnonexException e) {
               TRACER.warn("Failed to unregister MBean", e);
            }
        }
    }

    //CHECKSTYLE:OFF
    private DataFacade getDataFacade() throws Exception { //CHECKSTYLE:ON
        // The facade is registered in the component registry, so shutdown can destroy it later
        // through the registry.
        DataFacadeFactory dataFacadeFactory = new DataFacadeFactory(nodeConfiguration, ibisDataSource);
        DataFacade dataFacade = dataFacadeFactory.createDataFacade();
        //register datafacade here
        ServerComponentRegistry.getInstance().setDataFacade(dataFacade);
        return dataFacade;
    }

    private void configureDataSources() throws NamingException, SQLException, ClassNotFoundException {
        // Subcontexts are created before the two binds under ibis/jdbc. With the standard JNDI
        // contract, creating an existing subcontext again throws NameAlreadyBoundException.
        InitialContext ic = new InitialContext();
        ic.createSubcontext("ibis");
        ic.createSubcontext("ibis/jdbc");
        // Only the main data source is kept in the field, for the facade factory and shutdown. The
        // repository data source is only bound.
        ibisDataSource = configureIbisDataSource(nodeConfiguration.getDataSourceLocation(), IBIS_TOMCAT_CONNECTION_POOL_MBEAN);
        ic.bind("/ibis/jdbc/IBISDB",ibisDataSource);
        IBISDataSource repositoryDataSource = configureIbisDataSource(nodeConfiguration.getRepositoryDataSourceLocation(), IBISJCR_TOMCAT_CONNECTION_POOL_MBEAN);
        ic.bind("/ibis/jdbc/IBISJCRDB",repositoryDataSource);
    }

    /** configure the iBIS datasource found at the given location.
     * A datasource created from the node configuration (ibis.xml) is initialized with the
     * database configuration, any other datasource is wrapped.
     * 
     * @throws NamingException if the datasource cannot be found
     * @throws SQLException if there is a problem in connecting to the datasource
     * @throws ClassNotFoundException 
     */
    private IBISDataSource configureIbisDataSource(String dataSourceLocation, String tomcatCpBeanName) throws NamingException, SQLException, ClassNotFoundException {
        InitialContext ic = new InitialContext();
        // Any object at the location other than a DataSource, including null, ends in
        // IllegalArgumentException.
        Object ds = ic.lookup(dataSourceLocation);

        IBISDataSource ibisDataSource;
        if(ds instanceof DataSource) {
            // An IBISDataSource gets its pool bean name and is initialized from the node's
            // database configuration. Any other DataSource is wrapped in a new IBISDataSource.
            if(ds instanceof IBISDataSource) {
                TRACER.debugf("Using Datasource created from NodeConfiguration (ibis.xml) for %s", dataSourceLocation);
                ((IBISDataSource) ds).setConnectionPoolBeanName(tomcatCpBeanName);
                ibisDataSource = initIbisDataSource((IBISDataSource) ds);
            } else {
                TRACER.debugf("Using given Datasource for %s", dataSourceLocation);
                ibisDataSource = new IBISDataSource();
                ibisDataSource.init((DataSource) ds);
            }
            TRACER.debugf("Done with Datasource init for %s", dataSourceLocation);
        } else {
            throw new IllegalArgumentException("Unsupported or missing DataSource " + nodeConfiguration.getDataSourceLocation());
        }
        
        return ibisDataSource;
    }

    /**
     * Initialize the datasource with the database configuration of the node
     * @param ds
     * @return the initialized datasource
     * @throws SQLException
     * @throws ClassNotFoundException 
     */
    private IBISDataSource initIbisDataSource(IBISDataSource ds) throws SQLException, ClassNotFoundException {
        // Combines the node's database configuration with the NodeConfiguration defaults.
        ds.init(new IBISDataSourceConfiguration(nodeConfiguration.getDatabaseConfiguration(),
                NodeConfiguration.getDefaultDatabaseConfiguration()));
        return ds;
    }

    /** startup the iBIS controller */
    private void startupController() {
        // The servlet context must be set before the scheduler starts. The coordinator check runs
        // last.
        IBISController.getInstance().setServletContext(servletContext);
        IBISController.getInstance().startScheduler();

        ServerComponentRegistry.getInstance().getListenerEngine().checkOfActiveNodeCoordinatorChangeOnServerStartup();
    }

    /**
     * @param dataFacade
     * @throws Exception
     */
    private void initializeServerConfiguration(DataFacade dataFacade) throws Exception {
        // Loads the server configuration from the database through the configuration facade. Later
        // steps such as updateKnownNodes read ServerConfiguration.
        ServerConfigurationHandler serverConfigHandler = new ServerConfigurationHandler(dataFacade.getConfigurationDataFacade());
        ServerConfiguration.initialize(serverConfigHandler);
    }

    /** read and check license
     * @param dataFacade
     * @throws VelnonexException if the license is not correct
     */
    private void checkLicense(DataFacade dataFacade) throws VelnonexException {
        try {
            // The cluster rule applies only in CLUSTER operation mode, which needs the "Cluster
            // Node" plugin. Its VelnonexException is thrown inside the try block, so the last
            // handler reports it as an invalid license.
            VelnonexLicense velnonexLicense = dataFacade.getConfigurationDataFacade().getLicense();
            
            //if we're part of a cluster, then this update has to be set!
            if(NodeConfiguration.NodeOperationMode.CLUSTER == nodeConfiguration.getOperationMode()
                    && !velnonexLicense.isPluginAvailable("Cluster Node")) {
                throw new VelnonexException("ClusterNotPermittedByLicense");
            }
            TRACER.debug("Passed initial license check at startup");
        } catch(LicenseDateException ex) {
            //the license is outdated
            TRACER.fatal("Startup failed: Outdated license file. Please verify and provide a proper license file.",ex);
            System.out.println("Startup failed: Outdated license file. Please verify and provide a proper license file.");
            System.out.println("Please, update file "+IBISController.getIBISConfDirectory() + File.separator +"license.xml");
            // The specific license exceptions are caught before the general VelnonexException
            // handler so each gets its own message; all are rethrown.
            throw ex;
        }
        catch(LicenseFileNotFoundException ex) {
            TRACER.fatal("Missing license file on local node!", ex);
            System.out.println("Missing license file on local node!");
            System.out.println("Please, check file " + IBISController.getIBISConfDirectory() + File.separator + "license.xml");
            throw ex;
        }
        catch (VelnonexException ex) {
            //an error occured within license checking
            TRACER.fatal("Startup failed: license file is invalid. Please verify and provide a proper license file.",ex);
            System.out.println("Startup failed: license file is invalid. Please verify and provide a proper license file.");
            System.out.println("Please, check file "+IBISController.getIBISConfDirectory() + File.separator + "license.xml");
            throw ex;
        }
    }

    /**
     * @param dataFacade
     */
    @SuppressWarnings("deprecation")
    private void traceClusterInfo(DataFacade dataFacade) {
        // Runs only with debug tracing on and a cache-backed facade, and returns early when the
        // cache configuration is offline.
        if(TRACER.isDebugEnabled() && dataFacade instanceof CacheDataFacade) {
            CacheManager cacheManager = ((CacheDataFacade) dataFacade).getCacheManager();
            
            if(cacheManager.getConfiguration().isOffline()) {
                return;
            }
            
            StringBuilder resultBuilder = new StringBuilder("Members of cluster '" + cacheManager.getConfiguration().getClusterName() + 
                    "' ('" + cacheManager.getConfiguration().getClusterNameWithISVersion() + "'):");

            NodeName coordinator = cacheManager.getCoordinator();

            // Each member gets a line such as " - nodeA (address) (coordinator) -> local node". A
            // marker appears only when that member is the coordinator or the local node.
            for(Map.Entry<NodeName, String> memberEntry : cacheManager.getClusterMembersInternalNodeAddressesMap().entrySet()) {
                NodeName nodeName = memberEntry.getKey();
                resultBuilder.append("\n - ").append(nodeName.getName()).append(" (")
                               .append(memberEntry.getValue()).append(") ");

                if(nodeName.equals(coordinator)) {
                    resultBuilder.append("(coordinator) ");
                }

                if(nodeName.equals(cacheManager.getNodeName())) {
                    resultBuilder.append("-> local node");
                }
            }

            TRACER.debug(resultBuilder.toString());
        }
    }


    /**
     * @param dataFacade
     * @throws VelnonexException
     */
    private void updateKnownNodes(DataFacade dataFacade) throws VelnonexException {
        // Only the coordinator does this, so members are not all writing the same list.
        if((dataFacade instanceof CacheDataFacade) && ((CacheDataFacade)dataFacade).getCacheManager().isCoordinator()) {
            TRACER.debug("Check list of known nodes and apply new ones");
            StringListProperty knownNodesProperty = ServerConfiguration.getProperty(ServerConfiguration.CLUSTER_KNOWNNODES);
            boolean modified = false;

            // Only names not yet in the list are added. For example, with known nodes A and B and
            // members B and C, the list becomes A, B, C and is stored once.
            for(NodeName nodeName: ((CacheDataFacade)dataFacade).getCacheManager().getClusterMembers()) {
                if(! knownNodesProperty.contains(nodeName.getName())) {
                    knownNodesProperty.add(nodeName.getName());
                    modified = true;
                }
            }

            if(modified) {
                ServerConfiguration.setProperty(knownNodesProperty);
            }
        }
    }

    /**
     * @param dataFacade
     */
    private void initializeUserEngine(DataFacade dataFacade) {
        // The singleton is created before the portal user is registered, because registration
        // calls getInstance.
        IBISUserEngine.createSingletonInstance(dataFacade.getUserDataFacade());
        registerISPortalUser();
    }



    /**
     * We register ISPortal to the userengine, so i.e. group membership checks validate against the ISPortal-user. Hence, if an application has rights on a group in ISPortal, ISPortal can used that group to access resources.
     */
    private void registerISPortalUser() {
        // The current password is registered once, and the listener re-registers on changes.
        // Changes coming from a remote node are ignored, so only locally originated changes
        // re-register.
        IBISUserEngine.getInstance().registerISPortalUser(ServerConfiguration.getStringProperty(ServerConfiguration.ServerExternalInterfacePwd));
        ServerConfiguration.addPropertyChangeListener(ServerConfiguration.ServerExternalInterfacePwd.getName(), new PropertyChangeListener(){
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                //don't react on changes from remote nodes
                if(evt.getSource() != ServerConfigurationHandler.EVENT_SOURCE.REMOTE_NODE) {
                    IBISUserEngine.getInstance().registerISPortalUser(((IBISProperty)evt.getNewValue()).getStringValue());
                } else {
                    TRACER.debug("skipped registration of ISPortalUser - event coming from another node");
                }
            }
        });
    }

    public NodeConfiguration getNodeConfiguration() {
        return nodeConfiguration;
    }

    private void initTracing() {
        // Called first on the controller path, so cluster and HTTP client output goes to the
        // shared appender before anything else logs.
        ServerConfigurationHandler.initVelnonexLogAppenderIfNeeded();
        // The infinispan and jgroups loggers are made non-additive when this class loads, so after
        // this they write only to the velnonex appender; the HTTP client logger is made non-additive
        // here.
        final RollingFileAppender velnonexLogAppender = ServerConfigurationHandler.getVelnonexLogAppender();
        // route the cluster and http client library loggers to the velnonex log appender
        ((org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager
                .getLogger("org.infinispan")).addAppender(velnonexLogAppender);
        ((org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getLogger("org.jgroups")).addAppender(velnonexLogAppender);
        ((org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getLogger("org.infinispan.jmx.CacheJmxRegistration"))
                .addAppender(velnonexLogAppender);
        ((org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getLogger("org.infinispan.jmx.ResourceDMBean"))
                .addAppender(velnonexLogAppender);
        ((org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getLogger("org.infinispan.distexec.DefaultExecutorService"))
                .addAppender(velnonexLogAppender);
        ((org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getLogger("org.apache.hc.client5.http")).addAppender(velnonexLogAppender);
        ((org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getLogger("org.apache.hc.client5.http")).setAdditive(false);
        
        // Cluster debug uses DEBUG for the main packages and WARN for the three infinispan
        // sub-loggers. Otherwise all six are set to ERROR.
        if(nodeConfiguration.isClusterDebug()) {
            setLogLevelsOnClusterDebug(Level.DEBUG, Level.WARN);
        } else {
            setLogLevelsOnClusterDebug(Level.ERROR, Level.ERROR);
        }
    }

    /**
     * @param loggerLevel
     * @param infinispanLoggerLevel
     */
    private void setLogLevelsOnClusterDebug(Level loggerLevel, Level infinispanLoggerLevel) {
        // Uses the context of the tracer's class loader, without creating a new one, so the levels
        // apply to the loggers this application uses.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(IBISTracer.class.getClassLoader(), false);
        Configuration config = ctx.getConfiguration();
        
        setLoggerLevel(config, "com.velnonex.ibis", loggerLevel);
        setLoggerLevel(config, "org.infinispan", loggerLevel);
        setLoggerLevel(config, "org.jgroups", loggerLevel);
        setLoggerLevel(config, "org.infinispan.jmx.CacheJmxRegistration", infinispanLoggerLevel);
        setLoggerLevel(config, "org.infinispan.jmx.ResourceDMBean", infinispanLoggerLevel);
        setLoggerLevel(config, "org.infinispan.distexec.DefaultExecutorService", infinispanLoggerLevel);
        ctx.updateLoggers();
    }

    /**
     * getLoggerConfig returns the nearest configured ancestor when the name has no config of its
     * own, so a config of its own is added for the name instead of changing the ancestor.
     */
    private static void setLoggerLevel(Configuration config, String loggerName, Level level) {
        // For example, asking for a name with no own config returns the root config, whose name
        // differs. A child config is then added, and the root level stays unchanged.
        LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
        if (loggerConfig.getName().equals(loggerName)) {
            loggerConfig.setLevel(level);
        } else {
            LoggerConfig ownConfig = new LoggerConfig(loggerName, level, true);
            ownConfig.setParent(loggerConfig);
            config.addLogger(loggerName, ownConfig);
        }
    }

    public IBISDataSource getDataSource() {
        return ibisDataSource;
    }

    /** force shutdown of the server because of irreparable errors.
     * Logs the reason and then shuts the runtime down.
     * @param reason
     */
    public void shutdown(Throwable reason) {
        // Logs the reason as fatal, then runs the normal shutdown.
        TRACER.fatal("Force shutdown", reason);
        shutdown();
    }

    /** Shutdown the Runtime (and controller etc)
     */
    public void shutdown() {
        // Controller teardown runs only when a controller exists and no shutdown is already in
        // progress. Any Throwable skips the remaining steps, but the finally block still stops the
        // pool and writes the shutdown time.
        TRACER.warn("Shutdown...");
        try {
            
            if(IBISController.isControllerCreated() && !IBISController.shutdownInProgress()) {
                IBISController.getInstance().getLoggerInstance().logSystemMessage("OK", "System shutdown", "", "Shutdown initiated");
                unregisterMBeans();
                IBISController.getInstance().stopController();
                IBISController.destroyInstance();
                IBISUserEngine.destroyInstance();
                
            }
            
            // The facade comes from the registry. If startup never registered one, the resulting
            // exception is caught below.
            ServerComponentRegistry.getInstance().getDataFacade().destroy();
            
            //cleanup logging - prevent resource leaks
            ServerComponentRegistry.getInstance().destroyLogging();            
                      
        }
        catch (Throwable t) {
            TRACER.warn(t);
        } finally {
          //shutdown connectionpool afterwards to give the controller
          //the chance to release all sql connections
          if(ibisDataSource != null) {
              ibisDataSource.shutdown();
          }
          // The shutdown time is written even when shutdown failed partway.
          initStartShutdownLog(SYSTEM_SHUTDOWN);
        }
                 
        TRACER.warn("Shutdown completed.");
    }

    /**
     * Backups rotate only on change. If ibis.xml differs from bak.1, bak.1 moves to bak.2 and
     * ibis.xml becomes bak.1. If they are equal, bak.1 is rewritten and bak.2 stays. An
     * IOException only logs an error.
     */
    public void backupIbisXml() {
        Path ibisXmlFile = getIbisXmlFile();
        Path ibisXmlBackupFile1 = getIbisXmlBackUpFile(IBIS_XML_FILENAME_BACKUP1);
        Path ibisXmlBackupFile2 = getIbisXmlBackUpFile(IBIS_XML_FILENAME_BACKUP2);
        Path ibisXmlTmpFile = getIbisXmlTmpFile(IBIS_XML_TMP_FILENAME);
        File ibisTempFile = ibisXmlTmpFile.toFile();
        try { 
            if (Files.exists(ibisXmlBackupFile1)) {
                boolean filesEqualFirstBackup = FileUtils.contentEquals(ibisXmlFile.toFile(),
                        ibisXmlBackupFile1.toFile());
                if (!filesEqualFirstBackup) {
                    //copy first backup file to second backup file
                    createOrOverideBackupIbisXmlFile(ibisXmlBackupFile1, ibisXmlBackupFile2);

                    // copy normal to first backup file
                    createOrOverideBackupIbisXmlFile(ibisXmlFile, ibisXmlBackupFile1);
                } else {
                    // copy normal to first backup file
                    createOrOverideBackupIbisXmlFile(ibisXmlFile, ibisXmlBackupFile1);

                }
            } else {
                //copy normal to first backup file
                createOrOverideBackupIbisXmlFile(ibisXmlFile, ibisXmlBackupFile1);
            }
            // The temporary file is removed only after the backups were written, since an
            // IOException above skips this step.
            if(ibisTempFile.exists()) {
                Files.delete(ibisXmlTmpFile);
            }
            TRACER.debug("ibis configuratio file is not emtpy.Deleted ibis.xml.tmp file ");
        } catch (IOException e) {
            TRACER.error("Error while copying backup ibis.xml file" + e.getMessage());
        }
    }

    private Path getIbisXmlBackUpFile(String file) {
        return Paths.get(IBISController.getIBISConfDirectory(), file);
    }
    
    private Path getIbisXmlTmpFile(String file) {
        return Paths.get(IBISController.getIBISConfDirectory(), file);
    }
    
    private void createOrOverideBackupIbisXmlFile(Path ibisXmlFile, Path backupIbisXmlFile ) throws IOException {
        // The target is created first when missing, then overwritten with the source content.
        if(Files.notExists(backupIbisXmlFile)) {
            Files.createFile(backupIbisXmlFile);
        }
        FileUtils.copyFile(ibisXmlFile.toFile(), backupIbisXmlFile.toFile());
    }

	/**
	 *  Fill startShutdown.log file with start time and shutdown time
	 */
	private void initStartShutdownLog(String action) {
		// One line is appended per call; the FileHandler opens the file in append mode and is
		// closed right after writing. Any failure is only logged.
		String logFileNameSystem = IBISController.getIBISRootDirectory() + File.separator + "log" + File.separator;
		java.util.logging.Logger startUpLogger = java.util.logging.Logger.getLogger(LOGGERNAME_STARTUPSHUTDOWN);
		String convertDateString = getDateFormat();
		String systemLogTime = action + " Time: " + convertDateString;

		try {
			java.util.logging.FileHandler startFileHandler = new java.util.logging.FileHandler(
					logFileNameSystem + "/startShutdown.log", true);
			startUpLogger.addHandler(startFileHandler);
			java.util.logging.SimpleFormatter formatter = new java.util.logging.SimpleFormatter();
			startFileHandler.setFormatter(formatter);
			startUpLogger.info(systemLogTime);
			startFileHandler.close();

		} catch (Exception ex) {
			TRACER.error("Exception ignored:", ex);
		}
	}

	/**
	 * Format the current date as per "START_UP_SHUTDOWN_FORMAT"
	 * @return the formatted current date
	 */
	private String getDateFormat() {
		// The current time is formatted with a new SimpleDateFormat on each call, so no formatter
		// instance is shared between threads.
		long currentTime = System.currentTimeMillis();
		Date convertDate = new Date(currentTime);
		SimpleDateFormat myFormatter = new SimpleDateFormat(START_UP_SHUTDOWN_FORMAT);
		return myFormatter.format(convertDate);
	}

	/**
	 * Get startup/shutdown time of iBIS
	 * 
	 * @param action - Start up or Shutdown
	 * @return start up or shutdown date and time
	 */
	public static String getStartUpShutdownTime(String action) {
		// The whole log is scanned and the last matching entry wins, because each match overwrites
		// the result. The method returns null for an unknown action, a missing file or no match.
		String startUpShutdownTime = null;
		String logFileNameSystem = IBISController.getIBISRootDirectory() + File.separator + "log" + File.separator;
		String systemLogTime;
		try (FileInputStream startUpLogFile = new FileInputStream(logFileNameSystem + "/startShutdown.log");
				BufferedReader startUpLogReader = new BufferedReader(new InputStreamReader(startUpLogFile))) {
			if (action.equalsIgnoreCase(SYSTEM_START)) {
				while ((systemLogTime = startUpLogReader.readLine()) != null) {
					if (systemLogTime.contains("System Start Time:")) {
						// The text after the marker is the time stamp. For a SimpleFormatter line
						// "INFO: System Start Time: <stamp>", the last split part trimmed is
						// "<stamp>".
						String[] systemLog = systemLogTime.split("System Start Time:");
						startUpShutdownTime = systemLog[(systemLog.length) - 1].trim();
					}
				}
			} else if (action.equalsIgnoreCase(SYSTEM_SHUTDOWN)) {
				while ((systemLogTime = startUpLogReader.readLine()) != null) {
					if (systemLogTime.contains("System Shutdown Time:")) {
						String[] systemLog = systemLogTime.split("System Shutdown Time:");
						startUpShutdownTime = systemLog[(systemLog.length) - 1].trim();
					}
				}

			}
		} catch (Exception e) {
			TRACER.error("GetStartUpShutdownTime Exception: ", e);
		}
		return startUpShutdownTime;
	}
	
}
