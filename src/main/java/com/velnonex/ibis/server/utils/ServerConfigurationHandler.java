/*
 * Keeps the server's configuration properties in a ConfigurationDataFacade, checks and patches
 * them on every write, applies their values to Log4j logging, JVM proxy system properties and
 * other server components, and passes change events on to registered listeners. initialize runs
 * once at startup: it migrates old stored values, sets up logging and proxies, replays every
 * stored property through the inner MainPropertyChangeHandler, fills in missing defaults and
 * finally registers that handler with the data facade. Until isInitialized is set, setProperty
 * sends each write to the handler itself with INIT as the event source; after that it no longer
 * does so. getProperty serves three virtual properties live from other components instead of from
 * the store. asXML exports a copy with encrypted values, keystores and OAuth secrets removed or
 * blanked.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.log.JuliToLog4jHandler;
import com.velnonex.ibis.server.websvc.WSMessageDumpFormatter;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_ServerConfigurationHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.AbstractEncryptedStringProperty;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.ContainerProperty;
import com.velnonex.ibis.utils.property.type.CustomLoggerProperty;
import com.velnonex.ibis.utils.property.type.DocumentationModuleProperty;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.LoggerRollingFileProperty;
import com.velnonex.ibis.utils.property.type.LoggersProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.MonitoringOAuthProperty;
import com.velnonex.ibis.utils.property.type.OAuthProperty;
import com.velnonex.ibis.utils.property.type.SSLStoreProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.TasklistsProperty;
import com.sun.xml.ws.transport.http.HttpAdapter;
import com.sun.xml.ws.transport.http.client.HttpTransportPipe;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.ProxySelector;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.NullAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Handler for the server configuration.
 * Holds all current properties and informs listeners of changes
 *
 */
public class ServerConfigurationHandler implements I_ServerConfigurationHandler {

	/**
	 * Static so the static logging helpers and the nested comparator can trace through it as well
	 * as instance methods.
	 */
	protected static final IBISTracer Tracer = IBISTracer.getTracer(ServerConfigurationHandler.class);

    /**
     * Used as the message of the VelnonexException thrown when a port list entry fails
     * IBISUtilsHandler.validatePortNumber.
     */
    public static final String NOT_A_VALID_PORT_NUMBER = "NotAValidPortNumber";
    /**
     * Thrown when a port value, or any comma-separated part of a port list, is not set.
     */
    public static final String ALLOWED_PORTS_EMPTY_ERROR = "AllowedPortsEmptyError";
    /**
     * Thrown when a set sender or error address in an SMTP map fails the email format check; an
     * unset address is accepted.
     */
    public static final String EMAIL_FORMAT_ERROR = "EmailFormatError";
    /**
     * Allowed URL scheme, passed together with "http" to IBISUtilsHandler.validateUrl in the
     * portal and process-user checks.
     */
    public static final String HTTPS = "https";
    /**
     * Thrown when a portal or process-user server URL fails validateUrl for the allowed schemes.
     */
    public static final String INVALID_URL = "InvalidURL";
    
    /* proxy settings */
    public static final String HTTPS_PROXY_HOST = "https.proxyHost";
    /**
     * JVM system property names that applyProxyProperties writes and that the handler clears when
     * SetProxy is turned off; the two https names are also read back by getCurrentProxySetting
     * during init.
     */
    public static final String HTTP_PROXY_HOST = "http.proxyHost";
    public static final String HTTP_PROXY_PORT = "http.proxyPort";
    public static final String HTTP_NON_PROXY_HOSTS = "http.nonProxyHosts";
    public static final String HTTPS_PROXY_PORT = "https.proxyPort";
    
    /**
     * Keys inside the string map held by an OAuth sub-property; asXML blanks their values and
     * setProperty refills blank ones from the stored configuration.
     */
    private static final String OAUTH_PROPERTY_CLIENT_SECRET = "OAUTH_PROPERTY.client_secret";
    private static final String OAUTH_PROPERTY_CLIENT_PASS = "OAUTH_PROPERTY.password";
    /**
     * Top-level property holding the error-mail SMTP map; looked up directly in the stored
     * properties for export and for secret refilling.
     */
    private static final String SMTP_PROPERTIES = "SMTPProperties";
    /**
     * Name of the OAuth sub-property inside the SMTP map whose client secret and password are
     * blanked on export and restored on save.
     */
    private static final String SMTP_ERROR_OAUTH_PROPERTIES = "SMTPErrorOAuthProperties";
    private static final String MONITORING_SMTP_PROPERTIES = "MonitoringSMTPProperties";
    /**
     * Name of the OAuth sub-property inside the monitoring SMTP map, handled like the error-mail
     * OAuth entry.
     */
    private static final String MONITORING_OAUTH_PROPERTIES = "MonitoringOAuth";
    /**
     * Old sub-property name that renameMonitoringSMTPProperties moves to the name of
     * ServerConfiguration.OAuthSMTPProperty.
     */
    private static final String MONITORING_SMTP_MONITORING_ERROR_O_AUTH_PROPERTIES = "MonitoringSMTPMonitoringErrorOAuthProperties";
    /**
     * Old sub-property name that renameErrorSMTPProperties moves to the name of
     * ServerConfiguration.OAuthProperty.
     */
    private static final String ERROR_SMTP_ERROR_O_AUTH_PROPERTIES = "ErrorSMTPErrorOAuthProperties";
    /**
     * Name given to the trace rolling file appender; initVelnonexLogAppenderIfNeeded and
     * getVelnonexLogAppender look it up by the same string literal, so both must stay equal to
     * this value.
     */
    private static final String VELNONEX_ROLLINGFILEAPPENDER = "velnonexRollingFileAppender";
	
	/**
	 * Built on the first request by getServerEncodings and then shared by all instances; it is
	 * never rebuilt, so charsets added later are not listed.
	 */
	private static StringListProperty serverEncodings;
	
	/**
	 * Sources for synthesized change events; only INIT is used here, by setProperty while
	 * initialization is still running.
	 */
	public enum EVENT_SOURCE
	{ 
		LOCAL_NODE, REMOTE_NODE, INIT
	}

    /**
     * Called directly during initialization and registered with the data facade as its listener at
     * the end of initialize.
     */
    final MainPropertyChangeHandler mainPropertyChangeHandler = new MainPropertyChangeHandler();
    /**
     * Listeners receive an event only after MainPropertyChangeHandler has applied it, and only
     * once basic initialization is done.
     */
    private final PropertyChangeSupport myListeners = new PropertyChangeSupport(this);

    /**
     * Backing store for all stored properties; required non-null by the constructor.
     */
    private final ConfigurationDataFacade dataFacade;
    
    /**
     * Set once the startup replay is done; before that the handler returns early and skips
     * component updates and listener notification, because that code expects non-null values.
     */
    private boolean isBasicInitializationDone;

    /**
     * Set at the end of initialize; it enables the handler's proxy branch and stops setProperty
     * from sending its own INIT events.
     */
    private boolean isInitialized;

    protected RollingFileAppender systemFileAppender;
    protected RollingFileAppender workflowFileAppender;
    /**
     * Assigned by initAuditLogWithLog4j; stays unchanged if that method fails.
     */
    protected RollingFileAppender auditFileAppender;
    /**
     * Assigned by resetWebServiceLogDefaultLogger; null when creating the appender failed.
     */
    protected RollingFileAppender webServiceFileAppender;
    
    public ServerConfigurationHandler(ConfigurationDataFacade dataFacade)
    {
    	// Fails fast because every read, write and the listener registration in initialize go
    	// through the facade.
    	if (dataFacade == null) {
            throw new IllegalArgumentException("dataFacade must not be null");
        }
        this.dataFacade = dataFacade;
    }
    
    /**
     * Resolves the facade through the ServerComponentRegistry singleton, so the registry and its
     * data facade must already be set up.
     */
    public static ServerConfigurationHandler createFromDefaultDataFacade() {
        return new ServerConfigurationHandler(ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade());
    }

    /**
     * Initialization of properties. 
     * <br>- Sets the current log settings
     * <br>- Initializes the current property values
     * <br>- Sets default property values for null properties
     * <br>- Sets the system properties (eg. for logging)
     */
    @Override
    public void initialize() throws VelnonexException {
    	// Runs before initializeLogging so that stored FATAL levels are already rewritten to ERROR
    	// when logging reads the tracing settings.
    	setFatalLogLevelToErrorInCache(dataFacade.getAllProperties());
    	initializeLogging();
    	initializeProxyConfig();
    	// Renames old sub-property names in the two SMTP maps before the replay, so handlers and
    	// later reads see only the current names.
    	renameErrorSMTPProperties(dataFacade.getAllProperties());
    	renameMonitoringSMTPProperties(dataFacade.getAllProperties());
        // Replays each stored property as a change with a null old value; with both init flags
        // still false, only the tracing and system-property branches of the handler act, and
        // listeners are not notified.
        List<IBISProperty> propertyList = dataFacade.getAllProperties().getPropertyList();
        Tracer.debug("Fire events for number of properties: " + propertyList.size());
        // Each replay event has a null old value, so the handler treats every stored property as
        // newly set.
        for (IBISProperty property : propertyList) {
            mainPropertyChangeHandler.propertyChange(new PropertyChangeEvent(this, property.getName(), null, property));
        }
        
        // From here on, setProperty calls made during initialization reach component updates and
        // listeners through the handler.
        isBasicInitializationDone = true;
        
        // initialize portal deployment
        MapProperty map = (MapProperty) getProperty(ServerConfiguration.PortalDeploymentDefault.getName());
        // Without a stored portal deployment, a copy of the default is filled with default
        // tasklists and documentation portlets; with one, only the default tasklists are refreshed
        // from file, and both cases are written back through setProperty.
        if (map == null) {
        	map = ServerConfiguration.PortalDeploymentDefault.copy();
        	// tasklists
        	TasklistsProperty tasklistsProperty = (TasklistsProperty) map.get(ServerConfiguration.PortalTasklists);
        	tasklistsProperty.setValue(TasklistsProperty.createDefault());
        	
        	DocumentationModuleProperty documentationModuleProperty = (DocumentationModuleProperty) map.get(ServerConfiguration.PortalDocumentationPortlets);
        	documentationModuleProperty.setValue(DocumentationModuleProperty.createDefault());
        } else {
        	// Update default tasklists from file
        	TasklistsProperty tasklistsProperty = (TasklistsProperty) map.get(ServerConfiguration.PortalTasklists);
        	tasklistsProperty.udateDefaultTaskListsFromFile();
        }
        setProperty(map);
        
        // Generates a password only when none is stored, so a restart keeps the existing one.
        if (getProperty(ServerConfiguration.ServerExternalInterfacePwd.getName()) == null)
        {
        	Tracer.debug("Init external interface password.");
        	IBISProperty pwd = ServerConfiguration.ServerExternalInterfacePwd.copy();
        	// Draws a uniformly random 130-bit number and writes it in base 32; 130 bits are at
        	// most 26 base-32 digits, and smaller numbers give fewer digits.
        	pwd.setValue(new BigInteger(130, new SecureRandom()).toString(32));
        	setProperty(pwd);
        }
        
        // Merges uploaded process-user implementations into the stored type selection; its write
        // goes through validation and can throw out of initialize.
        initializeProcessUserServer();
        
        // Resolved before the checks below, so the hostname command runs at every start even when
        // server name and ID are both stored.
        String hostName = getHostName();
        IBISProperty serverName = getProperty(ServerConfiguration.ServerNameDefault.getName());
        // Server name defaults to the resolved host name only when none is stored, so a name
        // changed by the user survives restarts.
        if ( serverName == null) {
            serverName = ServerConfiguration.ServerNameDefault.copy();
            serverName.setValue(hostName);
            setProperty(serverName);
        }
        IBISProperty serverID = getProperty(ServerConfiguration.ServerIDDefault.getName());
        // Server ID is filled the same way, independent of the name, so the two only match right
        // after their first initialization.
        if (serverID == null) {
            Tracer.debug("Init IS server name: " + hostName);
            serverID = ServerConfiguration.ServerIDDefault.copy();
            serverID.setValue(hostName);
            setProperty(serverID);
        }
        
        // Set before the handler is registered, so setProperty stops its own INIT dispatch before
        // facade events can start arriving, and the two paths do not deliver the same change
        // twice.
        isInitialized = true;
        dataFacade.addPropertyChangeListener(mainPropertyChangeHandler);
    }

	/**
	 * Rewrites FATAL to ERROR in the stored custom logger definitions and in the global tracing
	 * level, then stores both properties back whenever they have the expected type, even if
	 * nothing changed.
	 */
	private void setFatalLogLevelToErrorInCache(IBISPropertyHandler propertyHandler) {
		IBISProperty tracingCustomProperties = propertyHandler.get(ServerConfiguration.TracingCustom.getName());
		if(tracingCustomProperties instanceof LoggersProperty) {
			LoggersProperty tracingCustomLoggerProperties = (LoggersProperty) tracingCustomProperties;
			
			@SuppressWarnings("unchecked")
			LinkedHashMap<String, IBISProperty> loggerFiles = (LinkedHashMap<String, IBISProperty>) (tracingCustomLoggerProperties.getValue());
			// An empty logger map skips the rewrite, but the property is still written back below.
			if(!loggerFiles.isEmpty()) {
				Set<String> loggerRollingFiles = loggerFiles.keySet();
				setFatalLogLevelToErrorForCustomLogFiles(tracingCustomLoggerProperties, loggerRollingFiles);
			}
			dataFacade.setProperty(tracingCustomProperties);
		}
		
		IBISProperty tracingLevelProperties = propertyHandler.get(ServerConfiguration.TracingLevel.getName());
		if(tracingLevelProperties instanceof SelectProperty) {
			SelectProperty tracingLevelLoggerProperties = (SelectProperty) tracingLevelProperties;
			// Matches case-insensitively, so "FATAL" or "Fatal" becomes "error"; any other level
			// is left as it is.
			if("fatal".equalsIgnoreCase(tracingLevelLoggerProperties.getStringValue())) {
				tracingLevelLoggerProperties.setValue("error");
			}
			dataFacade.setProperty(tracingLevelProperties);
		}
	}
	
    /**
     * Walks the custom loggers by key: rolling-file loggers have their level entry changed in
     * place through Map.Entry.setValue, which relies on the entry set being backed by the struct;
     * custom loggers use their setter, and other types are left alone.
     */
    private void setFatalLogLevelToErrorForCustomLogFiles(LoggersProperty tracingCustomLoggerProperties, Set<String> loggerRollingFiles) {
			for (String loggerRollingFile: loggerRollingFiles) {
				@SuppressWarnings("unchecked")
				LinkedHashMap<String, IBISProperty> customLoggerPropertiesValue = (LinkedHashMap<String, IBISProperty>) tracingCustomLoggerProperties.getValue();
				if(customLoggerPropertiesValue.get(loggerRollingFile) instanceof LoggerRollingFileProperty) {
					@SuppressWarnings("unchecked")
					Set<Map.Entry<String, String>> logValues = ((LoggerRollingFileProperty.Struct )(((LoggerRollingFileProperty )(customLoggerPropertiesValue.get(loggerRollingFile))).getValue())).entrySet();
					for(Map.Entry<String, String> value: logValues) {
						// Both the key "level" and the value "FATAL" match case-insensitively; for
						// example level=fatal becomes level=ERROR.
						if("level".equalsIgnoreCase(value.getKey()) && "FATAL".equalsIgnoreCase(value.getValue())) {
							value.setValue("ERROR");
						}
					}
				} else if (customLoggerPropertiesValue.get(loggerRollingFile) instanceof CustomLoggerProperty) {
					// CustomLoggerProperty keeps its level as a separate field, so it is changed
					// through setLogLevel rather than a map entry.
					if("FATAL".equalsIgnoreCase(((CustomLoggerProperty)customLoggerPropertiesValue.get(loggerRollingFile)).getLogLevel())) {
						((CustomLoggerProperty)customLoggerPropertiesValue.get(loggerRollingFile)).setLogLevel("ERROR");
					}
				}
			}
	}
    
    /**
     * Migrates the monitoring SMTP map only when the entry under the OAuthSMTPProperty name is
     * still a BooleanProperty: that flag first moves to "MonitoringEmailOAuth", freeing the name,
     * and then the old OAuth block takes it; swapping the two steps would overwrite the flag.
     */
    private void renameMonitoringSMTPProperties(IBISPropertyHandler propertyHandler) {
    	IBISProperty monitoringSMTPProperties = propertyHandler.get(ServerConfiguration.MonitoringSMTPPropertiesDefault.getName());
		if(monitoringSMTPProperties instanceof MapProperty) {
			MapProperty monitoringSMTPPropertiesMap = (MapProperty) monitoringSMTPProperties;
			// The BooleanProperty type check shows the old layout; once migrated, that name holds
			// the OAuth block and the migration does not run again.
			if (monitoringSMTPPropertiesMap.get(ServerConfiguration.OAuthSMTPProperty.getName()) instanceof BooleanProperty) {
				renameProperty(monitoringSMTPPropertiesMap, "MonitoringEmailOAuth", ServerConfiguration.OAuthSMTPProperty.getName());
				if (monitoringSMTPPropertiesMap.get(MONITORING_SMTP_MONITORING_ERROR_O_AUTH_PROPERTIES) instanceof MonitoringOAuthProperty) {
					renameProperty(monitoringSMTPPropertiesMap, ServerConfiguration.OAuthSMTPProperty.getName(), MONITORING_SMTP_MONITORING_ERROR_O_AUTH_PROPERTIES);
				}
				// Stored straight through the facade, so the migration skips validation, secret
				// refilling and change events.
				dataFacade.setProperty(monitoringSMTPPropertiesMap);
			}
		}
    }

    /**
     * Renames by copying the old property under the new name, removing the old entry and adding
     * the copy; the old name must be present, because the copy is made from the lookup result.
     */
    private void renameProperty(MapProperty mapProperty, String newPropertyName, String oldPropertyName) {
    	IBISProperty oldProperty = mapProperty.get(oldPropertyName);
    	IBISProperty newProp = oldProperty.copy(newPropertyName);
    	mapProperty.removeProperty(oldPropertyName);
    	mapProperty.setProperty(newProp);
    }
    
    /**
     * Moves the old error OAuth sub-property to the ServerConfiguration.OAuthProperty name and
     * writes the SMTP map back to the facade only if that old entry exists.
     */
    private void renameErrorSMTPProperties(IBISPropertyHandler propertyHandler) {
		IBISProperty errorSMTPProperties = propertyHandler.get(ServerConfiguration.SMTPPropertiesDefault.getName());
		if(errorSMTPProperties instanceof MapProperty) {
			MapProperty errorMapSMTPPropertiesMap = (MapProperty) errorSMTPProperties;
				IBISProperty smtpErrorOAuthProperty = errorMapSMTPPropertiesMap.get(ERROR_SMTP_ERROR_O_AUTH_PROPERTIES);
				if ((null != smtpErrorOAuthProperty)) {
					renameProperty(errorMapSMTPPropertiesMap, ServerConfiguration.OAuthProperty.getName(), ERROR_SMTP_ERROR_O_AUTH_PROPERTIES);
					dataFacade.setProperty(errorMapSMTPPropertiesMap);
				}
			}
		}

    /**
     * Has no effect in this class.
     */
    @Override
    public void reloadServerDetails(IBISProperty property) {
    }
 
    /**
     * Takes the stored process-user server map or a copy of its default, replaces its type
     * selection with a copy that also offers uploaded implementations, and stores the result
     * through setProperty, where the URL validation for this map applies.
     */
    private void initializeProcessUserServer() throws VelnonexException
    {       
        MapProperty mapProcessUserServer = (MapProperty) getProperty(ServerConfiguration.ProcessUserServerConfigDefault.getName());
        if (mapProcessUserServer == null) {
            mapProcessUserServer = ServerConfiguration.ProcessUserServerConfigDefault.copy();
        }
        // The selection is copied so that adding items does not change the default definition held
        // by ServerConfiguration.
        SelectProperty mapProcessUserServerImplementors = (SelectProperty) mapProcessUserServer.get(ServerConfiguration.ProcessUserServerType).copy();
		
		addUploadedProcessUserServerImplementations(mapProcessUserServerImplementors);

		mapProcessUserServer.setProperty(mapProcessUserServerImplementors);
		setProperty(mapProcessUserServer);
    }
        
	/**
	 * Adds names from the factory's uploaded-implementation list as select items, using the name
	 * as both value and label.
	 */
	private void addUploadedProcessUserServerImplementations(SelectProperty mapProcessUserServerImplementors)
	{
		List<String> uploadedIntfs = ProcessUserSystemFactory.getInstance().getUploadedImplementations();
		for (int i = 0; i < uploadedIntfs.size(); i++) {
			String theIntfName = uploadedIntfs.get(i++);
			mapProcessUserServerImplementors.addItem(theIntfName, theIntfName);
		}
	}

        /**
         * Tries the operating system's hostname command first; any failure, including a non-zero
         * exit, is logged as a warning and falls back to the first host address.
         */
        private String getHostName() {
            String hostName;
            try {
                hostName = getHostNameFromCommandLine();
            } catch (Exception e) {
                Tracer.warn("Could not get hostname from command line. Fall back to java method.", e);
                hostName = getHostnameFromFirstInterface();
            }
            return hostName;
        }

        /**
         * Picks the command from the lower-cased os.name: names containing "win" or "sunos" run
         * plain hostname, others run hostname --fqdn to get the fully qualified name.
         */
        private String getHostNameFromCommandLine() throws IOException, InterruptedException {
            String os = System.getProperty("os.name").toLowerCase();
            String command;
            if (os.contains("win")) {
                command = "hostname";
            } else if (os.contains("sunos")) {
                command = "hostname";
            } else {
                command = "hostname --fqdn";
            }
            Process process = Runtime.getRuntime().exec(command);
            // Waits for the command to finish before reading its output; a non-zero exit code
            // turns the error stream text into a RuntimeException, which getHostName catches.
            int result = process.waitFor();
            if (result != 0) {
                try (InputStream errStream = process.getErrorStream()) {
                    String error = IOUtils.toString(errStream, Charset.defaultCharset());
                    throw new RuntimeException("Could not get hostname: " + error);
                }
            }

            try (InputStream inputStream = process.getInputStream()) {
                // Strips surrounding whitespace, including the trailing newline, so an output of
                // "node1\n" gives "node1".
                return StringUtils.strip(IOUtils.toString(inputStream, Charset.defaultCharset()));
            }
        }

    /**
     * Returns "localhost" when IBISUtilsHandler reports no host addresses, otherwise
     * InetAddress.getHostName of the first one, which may do a reverse name lookup.
     */
    private String getHostnameFromFirstInterface() {
        String hostName = "localhost";
        if (IBISUtilsHandler.getHostAddresses().length > 0) {
            hostName = IBISUtilsHandler.getHostAddresses()[0].getHostName();
        }
        return hostName;
    }

    /**
     * Order matters: the trace appender must exist before initRabbitMQLogging attaches it, and
     * configureLoggingFromConfiguration may send tracing events that reconfigure the rolling
     * appenders set up before it.
     */
    protected void initializeLogging() {
        initVelnonexLogAppenderIfNeeded();
        logFatalMessagesToStdout();
        configureLoggingFromConfiguration();
        initAuditLogWithLog4j();
        initWSConnectorLogging();
        initRabbitMQLogging();
    }

    /**
     * Adds a console appender to the package logger that only passes ERROR and more severe events,
     * so serious failures show on stdout even without a trace file; each call adds another such
     * appender.
     */
    @SuppressWarnings("resource")
    private void logFatalMessagesToStdout() {
        // Level padded or cut to five characters, time of day, thread padded to ten, last
        // logger-name segment padded to twenty-five, then the message.
        final PatternLayout pattern = PatternLayout.newBuilder().withPattern("%5.5p %d{HH:mm:ss,SSS} [%-10t] %-25c{1} %m%n").build();
        final ConsoleAppender consoleAppenfder = ConsoleAppender.newBuilder().setLayout(pattern).setFilter(ThresholdFilter.createFilter(Level.ERROR, Filter.Result.ACCEPT, Filter.Result.DENY)).setName("com.velnonex.ibis").build();
        consoleAppenfder.start();
        ((Logger)LogManager.getLogger("com.velnonex.ibis")).addAppender(consoleAppenfder);
    }

    /**
     * When tracing is active, each of level, maximum file size and backup count that is not stored
     * is sent to the handler as a default change, which makes updateServerTraceLog apply the
     * rollover and level settings at startup.
     */
    private void configureLoggingFromConfiguration() {
        if (getBoolProperty(ServerConfiguration.TracingIsActive.getName())) {
            List<IBISProperty> defaultProperties = Arrays.asList(new IBISProperty[]{ServerConfiguration.TracingLevel, ServerConfiguration.TracingMaxFileSize, ServerConfiguration.TracingMaxBackupIndex});
            for (IBISProperty defaultProperty : defaultProperties) {
                if (!containsProperty(defaultProperty.getName())) {
                    // Only the property name matters to the handler's tracing branch;
                    // updateServerTraceLog then reads the stored values and uses its own fallbacks
                    // for missing ones.
                    mainPropertyChangeHandler.propertyChange(new PropertyChangeEvent(this, defaultProperty.getName(), null, defaultProperty));
                }
            }
        }
    }

    /**
     * Creates the audit log at log/audit.log under the server root with a message-only layout;
     * size and backup count come from the merged default-aware getProperty, so unset values still
     * have defaults.
     */
    private void initAuditLogWithLog4j() {
        String logFileNameSystem = IBISController.getIBISRootDirectory() + File.separator + "log" + File.separator;
        try {
            FileSizeProperty auditLogFileSize = getProperty(ServerConfiguration.AuditLogFileSizeDefault);
            IntegerProperty auditLogFilebackupIndex = getProperty(ServerConfiguration.AuditLogFileBackupIndexDefault);
            auditFileAppender = IBISLogging.addToLog4j("audit", logFileNameSystem + "audit.log", auditLogFileSize.getStringValue(), auditLogFilebackupIndex.getIntegerValue(), "%m%n");
        } catch (Exception ex) {
            // Any failure is only traced, so startup continues without an audit appender.
            Tracer.error("Exception ignored:" , ex);
        }
    }

    /**
     * Makes the Log4j webservice logger non-additive so message dumps stay out of parent
     * appenders, routes the JUL webservice logger into Log4j and then attaches the default or
     * custom appender.
     */
    private void initWSConnectorLogging() {
        try {
            Logger wsLogger = (Logger)LogManager.getLogger("webservice");
            wsLogger.setAdditive(false);
            initWebServiceJuliLogDelegateIfNeeded();
            resetWebServiceLogger();
        } catch (Exception ex) {
            Tracer.error("Exception ignored:" , ex);
        }
    }

    /**
     * Static and idempotent: it does nothing when the package logger already has an appender with
     * the trace appender's name; a failure is printed to stdout because tracing itself may not be
     * available yet.
     */
    public static void initVelnonexLogAppenderIfNeeded() {
        if (((Logger)LogManager.getLogger("com.velnonex.ibis")).getAppenders().keySet().contains("velnonexRollingFileAppender")) {
            return;
        }
        try {
            ServerConfigurationHandler.initializeISLogger();
        } catch (Exception ex) {
            System.out.println("Failed to init Appender for tracing.");
        }
    }

    /**
     * Returns the trace appender by name, or null with a warning when it was never attached.
     */
    public static RollingFileAppender getVelnonexLogAppender() {
        Appender appender = ((Logger)LogManager.getLogger("com.velnonex.ibis")).getAppenders().get("velnonexRollingFileAppender");
        if (appender == null) {
            Tracer.warn("getVelnonexLogAppender: appender not set");
            return null;
        }
        return (RollingFileAppender)appender;
    }

    /**
     * Synchronized so that concurrent callers do not both clear and reinstall handlers; the JUL
     * webservice logger is cut off from parent handlers on every call, and handlers are rebuilt
     * only when the single bridge handler is not already in place.
     */
    public static synchronized void initWebServiceJuliLogDelegateIfNeeded() {
        java.util.logging.Logger webservice = java.util.logging.Logger.getLogger("webservice");
        webservice.setUseParentHandlers(false);
        if (webservice.getHandlers().length == 1 && webservice.getHandlers()[0] instanceof JuliToLog4jHandler) {
            return;
        }
        // Sets INFO on the JUL logger so dump records at that level are passed to the bridge.
        webservice.setLevel(java.util.logging.Level.INFO);
        // getHandlers returns an array, so removing handlers inside the loop does not disturb it.
        for (Handler handler : webservice.getHandlers()) {
            webservice.removeHandler(handler);
        }
        webservice.addHandler(new JuliToLog4jHandler(){

            @Override
            protected String toLog4jMessage(LogRecord record) {
                // Formats each record with a new WSMessageDumpFormatter instead of the bridge's
                // default message.
                return new WSMessageDumpFormatter().getEnhancedLogString(record);
            }
        });
    }

    /**
     * Sends the lyra logger's output into the trace file at DEBUG, adding the trace appender only
     * if it is not already attached, and makes the logger non-additive so entries are not written
     * twice through the parent loggers.
     */
    public static void initRabbitMQLogging() {
        try {
            Logger lyraLogger = (Logger)LogManager.getLogger("net.jodah.lyra");
            RollingFileAppender velnonexLogAppender = ServerConfigurationHandler.getVelnonexLogAppender();
            if (!IBISLogging.loggerHasAppender(lyraLogger, velnonexLogAppender)) {
                lyraLogger.addAppender(velnonexLogAppender);
            }
            lyraLogger.setLevel(Level.DEBUG);
            lyraLogger.setAdditive(false);
        } catch (Exception ex) {
            Tracer.error("Could not init default RabbitMQ lyra logger", (Throwable)ex);
        }
    }

    /**
     * Chooses between the custom and the default webservice appender from
     * WebServiceLogUseCustomLogger; the handler also calls this when that flag changes.
     */
    protected void resetWebServiceLogger() {
        boolean useCustomLogger = getProperty(ServerConfiguration.WebServiceLogUseCustomLogger).booleanValue();
        if (useCustomLogger) {
            this.resetWebServiceLogCustomLogger(this.getProperty(ServerConfiguration.WebServiceLogCustomLogger));
        } else {
            this.resetWebServiceLogDefaultLogger();
        }
    }

    /**
     * Builds log/webservice.log with the configured size and backup count and a
     * timestamp-plus-message layout, and registers it as the only appender of the webservice
     * logger at INFO.
     */
    protected void resetWebServiceLogDefaultLogger() {
        String logFileNameSystem = IBISController.getIBISRootDirectory() + File.separator + "log" + File.separator;
        String webServiceLogFileSize = getProperty(ServerConfiguration.WebServiceLogFileSizeDefault).getStringValue();
        int webServiceLogFileBackupIndex = getProperty(ServerConfiguration.WebServiceLogFileBackupIndexDefault).getIntegerValue();
        RollingFileAppender defaultWSLogAppender = null;
        try {
            defaultWSLogAppender = IBISLogging.createRollingFileAppender("webservice", logFileNameSystem + "webservice.log", webServiceLogFileSize, webServiceLogFileBackupIndex, "%d %m%n");
            IBISLogging.registerLoggerWithSingleAppender("webservice", defaultWSLogAppender, Level.INFO);
        } catch (Exception e) {
            // On failure the webservice logger gets only a null appender, so web service output is
            // dropped instead of being sent to a half-set-up appender.
            Tracer.error("Could not init default web service logger:" + e);
            ServerConfigurationHandler.removeAllWebServiceLogAppenders();
        }
        // Keeps a reference even when registration failed after the appender was created; the
        // reference is null only if creation itself failed.
        webServiceFileAppender = defaultWSLogAppender;
    }

    /**
     * Checks the flag again because the handler also calls this when only the custom logger
     * definition changes, and in that case an inactive custom setting must not replace the default
     * appender.
     */
    protected void resetWebServiceLogCustomLogger(CustomLoggerProperty customLogProperty) {
        boolean useCustomLogger = getProperty(ServerConfiguration.WebServiceLogUseCustomLogger).booleanValue();
        if (!useCustomLogger) {
            return;
        }
        CustomLoggerProperty customLoggerProperty = customLogProperty;
        try {
            Optional<Appender> customAppenderWrapper = customLoggerProperty.getAppender();
            // A custom logger without an appender definition silences the webservice logger
            // through removeAllWebServiceLogAppenders.
            if (!customAppenderWrapper.isPresent()) {
                Tracer.debug("resetWebServiceLogCustomLogger: no appender definition given");
                ServerConfigurationHandler.removeAllWebServiceLogAppenders();
            } else {
                Appender customAppender = customAppenderWrapper.get();
                Tracer.debug("resetWebServiceLogCustomLogger: register appender " + customAppender.getClass().getSimpleName());
                // The custom level string is converted with Log4j's Level.toLevel, which falls
                // back to DEBUG for unknown names.
                IBISLogging.registerLoggerWithSingleAppender("webservice", customAppender, Level.toLevel(customLoggerProperty.getLogLevel()));
            }
        } catch (Exception e) {
            Tracer.error("Could not init custom web service logger:" + e);
            ServerConfigurationHandler.removeAllWebServiceLogAppenders();
        }
    }

    /**
     * Detaches every appender of the webservice logger and leaves one null appender, so output is
     * discarded until a working appender is registered.
     */
    public static void removeAllWebServiceLogAppenders() {
        Logger logger = (Logger)LogManager.getLogger("webservice");
        Collection<Appender> values = logger.getAppenders().values();
        for (Appender app : values) {
            logger.removeAppender(app);
        }
        logger.addAppender(NullAppender.createAppender("webServiceNull"));
    }

    /**
     * Determines if the given property name is in any of the subproperties of a proxy configuration
     */
    protected static boolean isProxyConfigPropertyName(String propertyName) {
    	// Covers the eight proxy-related names; the handler uses this to decide whether a change
    	// must be applied to the JVM proxy settings.
    	return (ServerConfiguration.SetProxy.getName().equals(propertyName)) 
    			|| (ServerConfiguration.ProxyHost.getName().equals(propertyName)) 
    			|| (ServerConfiguration.ProxyPort.getName().equals(propertyName))
    			|| (ServerConfiguration.HttpsProxyHost.getName().equals(propertyName))
    			|| (ServerConfiguration.HttpsProxyPort.getName().equals(propertyName))
    			|| (ServerConfiguration.ProxyExceptions.getName().equals(propertyName))
    			|| (ServerConfiguration.ProxyUserName.getName().equals(propertyName))
    			|| (ServerConfiguration.ProxyUserPassword.getName().equals(propertyName));
    }
    
    /**
     * Checks whether there is an existing proxy configuration and applies it. Missing https proxy settings
     * are initialized from the currently used values.
     */
    private void initializeProxyConfig() throws VelnonexException {
    	/* first check if the current setProxy property exists */
    	boolean setProxy;
    	// An existing SetProxy flag wins; without it, proxying counts as enabled when ProxyHost
    	// holds a non-empty string, and the flag is stored only in that case.
    	if (containsProperty(ServerConfiguration.SetProxy.getName())) {
    		setProxy = ServerConfiguration.getBoolProperty(ServerConfiguration.SetProxy);
    	} else {
    		/* derive the value of the proxy setting from the ProxyHost property */
    		setProxy = StringUtil.isSet(getProperty(ServerConfiguration.ProxyHost).getStringValue());
    		// A derived false is not stored, so the next start derives it again from ProxyHost.
    		if (setProxy) {
    			Tracer.debug("initializeProxyConfig(): \"SetProxy\" property does not exist - initializing it to '" + setProxy + "' (because 'ProxyHost' property is set)" );
    			IBISProperty setProxyProperty = ServerConfiguration.SetProxy.copy();
    			setProxyProperty.setValue(setProxy);
    			setProperty(setProxyProperty);
    		}
    	}
    	
    	/* we do not need to check in the following code if the properties are set in the config if setProxy == false */
    	if (setProxy) {
    	
	    	/* check existence of HttpsProxyHost and if necessary initialize it to the currently used setting */
			if (!containsProperty(ServerConfiguration.HttpsProxyHost.getName())) { 
				// A missing https host starts from the JVM's current https.proxyHost, or from the
				// unchanged default when there is none; the https port below is filled the same
				// way.
				String currentHttpsProxyHost = getCurrentProxySetting(HTTPS_PROXY_HOST);
				IBISProperty httpsProxyHostProperty = ServerConfiguration.HttpsProxyHost.copy();
				if (currentHttpsProxyHost != null) {
					Tracer.info("initializing \"HttpsProxyHost\" to "+currentHttpsProxyHost);
					httpsProxyHostProperty.setValue(currentHttpsProxyHost);
				}
				// Stored during init through setProperty, where the handler's proxy branch does
				// not run yet because isInitialized is false; applyProxyProperties below applies
				// the values instead.
				setProperty(httpsProxyHostProperty);
			} 
	
			/* check existence of HttpsProxyPort and if necessary initialize it to the currently used setting */
			if (!containsProperty(ServerConfiguration.HttpsProxyPort.getName())) { 
				String currentHttpsProxyPort = getCurrentProxySetting(HTTPS_PROXY_PORT);
				IBISProperty httpsProxyPortProperty = ServerConfiguration.HttpsProxyPort.copy();
				if (currentHttpsProxyPort != null) {
					Tracer.info("initializing \"HttpsProxyPort\" to "+currentHttpsProxyPort);
					httpsProxyPortProperty.setValue(currentHttpsProxyPort);
				}
				setProperty(httpsProxyPortProperty);
			} 
			
			/* merge and apply */
			applyProxyProperties();
    	}
    	
    }
    
    /**
     * Reads a proxy setting as the JVM currently sees it: with the JDK's built-in default
     * selector, host values may come from net.properties, so sun.net.NetProperties.get is called
     * by reflection to avoid a compile-time dependency on an internal class.
     */
    private static String getCurrentProxySetting(String propertyName) {
    	/* when the default proxy selector is used and the proxy host is set by the net.properties,
    	 * then the system property might be empty. */
    	if ((ProxySelector.getDefault() != null) && ("sun.net.spi.DefaultProxySelector".equals(ProxySelector.getDefault().getClass().getName()))) {
    		try {
    			/* use reflection, so we don't need to check if sun.net.NetProperties exists */
    			Class<?> netPropertiesClazz = Class.forName("sun.net.NetProperties");
    			Method getMethod = netPropertiesClazz.getMethod("get", String.class);
    			// Static call, so the invoke target is null.
    			return (String)getMethod.invoke(null, propertyName);
    		} catch (Exception e) {
    			// A missing class or refused access is only traced, and the lookup falls back to
    			// the plain system property.
    			Tracer.debug("error getting current proxy setting " + propertyName, e);
    		}
    	}
    	
    	/* not applicable - just return the specified system property */
    	return System.getProperty(propertyName);
    }
    
    /**
     * Applies the current "proxyhost" or "proxyport" configuration values
     */
    protected void applyProxyProperties() {
    	/* dont do anything if we are supposed not to set the proxy */
    	if (!ServerConfiguration.getBoolProperty(ServerConfiguration.SetProxy)) {
    		return;
    	}
    	
    	String httpProxyHost = ServerConfiguration.getStringProperty(ServerConfiguration.ProxyHost);
    	String httpProxyPort = ServerConfiguration.getStringProperty(ServerConfiguration.ProxyPort);
    	String httpsProxyHost = ServerConfiguration.getStringProperty(ServerConfiguration.HttpsProxyHost);
    	String httpsProxyPort = ServerConfiguration.getStringProperty(ServerConfiguration.HttpsProxyPort);
    	String proxyExceptions = ServerConfiguration.getStringProperty(ServerConfiguration.ProxyExceptions);
    	String userName = ServerConfiguration.getStringProperty(ServerConfiguration.ProxyUserName);
    	String userPassword = ServerConfiguration.getStringProperty(ServerConfiguration.ProxyUserPassword);
    	
    	boolean proxyHostWasSet = false;
        // Host and port are applied only as a pair: host "proxy" with an empty port leaves
        // http.proxyHost as an empty string and removes http.proxyPort.
        if (StringUtil.isSet(httpProxyHost) && (StringUtil.isSet(httpProxyPort))) {
            Tracer.debug("Configuring " + HTTP_PROXY_HOST + ":" + httpProxyHost + " " + HTTP_PROXY_PORT + ":" + httpProxyPort);
            System.setProperty(HTTP_PROXY_HOST, httpProxyHost);
            System.setProperty(HTTP_PROXY_PORT, httpProxyPort);
            proxyHostWasSet = true;
        } else {
        	Tracer.debug("Setting " + HTTP_PROXY_HOST + " to the empty string");
            /* note: proxyHost is set to "" even if it was initially empty */
            System.setProperty(HTTP_PROXY_HOST, "");
            System.clearProperty(HTTP_PROXY_PORT);
        }
        // The https pair is handled on its own, so an https-only proxy also counts as a configured
        // proxy.
        if (StringUtil.isSet(httpsProxyHost) && (StringUtil.isSet(httpsProxyPort))) {
            Tracer.debug("Configuring " + HTTPS_PROXY_HOST + ":" + httpsProxyHost + " " + HTTPS_PROXY_PORT + ":" + httpsProxyPort);
            System.setProperty(HTTPS_PROXY_HOST, httpsProxyHost);
            System.setProperty(HTTPS_PROXY_PORT, httpsProxyPort);
            proxyHostWasSet = true;
        } else {
        	Tracer.debug("Setting " + HTTPS_PROXY_HOST + " to the empty string");
            /* note: proxyHost is set to "" even if it was initially empty */
            System.setProperty(HTTPS_PROXY_HOST, "");
            System.clearProperty(HTTPS_PROXY_PORT);
        }
        
        // Proxy exceptions and credentials are applied only when at least one protocol pair was
        // set; credentials also need both user name and password, otherwise authentication is
        // cleared.
        if (proxyHostWasSet) {
        	/* in case a proxy host was set, also set the exceptions and the proxy credentials */
        	System.setProperty(HTTP_NON_PROXY_HOSTS, proxyExceptions);
        	
        	if (StringUtil.isSet(userName) && (StringUtil.isSet(userPassword))) {
        		Tracer.debug("Enabling proxy authentication");
        		DefaultAuthenticator.getInstance().setProxyCredentials(userName, userPassword);
        	} else {
        		Tracer.debug("Disable proxy authentication");
        		DefaultAuthenticator.getInstance().clearProxyCredentials();
        	}
        } else {
        	/* in the case of no proxy, clear all */
        	System.setProperty(HTTP_NON_PROXY_HOSTS, "");
        	DefaultAuthenticator.getInstance().clearProxyCredentials();
        }
        
    }

    /**
     * Lists the canonical name and every alias of each charset the JVM reports, sorted
     * case-insensitively, in a StringListProperty under the ServerEncodings name; for example
     * "UTF-8" adds its aliases such as "UTF8" as separate entries.
     */
    private static StringListProperty getServerEncodings()
	{
		if (serverEncodings == null)
		{
			List<String> charsets = new ArrayList<String>();
			SortedMap<String, Charset> map = Charset.availableCharsets();
			for (String key : map.keySet())
			{
				Charset cs = map.get(key);
				charsets.add(cs.name());
				for (String alias : cs.aliases())
				{
					charsets.add(alias);
				}
			}
			// Sorting ignores case, so "utf8" and "UTF-8" land next to each other whatever their
			// case.
			Collections.sort(charsets, String.CASE_INSENSITIVE_ORDER);
			serverEncodings = new StringListProperty(ServerConfiguration.ServerEncodings.getName(),
					charsets.toArray(new String[charsets.size()]));
		}
		
		return serverEncodings;
 	}
    
    
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Listeners are notified by the handler after it has applied a change, and only after
        // basic initialization.
        myListeners.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    	myListeners.removePropertyChangeListener(listener);
    }

    @Override
    public IBISProperty getProperty(String propertyName)
    {
    	// Server information, encodings and per-node maintenance mode are never read from the
    	// store but built live by their components.
    	if (ServerConfiguration.ServerInformationDefault.getName().equals(propertyName)) {
    		return dataFacade.getNodeInformation().getNodeInformationMap();
    	}
    	if (ServerConfiguration.ServerEncodings.getName().equals(propertyName)) {
            return getServerEncodings();
    	}
    	if (ServerConfiguration.NodeMaintenanceModeMap.getName().equals(propertyName)) {
    		return ServerComponentRegistry.getInstance().getMaintenanceModeManager().getNodeMaintenanceModeMap();
    	}

    	// Returns the stored value as it is; an absent property gives null, which getBoolProperty
    	// and initialize use to detect missing settings.
    	return getPropertyInternal(propertyName);
    }
    
    private IBISProperty getPropertyInternal(String propertyName)
    {
    	return dataFacade.getProperty(propertyName);
    }

    /**
     * A missing property reads as false.
     */
    private boolean getBoolProperty(String propertyName) {
        IBISProperty property = getProperty(propertyName);
        return (property != null) && property.booleanValue();
    }

    /**
     * Typed variant: after the same virtual-name checks, the stored value is merged with the given
     * default through PropertyHelper, so unset parts take the default's values; T is an unchecked
     * cast, so a wrong type fails in the caller.
     */
    @Override
    public <T extends IBISProperty> T getProperty(T defaultProperty)
    {
    	if (ServerConfiguration.ServerInformationDefault.getName().equals(defaultProperty.getName())) {
    		return (T)dataFacade.getNodeInformation().getNodeInformationMap();	
    	}
    	if (ServerConfiguration.ServerEncodings.getName().equals(defaultProperty.getName())) {
            return (T) getServerEncodings();
    	}
    	if (ServerConfiguration.NodeMaintenanceModeMap.getName().equals(defaultProperty.getName())) {
    		return (T)ServerComponentRegistry.getInstance().getMaintenanceModeManager().getNodeMaintenanceModeMap();
    	}
    	
    	return (T) getPropertyInternal(defaultProperty);
    }
    
    private IBISProperty getPropertyInternal(IBISProperty defaultProperty) {
    	return PropertyHelper.mergeProperties(dataFacade.getProperty(defaultProperty.getName()), defaultProperty);
    }
    
    /**
     * Checks only the store, so the virtual names are reported only if they also happen to be
     * stored.
     */
    private boolean containsProperty(String propertyName) {
        return dataFacade.existsProperty(propertyName);
    }
    
    /**
     * Synchronized so that validation, secret refill and the store write of one call are not
     * interleaved with another call; a null property or name is ignored, and server information
     * and encodings are read-only and dropped silently.
     */
    @Override
	public synchronized void setProperty(IBISProperty property) throws VelnonexException 
	{
    	Tracer.debug("setProperty: " + property);
    	if ((property == null) || (property.getName() == null)) {
	    	Tracer.debug("property or property name is null, ignoring");
	    	return;
    	}
    	
    	if (ServerConfiguration.ServerInformationDefault.getName().equals(property.getName())) {
    		//never set "serverInformation" property, it is set internally
    		return;
    	}
    	
    	// Server encodings not allowed to set.
    	if (ServerConfiguration.ServerEncodings.getName().equals(property.getName())) {
    		return;
    	}
    	
    	// maintenance mode is handled by the maintenance mode manager without storing it in the database
    	if (ServerConfiguration.NodeMaintenanceModeMap.getName().equals(property.getName())) {
    		ServerComponentRegistry.getInstance().getMaintenanceModeManager().setNodeMaintenanceMode(property);
    		return;
    	}
    	
    	// maintenance mode is handled by the maintenance mode manager without storing it in the database
    	if (ServerConfiguration.ServerMaintenanceMode.getName().equals(property.getName())) {
    		ServerComponentRegistry.getInstance().getMaintenanceModeManager().setMaintenanceModeForAllNodes(property.booleanValue());
    		return;
    	}
        
        // Validation runs before anything is changed, so a rejected value leaves the store and the
        // custom logging untouched.
        validatePropertyBeforeSetInDataFacade(property);
        // Blank or placeholder OAuth secrets are filled from the stored SMTP and monitoring maps,
        // so a map that arrives without them, such as one taken from asXML, keeps the stored
        // secrets.
        addMissingErrorEmailSecret(property);
        addMissingMonitoringSecret(property);
        dataFacade.setProperty(property);
    	//if initialize is already done, all the changes are done through
    	// property change
    	
    	enableCustomLogger();
    	
    	// Before initialization ends, the write is handed to the handler directly with INIT as
    	// source; afterwards setProperty does not call the handler itself.
    	if (!isInitialized) {
    		mainPropertyChangeHandler.propertyChange(new PropertyChangeEvent(EVENT_SOURCE.INIT, property.getName(), null, property));
    	}
    }

	/**
	 * Falls back to the TracingCustom default when the stored value is missing or not a
	 * LoggersProperty, so custom logging always starts with some definition.
	 */
	private void enableCustomLogger() {
		IBISProperty tracingCustomProperty = dataFacade.getProperty(ServerConfiguration.TracingCustom.getName());
    	LoggersProperty loggersProperty = (tracingCustomProperty instanceof LoggersProperty)? (LoggersProperty) tracingCustomProperty : ServerConfiguration.TracingCustom;
    	ServerComponentRegistry.getInstance().getCustomLogging().startup(loggersProperty);
	}
	
	/**
	 * Checks a property by name before it is stored; a null value skips all checks, each failed
	 * rule throws a VelnonexException whose message names the error, and names without a rule pass
	 * unchecked.
	 */
	private void validatePropertyBeforeSetInDataFacade(IBISProperty property) throws VelnonexException {
		 //check if w-engine threads properties are set correct before saving them
        if (property.getValue() != null) {
            // Scheduler and GUI thread counts must be at least 1; only the scheduler count also
            // has an upper limit.
            if (ServerConfiguration.SchedulerThreadsCountDefault.getName().equals(property.getName()) || 
            		ServerConfiguration.GUIThreadsCountDefault.getName().equals(property.getName())) 
            {
            	int newSchedulerThreadsCount = ((IntegerProperty)property).getIntegerValue();
            	Tracer.debug("newSchedulerThreadsCount  = " + newSchedulerThreadsCount);
                if (newSchedulerThreadsCount <= 0)
                    throw new VelnonexException("MinNumberOfThreads");
                if (!ServerConfiguration.GUIThreadsCountDefault.getName().equals(property.getName())) {
                	// While the licence feature checked here is available the scheduler cap is six
                	// threads; otherwise it is the licence's thread count, for example a licence
                	// of 4 rejects 5 with MaxNumberOfThreads and "4".
                	if (IBISController.checkIfFeatureAvailable("SOMIT MEDICAL ESB")) {
                		if (newSchedulerThreadsCount > 6)
                			throw new VelnonexException("MaxNumberOfThreadsSomitMedicalESB");
                	} else {
                		if (newSchedulerThreadsCount > IBISController.getLicenseReader().getThreadCount()) {
                			throw new VelnonexException("MaxNumberOfThreads",
                					String.valueOf(IBISController.getLicenseReader().getThreadCount()));
                		}
                	}
                }
            }
            else if (ServerConfiguration.PrivilegedWorkflowThreadsPercentage.getName().equals(property.getName())) {
            	// Percentages go through IBISUtilsHandler.checkPercentage, as do the workflow
            	// memory and alarm limits below.
            	int percentage = property.integerValue();
            	if (!IBISUtilsHandler.checkPercentage(percentage)) {
                    throw new VelnonexException("WrongValueForPrivilegedWThreadsPercentage");
                }
            }
            else if (ServerConfiguration.PrivilegedWorkflowThreadsAbsolute.getName().equals(property.getName())) {
            	int absolute = property.integerValue();
            	// The absolute privileged count may range from 0 up to the current scheduler
            	// thread count; with 8 scheduler threads, 0 to 8 pass and 9 fails.
            	if (absolute < 0 || absolute > ServerConfiguration.getSchedulerThreadsCount()) {
                    throw new VelnonexException("WrongValueForPrivilegedWThreadsAbsolute");
                }
            }
            else if (ServerConfiguration.AuditLogFileBackupIndexDefault.getName().equals(property.getName())
            		|| ServerConfiguration.TracingMaxBackupIndex.getName().equals(property.getName())
            		|| ServerConfiguration.WebServiceLogFileBackupIndexDefault.getName().equals(property.getName())) 
            {
            	// Audit, trace and webservice logs all need at least one backup file.
            	int backupFileCount = property.integerValue();
            	if (backupFileCount <= 0) {
                    throw new VelnonexException("NumberOfBackupsError");
                }
            }
            else if (ServerConfiguration.UserFailedLoginLimit.getName().equals(property.getName())) {
            	int retryCount = property.integerValue();
	            if (retryCount <= 0) {
	                throw new VelnonexException("NumberOfPasswordFailureError");
	            }
	        }
            else if (ServerConfiguration.UserInactiveLockLimit.getName().equals(property.getName()) ||
            		ServerConfiguration.UserInactiveDeletionLimit.getName().equals(property.getName()) ||
            		ServerConfiguration.UserPasswordTimeoutValue.getName().equals(property.getName())) {
            	// Inactivity lock, inactivity deletion and password timeout are day counts that
            	// must be at least 1.
            	int days = property.integerValue();
	            if (days < 1) {
	                throw new VelnonexException("NumberDaysError");
	            }
	        }
            else if (ServerConfiguration.UserClientPortAllowed.getName().equals(property.getName()) ||
            		ServerConfiguration.ProxyPort.getName().equals(property.getName()) ||
            		ServerConfiguration.HttpsProxyPort.getName().equals(property.getName())) 
            {
            	// A comma-separated port list: "80,443" passes, "" and "80,,443" fail as empty,
            	// and since String.split drops trailing empty parts, "80," is checked as "80"
            	// alone.
            	String allowedPorts = property.getStringValue();
	            if (!StringUtil.isSet(allowedPorts)) {
	                throw new VelnonexException(ALLOWED_PORTS_EMPTY_ERROR);
	            } else {
	            	String[] ports = allowedPorts.split(",");
	            	for (String port : ports) {
	            		if (!StringUtil.isSet(port)) {
	        	            throw new VelnonexException(ALLOWED_PORTS_EMPTY_ERROR);
	            		} else {
	            			if (!IBISUtilsHandler.validatePortNumber(port))
	        	            	throw new VelnonexException(NOT_A_VALID_PORT_NUMBER);
	        	        }
	            	}
	            }
	        }
            else if (ServerConfiguration.ServerWorkflowMemoryDefault.getName().equals(property.getName())) {
            	int percentage = property.integerValue();
            	if (!IBISUtilsHandler.checkPercentage(percentage)) {
                    throw new VelnonexException("WrongValueForWorkflowMemoryPercentage");
                }
            }
            else if (ServerConfiguration.MaxNumberTmpMessagesDefault.getName().equals(property.getName())) {
            	int fileCount = property.integerValue();
	            if (fileCount <= 0) {
	                throw new VelnonexException("TempMsgFileCountError");
	            }
	        }
            else if (ServerConfiguration.LDAPPropertiesDefault.getName().equals(property.getName())) {
            	// The LDAP map must contain an LDAPPort entry; its value has to be set and a valid
            	// port.
            	Map<String, IBISProperty> ldapMap = ((MapProperty)property).getMapValue();
            	IBISProperty ldapPortProp = ldapMap.get(ServerConfiguration.LDAPPort.getName()); 
            	String port = ldapPortProp.getStringValue();
            	
            	if (!StringUtil.isSet(port))
		            throw new VelnonexException(ALLOWED_PORTS_EMPTY_ERROR);
        		if (!IBISUtilsHandler.validatePortNumber(port))
                	throw new VelnonexException(NOT_A_VALID_PORT_NUMBER);
	        }
            else if (ServerConfiguration.ShrinkTrigger.getName().equals(property.getName())) {
            	int shrinkInterval = property.integerValue();
	            if (shrinkInterval <= 0) {
	                throw new VelnonexException("ShrinkIntervalError");
	            }
	        }
            else if (ServerConfiguration.SystemStatisticLoggingIntervalDefault.getName().equals(property.getName())) {
            	// Statistic logging intervals below 60 are rejected.
            	int interval = property.integerValue();
	            if (interval < 60) {
	                throw new VelnonexException("ReportingIntervalError");
	            }
	        }
            else if (ServerConfiguration.ServerRepositoryGCInterval.getName().equals(property.getName())) {
            	// Repository GC intervals below 86400 are rejected.
            	int interval = property.integerValue();
	            if (interval < 86400) {
	                throw new VelnonexException("GCIntervalError");
	            }
	        }
            else if (ServerConfiguration.SMTPPropertiesDefault.getName().equals(property.getName())) {
            	// Error and sender addresses may be empty but must be well-formed when set; the
            	// port is required, and the aggregate error count is checked by
            	// IBISUtilsHandler.isNotValidAggregateCount.
            	Map<String, IBISProperty> smtpMap = ((MapProperty)property).getMapValue();
            	String errorEmail = smtpMap.get(ServerConfiguration.ProcessErrorEmailAddress.getName()).getStringValue();
            	if (StringUtil.isSet(errorEmail) && !IBISUtilsHandler.isValidEmailAddress(errorEmail))
                	throw new VelnonexException(EMAIL_FORMAT_ERROR);
            	String fromAddr = smtpMap.get(ServerConfiguration.SMTPFrom.getName()).getStringValue();
            	if (StringUtil.isSet(fromAddr) && !IBISUtilsHandler.isValidEmailAddress(fromAddr))
                	throw new VelnonexException(EMAIL_FORMAT_ERROR);
            	String port = smtpMap.get(ServerConfiguration.SMTPPort.getName()).getStringValue();
            	if (!StringUtil.isSet(port))
		            throw new VelnonexException(ALLOWED_PORTS_EMPTY_ERROR);
        		if (!IBISUtilsHandler.validatePortNumber(port))
                	throw new VelnonexException(NOT_A_VALID_PORT_NUMBER);
        		
        		String aggregateCountString = smtpMap.get(ServerConfiguration.SMTP_AGGREGATE_ERROR_COUNT.getName()).getStringValue();
        		if (IBISUtilsHandler.isNotValidAggregateCount(aggregateCountString)) {
        			throw new VelnonexException("AggregateMailCountError");
        		}
	        }
            else if (ServerConfiguration.MonitoringSMTPPropertiesDefault.getName().equals(property.getName())) {
            	// Same address and port rules as the error SMTP map, without the aggregate count
            	// check.
            	Map<String, IBISProperty> smtpMap = ((MapProperty)property).getMapValue();
            	String errorEmail = smtpMap.get(ServerConfiguration.MonitoringSMTPEmailAddress.getName()).getStringValue();
            	if (StringUtil.isSet(errorEmail) && !IBISUtilsHandler.isValidEmailAddress(errorEmail))
                	throw new VelnonexException(EMAIL_FORMAT_ERROR);
            	String fromAddr = smtpMap.get(ServerConfiguration.MonitoringSMTPFrom.getName()).getStringValue();
            	if (StringUtil.isSet(fromAddr) && !IBISUtilsHandler.isValidEmailAddress(fromAddr))
                	throw new VelnonexException(EMAIL_FORMAT_ERROR);
            	String port = smtpMap.get(ServerConfiguration.MonitoringSMTPPort.getName()).getStringValue();
            	if (!StringUtil.isSet(port))
		            throw new VelnonexException(ALLOWED_PORTS_EMPTY_ERROR);
        		if (!IBISUtilsHandler.validatePortNumber(port))
                	throw new VelnonexException(NOT_A_VALID_PORT_NUMBER);
	        }
            else if (ServerConfiguration.SNMPPropertiesDefault.getName().equals(property.getName())) {
            	// The SNMP map needs a set and valid port.
            	Map<String, IBISProperty> snmpMap = ((MapProperty)property).getMapValue();
            	String port = snmpMap.get(ServerConfiguration.SNMPPort.getName()).getStringValue();
            	if (!StringUtil.isSet(port))
		            throw new VelnonexException(ALLOWED_PORTS_EMPTY_ERROR);
        		if (!IBISUtilsHandler.validatePortNumber(port))
                	throw new VelnonexException(NOT_A_VALID_PORT_NUMBER);
	        }
            else if (ServerConfiguration.AlarmSystem.getName().equals(property.getName())) {
            	// Disk and JVM memory alarm limits are both checked as percentages.
            	Map<String, IBISProperty> alarmMap = ((MapProperty)property).getMapValue();
            	int hdLimit = alarmMap.get(ServerConfiguration.AlarmSystemHDLimit.getName()).integerValue();
        		if (!IBISUtilsHandler.checkPercentage(hdLimit))
                	throw new VelnonexException("HDUsageError");
        		int jvmLimit = alarmMap.get(ServerConfiguration.AlarmSystemMemoryLimit.getName()).integerValue();
        		if (!IBISUtilsHandler.checkPercentage(jvmLimit))
                	throw new VelnonexException("JVMUsageError");
	        }
            else if (ServerConfiguration.AlarmWFEngine.getName().equals(property.getName())) {
            	// Queue size, failure and transaction limits must each be at least 1; one variable
            	// is reused for all three checks.
            	Map<String, IBISProperty> alarmMap = ((MapProperty)property).getMapValue();
            	int maxWF = alarmMap.get(ServerConfiguration.AlarmWFQueueSizeLimit.getName()).integerValue();
        		if (maxWF < 1)
                	throw new VelnonexException("MaxWFError");
        		maxWF = alarmMap.get(ServerConfiguration.AlarmWFFailuresLimit.getName()).integerValue();
        		if (maxWF < 1)
                	throw new VelnonexException("MaxWFFailuresError");
        		maxWF = alarmMap.get(ServerConfiguration.AlarmWFTransactionsLimit.getName()).integerValue();
        		if (maxWF < 1)
                	throw new VelnonexException("MaxWFExecutionsError");
	        }
            else if (ServerConfiguration.PortalServerConfigDefault.getName().equals(property.getName())) {
            	// Both portal URLs are read only for the portal type compared below, and a missing
            	// entry counts as ""; for other types url stays null and the outcome is up to
            	// validateUrl.
            	Map<String, IBISProperty> portalMap = ((MapProperty)property).getMapValue();
            	String url = null;
            	if (portalMap.get("PortalServerType").getDisplayValue().equals("Business Process Center")) {
            		url = portalMap.get(ServerConfiguration.BPCPortalServerUrl.getName())!=null ? portalMap.get(ServerConfiguration.BPCPortalServerUrl.getName()).getStringValue() : "";
            	}
        		if (!IBISUtilsHandler.validateUrl(url,new String[]{"http", HTTPS}))        			
                	throw new VelnonexException(INVALID_URL);
        		if (portalMap.get("PortalServerType").getDisplayValue().equals("Business Process Center")) {
        			url =  portalMap.get(ServerConfiguration.BPCPortalISServerUrl.getName())!=null ? portalMap.get(ServerConfiguration.BPCPortalISServerUrl.getName()).getStringValue() : "";
            	}
        		if (!IBISUtilsHandler.validateUrl(url,new String[]{"http", HTTPS}))        			
                	throw new VelnonexException(INVALID_URL);
	        }
            else if (ServerConfiguration.ProcessUserServerConfigDefault.getName().equals(property.getName())) {
            	// ldap and ldaps are allowed besides http and https only when the server type is
            	// "ProcessUserLDAP"; which URL is checked depends on the ProcessUserType display
            	// value.
            	Map<String, IBISProperty> serverMap = ((MapProperty)property).getMapValue();
            	IBISProperty serverType = serverMap.get(ServerConfiguration.ProcessUserServerType.getName());
            	String server = serverType.getStringValue();
            	String[] schemes = StringUtil.isSet(server) && "ProcessUserLDAP".equals(server) ? new String[]{"http", HTTPS, "ldap","ldaps"} : new String[]{"http", HTTPS};
            	String url = null;
            	if (serverMap.get("ProcessUserType").getDisplayValue().equals("ProcessUserBPC")) {
            		url =  serverMap.get(ServerConfiguration.BPCProcessUserServerUrl.getName()) !=null? serverMap.get(ServerConfiguration.BPCProcessUserServerUrl.getName()).getStringValue() : "";
            	}else if (serverMap.get("ProcessUserType").getDisplayValue().equals("ProcessUserLDAP")) {
        			url = serverMap.get(ServerConfiguration.LDAPProcessUserServerUrl.getName())!=null ? serverMap.get(ServerConfiguration.LDAPProcessUserServerUrl.getName()).getStringValue() :"";
            	}else if (serverMap.get("ProcessUserType").getDisplayValue().equals("ProcessUserKeyCloak")) {
        			url = serverMap.get(ServerConfiguration.KeycloakProcessUserServerUrl.getName())!=null ? serverMap.get(ServerConfiguration.KeycloakProcessUserServerUrl.getName()).getStringValue() :"";
            	}
        		if (!IBISUtilsHandler.validateUrl(url,schemes))
                	throw new VelnonexException(INVALID_URL);
	        }
            else if (ServerConfiguration.ServerMasterPwd.getName().equals(property.getName())) {
            	// The master password must match the format IBISRegExp.checkMasterPasswordFormat
            	// checks.
            	boolean match = IBISRegExp.checkMasterPasswordFormat(property.getStringValue());
            	if(!match) {
            		throw new VelnonexException("MasterPasswordPatternInvalid");
            	}
            }
        }
	}
       
    
    /**
     * Exports a copy of the stored configuration extended by the live server information and
     * maintenance mode maps, after removing restricted values at any depth and blanking the OAuth
     * secrets, as the text produced by saveToString.
     */
    @Override
    /**
     * 
     * @return the current server configuration as XML, without restricted properties and OAuth secrets
     */
    public String asXML()
    {
        IBISPropertyHandler allProperties = new IBISPropertyHandler(dataFacade.getAllProperties());
        IBISPropertyHandler copyProperties = allProperties.copy();
        /* set serverInformation properties for export */
        copyProperties.setProperty(dataFacade.getNodeInformation().getNodeInformationMap());
        
        // The maintenance map is taken from the global ServerConfiguration accessor, not from this
        // handler.
        copyProperties.setProperty(ServerConfiguration.getProperty(ServerConfiguration.NodeMaintenanceModeMap));
        
        for (IBISProperty property : copyProperties.getPropertyList()) {
            // Top-level restricted properties are removed here; restricted entries inside maps are
            // pruned during the recursive check itself.
            if (removeAllRetrictedProperty(property)) {
                copyProperties.removeProperty(property.getName());
            }
        }
        removeSMTPProperties(copyProperties);
        
        removeMonitoringProperties(copyProperties);
        
        return copyProperties.saveToString();
    }

	/**
	 * When the SMTP map's error OAuth sub-property is an OAuthProperty, its client secret and
	 * password are replaced with "" in the exported copy; computeIfPresent leaves the keys absent
	 * if they were absent.
	 */
	private void removeSMTPProperties(IBISPropertyHandler copyProperties) {
		if(copyProperties.get(SMTP_PROPERTIES)!=null) {
        	IBISProperty ibisProperty = copyProperties.get(SMTP_PROPERTIES);
        	if((ibisProperty instanceof MapProperty) && (((MapProperty) ibisProperty).get(SMTP_ERROR_OAUTH_PROPERTIES) instanceof OAuthProperty)) {
        		Object smtpProperty = ((MapProperty) ibisProperty).get(SMTP_ERROR_OAUTH_PROPERTIES).getValue();
        		@SuppressWarnings("unchecked") 
        		Map<String, String> trimmedPropertyMap = (Map<String, String>) smtpProperty;
        		trimmedPropertyMap.computeIfPresent(OAUTH_PROPERTY_CLIENT_SECRET, (key, value) -> "");
        		trimmedPropertyMap.computeIfPresent(OAUTH_PROPERTY_CLIENT_PASS , (key, value) -> "");
        		((MapProperty) copyProperties.get(SMTP_PROPERTIES)).get(SMTP_ERROR_OAUTH_PROPERTIES).setValue(smtpProperty);

        	}
        }
	}

	/**
	 * Same blanking for the monitoring map's OAuth block, which must be a MonitoringOAuthProperty.
	 */
	private void removeMonitoringProperties(IBISPropertyHandler copyProperties) {
		if(copyProperties.get(MONITORING_SMTP_PROPERTIES)!=null) {
        	IBISProperty ibisProperty = copyProperties.get(MONITORING_SMTP_PROPERTIES);
        	if((ibisProperty instanceof MapProperty) && (((MapProperty) ibisProperty).get(MONITORING_OAUTH_PROPERTIES) instanceof MonitoringOAuthProperty)) {
        		Object smtpProperty = ((MapProperty) ibisProperty).get(MONITORING_OAUTH_PROPERTIES).getValue();
        		@SuppressWarnings("unchecked") 
        		Map<String, String> trimmedPropertyMap = (Map<String, String>) smtpProperty;
        		trimmedPropertyMap.computeIfPresent(OAUTH_PROPERTY_CLIENT_SECRET, (key, value) -> "");
        		trimmedPropertyMap.computeIfPresent(OAUTH_PROPERTY_CLIENT_PASS , (key, value) -> "");
        		((MapProperty) copyProperties.get(MONITORING_SMTP_PROPERTIES)).get(MONITORING_OAUTH_PROPERTIES).setValue(smtpProperty);
        	}
        }
	}
    
	/**
	 * Applies to any map property that has the error OAuth sub-property; a blank secret or
	 * password is refilled from the stored SMTP map before the value is put back.
	 */
	private void addMissingErrorEmailSecret(IBISProperty ibisProperty) {
		if((ibisProperty instanceof MapProperty) && ((MapProperty) ibisProperty).get(SMTP_ERROR_OAUTH_PROPERTIES)!=null) {
			Object smtpProperty = ((MapProperty) ibisProperty).get(SMTP_ERROR_OAUTH_PROPERTIES).getValue();
			@SuppressWarnings("unchecked")
			Map<String, String> trimmedPropertyMap = (Map<String, String>) smtpProperty;
			if(shouldAddMissingSecret(trimmedPropertyMap, OAUTH_PROPERTY_CLIENT_SECRET)) {
				addMissingErrorEmailSecretFromCache(trimmedPropertyMap);
			}
			if(shouldAddMissingSecret(trimmedPropertyMap, OAUTH_PROPERTY_CLIENT_PASS)) {
				addMissingErrorEmailPassFromCache(trimmedPropertyMap);
			}
			((MapProperty) ibisProperty).get(SMTP_ERROR_OAUTH_PROPERTIES).setValue(smtpProperty);
		}
	}

	/**
	 * Uses computeIfPresent, so if the stored password is null the key is removed from the
	 * incoming map rather than set to null.
	 */
	private void addMissingErrorEmailPassFromCache(Map<String, String> trimmedPropertyMap) {
		IBISProperty smtpProperties = getSMTPProperties();
		if(smtpProperties!=null && ((MapProperty) smtpProperties).get(SMTP_ERROR_OAUTH_PROPERTIES)!=null) {
			Object smtpProperty = ((MapProperty) smtpProperties).get(SMTP_ERROR_OAUTH_PROPERTIES).getValue();
			@SuppressWarnings("unchecked")
			Map<String, String> trimmedPropertyMapCopy = (Map<String, String>) smtpProperty;
			trimmedPropertyMap.computeIfPresent(OAUTH_PROPERTY_CLIENT_PASS, (key, value) -> trimmedPropertyMapCopy.get(OAUTH_PROPERTY_CLIENT_PASS));
		}
	}

	/**
	 * Uses put, so a null stored secret is written as null and the key is kept.
	 */
	private void addMissingErrorEmailSecretFromCache(Map<String, String> trimmedPropertyMap) {
		IBISProperty smtpProperties = getSMTPProperties();
		if(smtpProperties!=null && ((MapProperty) smtpProperties).get(SMTP_ERROR_OAUTH_PROPERTIES)!=null) {
			Object smtpProperty = ((MapProperty) smtpProperties).get(SMTP_ERROR_OAUTH_PROPERTIES).getValue();
			@SuppressWarnings("unchecked")
			Map<String, String> trimmedPropertyMapCopy = (Map<String, String>) smtpProperty;
			trimmedPropertyMap.put(OAUTH_PROPERTY_CLIENT_SECRET, trimmedPropertyMapCopy.get(OAUTH_PROPERTY_CLIENT_SECRET));
		}
	}
	
	/**
	 * Reads through the ServerComponentRegistry's configuration facade rather than this handler's
	 * dataFacade field.
	 */
	private IBISProperty getSMTPProperties() {
		return ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getAllProperties().get(SMTP_PROPERTIES);
	}
	
	/**
	 * Mirror of addMissingErrorEmailSecret for the monitoring OAuth block, refilled from the
	 * stored monitoring SMTP map.
	 */
	private void addMissingMonitoringSecret(IBISProperty ibisProperty) {
		if((ibisProperty instanceof MapProperty) && ((MapProperty) ibisProperty).get(MONITORING_OAUTH_PROPERTIES)!=null) {
			Object smtpProperty = ((MapProperty) ibisProperty).get(MONITORING_OAUTH_PROPERTIES).getValue();
			@SuppressWarnings("unchecked")
			Map<String, String> trimmedPropertyMap = (Map<String, String>) smtpProperty;
			if(shouldAddMissingSecret(trimmedPropertyMap, OAUTH_PROPERTY_CLIENT_SECRET)) {
				addMissingMonitoringSecretFromCache(trimmedPropertyMap);
			}
			if(shouldAddMissingSecret(trimmedPropertyMap, OAUTH_PROPERTY_CLIENT_PASS)) {
				addMissingMonitoringPassFromCache(trimmedPropertyMap);
			}
			((MapProperty) ibisProperty).get(MONITORING_OAUTH_PROPERTIES).setValue(smtpProperty);
		}
	}

	/**
	 * A secret needs refilling only when its key exists and its value is unset or exactly the
	 * literal "**()**".
	 */
	private boolean shouldAddMissingSecret(Map<String, String> trimmedPropertyMap, String propertyName) {
		return trimmedPropertyMap.containsKey(propertyName) && (StringUtil.isNotSet(trimmedPropertyMap.get(propertyName))||trimmedPropertyMap.get(propertyName).equals("**()**"));
	}

	private void addMissingMonitoringPassFromCache(Map<String, String> trimmedPropertyMap) {
		IBISProperty monitoringProperties = getMonitoringProperties();
		if(monitoringProperties!=null && ((MapProperty) monitoringProperties).get(MONITORING_OAUTH_PROPERTIES)!=null) {
			Object smtpProperty = ((MapProperty) monitoringProperties).get(MONITORING_OAUTH_PROPERTIES).getValue();
			@SuppressWarnings("unchecked")
			Map<String, String> trimmedPropertyMapCopy = (Map<String, String>) smtpProperty;
			trimmedPropertyMap.computeIfPresent(OAUTH_PROPERTY_CLIENT_PASS, (key, value) -> trimmedPropertyMapCopy.get(OAUTH_PROPERTY_CLIENT_PASS));
		}
	}

	private void addMissingMonitoringSecretFromCache(Map<String, String> trimmedPropertyMap) {
		IBISProperty monitoringProperties = getMonitoringProperties();
		if(monitoringProperties!=null && ((MapProperty) monitoringProperties).get(MONITORING_OAUTH_PROPERTIES)!=null) {
			Object smtpProperty = ((MapProperty) monitoringProperties).get(MONITORING_OAUTH_PROPERTIES).getValue();
			@SuppressWarnings("unchecked")
			Map<String, String> trimmedPropertyMapCopy = (Map<String, String>) smtpProperty;
			trimmedPropertyMap.put(OAUTH_PROPERTY_CLIENT_SECRET, trimmedPropertyMapCopy.get(OAUTH_PROPERTY_CLIENT_SECRET));
		}
	}
	
	private IBISProperty getMonitoringProperties() {
		return ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getAllProperties().get(MONITORING_SMTP_PROPERTIES);
	}

	/**
	 * Returns true only for a restricted leaf; a map itself always returns false but removes its
	 * restricted children, recursing into nested maps.
	 */
	private boolean removeAllRetrictedProperty(IBISProperty property) {
        if (property instanceof MapProperty) {
            for (IBISProperty mapProperty : ((MapProperty)property).getPropertyArray()) {
                if (removeAllRetrictedProperty(mapProperty)) {
                    ((MapProperty)property).getMapValue().remove(mapProperty.getName());
                }
            }
        } else if (isRestricted(property)) {
            return true;
        }
        return false;
    }

    /**
     * Encrypted strings, SSL keystores and any property named "ClientSecret" count as restricted.
     */
    private boolean isRestricted(IBISProperty property) {
        return (property instanceof AbstractEncryptedStringProperty)
                || (property instanceof SSLStoreProperty)
                || "ClientSecret".equals(property.getName());
    }

    /**
     * Reacts to property changes (tracing, system properties, proxy, plugins, ...)
     * and forwards the events to the registered listeners.
     */
    protected class MainPropertyChangeHandler implements PropertyChangeListener
    {
    	
    	/**
    	 * Applies tracing, system-property and proxy changes first, even during startup; the
    	 * remaining component updates and listener notification wait until basic initialization is
    	 * done.
    	 */
    	public void propertyChange(PropertyChangeEvent evt) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("propertyChange: src=" + evt.getSource() + ", name=" + evt.getPropertyName());
            }

            //activate log level change right away without a restart
            if ( (ServerConfiguration.TracingLevel.getName().equals(evt.getPropertyName())) 
            		|| (ServerConfiguration.TracingIsActive.getName().equals(evt.getPropertyName()))
            		|| (ServerConfiguration.TracingMaxFileSize.getName().equals(evt.getPropertyName()))
            		|| (ServerConfiguration.TracingMaxBackupIndex.getName().equals(evt.getPropertyName())))
            {
            	//Activate logging or reset initial logging level
            	if (ServerConfiguration.getTracingIsActive() && IBISController.isControllerCreated())
            	{
            		// Changes are applied only once the controller exists; active tracing rebuilds
            		// the rollover and level settings, while inactive tracing sets every logger
            		// config back to ERROR.
            		updateServerTraceLog();
            	}
            	else if (IBISController.isControllerCreated()) {
            		final LoggerContext context = ((Logger) LogManager.getLogger(IBISTracer.class)).getContext();
            		final Configuration configuration = context.getConfiguration();

            		final Collection<LoggerConfig> loggerConfigs = configuration.getLoggers().values();
            		for (LoggerConfig loggerConfig : loggerConfigs) {
            			loggerConfig.setLevel(Level.ERROR);
            		}
            		context.updateLoggers();
            	}
            }
           //system properties (JVM parameters)   
           else if (ServerConfiguration.ServerSystemProperties.getName().equals(evt.getPropertyName())) {
           	// Each configured pair becomes a JVM system property; the two JAX-WS dump keys also
           	// set the static dump flags directly, because those fields are not read again from
           	// system properties after class initialization.
           	Properties props = ServerConfiguration.getProperty(ServerConfiguration.ServerSystemProperties).toProperties();
           	for (String key: props.stringPropertyNames()) { 
           		System.setProperty(key, props.getProperty(key));
           		/* enable HTTP Dump if applicable */
               
           		try {
           			if ("com.sun.xml.ws.transport.http.HttpAdapter.dump".equals(key)) {
           				// Boolean.valueOf gives true only for "true" in any case; any other text
           				// turns dumping off.
           				HttpAdapter.dump = Boolean.valueOf(props.getProperty(key));
           			} else if ("com.sun.xml.ws.transport.http.client.HttpTransportPipe.dump".equals(key)) {
           				HttpTransportPipe.dump = Boolean.valueOf(props.getProperty(key));
           			}
           		} catch (Exception e) {}
            }
           }
           //Server proxy properties
           else if (isProxyConfigPropertyName(evt.getPropertyName()) && (isInitialized)) {
        	   // Runs only after initialization: turning SetProxy off clears all five proxy system
        	   // properties and the credentials, while any other proxy change is applied through
        	   // applyProxyProperties.
        	   if ((ServerConfiguration.SetProxy.getName().equals(evt.getPropertyName())) && !ServerConfiguration.getBoolProperty(ServerConfiguration.SetProxy)) {
        		   Tracer.debug("Clearing http proxy properties and proxy credentials");
        		   
        		   System.clearProperty(HTTP_PROXY_HOST);
        		   System.clearProperty(HTTP_PROXY_PORT);
        		   System.clearProperty(HTTPS_PROXY_HOST);
        		   System.clearProperty(HTTPS_PROXY_PORT);
                   System.clearProperty(HTTP_NON_PROXY_HOSTS);
                   
                   DefaultAuthenticator.getInstance().clearProxyCredentials();
        	   } else {
        		   applyProxyProperties();
        	   }
           }
            
            //if basic init is not done (maintanance of prop values), do not fire other events,
            //as code below assumes not null values
    		if (!isBasicInitializationDone) {
				return;
			}
            
            // Failures in these updates are traced as warnings and then ignored, so listeners are
            // still notified afterwards.
            try{
	            // A changed plugin class path is added to the class path manager, resolved against
	            // the server root, and the plugin class loader is rebuilt.
	            if (ServerConfiguration.PluginClassPathDefault.getName().equals(evt.getPropertyName())) {
	            	ServerComponentRegistry.getInstance().getClassPathManager().addPaths(
	            			ServerConfiguration.getPluginClassPath(), 
	            			IBISController.getIBISRootDirectory());
	            	ServerComponentRegistry.getInstance().getClassPathManager().updatePluginClassLoader();
	            } else if(ServerConfiguration.ServerLicense.getName().equals(evt.getPropertyName())) {
	            	ServerComponentRegistry.getInstance().getPluginEngine().clearPluginsLicenseFoundMap();
	            } else if (ServerConfiguration.MonitoringSMTPPropertiesDefault.getName().equals(evt.getPropertyName())) {
            		ServerComponentRegistry.getInstance().getWatchDogController().setMailProperties();
            		ServerComponentRegistry.getInstance().getWatchDogController().configureEmail();
            	} else if(ServerConfiguration.WebServiceLogUseCustomLogger.getName().equals(evt.getPropertyName())) {
            		resetWebServiceLogger();
            	} else if(ServerConfiguration.WebServiceLogCustomLogger.getName().equals(evt.getPropertyName())) {
            		// The new value arrives in the event itself rather than being read again from
            		// the store.
            		resetWebServiceLogCustomLogger((CustomLoggerProperty) evt.getNewValue());
            	} else if(ServerConfiguration.UserDefColumnsPropertiesDefault.getName().equals(evt.getPropertyName())) {
            		IBISController.getInstance().getLoggerInstance().logsDAO.setUserDefinedColumns();
            	}
            }
            catch (Exception ex) {
                Tracer.warn("Exception at propertyChange ignored");
                Tracer.warn(ex);
            }
            
            // PropertyChangeSupport skips events whose old and new values are equal and non-null;
            // the events built here carry a null old value, so they are always passed on.
            myListeners.firePropertyChange(evt);
        }

    	/**
    	 * Reads level, maximum size and backup count with fallbacks of "debug", "200MB" and 2,
    	 * applies one rollover strategy and size trigger to every RollingFileAppender in the Log4j
    	 * configuration, and sets every logger config to that level.
    	 */
    	private void updateServerTraceLog() {
    		String level = "debug";
    		String filesize = "200MB";
    		if (getProperty(ServerConfiguration.TracingLevel.getName()) != null) {
    			level = getProperty(ServerConfiguration.TracingLevel.getName()).getStringValue();
    		}
    		
    		if (getProperty(ServerConfiguration.TracingMaxFileSize.getName()) != null) {
    			filesize = getProperty(ServerConfiguration.TracingMaxFileSize.getName()).getStringValue();
    		}
    		
            final LoggerContext ctx = ((Logger) LogManager.getLogger(IBISTracer.class)).getContext();
            int maxBackupIndex = 2;
            if (getProperty(ServerConfiguration.TracingMaxBackupIndex.getName()) != null) {
                // The backup count is parsed as an integer, so non-numeric text throws
                // NumberFormatException here.
                maxBackupIndex = Integer.parseInt(getProperty(ServerConfiguration.TracingMaxBackupIndex.getName()).getStringValue());
            }
            final Configuration config = ctx.getConfiguration();
            // Keeps indexes 1 to maxBackupIndex with the "max" file index, so higher-numbered
            // files are newer; with 2, at most trace.log.1 and trace.log.2 are kept.
            final DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(maxBackupIndex)).withMin("1").withFileIndex("max").withConfig(config).build();

            final Collection<Appender> appenders = config.getAppenders().values();
            for (Appender appender : appenders) {
                if (appender instanceof RollingFileAppender) {
                    final RollingFileAppender rollingFileAppender = (RollingFileAppender)appender;
                    final RollingFileManager rollingFileManager = rollingFileAppender.getManager();
                    rollingFileManager.setRolloverStrategy(strategy);
                    rollingFileManager.setTriggeringPolicy(SizeBasedTriggeringPolicy.createPolicy(filesize));
                    // Starts appenders that were still stopped so the new policy takes effect at
                    // once.
                    if (!rollingFileAppender.isStarted()) {
                        rollingFileAppender.start();
                    }
                }
            }

            final Collection<LoggerConfig> loggerConfigs = config.getLoggers().values();
            for (LoggerConfig loggerConfig : loggerConfigs) {
                // Level.toLevel falls back to DEBUG for an unknown name.
                loggerConfig.setLevel(Level.toLevel(level));
            }
            // updateLoggers makes existing loggers pick up the changed configs.
            ctx.updateLoggers();
        }
    }

    /**
     * Orders property names by the type of the properties they point to in the given container.
     */
    public static class StoreOrderComparator implements Comparator<String>
    {
		private final IBISPropertyHandler container; 
		
		public StoreOrderComparator(IBISPropertyHandler container)
		{
			this.container = container;
		}

		/**
		 * Container properties sort after all others, and names within the same group are compared
		 * case-insensitively; for example a plain "alpha" against a container "Beta" returns -1,
		 * so alpha comes first.
		 */
		public int compare(String propertyName, String otherPropertyName) {
            IBISProperty property = this.container.get(propertyName);
            IBISProperty otherProperty = this.container.get(otherPropertyName);

            if ((property instanceof ContainerProperty) && (otherProperty instanceof ContainerProperty)) {
                return String.CASE_INSENSITIVE_ORDER.compare(property.getName(), otherProperty.getName());
            }
            if (otherProperty instanceof ContainerProperty) {
                return -1;
            }
            if (property instanceof ContainerProperty) {
                return 1;
            }
            // A null name is only traced; the comparison below still runs.
            if (property.getName() == null)
            {
            	Tracer.debug("Invalid propertyname? " + property);
            }
            if (otherProperty.getName() == null)
            {
            	Tracer.debug("Invalid propertyname? " + otherProperty);
            }
            return String.CASE_INSENSITIVE_ORDER.compare(property.getName(), otherProperty.getName());
		}
    }
    
    /**
     * Attaches the rolling trace appender, started, to the package logger config at ERROR. It is
     * non-additive, so entries do not also reach parent appenders. updateLoggers makes running
     * loggers pick up the change.
     */
    private static void initializeISLogger()
    {
    	// getContext(false) takes the context for this class's loader rather than the calling
    	// thread's context.
    	final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();
        
        final RollingFileAppender rollingFileAppender = ServerConfigurationHandler.getTracerRollingFileAppender(config);
        rollingFileAppender.start();
       
        final LoggerConfig ibisRootLogger = config.getLoggerConfig("com.velnonex.ibis");
        ibisRootLogger.addAppender((Appender)rollingFileAppender, null, null);
        ibisRootLogger.setLevel(Level.ERROR);
        ibisRootLogger.setAdditive(false);
        
        // Registers the logger config under the package name again so it replaces any inherited
        // config before the loggers are updated.
        config.addLogger("com.velnonex.ibis", ibisRootLogger);
        
        ctx.updateLoggers();
    }

    /**
     * Writes to trace.log in the log directory, rolls over at 200MB into trace.log.1 and
     * trace.log.2, and keeps at most two backups with the "max" index order, in a layout that adds
     * the date to the console pattern.
     */
    public static RollingFileAppender getTracerRollingFileAppender(Configuration config) {
    	final DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(2)).withMin("1").withFileIndex("max").withConfig(config).build();
    	
    	final PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("%5.5p %d{dd.MM.yy HH:mm:ss,SSS} [%-10t] %-25c{1} %m%n").build();
        
    	return RollingFileAppender.newBuilder().setConfiguration(config).setName(VELNONEX_ROLLINGFILEAPPENDER)
    													.setLayout(layout).withFileName(IBISController.getIBISLogDirectory() + File.separator + "trace.log")
    													.withFilePattern(IBISController.getIBISLogDirectory() + File.separator + "trace.log" + ".%i")
                										.withPolicy(SizeBasedTriggeringPolicy.createPolicy("200MB")).withStrategy(strategy).build();
	}
}
