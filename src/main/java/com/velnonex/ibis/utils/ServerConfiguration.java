/*
 * Holds the server's configuration defaults as static property objects and offers static getters
 * and setters that delegate to one pluggable I_ServerConfigurationHandler. initialize must run
 * first: it installs the handler, attaches a forwarding listener and calls the handler's own
 * initialize, and until then getHandler, and most typed getters built on it, throw
 * IllegalStateException. Reads look a property up by the name of a default object and fall back to
 * that default when the handler returns nothing, while writes fetch a property, change its value
 * and hand it back to the handler. Handler change events are re-fired to listeners registered on
 * the facade, and a change to the mime type map clears the cached FileTypeMap. Many defaults are
 * grouped into MapProperty trees built by helper methods during class initialization, so each
 * group's fields must be declared above the field that builds the group.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.configuration.admin.configuration.tree.ServerConfigurationTreeModel;
import com.velnonex.ibis.utils.mime.MIMEUtils;
import com.velnonex.ibis.utils.property.IBISPropertyChangeSupport;
import com.velnonex.ibis.utils.property.type.BPCAPIKeyProcessUserProperty;
import com.velnonex.ibis.utils.property.type.BPCAPIKeyProperty;
import com.velnonex.ibis.utils.property.type.BPCBackendConnProperty;
import com.velnonex.ibis.utils.property.type.BPCIdentityProviderProperty;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.CustomLoggerProperty;
import com.velnonex.ibis.utils.property.type.DateTimeProperty;
import com.velnonex.ibis.utils.property.type.DocumentationModuleProperty;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.LanguageProperty;
import com.velnonex.ibis.utils.property.type.LanguagesProperty;
import com.velnonex.ibis.utils.property.type.LoggersProperty;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.MonitoringOAuthProperty;
import com.velnonex.ibis.utils.property.type.OAuthProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.PlaceHolderProperty;
import com.velnonex.ibis.utils.property.type.SSLStoreProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.SelectPropertyModel;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.TLSVersionsProperty;
import com.velnonex.ibis.utils.property.type.TasklistsProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;
import com.velnonex.ibis.utils.property.type.TimePeriodProperty;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;
import com.jcraft.jsch.JSch;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.activation.FileTypeMap;
import javax.activation.MimetypesFileTypeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of application scope server-configurations Idea: a static
 * configuration facade for a flexible and non-static I_ServerConfigurationHandler
 * implementation
 * 
 */
public class ServerConfiguration {

   /**
    * Logger for the debug traces of the portal and process-user lookups and for the warnings
    * issued when a stored map or its type select is missing and a static default is used instead.
    */
   private static final Logger LOGGER = LoggerFactory.getLogger(ServerConfiguration.class);

   /**
    * Description key shared by all five QueueManager columns built in
    * getUserDefColumnsPropertiesMapDefault, while each column passes its own key as the third
    * argument.
    */
   private static final String USER_DEFINED_QUEUE_MANAGER_DESC = "UserDefinedQueueManagerDesc";

   /**
    * Description key shared by the five SystemLog columns built in
    * getUserDefColumnsPropertiesMapDefault.
    */
   private static final String USER_DEFINED_SYSTEM_LOG_DESC = "UserDefinedSystemLogDesc";

    /**
     * Plain static flag with no synchronization; only setInitializedFromWorkbench writes it and
     * only the deprecated getter reads it.
     */
    private static boolean isInitializedFromWorkbench = false ;

	/**
	 * Listeners registered on the facade itself; MyConfigurationHandlerPropertyChangeListener
	 * re-fires every handler event here, and initialize empties this set, so a listener added
	 * before initialize is dropped by it. The private constructor is called here to give the
	 * support object a source instance.
	 */
	private static final PropertyChangeSupport myListeners = new IBISPropertyChangeSupport(new ServerConfiguration());

	/**
	 * One listener instance for the whole class lifetime; it is attached to the current handler
	 * and detached from the old one in initialize and destroy, so a replaced handler no longer
	 * feeds events into the facade.
	 */
	private static final PropertyChangeListener myConfigurationHandlerListener = new MyConfigurationHandlerPropertyChangeListener();

	/**
	 * Current handler, null before initialize and after destroy; getHandler throws while it is
	 * null, which is why getDisableExplicitGC and getFileTypeMap test this field directly instead.
	 */
	private static I_ServerConfigurationHandler myHandler = null;
	
	/**
	 * Item keys, also used as their own display text, of the LDAPReferralHandling select model;
	 * the ignore value is the preselected one.
	 */
	public final static String LDAP_REFERRALHANDLING_IGNORE = "ignore";
	public final static String LDAP_REFERRALHANDLING_FOLLOW = "follow";
	/**
	 * Item key of the percentage choice in getPrivilegedWFSelectionType and its preselected value;
	 * getNumberOfPrivilegedSchedulerThreads only tests for "AbsoluteValue", so any other stored
	 * choice takes the percentage path.
	 */
	public final static String PERCENTAGE = "Percentage";
	/**
	 * Same literal as the name given to the PrivilegedWorkflowThreadsAbsolute property below, so
	 * it matches that property's name string.
	 */
	public final static String PRIVILEGED_WROKFLOW_THREADS_ABSOLUTE = "PrivilegedWorkflowThreadsAbsolute";
	/**
	 * Same literal as the name of the PrivilegedWorkflowThreadsPercentage property and as the
	 * third argument passed when it is built.
	 */
	public final static String PRIVILEGED_WROKFLOW_THREADS_PERCENTAGE = "PrivilegedWorkflowThreadsPercentage";
	public final static String AGGREGATE_MAIL_COUNT_ERROR = "AggregateMailCountError";

    /**
     * Returned unconditionally by getServerEncoding; it is never read from the handler, so the
     * serialization encoding does not follow configuration changes.
     */
    private static final String SERVER_ENCODING_DEFAULT = "UTF-8";

    /**
     * This key and the next are the third and fourth constructor arguments shared by the three
     * process-user URL properties: BPCProcessUserServerUrl, LDAPProcessUserServerUrl and
     * KeycloakProcessUserServerUrl.
     */
    private static final String SERVERCONFIGURATION_PROCESSUSER_SERVER_URL = "ServerConfigurationProcessUserServerUrl";
    private static final String SERVERCONFIGURATION_PROCESSUSER_SERVER_URL_DESC = "ServerConfigurationProcessUserServerUrlDesc";
    /**
	 * set ot false to keep DTD entries
	 */
	public static final BooleanProperty RemoveDTDsDefault = new BooleanProperty("RemoveDTDs", Boolean.valueOf(true));

	/**
	 * If set to true, all explicit calls of System.gc() will be disabled
	 */
	public static final BooleanProperty DisableExplicitGCDefault = new BooleanProperty("DisableExplicitGC",Boolean.valueOf(true));
    
	/**
	 * <p>Set to true, we assume that the server is 
     * standalone, to allow the database to lose the same connections it holds, 
     * too. </p>
     * <p>Set to false, we assume that there is a load balancer,
     * so that we only drop the connections the ibis engine itself holds 
     * </p>
	 */
	public static final BooleanProperty IsStandaloneServerDefault = new BooleanProperty("IsStandaloneServer",Boolean.valueOf(true));
	
	/**
	 * if set to true, ALL incoming and outgoing messages (call of web service 
     * or service-task) are stored in a log table to be (re-)use those messages 
     * as inputs for testings, simulations, mappings, etc.
	 */
	public static final BooleanProperty InOutMessageLoggingIsActiveDefault = new BooleanProperty("InOutMessageLoggingIsActive",Boolean.valueOf(false),"AdminInOutMesgLogging","AdminInOutMesgLoggingDesc");
    
	/**
	 * number of messages (per message type) to store in the log table
	 */
	public static final IntegerProperty MaxNumberInOutMessagesDefault = new IntegerProperty("MaxNumberInOutMessages",Integer.valueOf(50), "AdminNumberInOutMesg", "AdminNumberInOutMesgDesc");
    
	/**
	 * Number of messages (per message type) to store in the tmp log table
	 */
	public static final IntegerProperty MaxNumberTmpMessagesDefault = new IntegerProperty("MaxNumberTmpMessages",Integer.valueOf(50), "MaxNumberTmpMessagesMesg", "MaxNumberTmpMessagesDesc");
    
	/**
	 * minimum amount of free hard disc space (in MBs) specified <br>
	 * that must be available on the Workflow Server in order to allow the
	 * server to accept further task
	 */
	public static final IntegerProperty FreeDiscSpaceInMBDefault = new IntegerProperty("FreeDiscSpaceInMB",Integer.valueOf(500));

	/**
	 * <p>
	 * name/type of the User Management Server
	 * </p>
	 * <p> 
     * Default: empty 
     * </p>
	 */
	public static final StringProperty UserMPServerNameDefault = new StringProperty("UserMPServerName", "");
    
    /**
     * Default of 10 scheduler threads; getSchedulerThreadsCount falls back to it,
     * setPrivilegedWorkflowThreadsAbsolute uses the current count as its upper bound, and the
     * percentage path of getNumberOfPrivilegedSchedulerThreads scales against it.
     */
    public static final IntegerProperty SchedulerThreadsCountDefault = new IntegerProperty(
        "SchedulerThreadsCount", 
        Integer.valueOf(10), 
        "NumberSchedulerThreads",
        "NumberSchedulerThreadsDesc");
    /**
     * Chooses how privileged scheduler threads are sized: its model offers Percentage
     * (preselected) and AbsoluteValue, and getNumberOfPrivilegedSchedulerThreads branches on the
     * stored string value.
     */
    public static final SelectProperty PrivilegedWorkflowThreadsSelectionType = new SelectProperty(
            "PrivilegedWorkflowThreadsSelectionType", 
            getPrivilegedWFSelectionType(),
            "PrivilegedWorkflowThreadsSelectionType",
            "PrivilegedWorkflowThreadsSelectionTypeDesc"
            );
    /**
     * Default of 0 percent, which makes the percentage path yield no privileged threads;
     * setPrivilegedWorkflowThreadsPercentage accepts only 0 to 99.
     */
    public static final IntegerProperty PrivilegedWorkflowThreadsPercentage = new IntegerProperty(
            "PrivilegedWorkflowThreadsPercentage", 
            Integer.valueOf(0), 
            "PrivilegedWorkflowThreadsPercentage",
            "PrivilegedWorkflowThreadsPercentageDesc");
    /**
     * Default of 0 threads; used unchanged when AbsoluteValue is selected, and its setter rejects
     * values below 0 or above the current scheduler thread count.
     */
    public static final IntegerProperty PrivilegedWorkflowThreadsAbsolute = new IntegerProperty(
            "PrivilegedWorkflowThreadsAbsolute", 
            Integer.valueOf(0), 
            "PrivilegedWorkflowThreadsAbsolute",
            "PrivilegedWorkflowThreadsAbsoluteDesc");
    /**
     * Priority select over the keys "1" to "10" with "5" preselected; getSchedulerThreadsPriority
     * reads the selected key as an int, so the keys must stay numeric.
     */
    public static final SelectProperty SchedulerThreadsPriority = new SelectProperty(
        "SchedulerThreadPriority", 
        getThreadPriorityLevelSelectDefault("5"), 
        "SchedulerThreadPriority",
        "SchedulerThreadPriorityDesc");    
    /**
     * Same ten-level model as the scheduler priority but with "10" preselected;
     * getGUIThreadsPriority reads it as an int.
     */
    public static final SelectProperty GUIThreadsPriority = new SelectProperty(
        "GUIThreadPriority", 
        getThreadPriorityLevelSelectDefault("10"), 
        "GUIThreadPriority",
        "GUIThreadPriorityDesc");    
    /**
     * Default of 10 GUI threads, read by getGUIThreadsCount and replaced through
     * setGUIThreadsCount.
     */
    public static final IntegerProperty GUIThreadsCountDefault = new IntegerProperty(
        "GUIThreadsCount", 
        Integer.valueOf(10), 
        "NumberGUIThreads",
        "NumberGUIThreadsDesc");
    
    /**
     * Limit of 10 returned by getEDIRuleCacheLimit; unlike most neighbours it is built without the
     * two extra key arguments.
     */
    public static final IntegerProperty EDIRuleCacheLimitDefault = new IntegerProperty(
        "EDIRuleCacheLimit", 
        Integer.valueOf(10));
    
    /**
     * Size kept as the text "10MB"; getAuditLogFileSize returns that string form, not a byte
     * count.
     */
    public static final FileSizeProperty AuditLogFileSizeDefault = new FileSizeProperty(
        "AuditLogFileSize", 
        "10MB",
        "MaxSizeAuditLog",
        "MaxSizeAuditLogDesc"
        );
    /**
     * Default of 100 rotated audit log backups, read by getAuditLogFileBackupIndex.
     */
    public static final IntegerProperty AuditLogFileBackupIndexDefault = new IntegerProperty(
        "AuditLogFileBackupIndex", 
        Integer.valueOf(100),
        "NumberBackupAuditLogs",
        "NumberBackupAuditLogsDesc");

    /**
     * Web service log size, also kept as size text and returned as a string by
     * getWebServiceLogFileSize.
     */
    public static final FileSizeProperty WebServiceLogFileSizeDefault = new FileSizeProperty(
        "WebServiceLogFileSize", 
        "10MB",
        "MaxSizeWebServiceLog",
        "MaxSizeWebServiceLogDesc"
        );
    /**
     * Default of 10 web service log backups, a tenth of the audit log default above.
     */
    public static final IntegerProperty WebServiceLogFileBackupIndexDefault = new IntegerProperty(
        "WebServiceLogFileBackupIndex", 
        Integer.valueOf(10),
        "NumberBackupWebServiceLogs",
        "NumberBackupWebServiceLogsDesc");
    /**
     * Off by default; paired with WebServiceLogCustomLogger on the next declaration, whose default
     * value is empty.
     */
    public static final BooleanProperty WebServiceLogUseCustomLogger = new BooleanProperty(
        "WebServiceLogUseCustomLogger", 
        Boolean.FALSE,
        "WebServiceLogUseCustomLogger",
        "WebServiceLogUseCustomLoggerDesc");
    public static final CustomLoggerProperty WebServiceLogCustomLogger = new CustomLoggerProperty(
        "WebServiceLogCustomLogger", 
        "",
        "WebServiceLogCustomLogger",
        "WebServiceLogCustomLoggerDesc"
        );
    
    /**
     * Statistic logging is on by default and paired with the interval on the next line.
     */
    public static final BooleanProperty SystemStatisticLoggingIsActiveDefault = new BooleanProperty("SystemStatisticLoggingIsActive",Boolean.valueOf(true), "ServerConfigurationPropertySystemStatistic", "ServerConfigurationPropertySystemStatisticDesc");
    /**
     * Interval 300, the same count TimeUnit.MINUTES.toSeconds(5) yields for the five-minute alarm
     * periods further down, which are written as seconds.
     */
    public static final TimePeriodProperty SystemStatisticLoggingIntervalDefault = new TimePeriodProperty("SystemStatisticLoggingInterval",300L, "ServerConfigurationPropertySystemStatisticInterval", "ServerConfigurationPropertySystemStatisticIntervalDesc");

    /**
     * Empty by default; getPluginClassPath returns it through getStringProperty.
     */
    public static final StringProperty PluginClassPathDefault = new StringProperty("PluginClassPath", "");

	/**
	 * Counter default 0, returned by getWorkflowIdCounter while nothing is stored and overwritten
	 * through setWorkflowIdCounter.
	 */
	public static final LongProperty WorkflowIdCounterDefault = new LongProperty("WorkflowIdCounter",(long)0);

	/**
	 * a simple counter used to count the number of allocated user id in the
	 * repository
	 */
	public static final LongProperty UserIdCounterDefault = new LongProperty("UserIdCounter",(long)10);

    /**
     * First of the LDAP settings; the fields from here to LDAPUserAttributes are gathered by
     * getLDAPPropertiesMapDefault into the LDAPProperties map, and isLDAPAutoSynchronizing reads
     * this flag from inside that stored map rather than as a top-level property.
     */
    public static final BooleanProperty LDAPAutoSyncronization = new BooleanProperty("AutoSynchronization", Boolean.valueOf(false),"LDAPSychronization", "LDAPSychronizationDesc");
    /**
     * Read the same nested way by isLDAPLoginCaching, through the stored LDAPProperties map.
     */
    public static final BooleanProperty LDAPLoginCaching = new BooleanProperty("LoginCaching", Boolean.valueOf(false),"LDAPLoginCaching", "LDAPLoginCachingDesc");
    public static final TimePeriodProperty LDAPUpdateInterval = new TimePeriodProperty("UpdateInterval",6000L,"LDAPUpdateInterval","LDAPUpdateIntervalDesc");
    public static final StringProperty LDAPHost = new StringProperty("LDAPHost", "host", "LDAPHost", "LDAPHostDesc");
    public static final StringProperty LDAPPort = new StringProperty("LDAPPort", "389", "LDAPPort", "LDAPPortDesc");
    /**
     * The same object is put into both the LDAPProperties map and the process-user LDAP template
     * built by getProcessUserServerConfigLDAP; LDAPPassword on the next line is shared the same
     * way.
     */
    public static final StringProperty LDAPLogin = new StringProperty("LoginDN", "cn=Manager,cn=MyCompany,dc=DE", "LDAPLogin");
    public static final PasswordProperty LDAPPassword = new PasswordProperty("Password","", "LDAPPassword");
    /**
     * Select built from getReferralHandlingOptionSelect, with "ignore" preselected and "follow" as
     * the only other choice.
     */
    public final static SelectProperty LDAPReferralHandling = new SelectProperty("LDAPReferralHandling", getReferralHandlingOptionSelect(), "LDAPReferralHandling", "LDAPReferralHandlingDesc");
    public static final StringProperty LDAPSearchDN = new StringProperty("SearchDN", "cn=MyCompany,dc=DE", "LDAPSearch_DN", "LDAPSearch_DNDesc");
    public static final StringProperty LDAPFilter = new StringProperty("Filter", "(objectclass=*)", "LDAPFilter", "LDAPFilterDesc");
    public static final StringProperty LDAPDNAttrib = new StringProperty("DNAttrib", "DN");
    public static final StringProperty LDAPWholeDNAttrib = new StringProperty("WholeDNAttrib", "WholeDN");
    /**
     * Default is the class name of the JDK's built-in LDAP context factory.
     */
    public static final StringProperty LDAPNamingContextFactory = new StringProperty("NamingContextFactory", "com.sun.jndi.ldap.LdapCtxFactory");
    /**
	 * Default (velnonex IS) role for new users
	 */
    public static final StringProperty LDAPUserRole = new StringProperty("Role", "Business Analyst", "LDAPUserRole", "LDAPUserRoleDesc");
    /**
	 * Default (velnonex IS) usergroup for new users
	 */
    public static final StringProperty LDAPUserGroup = new StringProperty("UserGroup", "admin", "LDAPUSerRole", "LDAPUserRoleDesc");
    /**
     * Default password for new User
     */
	public static final PasswordProperty LDAPUserDefaultPassword = new PasswordProperty("UserDefaultPassword","", "LDAPDefaultPassword", "LDAPDefaultPAsswordDesc");
    public static final BooleanProperty LDAPGroup = new BooleanProperty("Group", Boolean.valueOf(false), "LDAPGroup", "LDAPGroupDesc");
    public static final StringProperty LDAPGroupFilter = new StringProperty("GroupFilter", "(objectclass=*)", "LDAPGroupFilter", "LDAPGroupFilterDesc");
    public static final StringProperty LDAPGroupAttribute = new StringProperty("GroupAttribute", "member", "LDAPGroupAttribute", "LDAPGroupAttributeDesc");
    /**
     * Encryption is off by default; the SSL store settings on the next line sit beside it in the
     * LDAPProperties map.
     */
    public static final BooleanProperty LDAPEnableEncryption = new BooleanProperty("EnableEncryption", Boolean.valueOf(false), "LDAPEncryption", "LDAPEnableEncryptionDesc");
    public static final SSLStoreProperty LDAPSSLConfig = new SSLStoreProperty("SSLConfig", "LDAPSSLConfig", "LDAPSSLConfigDesc");
	public static final StringProperty LDAPCLICERTIFICATEPATH = new StringProperty("ServerCertPath");
	public static final BooleanProperty LDAPCLISERVERAUTH = new BooleanProperty("ServerAuth", Boolean.valueOf(false));
    /**
     * Must be built before LDAPPropertiesDefault on the next line, because
     * getLDAPPropertiesMapDefault adds this field; static fields initialize in textual order and a
     * field read before its own initializer has run is still null. getLDAPAttributes reads it back
     * out of the stored LDAP map.
     */
    public static final MapProperty LDAPUserAttributes = getLDAPAttributesMapDefault();
    /**
     * LDAP group map; getLDAPProperties fetches the stored version through the handler's typed
     * getProperty with this as the default.
     */
    public static final MapProperty LDAPPropertiesDefault = getLDAPPropertiesMapDefault();

    public static final String SERVER_CONFIGURATION_PROCESS_USER_SERVER = "ServerConfigurationNodeProcessUserServer";
    public static final String SERVER_CONFIGURATION_PORTAL_SERVER = "ServerConfigurationNodePortal";

    /**
     * Used by the process-user Keycloak template in getProcessUserServerConfigKeycloak together
     * with the KeyCloak-spelled fields below, not by the KeycloakProperties map.
     */
    public static final StringProperty KeycloakProcessUserServerUrl = new StringProperty("KeycloakUrl", "http://localhost:8080/",SERVERCONFIGURATION_PROCESSUSER_SERVER_URL,SERVERCONFIGURATION_PROCESSUSER_SERVER_URL_DESC);
    /**
     * The fields from here to KeycloakPassword, plus KeycloakClientID and KeycloakClientSecret,
     * make up the KeycloakProperties map; the KeyCloak-spelled fields in between belong to the
     * process-user template instead.
     */
    public static final BooleanProperty KeycloakAutoSyncronization = new BooleanProperty("KeycloakAutoSynchronization", Boolean.valueOf(false),"KeycloakSychronization", "LDAPSychronizationDesc");
    public static final StringProperty KeycloakHost = new StringProperty("KeycloakServerUrl", "host", "KeycloakServerUrl", "KeycloakServerDesc");
    /**
     * Uses the same name string "UpdateInterval" as LDAPUpdateInterval; the two are placed in
     * different maps.
     */
    public static final TimePeriodProperty KeycloakUpdateInterval = new TimePeriodProperty("UpdateInterval",6000L,"KeycloakUpdateInterval","KeycloakUpdateIntervalDesc");
    public static final StringProperty KeycloakRealm = new StringProperty("KeycloakRealm", "master", "KeycloakRealm", "KeycloakRealmDesc");
    public static final StringProperty KeycloakLogin = new StringProperty("Login", "root", "KeycloakLogin");
    public static final PasswordProperty KeycloakPassword = new PasswordProperty("Password","", "KeycloakPassword");
    /**
     * The KeyCloak-spelled fields from here to KeyCloakPassword are added by
     * getProcessUserServerConfigKeycloak; they are separate objects from the similarly named
     * Keycloak fields around them.
     */
    public static final StringProperty KeyCloakRealm = new StringProperty("KeyCloakRealm", "master", "KeyCloakRealm", "KeyCloakRealmDesc");
    public static final StringProperty KeyCloakClientId = new StringProperty("KeyCloakClientId", "", "KeyCloakClientId", "KeyCloakClientIdDesc");
    public static final StringProperty KeyCloakClientCredential = new StringProperty("KeyCloakClientCredential", "", "KeyCloakClientCredential", "KeyCloakClientCredentialDesc");
    public static final StringProperty KeyCloakLogin = new StringProperty("keyCloakLogin", "root", "KeyCloakLogin","KeyCloakLoginDesc");
    public static final StringProperty KeyCloakLoginId = new StringProperty("keyCloakLoginId", "", "KeyCloakLoginId","KeyCloakLoginIdDesc");
    public static final PasswordProperty KeyCloakPassword = new PasswordProperty("keyCloakPassword","", "KeyCloakPassword","KeyCloakPasswordDesc");
    public static final StringProperty KeycloakClientID = new StringProperty("ClientID", "", "KeycloakClientID", "KeycloakClientIDDesc");
    public static final StringProperty KeycloakClientSecret = new StringProperty("ClientSecret", "", "KeycloakClientSecret", "KeycloakClientSecretDesc");
    /**
     * Built after every field it gathers, for the same textual-order reason as
     * LDAPPropertiesDefault.
     */
    public static final MapProperty KeycloakPropertiesDefault = getKeycloakPropertiesMapDefault();

	// BEGIN EMAIL NOTIFICATION

	public static final String ERROR_ACTIVE = "ErrorActive";

	/**
	 * These ERROR_ constants serve as the names of the error-mail properties declared below, so
	 * each setting's name is defined in one place.
	 */
	public static final String ERROR_AGGREGATE_ACTIVE = "ErrorAggregateActive";

	public static final String ERROR_AGGREGATE_COUNT = "ErrorAggregateErrorCount";

	public static final String ERROR_HOST = "ErrorHost";

	public static final String ERROR_PORT = "ErrorPort";

	public static final String ERROR_TIMEOUT = "ErrorTimeout";

	public static final String ERROR_FROM = "ErrorFrom";

	public static final String ERROR_AUTH = "ErrorAuth";

	public static final String ERROR_USER = "ErrorUser";

	public static final String ERROR_PASSWORD = "ErrorPassword";

	public static final String ERROR_DEBUG = "ErrorDebug";

	public static final String ERROR_PROTOCOL_SELECTION = "ErrorProtocolSelection";

	public static final String ERROR_TLS_ENABLE = "ErrorTLSEnable";

	public static final String ERROR_EMAIL_ADDRESS = "ErrorEmailAddress";

	public static final String ERROR_EMAIL_ROOT_USER = "ErrorEmailRootUser";
	
	public static final String ERROR_OAUTH = "ErrorOAuth";

	public static final String ERROR_WORKFLOW_TITLE = "ErrorWorkFlowEmailTitle";

	public static final String ERROR_WORKFLOW_CONTENT = "ErrorWorkFlowEmailContent";

	/**
	 * Error mail sending is off by default; getMailMessagingIsActive reads this flag from inside
	 * the stored SMTPProperties map.
	 */
	public static final BooleanProperty SMTPActive = new BooleanProperty(ERROR_ACTIVE, Boolean.valueOf(false),"ServerConfigurationPropertySMTPActive", "ServerConfigurationPropertySMTPActiveDesc");

	/**
	 * Aggregated error mails are off by default; getAggregateMailMessagingIsActive reads the flag
	 * nested in the SMTP map.
	 */
	public static final BooleanProperty SMTP_AGGREGATE_ERROR_MAIL_ACTIVE = new BooleanProperty(ERROR_AGGREGATE_ACTIVE,Boolean.valueOf(false), "ServerConfigurationPropertySMTPAggregateErrorMailActive","ServerConfigurationPropertySMTPAggregateErrorMailActiveDesc");

	/**
	 * The aggregate count is kept as the string "100" in a StringProperty rather than an
	 * IntegerProperty, so readers receive text.
	 */
	public static final StringProperty SMTP_AGGREGATE_ERROR_COUNT = new StringProperty(ERROR_AGGREGATE_COUNT, "100","ServerConfigurationPropertySMTPAggregateActiveCount","ServerConfigurationPropertySMTPAggregateActiveCountDesc");

	/**
	 * Host and the port on the following declaration are plain strings; the port default "25" is
	 * not parsed here.
	 */
	public static final StringProperty SMTPHost = new StringProperty(ERROR_HOST, "0.0.0.0","ServerConfigurationPropertySMTPHost", "ServerConfigurationPropertySMTPHostDesc");

	public static final StringProperty SMTPPort = new StringProperty(ERROR_PORT, "25","ServerConfigurationPropertySMTPPort", "ServerConfigurationPropertySMTPPortDesc");

	// this is in seconds
	public static final TimePeriodProperty SMTPTimeout = new TimePeriodProperty(ERROR_TIMEOUT, 30L,"ServerConfigurationPropertySMTPTimeout", "ServerConfigurationPropertySMTPTimeoutDesc");

	public static final StringProperty SMTPFrom = new StringProperty(ERROR_FROM, "","ServerConfigurationPropertySMTPFrom", "ServerConfigurationPropertySMTPFromDesc");

	/**
	 * OAuth switch, off by default, placed in the SMTP map just before the OAuth settings object
	 * declared next.
	 */
	public static final BooleanProperty OAuthPropertyCheck = new BooleanProperty(ERROR_OAUTH, Boolean.valueOf(false),"OAuthPropertyName", "OAuthtPropertyInfo");

	/**
	 * OAuth settings for error mail; the monitoring mail has its own counterpart,
	 * OAuthSMTPProperty.
	 */
	public static final OAuthProperty OAuthProperty = new OAuthProperty("SMTPErrorOAuthProperties");
	public static final BooleanProperty SMTPAuth = new BooleanProperty(ERROR_AUTH, Boolean.valueOf(false),"ServerConfigurationPropertySMTPAuth", "ServerConfigurationPropertySMTPAuthDesc");

	// If authentication is used during smtp request, you can set user and password here
	public static final StringProperty SMTPUser = new StringProperty(ERROR_USER, "","ServerConfigurationPropertySMTPUser");

	public static final PasswordProperty SMTPPassword = new PasswordProperty(ERROR_PASSWORD, "","ServerConfigurationPropertySMTPPassword");

	public static final BooleanProperty SMTPDebug = new BooleanProperty(ERROR_DEBUG, Boolean.valueOf(false),"ServerConfigurationPropertySMTPDebug");
	
	/**
	 * Protocol select from getProtocolSelection, which builds a new model on each call, so this
	 * select and the monitoring protocol select keep separate state; SMTP is preselected.
	 */
	public static final SelectProperty SMTPPROTOCOLSelection = new SelectProperty(ERROR_PROTOCOL_SELECTION, getProtocolSelection(),"ServerConfigurationPropertySMTPProtocolSelection", "ServerConfigurationPropertySMTPProtocolSelectionDesc");

	public static final BooleanProperty SMTPTLSEnabled = new BooleanProperty(ERROR_TLS_ENABLE, Boolean.valueOf(false),"ServerConfigurationPropertySMTPTLSEnable","ServerConfigurationPropertySMTPTLSEnableDesc");

	/**
	 * Optional: An email to which error messages are sent
	 */
	public static final StringProperty ProcessErrorEmailAddress = new StringProperty(ERROR_EMAIL_ADDRESS, "",
			"ServerConfigurationPropertySMTPEmail",
			"ServerConfigurationPropertySMTPEmailDesc");

	/**
	 * if TRUE, an mail is sent to the root user of the Workflow Server if an
	 * error occurs
	 */
	public static final BooleanProperty SMTPEmailRootUser = new BooleanProperty(ERROR_EMAIL_ROOT_USER, Boolean.valueOf(true),"ServerConfigurationPropertySMTPEmailRootUser","ServerConfigurationPropertySMTPEmailRootUserDesc");

	/**
	 * Default subject template; the tokens between dollar signs stay verbatim in the stored text
	 * and nothing in this class substitutes them.
	 */
	private static final String CUSTOM_SUBJECT_TEST = "velnonex-IS <$ISServerName$>: Error in Workflow \"$ISWorkflowName$\" [$CurrentTime$]";

	/**
	 * Default body template, one label and token pair per line joined with newline characters.
	 */
	private static final String CUSTOM_MESSAGE_TEXT = "Server:      $ISServerName$\n" + "Server-ID:   $ServerID$\n"
			+ "Date:        $CurrentTime$\n" + "Workflow:    $ISWorkflowName$\n" + "Process-ID:  $ISProcessId$\n"
			+ "Module:      $ISModuleName$\n" + "Error:       $ISErrorString$\n";

	/**
	 * Subject template property for error mails; the monitoring mail uses its own template
	 * property further down.
	 */
	public static final PlaceHolderProperty SMTPCustomEmailTitle = new PlaceHolderProperty(ERROR_WORKFLOW_TITLE,
			CUSTOM_SUBJECT_TEST, "ServerConfigurationPropertySMTPEmailTitleCustom",
			"ServerConfigurationPropertySMTPEmailTitleDesc");

	public static final PlaceHolderProperty SMTPCustomEmailContent = new PlaceHolderProperty(ERROR_WORKFLOW_CONTENT,
			CUSTOM_MESSAGE_TEXT, "ServerConfigurationPropertySMTPEmailContentCustom",
			"ServerConfigurationPropertySMTPEmailContentDesc");

	/**
	 * Gathers the error-mail fields above, so it must stay below all of them; getSMTPProperties
	 * returns the stored map and the two mail flags are read out of it.
	 */
	public static final MapProperty SMTPPropertiesDefault = getSMTPPropertiesMapDefault();
	
	// END EMAIL NOTIFICATION
	
	public static final MapProperty APIKeyList = new MapProperty("APIKeyList");

	// BEGIN Monitoring EMAIL NOTIFICATION / Monitoring

	public static final String MONITORING_ACTIVE = "MonitoringActive";

	/**
	 * The MONITORING_ names play the same role for the monitoring mail settings as the ERROR_
	 * names do for error mails, with distinct strings so the two groups do not share names.
	 */
	public static final String MONITORING_HOST = "MonitoringHost";

	public static final String MONITORING_PORT = "MonitoringPort";

	public static final String MONITORING_TIMEOUT = "MonitoringTimeout";

	public static final String MONITORING_FROM = "MonitoringFrom";

	public static final String MONITORING_AUTH = "MonitoringAuth";

	public static final String MONITORING_USER = "MonitoringUser";

	public static final String MONITORING_PASSWORD = "MonitoringPassword";

	public static final String MONITORING_DEBUG = "MonitoringDebug";

	public static final String MONITORING_PROTOCOL_SELECTION = "MonitoringProtocolSelection";

	public static final String MONITORING_TLS_ENABLE = "MonitoringTLSEnable";

	public static final String MONITORING_EMAIL_ADDRESS = "MonitoringEmailAddress";

	public static final String MONITORING_EMAIL_ROOT_USER = "MonitoringEmailRootUser";

	public static final String MONITORING_OAUTH = "MonitoringEmailOAuth";

	public static final String MONITORING_TITLE = "MonitoringEmailTitle";

	public static final String MONITORING_CONTENT = "MonitoringEmailContent";

	/**
	 * Monitoring mail is off by default; getMonitoringMailMessagingIsActive reads this flag from
	 * the stored MonitoringSMTPProperties map.
	 */
	public static final BooleanProperty MonitoringSMTPActive = new BooleanProperty(MONITORING_ACTIVE, Boolean.valueOf(false),"ServerConfigurationPropertySMTPActive", "ServerConfigurationPropertyMonitoringSMTPActiveDesc");
	
	public static final StringProperty MonitoringSMTPHost = new StringProperty(MONITORING_HOST, "0.0.0.0","ServerConfigurationPropertySMTPHost", "ServerConfigurationPropertyMonitoringSMTPHostDesc");

	public static final StringProperty MonitoringSMTPPort = new StringProperty(MONITORING_PORT, "25","ServerConfigurationPropertySMTPPort", "ServerConfigurationPropertyMonitoringSMTPPortDesc");

	// this is in seconds
	public static final TimePeriodProperty MonitoringSMTPTimeout = new TimePeriodProperty(MONITORING_TIMEOUT, 30L,"ServerConfigurationPropertySMTPTimeout", "ServerConfigurationPropertySMTPTimeoutDesc");
	
	public static final StringProperty MonitoringSMTPFrom = new StringProperty(MONITORING_FROM, "","ServerConfigurationPropertySMTPFrom", "ServerConfigurationPropertySMTPFromDesc");

	/**
	 * OAuth switch for monitoring mail, paired with the settings object on the next declaration.
	 */
	public static final BooleanProperty OAuthSMTPPropertyCheck = new BooleanProperty(MONITORING_OAUTH, Boolean.valueOf(false),"OAuthPropertyName", "ServerConfigurationPropertyMonitoringSMTPOAuthDesc");

	public static final MonitoringOAuthProperty OAuthSMTPProperty = new MonitoringOAuthProperty("MonitoringOAuth");
	public static final BooleanProperty MonitoringSMTPAuth = new BooleanProperty(MONITORING_AUTH, Boolean.valueOf(false),"ServerConfigurationPropertySMTPAuth", "ServerConfigurationPropertyMonitoringSMTPAuthDesc");

	// If authentication is used during smtp request, you can set user and password here
	public static final StringProperty MonitoringSMTPUser = new StringProperty(MONITORING_USER, "","ServerConfigurationPropertySMTPUser");

	public static final PasswordProperty MonitoringSMTPPassword = new PasswordProperty(MONITORING_PASSWORD, "","ServerConfigurationPropertySMTPPassword");

	public static final BooleanProperty MonitoringSMTPDebug = new BooleanProperty(MONITORING_DEBUG, Boolean.valueOf(false),"ServerConfigurationPropertySMTPDebug");

	/**
	 * Gets its own model from a second getProtocolSelection call, independent of the error-mail
	 * protocol select.
	 */
	public static final SelectProperty MonitoringSMTPPROTOCOLSelection = new SelectProperty(MONITORING_PROTOCOL_SELECTION, getProtocolSelection(),"ServerConfigurationPropertySMTPProtocolSelection", "ServerConfigurationPropertySMTPProtocolSelectionDesc");

	public static final BooleanProperty MonitoringSMTPTLSEnabled = new BooleanProperty(MONITORING_TLS_ENABLE, Boolean.valueOf(false),"ServerConfigurationPropertySMTPTLSEnable","ServerConfigurationPropertySMTPTLSEnableDesc");

	/**
	 * Optional: An email to which error messages are sent
	 */
	public static final StringProperty MonitoringSMTPEmailAddress = new StringProperty(MONITORING_EMAIL_ADDRESS, "",
			"ServerConfigurationPropertySMTPEmail",
			"ServerConfigurationPropertyMonitoringSMTPEmailDesc");

	/**
	 * if TRUE, an mail is sent to the root user of the Workflow Server if an
	 * error occurs
	 */
	public static final BooleanProperty MonitoringSMTPEmailRootUser = new BooleanProperty(MONITORING_EMAIL_ROOT_USER, Boolean.valueOf(true),"ServerConfigurationPropertySMTPEmailRootUser","ServerConfigurationPropertySMTPEmailRootUserDesc");

	/**
	 * Monitoring subject template; its tokens differ from the error-mail template, for example
	 * $NodeName$ and $SpecificSubject$.
	 */
	private static final String CUSTOM_MONITORING_SUBJECT_TEST = "velnonex-IS <$ServerName$> node [$NodeName$] : $SpecificSubject$ [$CurrentTime$]";

	/**
	 * Monitoring body template, ending with the $ErrorString$ token on its own line.
	 */
	private static final String CUSTOM_MONITORING_MESSAGE_TEXT = "Server name:      $ServerName$\n" + "Server-ID:   $ServerID$\n"
			+ "Date:        $CurrentTime$\n" + "$ErrorString$\n";

	public static final PlaceHolderProperty MonitoringCustomEmailTitle = new PlaceHolderProperty(MONITORING_TITLE,
			CUSTOM_MONITORING_SUBJECT_TEST, "ServerConfigurationPropertySMTPEmailTitleCustom",
			"ServerConfigurationPropertySMTPEmailTitleDesc");

	public static final PlaceHolderProperty MonitoringCustomEmailContent = new PlaceHolderProperty(MONITORING_CONTENT,
			CUSTOM_MONITORING_MESSAGE_TEXT, "ServerConfigurationPropertySMTPEmailContentCustom",
			"ServerConfigurationPropertySMTPEmailContentDesc");

	/**
	 * Same field order as the error-mail map but without the aggregate-mail settings, which only
	 * the error-mail map carries.
	 */
	public static final MapProperty MonitoringSMTPPropertiesDefault = getMonitoringSMTPPropertiesMapDefault();
	// END EMAIL NOTIFICATION

	public static final MapProperty WatchDogPropertiesDefault = getWatchDogPropertiesMapDefault();

	/**
	 * User attribute template with mostly empty defaults; Role and UserGroup default to the same
	 * texts as LDAPUserRole and LDAPUserGroup.
	 */
	public static final MapProperty UserAttributesDefault = getUserAttributesMapDefault();
	/**
	 * Group attribute template of four empty entries.
	 */
	public static final MapProperty GroupAttributesDefault = getGroupAttributesMapDefault();

    /**
     * Ten empty user-defined column names, five SystemLog and five QueueManager slots.
     */
    public static final MapProperty UserDefColumnsPropertiesDefault = getUserDefColumnsPropertiesMapDefault();

	/**
	 * Tracing is off by default; getTracingIsActive reads it through getBoolProperty.
	 */
	public static final BooleanProperty TracingIsActive = new BooleanProperty("TracingIsActive",Boolean.valueOf(false), "ServerTrace", "ServerTraceDesc");
    
	/**
	 * Level select with debug preselected, followed by info, warn and error.
	 */
	public static final SelectProperty TracingLevel = new SelectProperty("TracingLevel", getTraceLevelSelect(), "ServerTraceLevel", "ServerTraceLevelDesc");
    
	public static final FileSizeProperty TracingMaxFileSize = new FileSizeProperty("TracingMaxFileSize", "200MB", "MaxSizeTraceLogs", "MaxSizeTraceLogsDesc");
    
	public static final IntegerProperty TracingMaxBackupIndex = new IntegerProperty("TracingMaxBackupIndex", Integer.valueOf(2), "NumberBackupTraceLogs","NumberBackupTraceLogsDesc");
    
	public static final LoggersProperty TracingCustom = new LoggersProperty("TracingCustom","ServerTraceCustom","ServerTraceCustomDesc");

    public static final BooleanProperty CLEAN_MODULE_VERSIONS_FROM_ATTIC = new BooleanProperty("CleanModuleVersionsFromAttic",Boolean.valueOf(false));
    public static final BooleanProperty MIGRATE_PASSWORDS = new BooleanProperty("MigratePasswords",Boolean.valueOf(false));
	public static final MapProperty MetadataRegistryDefault = new MapProperty("MetadataRegistry");
    public static final MapProperty MetadataAllocationsDefault = new MapProperty("MetadataAllocations");
    
    public static final StringListProperty CLEAN_NODES_AFTER_RESTORE = new StringListProperty("CleanNodesAfterRestore");

    
	/**
	 * The server environment entries below default to null; most of them are gathered into the
	 * read-only ServerInformation map, and getServerVersion parses this one from that map.
	 */
	public static final StringProperty ServerVersionDefault = new StringProperty("ServerVersion",null,"AdminServerVersion");
    
	public static final StringProperty ServerIbisRootDefault = new StringProperty("ServerIbisRoot",null, "AdminServerIbisRoot", "AdminServerIbisRootDesc");
	public static final StringProperty ServerOSArch = new StringProperty("ServerOSArch",null, "AdminServerOSArch");
	public static final StringProperty ServerOSName = new StringProperty("ServerOSName",null, "AdminServerOSName");
	public static final StringProperty ServerOSVersion = new StringProperty("ServerOSVersion",null, "AdminServerOSVersion");
	public static final StringProperty ServerJDKName = new StringProperty("ServerJDKName",null, "AdminServerJDKName");
	public static final StringProperty ServerJDKVersion = new StringProperty("ServerJDKVersion",null, "AdminServerJDKVersion");
	public static final StringProperty ServerJDKSpec = new StringProperty("ServerJDKSpec",null, "AdminServerJDKSpec");
	public static final StringProperty ServerJDKVendor = new StringProperty("ServerJDKVendor",null, "AdminServerJDKVendor");
	public static final StringProperty ServerJDKLocale = new StringProperty("ServerJDKLocale",null, "AdminServerJDKLocale");
	public static final StringProperty ServerJDKCharset = new StringProperty("ServerJDKCharset",null, "AdminServerJDKCharset");
	public static final StringProperty ServerJDKTimezone = new StringProperty("ServerJDKTimezone",null, "AdminServerJDKTimezone");
	public static final StringProperty ServerXMLSaxDriver = new StringProperty("ServerXMLSaxDriver",null, "AdminServerXMLSaxDriver");
	public static final StringProperty ServerXMLParserVersion = new StringProperty("ServerXMLParserVersion",null, "AdminServerXMLParserVersion");
	public static final StringProperty ServerXMLProcessorVersion = new StringProperty("ServerXMLProcessorVersion",null, "AdminServerXMLProcessorVersion");
	public static final StringProperty ServerXMX = new StringProperty("ServerXMX",null, "AdminServerXMX");
	/**
	 * Defaults to 1 processor, unlike the string entries around it, which default to null.
	 */
	public static final IntegerProperty ServerProcessors = new IntegerProperty("ServerProcessors",Integer.valueOf(1), "AdminServerProcessors");
	public static final TextProperty ServerLibraryPath = new TextProperty("ServerLibraryPath",null, "AdminServerLibraryPath");
    public static final IntegerProperty TCPCorePoolSize = new IntegerProperty("TCPCorePoolSize", Integer.valueOf(30),"TCPIPConnectorCorePoolSize","TCPIPConnectorCorePoolSizeDes");
    public static final InternalDocumentProperty ServerLicense =  new InternalDocumentProperty("ServerLicense");
    public static final WorkflowSelectProperty ValidationWorkflow =  new WorkflowSelectProperty("ValidationWorkflow",null,"ValidationWorkflowTitle","ValidationWorkflowDescription");
    public final static WorkflowSelectProperty NotifyWorkflow = new WorkflowSelectProperty("NotifyWorkflow",null,"NotifyWorkflowTitle","NotifyWorkflowDescription");
    public final static WorkflowSelectProperty TagNameGeneratorWorkflow = new WorkflowSelectProperty("TagNameGeneratorWorkflow",null,"TagNameGeneratorWorkflowTitle","TagNameGeneratorWorkflowDescription");
    public final static BooleanProperty TagNameGeneratorWorkflow_ReadOnly = new BooleanProperty(
            "TagNameGeneratorWorkflow.ReadOnly", 
            Boolean.FALSE, 
            "TagNameGeneratorWorkflow.ReadOnlyPrefix", 
            "TagNameGeneratorWorkflow.ReadOnlyPrefix.Description");
    /**
     * On by default; isVisualizeLinkChanges reads it.
     */
    public final static BooleanProperty VisualizeLinkChanges = new BooleanProperty(
            "VisualizeLinkChanges", 
            Boolean.valueOf(true), 
            "AdminVisualizeLinkChanges",
            "AdminVisualizeLinkChangesDesc");
    /**
     * Off by default; isBlockDiagramOnCheckout reads it.
     */
    public final static BooleanProperty BlockCheckoutDiagramsAndModules = new BooleanProperty(
            "BlockCheckoutDiagramsAndModules",
            Boolean.FALSE,
            "AdminBlockCheckoutDiagramsAndModules",
            "AdminBlockCheckoutDiagramsAndModulesDesc");
    public final static BooleanProperty SaveDeploymentArtifact = new BooleanProperty(
            "SaveDeploymentArtifact", 
            Boolean.valueOf(false), 
            "SaveDeploymentArtifact",
            "SaveDeploymentArtifactDesc");
    /**
     * Default language code "de", returned by getDefaultLanguage.
     */
    public final static LanguageProperty DefaultLanguage = new LanguageProperty(
            "DefaultLanguage", 
            "de", 
            "DefaultLanguageTitle",
            "DefaultLanguageDescription");
    public final static LanguagesProperty Languages = new LanguagesProperty(
            "AdditionalLanguages",
            null,
            "AdditionalLanguagesTitle",
            "AdditionalLanguagesDescription");
    /**
     * Its name "MimetypesFileType" is what the handler listener compares event names against to
     * clear the cached FileTypeMap, and getFileTypeMap turns its entries into mime.types lines.
     */
    public static final MapProperty MimeTypesMap = getMimeTypesMapDefault();
    /**
     * On by default; isRestrictedPasswordPropertyAccess reads it.
     */
    public final static BooleanProperty RestrictedPasswordPropertyAccess = new BooleanProperty(
            "RestrictedPasswordPropertyAccess", 
            Boolean.valueOf(true));
    /**
     * Default of 10000 returned by getShrinkTrigger.
     */
    public final static IntegerProperty ShrinkTrigger = new IntegerProperty(
            "ShrinkTrigger", 
            Integer.valueOf(10000),
            "ServerConfigurationShrinkTrigger",
            "ServerConfigurationShrinkTriggerDesc");
    /**
     * Default computed once at class load by getDefaultTriggerTime, so it is the midnight after
     * the moment this class was loaded, not after each read.
     */
    public final static DateTimeProperty MidnightTaskTriggerTime = new DateTimeProperty(
            "MidnightTaskTriggerTime", 
            getDefaultTriggerTime(),
            "MidnightTaskTriggerTime",
            "MidnightTaskTriggerTimeDesc");
    
    public static final BooleanProperty ClearCrlCache = new BooleanProperty(
            "ClearCrlCache", 
            Boolean.valueOf(false), 
            "ClearCrlCacheTitle", 
            "ClearCrlCacheDescription");
    public static final BooleanProperty RefreshCertificateCache = new BooleanProperty(
        "RefreshCertificateCache", 
        Boolean.valueOf(false), 
        "RefreshCertificateCacheTitle", 
        "RefreshCertificateCacheDescription");
    /**
     * Expiry select from getExpirationTime with "24" preselected; its keys are hour counts plus
     * "Never".
     */
    public static final SelectProperty CRLExpiryTime = new SelectProperty(
            "CRLExpiryTime", 
            getExpirationTime("24"), 
            "CRLExpiryTime",
            "CRLExpiryTimeDesc");
    /**
     * Same option list as the CRL expiry, but with "Never" preselected.
     */
    public static final SelectProperty HsmSessionTimeOut = new SelectProperty(
            "HsmSessionTimeOut", 
            getExpirationTime("Never"), 
            "HsmSessionTimeOut",
            "HsmSessionTimeOutDesc");
    /**
     * The system alarms 
     */
    public final static TimePeriodProperty AlarmSystemInterval = new TimePeriodProperty(
            "AlarmSystemInterval", 
            TimeUnit.MINUTES.toSeconds(5), 
            "AlarmSystemInterval",
            "AlarmSystemIntervalDesc");
    /**
     * Disk alarm mode: nonMonitoring, Percentage (preselected) or SizeInBytes; the labels of the
     * last two items are the names of the two limit properties that follow.
     */
    public final static SelectProperty AlarmSystemHD = new SelectProperty(
            "AlarmSystemHD", 
            getAlarmSystemHDLimitType(),
            "AlarmSystemHD",
            "AlarmSystemHDDesc"
            );
    /**
     * Percentage limit with default 90.
     */
    public final static IntegerProperty AlarmSystemHDLimit = new IntegerProperty(
            "AlarmSystemHDLimit", 
            Integer.valueOf(90), 
            "AlarmSystemHDLimit",
            "AlarmSystemHDLimitDesc");
    /**
     * Byte limit kept as the size text "400GB".
     */
    public final static FileSizeProperty AlarmSystemHDLimitInBytes = new FileSizeProperty(
            "AlarmSystemHDLimitInBytes", 
            "400GB",
            "AlarmSystemHDLimitInBytes",
            "AlarmSystemHDLimitDesc");
    public final static BooleanProperty AlarmSystemMemory = new BooleanProperty(
            "AlarmSystemMemory", 
            Boolean.valueOf(false), 
            "AlarmSystemMemory",
            "AlarmSystemMemoryDesc");
    /**
     * Memory alarm limit of 80, used with the memory alarm switch above, which is off by default.
     */
    public final static IntegerProperty AlarmSystemMemoryLimit = new IntegerProperty(
            "AlarmSystemMemoryLimit", 
            Integer.valueOf(80), 
            "AlarmSystemMemoryLimit",
            "AlarmSystemMemoryLimitDesc");
    /**
     * Built after the interval, disk and memory fields it gathers.
     */
    public final static MapProperty AlarmSystem = getAlarmSystemDefault();  
    
    /**
     * End of system alarms
     */
    /**
     * The workflow engine alarms 
     */
    public final static BooleanProperty AlarmWFQueueSize = new BooleanProperty(
            "AlarmWFQueueSize", 
            Boolean.valueOf(false), 
            "AlarmWFQueueSize",
            "AlarmWFQueueSizeDesc");
    public final static IntegerProperty AlarmWFQueueSizeLimit = new IntegerProperty(
            "AlarmWFQueueSizeLimit", 
            Integer.valueOf(1000),
            "AlarmWFQueueSizeLimit",
            "AlarmWFQueueSizeLimitDesc");
    /**
     * TimeUnit.HOURS.toSeconds(1) gives 3600, one hour for the queue-size alarm whose limit is
     * 1000.
     */
    public final static TimePeriodProperty AlarmWFQueueSizePeriod = new TimePeriodProperty(
            "AlarmWFQueueSizePeriod", 
            TimeUnit.HOURS.toSeconds(1), 
            "AlarmWFQueueSizePeriod",
            "AlarmWFQueueSizePeriodDesc");
    public final static BooleanProperty AlarmWFFailures = new BooleanProperty(
            "AlarmWFFailures", 
            Boolean.valueOf(false), 
            "AlarmWFFailures",
            "AlarmWFFailuresDesc");
    /**
     * Failure alarm period of 300 seconds, with a limit of 50 on the next declaration.
     */
    public final static TimePeriodProperty AlarmWFFailuresPeriod = new TimePeriodProperty(
            "AlarmWFFailuresPeriod", 
            TimeUnit.MINUTES.toSeconds(5), 
            "AlarmWFFailuresPeriod",
            "AlarmWFFailuresPeriodDesc");
	public final static IntegerProperty AlarmWFFailuresLimit = new IntegerProperty(
            "AlarmWFFailuresLimit", 
            Integer.valueOf(50), 
            "AlarmWFFailuresLimit",
            "AlarmWFFailuresLimitDesc");
    public final static BooleanProperty AlarmWFTransactions = new BooleanProperty(
            "AlarmWFTransactions", 
            Boolean.valueOf(false), 
            "AlarmWFTransactions",
            "AlarmWFTransactionsDesc");
    public final static TimePeriodProperty AlarmWFTransactionsPeriod = new TimePeriodProperty(
            "AlarmWFTransactionsPeriod", 
            TimeUnit.MINUTES.toSeconds(5), 
            "AlarmWFTransactionsPeriod",
            "AlarmWFTransactionsPeriodDesc");
	public final static IntegerProperty AlarmWFTransactionsLimit = new IntegerProperty(
            "AlarmWFTransactionsLimit", 
            Integer.valueOf(50), 
            "AlarmWFTransactionsLimit",
            "AlarmWFTransactionsLimitDesc");
    /**
     * Collects the queue, failure and transaction alarm settings, so it must follow all of them.
     */
    public final static MapProperty AlarmWFEngine = getAlarmWFEngineDefault();  
    /**
     * End of workflow engine alarms
     */
    public final static BooleanProperty SNMPActive = new BooleanProperty(
            "SNMPActive",
            Boolean.valueOf(false),
            "SNMPActivate",
            "SNMPActivateDesc");
    /**
     * Version select with "1" preselected and "2c" as the other item; here the single-argument
     * addItem is used.
     */
    public final static SelectProperty SNMPVersion = new SelectProperty(
            "SNMPVersion", 
            getSNMPVersionSelectDefault(),
            "SNMPVersion",
            "SNMPVersionDesc");
    public final static StringProperty SNMPHost = new StringProperty(
            "SNMPHost", 
            "0.0.0.0",
            "SNMPHostName",
    		"SNMPHostNameDesc");
    /**
     * Port kept as the text "162".
     */
    public final static StringProperty SNMPPort = new StringProperty(
            "SNMPPort", 
            "162",
            "SNMPPortNumber",
    		"SNMPPortNumberDesc");
    public final static StringProperty SNMPCommunity = new StringProperty(
            "SNMPCommunity", 
            "public",
            "SNMPCommunity",
    		"SNMPCommunityDesc");
    /**
     * Gathers the five SNMP fields above.
     */
    public final static MapProperty SNMPPropertiesDefault = getSNMPPropertiesMapDefault();

	/**
	 * Password rules from here on are off by default; the pattern, timeout and lock limits sit in
	 * separate properties beside their switches.
	 */
	public final static BooleanProperty UserPasswordLimit = new BooleanProperty(
            "UserPasswordLimit", 
            Boolean.valueOf(false), 
            "ServerConfigurationUserPasswordLimit",
    		"ServerConfigurationUserPasswordLimitDesc");
    
   /**
    * Pattern stored as one string including a leading and a trailing slash character, with the
    * backslashes doubled in the Java literal.
    */
   public final static StringProperty UserPasswordLimitPattern = new StringProperty(
            "UserPasswordLimitPattern", 
            "/(?=^.{8,255}$)((?=.*\\d)(?=.*[A-Z])(?=.*[a-z])|(?=.*\\d)(?=.*[^A-Za-z0-9])(?=.*[a-z])|(?=.*[^A-Za-z0-9])(?=.*[A-Z])(?=.*[a-z])|(?=.*\\d)(?=.*[A-Z])(?=.*[^A-Za-z0-9]))^.*/",
            "ServerConfigurationUserPasswordLimitPattern",
    		"ServerConfigurationUserPasswordLimitPatternDesc");
    
   public final static BooleanProperty UserPasswordLimitNegative = new BooleanProperty(
            "UserPasswordLimitNegative", 
            Boolean.valueOf(false), 
            "ServerConfigurationUserPasswordLimitNegative",
    		"ServerConfigurationUserPasswordLimitNegativeDesc");
    
   public final static BooleanProperty UserExtendVisibilty = new BooleanProperty(
            "UserExtendVisibilty", 
            Boolean.valueOf(false), 
            "ServerConfigurationUserExtendVisibilty",
    		"ServerConfigurationUserExtendVisibiltyDesc");
    
	/**
	 * Default limit of 5 failed logins.
	 */
	public final static IntegerProperty UserFailedLoginLimit = new IntegerProperty(
            "UserFailedLoginLimit", 
            Integer.valueOf(5), 
            "ServerConfigurationUserFailedLoginLimit",
    		"ServerConfigurationUserFailedLoginLimitDesc");  
	
	public final static BooleanProperty UserInactiveLock = new BooleanProperty(
            "UserInactiveLock", 
            Boolean.valueOf(false), 
            "ServerConfigurationUserInactiveLock",
    		"ServerConfigurationUserInactiveLockDesc");
	
	/**
	 * Inactivity lock limit of 90, next to the inactivity deletion limit of 180 further down.
	 */
	public final static IntegerProperty UserInactiveLockLimit = new IntegerProperty(
            "UserInactiveLockLimit", 
            Integer.valueOf(90), 
            "ServerConfigurationUserInactiveLockLimit");
	
	public final static BooleanProperty UserInactiveDeletion = new BooleanProperty(
            "UserInactiveDeletion", 
            Boolean.valueOf(false), 
            "ServerConfigurationUserInactiveDeletion",
    		"ServerConfigurationUserInactiveDeletionDesc");
	
	public final static IntegerProperty UserInactiveDeletionLimit = new IntegerProperty(
            "UserInactiveDeletionLimit", 
            Integer.valueOf(180), 
            "ServerConfigurationUserInactiveDeletionLimit");
	
	public final static BooleanProperty UserInitialPassword = new BooleanProperty(
            "UserInitialPassword", 
            Boolean.valueOf(false), 
            "ServerConfigurationUserInitialPassword",
    		"ServerConfigurationUserInitialPasswordDesc");
	
	/**
	 * Initial password value defaults to empty.
	 */
	public final static PasswordProperty UserInitialPasswordValue = new PasswordProperty(
            "UserInitialPasswordValue", 
            "",
            "ServerConfigurationUserInitialPasswordValue");
	
	public final static BooleanProperty UserPasswordTimeout = new BooleanProperty(
            "UserPasswordTimeout", 
            Boolean.valueOf(false), 
            "ServerConfigurationUserPasswordTimeout",
    		"ServerConfigurationUserPasswordTimeoutDesc");
	
	public final static IntegerProperty UserPasswordTimeoutValue = new IntegerProperty(
            "UserPasswordTimeoutValue", 
            Integer.valueOf(90), 
            "ServerConfigurationUserPasswordTimeoutValue");
	
	public final static BooleanProperty UserPasswordExtendedLimit = new BooleanProperty(
            "UserPasswordExtendedLimit", 
            Boolean.valueOf(false), 
            "ServerConfigurationUserPasswordExtendedLimit",
    		"ServerConfigurationUserPasswordExtendedLimitDesc");  
	
	public final static BooleanProperty UserClientPasswordStoring = new BooleanProperty(
            "UserClientPasswordStoring", 
            Boolean.valueOf(true), 
            "ServerConfigurationUserClientPasswordStoring",
    		"ServerConfigurationUserClientPasswordStoringDesc");
	
	public final static BooleanProperty UserClientPortFilter = new BooleanProperty(
            "UserClientPortFilter", 
            Boolean.valueOf(false), 
            "ServerConfigurationUserClientPortFilter",
    		"ServerConfigurationUserClientPortFilterDesc");
	
	/**
	 * Allowed port kept as the text "8000".
	 */
	public final static StringProperty UserClientPortAllowed = new StringProperty(
            "UserClientPortAllowed", 
            "8000",
            "ServerConfigurationUserClientPortAllowed",
    		"ServerConfigurationUserClientPortAllowedDesc");
	
	/**
	 * Maintenance mode is off by default; isMaintenanceMode reads it.
	 */
	public final static BooleanProperty ServerMaintenanceMode = new BooleanProperty(
			"ServerMaintenanceMode", 
			Boolean.valueOf(false), 
			"ServerConfigurationServerMaintenanceMode",
			"ServerConfigurationServerMaintenanceModeDesc");
	
	public final static BooleanProperty ExecuteQueuedProcesses = new BooleanProperty(
			"ExecuteQueuedProcesses", 
			Boolean.valueOf(false), 
			"ExecuteQueuedProcesses",
			"ExecuteQueuedProcessesDesc");
	
	public final static BooleanProperty MaintenanceSystemHD = new BooleanProperty(
    		"MaintenanceSystemHD", 
    		Boolean.valueOf(true), 
    		"MaintenanceSystemHD",
    		"MaintenanceSystemHDDesc");
	
	/**
	 * Server ID defaults to empty and the server name below to "localhost"; getServerID and
	 * getServerName read them.
	 */
	public final static StringProperty ServerIDDefault = new StringProperty(
			"ServerID", 
			"",
			"ServerConfigurationServerHRName",
			"ServerConfigurationServerHRNameDesc");
	
	public final static StringProperty ServerNameDefault = new StringProperty(
    		"ServerName", 
    		"localhost",
    		"AdminServerName",
    		"AdminServerNameDesc");
	
	/**
	 * Default of 20 percent.
	 */
	public final static IntegerProperty ServerWorkflowMemoryDefault = new IntegerProperty(
            "ServerWorkflowMemoryPct", 
            Integer.valueOf(20), 
            "ServerConfigurationServerWorkflowMemoryPct",
    		"ServerConfigurationServerWorkflowMemoryPctDesc");
	
	public final static BooleanProperty ServerStatusServletActive = new BooleanProperty(
			"ServerStatusServletActive", 
			Boolean.valueOf(true), 
			"ServerConfigurationServerStatusServletActive",
			"ServerConfigurationServerStatusServletActiveDesc");
	
    public final static PasswordProperty ServerExternalInterfacePwd = new PasswordProperty(
            "ServerExternalPassword", 
            "", 
            "ServerConfigurationServerExternalPassword",
            "ServerConfigurationServerExternalPasswordDesc");
	
	/**
	 * System property map with three string entries, built by getServerSystemProperties.
	 */
	public static final MapProperty ServerSystemProperties = getServerSystemProperties();

	public final static BooleanProperty ServerTasksMultitenancy = new BooleanProperty(
            "ServerTasksMultitenancy", 
            Boolean.valueOf(false), 
            "ServerTasksMultitenancy",
            "ServerTasksMultitenancyDesc");
	
	public final static BooleanProperty IgnoreUninitializedXpathVariable = new BooleanProperty(
            "IgnoreUninitializedXpathVariable", 
            Boolean.valueOf(false), 
            "IgnoreUninitializedXpathVariable",
            "IgnoreUninitializedXpathVariableDesc");
	
	public final static BooleanProperty ServerForceContainerShutdown = new BooleanProperty(
            "ServerForceContainerShutdown", 
            Boolean.valueOf(true), 
            "ServerConfigurationForceContainerShutdown",
            "ServerConfigurationForceContainerShutdownDesc");
	
	public final static PasswordProperty ServerMasterPwd = new PasswordProperty(
            "ServerMasterPassword", 
            "", 
            "ServerConfigurationServerMasterPassword",
            "ServerConfigurationServerMasterPasswordDesc");
	
	public final static BooleanProperty ServerRepositoryWebdavActive = new BooleanProperty(
			"ServerRepositoryWebdavActive", 
			Boolean.valueOf(false), 
			"ServerConfigurationRepositoryWebdavActive",
			"ServerConfigurationRepositoryWebdavActiveDesc");
	
	public final static BooleanProperty ServerRepositoryHTTPActive = new BooleanProperty(
			"ServerRepositoryHTTPActive", 
			Boolean.valueOf(true), 
			"ServerConfigurationRepositoryHTTPActive",
			"ServerConfigurationRepositoryHTTPActiveDesc");
	
	public final static BooleanProperty ServerRepositoryHTTPDirList = new BooleanProperty(
            "ServerRepositoryHTTPDirList", 
            Boolean.valueOf(false), 
            "ServerConfigurationRepositoryHTTPDirList",
            "ServerConfigurationRepositoryHTTPDirListDesc");

    /**
     * Blank final, assigned exactly once in the static block that follows.
     */
    public final static DateTimeProperty ServerRepositoryGCStart;
    static {
    	// Calendar for the current instant in the default time zone, used to build today's date at
    	// 23:00:00.
    	Calendar cal = Calendar.getInstance();
		// Keeps today's year, month and day and sets hour 23, minute 0, second 0; a class loaded
		// at 09:15 on the 3rd gets 23:00:00 on the 3rd.
		cal.set(
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH),
				23,
				0,
				0
				);
		// Created with a null default and given the computed date right after through setValue.
		ServerRepositoryGCStart = new DateTimeProperty(
			"ServerRepositoryGCStart", 
            null, 
            "ServerConfigurationRepositoryGCStart",
            "ServerConfigurationRepositoryGCStartDesc");
		ServerRepositoryGCStart.setValue(cal.getTime());
    }
	
    /**
     * One day, 86400 seconds.
     */
    public final static TimePeriodProperty ServerRepositoryGCInterval = new TimePeriodProperty(
        "ServerRepositoryGCInterval", 
        TimeUnit.DAYS.toSeconds(1), 
        "ServerConfigurationRepositoryGCInterval",
        "ServerConfigurationRepositoryGCIntervalDesc");
	
	public final static StringProperty ServerRepositoryUTStorage = new StringProperty(
            "ServerRepositoryUTStorage", 
            "UnitTest",
            "ServerConfigurationRepositoryUTStorage",
    		"ServerConfigurationRepositoryUTStorageDesc");
	
	public final static BooleanProperty ServerDBCaseSensitivityEnabled = new BooleanProperty(
            "ServerDBCaseSensitivityEnabled", 
            Boolean.valueOf(true), 
            "ServerConfigurationDBCaseSensitivitySwitch",
            "ServerConfigurationDBCaseSensitivitySwitchDesc");
	
	public final static BooleanProperty ServerSAPMetadataCacheEnabled = new BooleanProperty(
            "ServerSAPMetadataCacheEnabled", 
            Boolean.valueOf(true), 
            "ServerConfigurationSAPMetadataCacheSwitch",
            "ServerConfigurationSAPMetadataCacheSwitchDesc");
    
    /**
     * Default period of 30, placed in the DeleteStaleData map with the automatic-deletion switch.
     */
    public final static IntegerProperty StaleDataDeletionTimePeriod = new IntegerProperty(
            "StaleDataDeletionTimePeriod",
            Integer.valueOf(30),
            "StaleDataDeletionPeriod",
            "StaleDataDeletionPeriodDesc"
    );
    public final static BooleanProperty AutomaticStaleDataDeletion = new BooleanProperty(
            "AutomaticStaleDataDeletion",
            Boolean.valueOf(false),
            "AutomaticStaleDataDeletion",
            "AutomaticStaleDataDeletionDesc"
    );
    /**
     * Built after its two settings; getStaleDataPropertyDefault creates a new map and a new clear
     * action on each call.
     */
    public final static MapProperty DeleteStaleDataProperty = getStaleDataPropertyDefault();
    /**
     * Same literal as the name given to the DeleteStaleData map.
     */
    public final static String StaleDataMap = "DeleteStaleData";
	
	
	/**
	 * Proxy use is off by default; HTTP and HTTPS proxies have separate host and port fields, with
	 * the ports kept as text.
	 */
	public final static BooleanProperty SetProxy = new BooleanProperty("SetProxy", Boolean.FALSE,"ServerConfigurationSetProxy", "ServerConfigurationSetProxyDesc");
	public final static StringProperty ProxyHost = new StringProperty("ProxyHost", "","ServerConfigurationProxyAddress", "ServerConfigurationProxyAddressDesc");
	public final static StringProperty ProxyPort = new StringProperty("ProxyPort", "80","ServerConfigurationProxyPort","ServerConfigurationProxyPortDesc");
	public final static StringProperty HttpsProxyHost = new StringProperty("HttpsProxyHost", "","ServerConfigurationHttpsProxyAddress", "ServerConfigurationHttpsProxyAddressDesc");
	public final static StringProperty HttpsProxyPort = new StringProperty("HttpsProxyPort", "443","ServerConfigurationHttpsProxyPort","ServerConfigurationHttpsProxyPortDesc");
	/**
	 * The exception list default separates its host entries with a vertical bar.
	 */
	public final static StringProperty ProxyExceptions = new StringProperty("ProxyExceptions", "localhost|127.0.0.1","ServerConfigurationProxyExceptions","ServerConfigurationProxyExceptionsDesc");
	public final static StringProperty ProxyUserName = new StringProperty("ProxyUserName", "","ServerConfigurationProxyUsername", "ServerConfigurationProxyUsernameDesc");
	public final static PasswordProperty ProxyUserPassword = new PasswordProperty("ProxyUserPassword", "","ServerConfigurationProxyPassword", "ServerConfigurationProxyPasswordDesc");

	
	public final static IntegerProperty SchemaPoolSize = new IntegerProperty("SchemaPoolSize", Integer.valueOf(300),"ServerConfigurationSchemaPoolSize", "ServerConfigurationSchemaPoolSizeDesc");
	public final static StringProperty TaskListPortletUrl= new StringProperty("TaskListPortletUrl", "","ServerConfigurationTaskListPortletUrl", "ServerConfigurationTaskListPortletUrlDesc");

	public static List<String> SELECTED_BPC_TASKLISTS = new ArrayList<String>();

	public final static IntegerProperty DB_ERROR_HANDLER_BUCKET_SIZE = new IntegerProperty("DBErrorHandlerBucketSize", Integer.valueOf(25),"DBErrorHandlerBucketSize","DBErrorHandlerBucketSizeDesc");
	public final static IntegerProperty DB_ERROR_HANDLER_REDUCTION_SIZE_PERCENTAGE = new IntegerProperty("DBErrorHandlerReductionSize", Integer.valueOf(4),"DBErrorHandlerReductionSize","DBErrorHandlerReductionSizeDesc");
    /**
     * One hour, 3600 seconds.
     */
    public final static TimePeriodProperty DB_ERROR_HANDLER_LEAK_INTERVAL = new TimePeriodProperty("DBErrorHandlerLeakInterval", TimeUnit.HOURS.toSeconds(1), "DBErrorHandlerLeakInterval", "DBErrorHandlerLeakIntervalDesc");

	public final static String PORTAL = "Portal";
	
	public final static String PORTAL_SERVER = "Portal Server";

	/**
	 * Name of every portal map built here, the stored default as well as the per-type templates,
	 * so they all share one name.
	 */
	public final static String PORTAL_SERVER_PROPERTY_NAME = "PortalServer";

	/**
	 * Same string as the name of the PortalServerType select; getPortalServerTypeProperty and
	 * filterPropertiesOfSelectedPortal use it as the lookup key inside the portal map.
	 */
	public final static String PORTAL_SERVER_TYPE = "PortalServerType";

	/**
	 * Item key of the BPC choice in the portal type select; filterPropertiesOfSelectedPortal
	 * compares the type's display value to it.
	 */
	public final static String PORTAL_BPC = "Business Process Center";

	public final static String PORTAL_KEYCLOAK = "KeyCloak";
	
	public final static String PORTAL_PLUGIN = "PortalAccessPlugin";
	
	public final static String PROCESS_USER = "Process User";

	public final static String SERVER = "Server";

	/**
	 * Name shared by the process-user default map and every per-type template.
	 */
	public final static String PROCESS_USER_SERVER_PROPERTY_NAME = "ProcessUserServer";

	/**
	 * Same string as the name of the ProcessUserServerType select, used as the lookup key inside
	 * the process-user map.
	 */
	public final static String PROCESS_USER_SERVER_TYPE_PROPERTY_NAME = "ProcessUserType";

	/**
	 * PROCESS_USER_LDAP, PROCESS_USER_BPC and PROCESS_USER_KEYCLOAK are item keys of the
	 * process-user type select, whose fourth key is "false".
	 */
	public final static String PROCESS_USER_LDAP = "ProcessUserLDAP";

	public final static String PROCESS_USER_BPC = "ProcessUserBPC";

	public final static String PROCESS_USER_KEYCLOAK = "ProcessUserKeyCloak";
	
	public final static String PROCESS_USER_PLUGIN = "ProcessUserPlugin";
	
	public final static String PROCESS_USER_UPLOADED_IMPL = "ProcessUserUploadedImpl";

    
    public final static String PORTAL_BPC_CON = "Portal Business Process Center";
    public final static String WORKFLOW_ERROR_EMAIL_SERVER = "Mail Server (TWF Error)";
    public final static String MONITORING_EMAIL_SERVER = "Mail Server (Monitoring)";
	
   	public final static String PROCESS_USER_LDAP_SERVER = "Process User Server (LDAP-Server)";
   	
   	public final static String PU_BPC = "Process User Server (Business Process Center)";
   	
   	public final static String PU_KEYCLOAK = "Process User Server (Keycloak)";
    
    public final static String NO_PORTAL = "No portal";
    
    public final static String VELNONEX_PU = "Process User Server (velnonex)";
    
    public final static String LOG_DB = "Log DB";
    
    public final static String REPO_DB = "Repository DB";
    
    public final static String CACHE_DB = "Cache DB";
   
    public final static String PROCESS_USER_BPC_CON = "Process User Server (BPC)";
    
    public final static String BPC = "BPC";

    public final static String PORTAL_BPCENTRE = "Portal (BPC)";

    public final static String DEPLOYMENT_STAGES_COMPARE = "Remote VELNONEX Process Engine (Compare)";

    public final static String DEPLOYMENT_STAGES = "Remote VELNONEX Process Engine (Deploy)";

    public final static String PERMISSION_SERVER_PLUGIN = "PermissionServerPlugin";

    /**
     * Must be declared before the portal maps further down, which add it; it offers the key
     * "false" (preselected) and PORTAL_BPC.
     */
    public final static SelectProperty PortalServerType = getPortalServerTypeSelectDefault();
    
	/**
	 * The BPC portal fields from here through the session cookie name are gathered by
	 * getPortalServerConfigBPC, the template that filterPropertiesOfSelectedPortal keeps when the
	 * BPC type is chosen.
	 */
	public final static StringProperty BPCPortalServerUrl = new StringProperty("BpcPortalUrl", "http://localhost:8181/","ServerConfigurationPortalServerUrl", "ServerConfigurationPortalServerUrlDesc");
	
	public final static StringProperty BPCPortalServerLogin = new StringProperty("BpcLogin", "bpcadmin","ServerConfigurationPortalServerLogin", "ServerConfigurationPortalServerLoginDesc");
	
    public final static PasswordProperty BPCPortalServerPwd = new PasswordProperty(
            "BpcPassword", 
            "", 
    		"ServerConfigurationPortalServerPassword",
    		"ServerConfigurationPortalServerPasswordDesc");
    
    public final static StringProperty BPCPortalISServerUrl = new StringProperty("BPCISUrl", "http://localhost:8000/ibis/servlet/IBISSoapServlet","ServerConfigurationPortalISServerUrl", "ServerConfigurationPortalISServerUrlDesc");
    
    public final static BPCAPIKeyProperty BPCPortalServerApiKey = new BPCAPIKeyProperty(
            "BPCPortalServerApiKey", 
            "", 
    		"ServerConfigurationBPCPortalServerApiKey",
    		"ServerConfigurationBPCPortalServerApiKeyDesc");

	public final static BPCBackendConnProperty BPCPortalServerBackendKey =  new BPCBackendConnProperty(
			"BPCPortalServerBackendKeys",
			"",
			"ServerConfigurationBPCPortalServerBackendKey",
			"ServerConfigurationBPCPortalServerBackendKeyDesc"
	);

	public final static BPCIdentityProviderProperty BPCIdentityProviders =  new BPCIdentityProviderProperty(
			"BPCPortalServerIdentityProviders",
			"",
			"ServerConfigurationBPCIDPType",
			"ServerConfigurationBPCIDPTypeDesc"
	);

	public final static StringProperty BPCPortalServerSessionIdCookieName =  new StringProperty(
			"BPCPortalServerSessionIdCookieName",
			"BPC_K",
			"ServerConfigurationBPCPortalSessionIdCookieName",
			"ServerConfigurationBPCPortalSessionIdCookieNameDesc"
	);
	

    
    public final static StringProperty PortalISWarName = new StringProperty(
           "PortletsArchiveName", 
           "isp",
           "Portlets Archive Name");
    
	public final static StringProperty PortalLogsDir = new StringProperty("PortletsLogsDir", "../../ibis_root/log/","ServerConfigurationPortalServerLogsDir");

	
    /**
     * Tasklists and documentation modules are gathered into the PortalDeployment map by
     * getPortalDeploymentDefault.
     */
    public final static TasklistsProperty PortalTasklists = new TasklistsProperty(
            "Tasklists");
    
    
    
    public final static DocumentationModuleProperty PortalDocumentationPortlets =  new DocumentationModuleProperty("DocumentationModules");

    
    /**
     * Default portal map: the type select plus the merged BPC template.
     */
    public final static MapProperty PortalServerConfigDefault = getPortalServerConfigDefault();
    /**
     * The BPC template kept as its own static map.
     */
    public final static MapProperty PortalServerConfigBpc = getPortalServerConfigBPC();
    
    public final static MapProperty PortalDeploymentDefault = getPortalDeploymentDefault();
    

    /**
     * Revision
     */
    public final static BooleanProperty RevisionActive = new BooleanProperty("Activate", Boolean.FALSE,"Revision.Configuration.Activate", "Revision.Configuration.Activate.Descr");
    /**
     * The revision fields are grouped by the MapProperty constructor on the Revision map, and the
     * revision accessors read them nested from the stored map.
     */
    public static final WorkflowSelectProperty RevisionWorkflow = new WorkflowSelectProperty("Workflow",null,"Revision.Configuration.RevisionWorkflow","Revision.Configuration.RevisionWorkflow.Descr");
    public static final BooleanProperty RevisionNotifyRevision = new BooleanProperty("NotifyRevisionDepartment", Boolean.TRUE, "Revision.Configuration.NotifyRevision", "Revision.Configuration.NotifyRevision.Descr");
    public static final BooleanProperty RevisionNotifySubmitter = new BooleanProperty("NotifyRevisionSubmitter", Boolean.TRUE, "Revision.Configuration.NotifySubmitter", "Revision.Configuration.NotifySubmitter.Descr");
    public static final StringProperty RevisionEmail = new StringProperty("Email", "","Revision.Configuration.RevisionEmail", "Revision.Configuration.RevisionEmail.Descr");
    /**
     * The varargs constructor collects the five revision properties; isRevisionEnabled,
     * getRevisionEmail and the notify getters read entries out of the stored version of this map.
     */
    public static final MapProperty RevisionDataMap = new MapProperty("Revision", RevisionActive, RevisionWorkflow, RevisionNotifyRevision, RevisionEmail,RevisionNotifySubmitter);
    
    /**
     * Process User Server
     */
	public static SelectProperty ProcessUserServerType = getProcessUserServerTypeSelectDefault();
	
	public static final StringProperty ProcessUserServerPluginClassUuid = new StringProperty("PluginClassUuid","uuid","PluginClassUuid","PluginClassUuid");
	
	/**
	 * BPC process-user URL, placed in the BPC template with the API key below.
	 */
	public static final StringProperty BPCProcessUserServerUrl = new StringProperty("BpcUrl", "http://localhost:8181/",SERVERCONFIGURATION_PROCESSUSER_SERVER_URL,SERVERCONFIGURATION_PROCESSUSER_SERVER_URL_DESC);
	
    public final static BPCAPIKeyProcessUserProperty BPCProcessUserServerApiKey = new BPCAPIKeyProcessUserProperty(
            "BPCProcessUserApiKey", 
            "", 
    		"ServerConfigurationProcessUserServerApiKey",
    		"ServerConfigurationProcessUserServerApiKeyDesc");
    
	/**
	 * LDAP process-user URL; it and the fields through ProcessUserLDAPAttrMapUserToRole make up
	 * the LDAP template.
	 */
	public static final StringProperty LDAPProcessUserServerUrl = new StringProperty("LDAPUrl", "http://localhost:8080",SERVERCONFIGURATION_PROCESSUSER_SERVER_URL,SERVERCONFIGURATION_PROCESSUSER_SERVER_URL_DESC);
    
    public static final StringProperty LDAPProcessUserServerLogin = new StringProperty("LDAPLogin", "root","ServerConfigurationProcessUserServerLogin", "ServerConfigurationProcessUserServerLoginDesc");
    
    public static final PasswordProperty LDAPProcessUserServerPwd = new PasswordProperty("LDAPPassword", "","ServerConfigurationProcessUserServerPassword", "ServerConfigurationProcessUserServerPasswordDesc");
	    
    /**
     * Entity cache is on by default, with a timeout of 1800 on the next declaration.
     */
    public final static BooleanProperty ProcessUserSystemEntityCacheEnabled = new BooleanProperty(
    		"ProcessUserEntityCacheEnabled", 
    		Boolean.TRUE, 
    		"ProcessUserEntityCacheEnabled",
    		"ProcessUserEntityCacheEnabledDesc");
    
    public final static IntegerProperty ProcessUserSystemEntityCacheTimeout = new IntegerProperty(
    		"ProcessUserEntityCacheTimeout", 
    		Integer.valueOf(1800), 
    		"ProcessUserEntityCacheTimeout", 
    		"ProcessUserEntityCacheTimeoutDesc");
    
    /**
     * The user and role search roots share the same two key arguments and the same default root.
     */
    public final static StringProperty ProcessUserLDAPUserRoot = new StringProperty(
    		"ProcessUserLDAPUserRoot", 
    		"dc=example,dc=com",
    		"ProcessUserLDAPAttrMapSearchDN",
    		"ProcessUserLDAPAttrMapSearchDNDesc");
    
    public final static StringProperty ProcessUserLDAPUserFilter = new StringProperty(
    		"ProcessUserLDAPUserFilter", 
    		"(&(objectClass=posixAccount)(mail=*))", 
    		"LDAPFilter", 
    		"LDAPFilterDesc");
    
    public final static BooleanProperty ProcessUserLDAPUserRecursiveLogin = new BooleanProperty(
    	"ProcessUserLDAPUserRecursiveLogin", 
        Boolean.valueOf(false),
        "LDAPUserRecursiveLogin",
        "LDAPUserRecursiveLoginDesc");
    
    /**
     * The attribute mapping fields use createProcessUserLDAPAttr, which reuses the name as third
     * argument and appends "Desc" for the fourth; the second argument is the default attribute
     * name.
     */
    public final static StringProperty ProcessUserLDAPAttrMapUserID = createProcessUserLDAPAttr("ProcessUserLDAPAttrMapUserID","uid");
    
    public final static StringProperty ProcessUserLDAPAttrMapUserEmail = createProcessUserLDAPAttr("ProcessUserLDAPAttrMapUserEmail","mail");
    
    public final static StringProperty ProcessUserLDAPAttrMapUserFirstName = createProcessUserLDAPAttr("ProcessUserLDAPAttrMapUserFirstName","givenName");
    
    public final static StringProperty ProcessUserLDAPAttrMapUserMiddleName = createProcessUserLDAPAttr("ProcessUserLDAPAttrMapUserMiddleName","middleName");
    
    public final static StringProperty ProcessUserLDAPAttrMapUserLastName = createProcessUserLDAPAttr("ProcessUserLDAPAttrMapUserLastName","sn");
    
    public final static StringProperty ProcessUserLDAPAttrMapUserTitle = createProcessUserLDAPAttr("ProcessUserLDAPAttrMapUserTitle","title");
    
    public final static StringProperty ProcessUserLDAPAttrMapUserActive = createProcessUserLDAPAttr("ProcessUserLDAPAttrMapUserActive","active");
    
    public final static StringProperty ProcessUserLDAPAttrMapUserSex = createProcessUserLDAPAttr("ProcessUserLDAPAttrMapUserSex","sex");

    public final static StringProperty ProcessUserLDAPAttrMapUserSexMale = createProcessUserLDAPAttr("ProcessUserLDAPAttrMapUserSexMale","m");

    public final static StringProperty ProcessUserLDAPAttrMapUserSexFemale = createProcessUserLDAPAttr("ProcessUserLDAPAttrMapUserSexFemale","f");

    public final static StringProperty ProcessUserLDAPAttrMapUserBirthDay = createProcessUserLDAPAttr("ProcessUserLDAPAttrMapUserBirthDay","birthdate");
    
    /**
     * LDAP cache is off by default, with a timeout of 1800 on the next declaration.
     */
    public final static BooleanProperty ProcessUserLDAPCacheEnabled = new BooleanProperty(
    	"ServerConfigProcessUserLDAPCacheEnabled", 
        Boolean.FALSE, 
        "ServerConfigProcessUserLDAPCacheEnabled", 
        "ServerConfigProcessUserLDAPCacheEnabledDesc" );
    
    public final static IntegerProperty ProcessUserLDAPCacheTimeout = new IntegerProperty(
    	"ServerConfigProcessUserLDAPCacheTimeout", 
    	Integer.valueOf( 1800 ), 
        "ServerConfigProcessUserLDAPCacheTimeout", 
        "ServerConfigProcessUserLDAPCacheTimeoutDesc" );

    
    public final static StringProperty ProcessUserLDAPRoleRoot = new StringProperty(
    		"ProcessUserLDAPRoleRoot", 
    		"dc=example,dc=com",
    		"ProcessUserLDAPAttrMapSearchDN",
    		"ProcessUserLDAPAttrMapSearchDNDesc");
    
    public final static StringProperty ProcessUserLDAPRoleFilter = new StringProperty(
    	"ProcessUserLDAPRoleFilter", 
        "(&(objectclass=groupOfNames))",
        "LDAPFilter",
        "LDAPFilterDesc");
    
    /**
     * Role-side attribute defaults are cn, member and memberOf.
     */
    public final static StringProperty ProcessUserLDAPAttrMapRoleID = createProcessUserLDAPAttr("ProcessUserLDAPAttrMapRoleID","cn");
    
    
    public final static StringProperty ProcessUserLDAPAttrMapRoleMember = createProcessUserLDAPAttr("ProcessUserLDAPAttrMapRoleMember","member");
    
    public final static StringProperty ProcessUserLDAPAttrMapUserToRole = createProcessUserLDAPAttr("ProcessUserLDAPAttrMapUserToRole","memberOf");

    /**
     * Non-final; built last because it merges the BPC, Keycloak and LDAP templates whose fields
     * are all declared above, and getProcessUserServerType and isProcessUserServerAvailable fall
     * back to it when nothing is stored.
     */
    public static MapProperty ProcessUserServerConfigDefault = getProcessUserServerConfigDefault();
    
    public static final StringListProperty CLUSTER_KNOWNNODES = new StringListProperty("ClusterKnownNodes");
    public static final LongProperty MinimumHardDiskSizeInMB = new LongProperty("MinimumHardDiskSizeInMB",Long.valueOf(0));
    public static final LongProperty IntervalFileAndDiskCheckInMilliSec = new LongProperty("IntervalFileAndDiskCheckInMilliSec",Long.valueOf(0));

	public static final String DUMMY_VALUE = "**()**";
	
	public final static BooleanProperty FALLBACK_TO_INSECURE_TRUST_MANAGER = new BooleanProperty("FallBackToInsecureTrustManager", Boolean.valueOf(false), "FallBackToInsecureTrustManager", "FallBackToInsecureTrustManagerDesc");
    public final static BooleanProperty FALLBACK_TO_INSECURE_HOSTNAME_VERIFICATION = new BooleanProperty("FallbackToInsecureHostnameVerification", Boolean.valueOf(false), "FallbackToInsecureHostnameVerification", "FallbackToInsecureHostnameVerificationDesc");

    /**
     * Default list TLSv1, TLSv1.1 and TLSv1.2 from getSupportedTLSVersionInMailDefault;
     * getSupportedTLSVersionInMail returns the stored property's toString.
     */
    public final static TLSVersionsProperty SupportedTLSVersionInMail = new TLSVersionsProperty("MailConnectorSupportedTLSversion",getSupportedTLSVersionInMailDefault(),"MailConnectorSupportedTLSversion","MailConnectorSupportedTLSversionDesc");
    
    
    /**
	 * read-only information about the server environment
	 */
	public static final MapProperty ServerInformationDefault = getServerInformationMapDefault();

    /**
     * supported server encodings
     */
    public final static StringListProperty ServerEncodings = new StringListProperty("ServerEncodings", IBISUtilsHandler.DEFAULTCHARACTERENCODINGS);
    
    /**
     * List with nodes that cause maintenance mode
     */
    public static final MapProperty NodeMaintenanceModeMap = new MapProperty("NodeMaintenanceModeMap","ServerConfigurationNodeMaintenanceModeMap","ServerConfigurationNodeMaintenanceModeMapDesc");

	/**
	 * List with JSCH Types
	 */
    public static final MapProperty JschTypesMap = getJSCHTypesMapDefault();

    /**
     * Filled by getShortServerEncodings on its first call and not cleared anywhere in this class,
     * so later changes to ServerEncodings do not alter it.
     */
    private static String[] serverEncodingsShortList = null;
    
	/**
	 * lazily created mime type map, reset when the mime type configuration changes
	 */
	private volatile static FileTypeMap fileTypeMap;


	/**
	 * Private; the only call in this class supplies the source object for myListeners.
	 */
	private ServerConfiguration() { }


	/**
	 * initialize the server application scope with the given 
     * I_ServerConfigurationHandler
	 * 
	 * @param handler the concrete implementation of the configuration handler
     * @throws VelnonexException
     *             if a concrete implementation of the
     *             I_ServerConfigurationHandler throws an VelnonexException on
     *             initialize
	 */
	public static void initialize(I_ServerConfigurationHandler handler)
			throws VelnonexException {
		
		// Rejects null before anything is torn down, so a refused call leaves the previous handler
		// and listeners in place.
		if (handler == null) {
			throw new IllegalArgumentException("ServerConfigurationHandler must not be null");
		}
		
		// remove all listeners
		PropertyChangeListener[] listeners = myListeners.getPropertyChangeListeners();
		// Iterates a snapshot array, so removing inside the loop is allowed; every listener
		// registered on the facade so far is dropped and has to be added again.
		for (PropertyChangeListener listener : listeners) {
			myListeners.removePropertyChangeListener(listener); 
		}
		
		// destroy old handler
		if (myHandler != null) {
			// Detaches before dropping the reference so the old handler stops forwarding events to
			// the facade.
			myHandler.removePropertyChangeListener(myConfigurationHandlerListener);
			myHandler = null;
		}
		
		// set handler
		myHandler = handler;
		// The listener is attached before the new handler's initialize runs, so events fired
		// during that call already reach the forwarding listener and can reset the mime cache.
		myHandler.addPropertyChangeListener(myConfigurationHandlerListener);
		
		// If this throws, myHandler remains the new handler, so isInitialized returns true
		// afterwards.
		myHandler.initialize();
		
	}
	
	/**
	 * destroy this facade
	 */
	public static void destroy() {
		// destroy old handler
		if (myHandler != null) {
			// Only detaches the handler; facade listeners stay registered until the next
			// initialize, and the cached FileTypeMap is not reset.
			myHandler.removePropertyChangeListener(myConfigurationHandlerListener);
			myHandler = null;
		}
	}
	
	/**
	 * check if this Facade has been initialized with an current
     * I_ServerConfigurationHandler or not
	 * 
	 * @return true if we got a handler. might return true, if the handler raises
	 * an exception on the database (e.g. if the handler does a database request
	 * and the database is unreachable)
	 */
	public static boolean isInitialized() {
		// True as soon as a handler is set; nothing here checks whether it responds.
		return myHandler != null;
	}
	
	
	/**
	 * @deprecated
	 */
    @Deprecated
     public static boolean isInitializedFromWorkbench() {
        return isInitializedFromWorkbench;
    }

    /**
     * @param isInitializedFromWorkbench the isInitializedFromWorkbench to set
     */
    public static void setInitializedFromWorkbench(boolean isInitializedFromWorkbench) {
        ServerConfiguration.isInitializedFromWorkbench = isInitializedFromWorkbench;
    }

	
    /**
     * returns the current I_ServerConfigurationHandler implementation
     * 
     * @return the current I_ServerConfigurationHandler implementation
     * @throws IllegalStateException if this is not initialized
     */
	public static I_ServerConfigurationHandler getHandler() throws IllegalStateException {
		
		// Every getter that goes through getHandler fails here before initialize and after
		// destroy.
		if (myHandler == null) {
			throw new IllegalStateException("ServerConfiguration must be initialized");
		}
		
		return myHandler;
	}

    /**
	 * register a {@link PropertyChangeListener}, which fires events on
	 * configuration changes
	 */
	public static void addPropertyChangeListener(PropertyChangeListener listener) {
		// Registration goes straight to myListeners; the next initialize removes it again.
		myListeners.addPropertyChangeListener(listener);
	}
	
	/**
	 * removes a {@link PropertyChangeListener}, which fires events on
	 * configuration changes
	 */
	public static void removePropertyChangeListener(PropertyChangeListener listener) {
		myListeners.removePropertyChangeListener(listener);
	}
	
	/**
	 * registers a {@link PropertyChangeListener}, which fires events on
	 * configuration changes on the specified property name
	 */
	public static void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		// Name-specific form; PropertyChangeSupport calls it only for forwarded events whose
		// property name matches.
		myListeners.addPropertyChangeListener(propertyName, listener);
	}
	
	/**
	 * removes a {@link PropertyChangeListener}, which fires events on
	 * configuration changes on the specified property name
	 */
	public static void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		myListeners.removePropertyChangeListener(propertyName, listener);
	}
	
	/*
	 * HELPER METHODS
	 */
	
	private static MapProperty getServerSystemProperties() {
		// Map of three JVM system property defaults, each a plain string entry built without key
		// arguments.
		MapProperty map = new MapProperty("SystemProperties", "AdminServerSystemProperties","AdminServerSystemPropertiesDesc");

		
		map.setProperty(new StringProperty("JINTEGRA_OUTGOING_CONNECTION_TIMEOUT","36000000"));
		map.setProperty(new StringProperty("com.sun.xml.ws.assembler.client","false"));
		map.setProperty(new StringProperty("com.sun.xml.ws.assembler.server","false"));
		
		return map;
	}

	private static MapProperty getMimeTypesMapDefault() {
		// Each entry's name is a MIME type and its value a space-separated list of extensions,
		// with upper- and lower-case spellings listed separately; getFileTypeMap writes each as
		// one mime.types line.
		MapProperty map = new MapProperty("MimetypesFileType", "AdminServerMimetypesFile","AdminServerMimetypesFileDesc");

		// basic
		map.setProperty(new StringProperty("application/xml", "xml XML pattern Pattern unittest UNITTEST report REPORT")); 
		map.setProperty(new StringProperty("application/x-xsd+xml", "xsd XSD")); 
		map.setProperty(new StringProperty("application/xslt+xml", "xsl XSL")); 
		map.setProperty(new StringProperty("application/wsdl+xml", "wsdl WSDL")); 
		map.setProperty(new StringProperty("text/csv", "csv CSV")); 
		map.setProperty(new StringProperty("text/javascript", "js JS")); 
		map.setProperty(new StringProperty("application/json", "json JSON"));
		
		// commons
		map.setProperty(new StringProperty("application/msexcel", "xls xla XLS XLA")); 
		map.setProperty(new StringProperty("application/mspowerpoint", "ppt PPT")); 
		map.setProperty(new StringProperty("application/msword", "doc DOC")); 
		map.setProperty(new StringProperty("application/pdf", "pdf PDF")); 
		map.setProperty(new StringProperty("application/rtf", "rtf RTF")); 
		map.setProperty(new StringProperty("application/zip", "zip ZIP wpf WPF")); 
		map.setProperty(new StringProperty("image/gif", "gif GIF")); 
		map.setProperty(new StringProperty("image/jpeg", "jpg jpeg jpe JPG JPEG JPE")); 
		map.setProperty(new StringProperty("image/png", "png PNG")); 
		map.setProperty(new StringProperty("image/tiff", "tiff tif TIFF TIF")); 
		map.setProperty(new StringProperty("text/css", "css CSS")); 
		map.setProperty(new StringProperty("text/html", "htm html HTM HTML")); 
		
		return map;
	}
	
	private static MapProperty getPortalServerConfigDefault() {
		// Default portal map: the type select first, then every entry of the BPC template.
		MapProperty map = new MapProperty(PORTAL_SERVER_PROPERTY_NAME);

		map.setProperty(PortalServerType);
		
		// Merges in the BPC template, which itself also carries PortalServerType.
		map.setProperties(getPortalServerConfigBPC());
		
		return map;
	}
		
	private static MapProperty getPortalServerConfigForNoPortalServer() {
		// Template for the case without a portal, holding only the type select;
		// filterPropertiesOfSelectedPortal keeps just that entry when BPC is not chosen.
		MapProperty map = new MapProperty(PORTAL_SERVER_PROPERTY_NAME);

		map.setProperty(PortalServerType);

		return map;
	}
	
	private static MapProperty getPortalServerConfigBPC() {
		// BPC template with the type select, both URLs, credentials, keys, identity providers and
		// session cookie name; a new map on every call.
		MapProperty map = new MapProperty(PORTAL_SERVER_PROPERTY_NAME);

		map.setProperty(PortalServerType);
		
		map.setProperty(BPCPortalISServerUrl);
		
		map.setProperty(BPCPortalServerUrl);
		
		map.setProperty(BPCPortalServerPwd);
			
		map.setProperty(BPCPortalServerLogin);

		map.setProperty(BPCPortalServerApiKey);

		map.setProperty(BPCPortalServerBackendKey);

		map.setProperty(BPCIdentityProviders);

		map.setProperty(BPCPortalServerSessionIdCookieName);
		
		return map;
	}
	
	private static MapProperty getProcessUserServerConfigDefault() {
		// Union of the BPC, Keycloak and LDAP templates plus the type select; each merged template
		// also contains the same ProcessUserServerType object.
		MapProperty map = new MapProperty(PROCESS_USER_SERVER_PROPERTY_NAME);

		map.setProperty(ProcessUserServerType);
		
		map.setProperties(getProcessUserServerConfigBPC());
		
		map.setProperties(getProcessUserServerConfigKeycloak());
		
		map.setProperties(getProcessUserServerConfigLDAP());
		
		return map;
	}
		
	private static MapProperty getProcessUserServerVelnonex() {
		// Template for the process-user type "false", holding only the type select.
		MapProperty map = new MapProperty(PROCESS_USER_SERVER_PROPERTY_NAME);

		map.setProperty(ProcessUserServerType);

		return map;
	}
	
	private static MapProperty getProcessUserServerConfigBPC() {
		// BPC process-user template: type select, URL and API key.
		MapProperty map = new MapProperty(PROCESS_USER_SERVER_PROPERTY_NAME);

		map.setProperty(ProcessUserServerType);
		
		map.setProperty(BPCProcessUserServerUrl);
					
		map.setProperty(BPCProcessUserServerApiKey);

		return map;
	}
	
	private static MapProperty getProcessUserServerConfigLDAP() {
		// LDAP template with type select, URL, credentials, cache settings, user and role search
		// roots and filters, and the attribute mappings; LDAPLogin and LDAPPassword are the same
		// objects as in the LDAPProperties map.
		MapProperty map = new MapProperty(PROCESS_USER_SERVER_PROPERTY_NAME);

		map.setProperty(ProcessUserServerType);
		
		map.setProperty(LDAPProcessUserServerUrl);
		
		map.setProperty(LDAPProcessUserServerLogin);
		
		map.setProperty(LDAPLogin);
		
		map.setProperty(LDAPPassword);
		
		map.setProperty(LDAPProcessUserServerPwd);
		
		map.setProperty(ProcessUserLDAPCacheEnabled);

		map.setProperty(ProcessUserLDAPCacheTimeout);
		
		map.setProperty(ProcessUserSystemEntityCacheEnabled);
		
		map.setProperty(ProcessUserSystemEntityCacheTimeout);
		
		map.setProperty(ProcessUserLDAPUserRoot);
		
		map.setProperty(ProcessUserLDAPUserFilter);

		map.setProperty(ProcessUserSystemEntityCacheEnabled);
		
		map.setProperty(ProcessUserSystemEntityCacheTimeout);
		
		map.setProperty(ProcessUserLDAPUserRecursiveLogin);
		
		map.setProperty(ProcessUserLDAPAttrMapUserID);
		
		map.setProperty(ProcessUserLDAPAttrMapUserEmail);

		map.setProperty(ProcessUserLDAPAttrMapUserFirstName);

		map.setProperty(ProcessUserLDAPAttrMapUserMiddleName);

		map.setProperty(ProcessUserLDAPAttrMapUserLastName);

		map.setProperty(ProcessUserLDAPAttrMapUserTitle);
		
		map.setProperty(ProcessUserLDAPAttrMapUserActive);

		map.setProperty(ProcessUserLDAPAttrMapUserSex);
		
		map.setProperty(ProcessUserLDAPAttrMapUserSexMale);
		
		map.setProperty(ProcessUserLDAPAttrMapUserSexFemale);
		
		map.setProperty(ProcessUserLDAPAttrMapUserBirthDay);
		
		map.setProperty(ProcessUserLDAPRoleRoot);
		
		map.setProperty(ProcessUserLDAPRoleFilter);
		
		map.setProperty(ProcessUserLDAPAttrMapRoleID);
		
		map.setProperty(ProcessUserLDAPAttrMapRoleMember);

		map.setProperty(ProcessUserLDAPAttrMapUserToRole);
		
		return map;
	}
	
	private static MapProperty getProcessUserServerConfigKeycloak() {
		// Keycloak template from the KeyCloak-spelled fields plus KeycloakProcessUserServerUrl.
		MapProperty map = new MapProperty(PROCESS_USER_SERVER_PROPERTY_NAME);

		map.setProperty(ProcessUserServerType);
		
		map.setProperty(KeycloakProcessUserServerUrl);
				
		map.setProperty(KeyCloakRealm);
		
		map.setProperty(KeyCloakClientId);
		
		map.setProperty(KeyCloakClientCredential);
		
		map.setProperty(KeyCloakLogin);

		map.setProperty(KeyCloakLoginId);

		map.setProperty(KeyCloakPassword);

		return map;
	}
	


	private static MapProperty getPortalDeploymentDefault() {
		// Map of the tasklist and documentation-module properties.
		MapProperty map = new MapProperty("PortalDeployment");

		map.setProperty(PortalTasklists);
		
		map.setProperty(PortalDocumentationPortlets);
		
		return map;
	}
	
	private static SelectProperty getPortalServerTypeSelectDefault(){
		// Portal type select with the keys "false" and PORTAL_BPC.
		SelectProperty prop = new SelectProperty("PortalServerType","ServerConfigurationPortalType","ServerConfigurationPortalTypeDesc");
		
		prop.addItem("false",	"ServerConfigurationPortalServerTypeNo");
		prop.addItem(PORTAL_BPC,"ServerConfigurationPortalServerTypeBPC");
		
		// Preselecting "false" makes isPortalAvailable return false until another type is stored.
		prop.setSelectedItem("false");
		
		return prop;
	}
	
	private static SelectProperty getProcessUserServerTypeSelectDefault(){
		// Process-user type select with "false" preselected and the BPC, Keycloak and LDAP keys as
		// alternatives.
		SelectProperty prop = new SelectProperty("ProcessUserType","ServerConfigurationProcessUserServerType","ServerConfigurationProcessUserServerTypeDesc");
		
		prop.addItem("false",	"ServerConfigurationProcessUserServerTypeVelnonex");
		prop.addItem(PROCESS_USER_BPC,"ServerConfigurationProcessUserServerTypeBpc");
		prop.addItem(PROCESS_USER_KEYCLOAK,"ServerConfigurationProcessUserServerTypeKeyCloak");
		prop.addItem(PROCESS_USER_LDAP,"ServerConfigurationProcessUserServerTypeLdap");
		
		prop.setSelectedItem("false");
		
		return prop;
	}

	
	/**
	 * Returns a new model on each call; the selected item is set before the items are added.
	 */
	public static SelectPropertyModel getTraceLevelSelect() {
		SelectPropertyModel model = new SelectPropertyModel();

		String debug = "debug";
		model.setSelectedItem(debug);
		model.addItem(debug, debug);
		model.addItem("info", "info");
		model.addItem("warn", "warn");
		model.addItem("error", "error");

		return model;
	}


	/**
	 * New model per call, ignore preselected, both items using their value as display text.
	 */
	public static SelectPropertyModel getReferralHandlingOptionSelect() {
		SelectPropertyModel model = new SelectPropertyModel();
		model.setSelectedItem(LDAP_REFERRALHANDLING_IGNORE);
		model.addItem(LDAP_REFERRALHANDLING_IGNORE,
				LDAP_REFERRALHANDLING_IGNORE);
		model.addItem(LDAP_REFERRALHANDLING_FOLLOW,
				LDAP_REFERRALHANDLING_FOLLOW);
		return model;
	}

	public static MapProperty getJSCHTypesMapDefault() {
		// Takes a snapshot of JSch's static default configuration when this class initializes,
		// turning the library's values at load time into properties of one map.
		MapProperty map = new MapProperty("JschConfigurationType", "AdminServerJschtypesFile", "AdminServerJschtypesFileDesc");

		// Comma-separated JSch values become StringListProperty lists, e.g. the text "a,b" becomes
		// the entries a and b; kex and server_host_key are always added.
		map.setProperty(new StringListProperty("kex", JSch.getConfig("kex").split(",")));
		map.setProperty(new StringListProperty("server_host_key", JSch.getConfig("server_host_key").split(",")));
		// The two switches become BooleanProperty values parsed from JSch's text for them.
		map.setProperty(new BooleanProperty("prefer_known_host_key_types", Boolean.valueOf(Boolean.parseBoolean(JSch.getConfig("prefer_known_host_key_types")))));
		map.setProperty(new BooleanProperty("enable_server_sig_algs", Boolean.valueOf(Boolean.parseBoolean(JSch.getConfig("enable_server_sig_algs")))));
		// Optional keys are added only when JSch holds a non-empty value for them.
		if (!JSch.getConfig("cipher.s2c").isEmpty()) {
			map.setProperty(new StringListProperty("cipher.s2c", JSch.getConfig("cipher.s2c").split(",")));
		}
		if (!JSch.getConfig("cipher.c2s").isEmpty()) {
			map.setProperty(new StringListProperty("cipher.c2s", JSch.getConfig("cipher.c2s").split(",")));
		}
		if (!JSch.getConfig("mac.s2c").isEmpty()) {
			map.setProperty(new StringListProperty("mac.s2c", JSch.getConfig("mac.s2c").split(",")));
		}
		if (!JSch.getConfig("mac.c2s").isEmpty()) {
			map.setProperty(new StringListProperty("mac.c2s", JSch.getConfig("mac.c2s").split(",")));
		}
		if (!JSch.getConfig("compression.s2c").isEmpty()) {
			map.setProperty(new StringProperty("compression.s2c", JSch.getConfig("compression.s2c")));
		}
		if (!JSch.getConfig("compression.c2s").isEmpty()) {
			map.setProperty(new StringProperty("compression.c2s", JSch.getConfig("compression.c2s")));
		}
		if (!JSch.getConfig("lang.s2c").isEmpty()) {
			map.setProperty(new StringListProperty("lang.s2c", JSch.getConfig("lang.s2c").split(",")));
		}
		if (!JSch.getConfig("lang.c2s").isEmpty()) {
			map.setProperty(new StringListProperty("lang.c2s", JSch.getConfig("lang.c2s").split(",")));
		}
		if (!JSch.getConfig("dhgex_min").isEmpty()) {
			// Integer-valued options are handed as text to the IntegerProperty constructor.
			map.setProperty(new IntegerProperty("dhgex_min", JSch.getConfig("dhgex_min")));
		}
		if (!JSch.getConfig("dhgex_max").isEmpty()) {
			map.setProperty(new IntegerProperty("dhgex_max", JSch.getConfig("dhgex_max")));
		}
		if (!JSch.getConfig("dhgex_preferred").isEmpty()) {
			map.setProperty(new IntegerProperty("dhgex_preferred", JSch.getConfig("dhgex_preferred")));
		}
		if (!JSch.getConfig("compression_level").isEmpty()) {
			map.setProperty(new IntegerProperty("compression_level", JSch.getConfig("compression_level")));
		}
		// The remaining keys are added by getJSCHTypesMap, which fills the same map.
		getJSCHTypesMap(map);
		return map;
	}

	private static void getJSCHTypesMap(MapProperty map) {
		// Adds the authentication, algorithm check, fingerprint and retry options under the same
		// non-empty rule.
		if (!JSch.getConfig("PreferredAuthentications").isEmpty()) {
			map.setProperty(new StringListProperty("PreferredAuthentications", JSch.getConfig("PreferredAuthentications").split(",")));
		}
		if (!JSch.getConfig("PubkeyAcceptedAlgorithms").isEmpty()) {
			map.setProperty(new StringListProperty("PubkeyAcceptedAlgorithms", JSch.getConfig("PubkeyAcceptedAlgorithms").split(",")));
		}
		if (!JSch.getConfig("CheckCiphers").isEmpty()) {
			map.setProperty(new StringListProperty("CheckCiphers", JSch.getConfig("CheckCiphers").split(",")));
		}
		if (!JSch.getConfig("CheckMacs").isEmpty()) {
			map.setProperty(new StringListProperty("CheckMacs", JSch.getConfig("CheckMacs").split(",")));
		}
		if (!JSch.getConfig("CheckKexes").isEmpty()) {
			map.setProperty(new StringListProperty("CheckKexes", JSch.getConfig("CheckKexes").split(",")));
		}
		if (!JSch.getConfig("CheckSignatures").isEmpty()) {
			map.setProperty(new StringListProperty("CheckSignatures", JSch.getConfig("CheckSignatures").split(",")));
		}
		if (!JSch.getConfig("FingerprintHash").isEmpty()) {
			map.setProperty(new StringListProperty("FingerprintHash", JSch.getConfig("FingerprintHash").split(",")));
		}
		if (!JSch.getConfig("MaxAuthTries").isEmpty()) {
			map.setProperty(new IntegerProperty("MaxAuthTries", JSch.getConfig("MaxAuthTries")));
		}

	}
	
	/**
	 * Public; SMTP preselected, SMTPS the alternative, and a new model per call so each select
	 * built from it has its own selection state.
	 */
	public static SelectPropertyModel getProtocolSelection() {
		SelectPropertyModel model = new SelectPropertyModel();
		model.setSelectedItem("SMTP");
		model.addItem("SMTP", "SMTP");
		model.addItem("SMTPS", "SMTPS");
		return model;
	}
	
	/**
	 * def names the preselected key; keys run from "10" down to "1", with MAX, NORMAL and MIN
	 * marked on 10, 5 and 1.
	 */
	private static SelectPropertyModel getThreadPriorityLevelSelectDefault(String def) {
		SelectPropertyModel model = new SelectPropertyModel();
		model.setSelectedItem(def);
		model.addItem("10", "10 (MAX)");
		model.addItem("9", "9");
		model.addItem("8", "8");
		model.addItem("7", "7");
		model.addItem("6", "6");
		model.addItem("5", "5 (NORMAL)");
		model.addItem("4", "4");
		model.addItem("3", "3");
		model.addItem("2", "2");
		model.addItem("1", "1 (MIN)");
		return model;
	}
	
	/**
	 * Returns a new array on each call.
	 */
	private static String[] getSupportedTLSVersionInMailDefault(){
		return new String[]{"TLSv1","TLSv1.1","TLSv1.2"};
	}
	
	private static MapProperty getServerInformationMapDefault() {
		// Gathers the server environment fields and then marks the whole map as not editable.
		MapProperty map = new MapProperty("ServerInformation");

		map.setProperty(ServerVersionDefault);
		map.setProperty(ServerOSName);
		map.setProperty(ServerOSArch);
		map.setProperty(ServerOSVersion);
		map.setProperty(ServerProcessors);		
		map.setProperty(ServerJDKName);
		map.setProperty(ServerJDKVersion);
		map.setProperty(ServerJDKVendor);
		map.setProperty(ServerJDKLocale);
		map.setProperty(ServerJDKCharset);
		map.setProperty(ServerXMX);
		map.setProperty(ServerLibraryPath);
		map.setProperty(ServerXMLSaxDriver);
		map.setProperty(ServerXMLParserVersion);
		map.setProperty(ServerXMLProcessorVersion);
		// Set last, once every entry is in the map.
		map.setEditable(false);
		return map;
	}
	
	/**
	 * Percentage first and preselected, then "AbsoluteValue", the exact key
	 * getNumberOfPrivilegedSchedulerThreads compares against.
	 */
	private static SelectPropertyModel getPrivilegedWFSelectionType(){
	    SelectPropertyModel model = new SelectPropertyModel();
	    model.addItem(PERCENTAGE, "PrivilegedWorkflowThreadsPercentage");
	    model.addItem("AbsoluteValue", "PrivilegedWorkflowThreadsAbsolute");
	    model.setSelectedItem(PERCENTAGE);
	    return model;
	}
	
	private static MapProperty getAlarmSystemDefault() {
	    // Gathers the general interval and the disk and memory alarm settings.
	    MapProperty map = new MapProperty("AlarmSystem");
		
		// general
		map.setProperty(AlarmSystemInterval);
        
		// hard disk
		map.setProperty(AlarmSystemHD);
		map.setProperty(AlarmSystemHDLimit);		
		map.setProperty(AlarmSystemHDLimitInBytes);		
		map.setProperty(AlarmSystemMemory);
		map.setProperty(AlarmSystemMemoryLimit);
		
		return map;
	}

	private static MapProperty getAlarmWFEngineDefault() {
	    // Gathers the queue-size, failure and transaction alarm settings, each as switch, limit
	    // and period.
	    MapProperty map = new MapProperty("AlarmWFEngine");
		
		// size
		map.setProperty(AlarmWFQueueSize);
		map.setProperty(AlarmWFQueueSizeLimit);
		map.setProperty(AlarmWFQueueSizePeriod);	
		
		//errors
		map.setProperty(AlarmWFFailures);
		map.setProperty(AlarmWFFailuresPeriod);	
		map.setProperty(AlarmWFFailuresLimit);
		
		//transactions
		map.setProperty(AlarmWFTransactions);
		map.setProperty(AlarmWFTransactionsPeriod);	
		map.setProperty(AlarmWFTransactionsLimit);
		
		return map;
	}

	/**
	 * Public; three disk alarm modes with Percentage preselected.
	 */
	public static SelectPropertyModel getAlarmSystemHDLimitType() {
	    SelectPropertyModel model = new SelectPropertyModel();
        model.addItem("nonMonitoring", "AlarmSystemHDDeactivated");
	    model.addItem("Percentage", "AlarmSystemHDLimit");
	    model.addItem("SizeInBytes", "AlarmSystemHDLimitInBytes");
	    model.setSelectedItem("Percentage");
	    return model;
	}

	/**
	 * Builds a new map on each call, ending with a new ClearStaleDataActionProperty from the tree
	 * model after the period and automatic-deletion settings.
	 */
	public static MapProperty getStaleDataPropertyDefault() {
	    MapProperty map = new MapProperty("DeleteStaleData");
		// time the system has to wait until it deletes old stale data
		map.setProperty(StaleDataDeletionTimePeriod);
        map.setProperty(AutomaticStaleDataDeletion);

        // action to clear stale data
        map.setProperty(new ServerConfigurationTreeModel.ClearStaleDataActionProperty());

		return map;
	}
	
	/**
	 * Versions "1" (preselected) and "2c".
	 */
	private static SelectPropertyModel getSNMPVersionSelectDefault(){
		SelectPropertyModel model = new SelectPropertyModel();
		
		model.setSelectedItem("1");
		model.addItem("1");
		model.addItem("2c");
		
		return model;
	}
	
	/**
	 * Ten empty column entries: SystemLog1 to 5, then QueueManager1 to 5.
	 */
	private static MapProperty getUserDefColumnsPropertiesMapDefault() {
		MapProperty map = new MapProperty("UserDefinedColumns");
		
		map.setProperty(new StringProperty("SystemLog1", "","UserDefinedSystemLog1",USER_DEFINED_SYSTEM_LOG_DESC));
		map.setProperty(new StringProperty("SystemLog2", "","UserDefinedSystemLog2",USER_DEFINED_SYSTEM_LOG_DESC));
		map.setProperty(new StringProperty("SystemLog3", "","UserDefinedSystemLog3",USER_DEFINED_SYSTEM_LOG_DESC));
		map.setProperty(new StringProperty("SystemLog4", "","UserDefinedSystemLog4",USER_DEFINED_SYSTEM_LOG_DESC));
		map.setProperty(new StringProperty("SystemLog5", "","UserDefinedSystemLog5",USER_DEFINED_SYSTEM_LOG_DESC));
		map.setProperty(new StringProperty("QueueManager1", "","UserDefinedQueueManager1",USER_DEFINED_QUEUE_MANAGER_DESC));
		map.setProperty(new StringProperty("QueueManager2", "","UserDefinedQueueManager2",USER_DEFINED_QUEUE_MANAGER_DESC));
		map.setProperty(new StringProperty("QueueManager3", "","UserDefinedQueueManager3",USER_DEFINED_QUEUE_MANAGER_DESC));
		map.setProperty(new StringProperty("QueueManager4", "","UserDefinedQueueManager4",USER_DEFINED_QUEUE_MANAGER_DESC));
		map.setProperty(new StringProperty("QueueManager5", "","UserDefinedQueueManager5",USER_DEFINED_QUEUE_MANAGER_DESC));

		return map;
	}

	/**
	 * Gathers the five SNMP settings in a fixed order.
	 */
	private static MapProperty getSNMPPropertiesMapDefault() {
		MapProperty map = new MapProperty("SNMPProperties");
		
		map.setProperty(SNMPActive);
		map.setProperty(SNMPVersion);
		map.setProperty(SNMPHost);
		map.setProperty(SNMPPort);
		map.setProperty(SNMPCommunity);
		
		return map;
	}

	/**
	 * Public, but builds a new map each call; the error-mail settings in one fixed order, ending
	 * with the aggregate settings.
	 */
	public static MapProperty getSMTPPropertiesMapDefault() {
		MapProperty map = new MapProperty("SMTPProperties");

		map.setProperty(SMTPActive);
		map.setProperty(SMTPHost);
		map.setProperty(SMTPPort);
		map.setProperty(SMTPTimeout);
		map.setProperty(OAuthPropertyCheck);
		map.setProperty(OAuthProperty);
		map.setProperty(SMTPAuth);
		map.setProperty(SMTPUser);
		map.setProperty(SMTPPassword);
		map.setProperty(SMTPDebug);
		
		map.setProperty(SMTPFrom);
		map.setProperty(SMTPPROTOCOLSelection);
		map.setProperty(SMTPTLSEnabled);
		
		// custom email settings
		map.setProperty(ProcessErrorEmailAddress);
		map.setProperty(SMTPEmailRootUser);
		map.setProperty(SMTPCustomEmailTitle);
		map.setProperty(SMTPCustomEmailContent);
		
		map.setProperty(SMTP_AGGREGATE_ERROR_MAIL_ACTIVE);
		map.setProperty(SMTP_AGGREGATE_ERROR_COUNT);

		return map;
	}
	
	/**
	 * Monitoring counterpart of the SMTP map in the same order, without the aggregate settings.
	 */
	private static MapProperty getMonitoringSMTPPropertiesMapDefault() {
		MapProperty map = new MapProperty("MonitoringSMTPProperties");

		map.setProperty(MonitoringSMTPActive);
		map.setProperty(MonitoringSMTPHost);
		map.setProperty(MonitoringSMTPPort);
		map.setProperty(MonitoringSMTPTimeout);
		map.setProperty(OAuthSMTPPropertyCheck);
		map.setProperty(OAuthSMTPProperty);
		map.setProperty(MonitoringSMTPAuth);
		map.setProperty(MonitoringSMTPUser);
		map.setProperty(MonitoringSMTPPassword);
		map.setProperty(MonitoringSMTPDebug);
		
		map.setProperty(MonitoringSMTPFrom);
		map.setProperty(MonitoringSMTPPROTOCOLSelection);
		map.setProperty(MonitoringSMTPTLSEnabled);
		
		// custom Monitoring email settings
		map.setProperty(MonitoringSMTPEmailAddress);
		map.setProperty(MonitoringSMTPEmailRootUser);
		map.setProperty(MonitoringCustomEmailTitle);
		map.setProperty(MonitoringCustomEmailContent);
		
		return map;
	}

	/**
	 * Gathers the eight Keycloak-spelled settings of the KeycloakProperties map.
	 */
	private static MapProperty getKeycloakPropertiesMapDefault() {
		MapProperty map = new MapProperty("KeycloakProperties");

		map.setProperty(KeycloakAutoSyncronization);
		map.setProperty(KeycloakHost);
		map.setProperty(KeycloakUpdateInterval);
		map.setProperty(KeycloakRealm);
		map.setProperty(KeycloakLogin);
		map.setProperty(KeycloakPassword);
		map.setProperty(KeycloakClientID);
		map.setProperty(KeycloakClientSecret);
		
		return map;
	}
	
	/**
	 * Gathers the LDAP settings, including the nested attribute map and the referral select.
	 */
	private static MapProperty getLDAPPropertiesMapDefault() {
		MapProperty map = new MapProperty("LDAPProperties");
	
		map.setProperty(LDAPHost);
		map.setProperty(LDAPPort);
		map.setProperty(LDAPEnableEncryption);
		map.setProperty(LDAPSSLConfig);
		map.setProperty(LDAPLogin);
		map.setProperty(LDAPSearchDN);
		map.setProperty(LDAPFilter);
		map.setProperty(LDAPDNAttrib);	
		map.setProperty(LDAPWholeDNAttrib);
		map.setProperty(LDAPNamingContextFactory);
		map.setProperty(LDAPAutoSyncronization);
		map.setProperty(LDAPLoginCaching);
		map.setProperty(LDAPPassword);
		map.setProperty(LDAPUpdateInterval);
		map.setProperty(LDAPUserRole);
		map.setProperty(LDAPUserGroup);
		map.setProperty(LDAPUserDefaultPassword);
		map.setProperty(LDAPGroup);
		map.setProperty(LDAPGroupFilter);
		map.setProperty(LDAPGroupAttribute);
		map.setProperty(LDAPUserAttributes);
		map.setProperty(LDAPReferralHandling);
		return map;
	}
	
	/**
	 * Maps user fields to LDAP attribute names: Email to mail, UserName to uid, FirstName to
	 * givenName, LastName to sn.
	 */
	private static MapProperty getLDAPAttributesMapDefault() {
		MapProperty map = new MapProperty("LDAPAttributes","LDAPAttributes","LDAPAttributesDesc");
	
		
		map.setProperty(new StringProperty("Email", "mail"));
		map.setProperty(new StringProperty("UserName", "uid"));
		map.setProperty(new StringProperty("FirstName", "givenName"));
		map.setProperty(new StringProperty("LastName", "sn"));
		return map;
	}

	/**
	 * Maps user fields to attribute names such as id, email, username, firstName and lastName.
	 */
	private static MapProperty getKeycloakAttributesMapDefault() {
		MapProperty map = new MapProperty("KeycloakAttributes","KeycloakAttributes","KeycloakAttributesDesc");
	
		map.setProperty(new StringProperty("ID", "id"));
		map.setProperty(new StringProperty("Email", "email"));
		map.setProperty(new StringProperty("UserName", "username"));
		map.setProperty(new StringProperty("FirstName", "firstName"));
		map.setProperty(new StringProperty("LastName", "lastName"));
		map.setProperty(new StringProperty("UserType", "UserType"));
		return map;
	}
	
	/**
	 * Watchdog defaults stored as strings only; getWatchDogProperties converts the stored map to
	 * java.util.Properties and setWatchDogProperties replaces it wholesale. The log path keeps its
	 * ${...} placeholder unexpanded here.
	 */
	private static MapProperty getWatchDogPropertiesMapDefault() {
		MapProperty map = new MapProperty("WatchDogProperties");
		
		map.setProperty(new StringProperty("PingTime", "-1"));
		map.setProperty(new StringProperty("Port", "8686"));
		map.setProperty(new StringProperty("DebugLevel", "debug"));
		map.setProperty(new StringProperty("LogFileName", "${ibis.root.directory}/log/watchDog.log"));
		
		return map;
	}
	
	/**
	 * User attribute template of eleven string entries, mostly empty.
	 */
	private static MapProperty getUserAttributesMapDefault() {
		MapProperty map = new MapProperty("UserAttributes");
	
		map.setProperty(new StringProperty("UserId", ""));
		map.setProperty(new StringProperty("Email", ""));
		map.setProperty(new StringProperty("UserName", ""));
		map.setProperty(new StringProperty("Password", ""));
		map.setProperty(new StringProperty("Telefon", "", "Telefone"));
		map.setProperty(new StringProperty("Sms", "", "SMS"));
		map.setProperty(new StringProperty("Fax", ""));
		map.setProperty(new StringProperty("Role", "Business Analyst"));		
		map.setProperty(new StringProperty("ProcessRole", ""));	
		
		map.setProperty(new StringProperty("UserGroup", "admin"));
		map.setProperty(new StringProperty("Comment", ""));
		return map;
	}
	
	/**
	 * Group attribute template of four empty string entries.
	 */
	private static MapProperty getGroupAttributesMapDefault() {
		MapProperty map = new MapProperty("GroupAttributes");
	
		map.setProperty(new StringProperty("UserName", ""));
		map.setProperty(new StringProperty("UserGroup", ""));	
		map.setProperty(new StringProperty("Email", ""));
		map.setProperty(new StringProperty("Comment", ""));
		return map;
	}

	/**
	 * creates a process user LDAP attribute property whose label is its name
	 */
	private static StringProperty createProcessUserLDAPAttr(String propertyName, String defaultValue) {
		// For example ("ProcessUserLDAPAttrMapUserID", "uid") gives a property named
		// ProcessUserLDAPAttrMapUserID with that same third argument, fourth argument
		// ProcessUserLDAPAttrMapUserIDDesc and value uid.
		return new StringProperty(
    		propertyName, 
    		defaultValue,
    		propertyName,
    		propertyName+"Desc");
	}
	
	
	/* ---------------------------------------------------------
	 * Methods for handling server configuration
	 * --------------------------------------------------------- */
	/**
	 * listener fires changes of I_ServerConfigurationHandler
	 *
	 */
	private static class MyConfigurationHandlerPropertyChangeListener implements PropertyChangeListener {

		/**
		 * Called by the current handler for each of its change events and forwards the event
		 * object as is to the facade listeners.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			// Forwarded before the mime check, whatever the event's property name.
			myListeners.firePropertyChange(evt);
			// react on changes of MimetypesFileType
			if (MimeTypesMap.getName().equals(evt.getPropertyName())) {
				// Only a change to the MimetypesFileType property clears the cache; the next
				// getFileTypeMap call rebuilds it from the stored map.
				fileTypeMap = null; // destroy prev object to surely recreate the map on next request
			}
		}
	}

	/**
	 * sets the given property in the repository
	 * 
	 * @param property the property to be saved
     * @throws VelnonexException
     *             if the property could not be saved
	 */
	public static void setProperty(IBISProperty property) throws VelnonexException {
	
		// JSch settings, matched by name ignoring case, are pushed into the library's static
		// configuration before being handed to the handler; if applying them throws, nothing is
		// saved.
		if (property.getName().equalsIgnoreCase("JschConfigurationType")) {
			loadJschConfiguration(property);
		}
		// getHandler throws IllegalStateException before initialize.
		getHandler().setProperty(property);

	}
	
	/**
	 * Applies a stored JSch map to JSch's static configuration entry by entry, using each map key
	 * as the option name; a null value map is skipped.
	 */
	public static void loadJschConfiguration(IBISProperty property) {
		// Unchecked cast; the value is expected to map option names to property objects.
		Map<String, Object> jschMap = (Map<String, Object>) property.getValue();
		if (jschMap != null) {
			for (Map.Entry<String, Object> entry : jschMap.entrySet()) {
				String jschBooleanValue = "";
				// String and integer properties are written as their text form.
				if (entry.getValue() instanceof StringProperty) {
					JSch.setConfig(entry.getKey(), String.valueOf(((StringProperty) entry.getValue()).getStringValue()));
				}
				else if (entry.getValue() instanceof IntegerProperty) {
					JSch.setConfig(entry.getKey(), String.valueOf(((IntegerProperty) entry.getValue()).integerValue()));
				}

				// Booleans are written as "yes" or "no" rather than true or false.
				if (entry.getValue() instanceof BooleanProperty) {
					if (String.valueOf(((BooleanProperty) entry.getValue()).booleanValue()).equals("true")) {
						jschBooleanValue = "yes";
					} else {
						jschBooleanValue = "no";
					}
					JSch.setConfig(entry.getKey(), jschBooleanValue);
				}

				else if (entry.getValue() instanceof StringListProperty) {
					// List values are joined with commas; the loop leaves a trailing comma that
					// the substring removes, e.g. entries a and b give "a,b," and then "a,b".
					List<Object> jschValues = (List<Object>) entry.getValue();
					Iterator<Object> it = jschValues.iterator();
					Object jschValue = "";
					while (it.hasNext()) {
						jschValue = jschValue.toString() + it.next() + ",";
					}
					JSch.setConfig(entry.getKey(), jschValue.toString().substring(0, jschValue.toString().length() - 1));
				}
			}
		}
	}

	public static void reloadServerDetails(IBISProperty property)
			throws VelnonexException {
		// Logs the property name at debug level and leaves the reload to the handler.
		LOGGER.debug("reloadingServer: {}", property.getName());
		getHandler().reloadServerDetails(property);
	}
	
	/**
	 * Returns whatever the handler holds under that name; getPropertyNoCopy treats a null result
	 * as not stored.
	 */
	public static IBISProperty getProperty(String propertyName) {
		return getHandler().getProperty(propertyName);
	}
	
	
	/**
	 * retrieves the property. <br>
	 * sets the property to the given object, if it is not found
	 * 
	 * @param defaultProperty
	 *            the default property if it is not found in the repository
	 * @return the property found in the repository or the given fallback
	 *         argument
	 */
	public static <T extends IBISProperty> T getProperty (T defaultProperty) {
		// Typed lookup left fully to the handler; the setters below take its result, change the
		// value and save it.
		return getHandler().getProperty(defaultProperty);
	}
	
	/**
	 * Each unboxing helper resolves through getPropertyNoCopy, so an unstored property yields the
	 * static default's value.
	 */
	public static boolean getBoolProperty (BooleanProperty defaultProperty) {
		return getPropertyNoCopy(defaultProperty).booleanValue();		
	}
	
	public static long getLongProperty (LongProperty defaultProperty) {
		return getPropertyNoCopy(defaultProperty).longValue();		
	}
	
	public static int getIntProperty (IntegerProperty defaultProperty) {
		return getPropertyNoCopy(defaultProperty).integerValue();		
	}
	
	/**
	 * For a select the selected key is read as an int, e.g. SchedulerThreadsPriority with "5"
	 * selected gives 5.
	 */
	public static int getIntProperty (SelectProperty defaultProperty) {
		return getPropertyNoCopy(defaultProperty).integerValue();		
	}
	
	/**
	 * Any property type works here, since only its string form is taken.
	 */
	public static String getStringProperty (IBISProperty defaultProperty) {
		return getPropertyNoCopy(defaultProperty).getStringValue();		
	}

	/**
	 * returns the configured property with the name of the given default, or
	 * the default itself if none is configured
	 */
	@SuppressWarnings("unchecked")
	private static <T extends IBISProperty> T getPropertyNoCopy (T defaultProperty) {
		
		// Lookup goes by name only and the cast is unchecked, so a stored property of another type
		// under the same name fails with ClassCastException only where the caller uses it as T.
		T configProperty = (T) getProperty(defaultProperty.getName());
		// Falls back to the passed default object itself, so changing the returned object changes
		// the shared static default.
		return configProperty  != null ? configProperty : defaultProperty;
		
	}
	
	/**
	 * returns an XML representation of all configuration attributes
	 * 
	 * @return the complete ServerConfiguration as XML
	 */
	public static String asXML() {
		return getHandler().asXML();
	}
	
	/**
	 * returns the current user id counter
	 * 
	 * @return the user id counter
	 */
	public static long getUserIdCounter() {
		// Reads through getLongProperty, so 10 comes back while no counter is stored.
		return getLongProperty(UserIdCounterDefault);
	}
	
	/**
     * set the current counter
	 * 
	 * @param value the new value for the user id counter
     * @throws Exception
     *             if an unexpected exception is thrown by the handler
	 */
	public static synchronized void setUserIdCounter(long value) throws Exception {
		// Read, set and save run under the class lock, shared with setWorkflowIdCounter and the
		// getFileTypeMap build block, so two calls of these counter setters cannot interleave.
		IBISProperty prop = getProperty(UserIdCounterDefault);
		prop.setValue(Long.valueOf(value));
		setProperty(prop);    
	}

	/**
	 * returns the current workflow id counter
	 * 
	 * @return the workflow id counter
	 */
	public static long getWorkflowIdCounter() {
		// Returns 0 while no counter is stored.
		return getLongProperty(WorkflowIdCounterDefault);
	}
	
	/**
     * set the current counter
	 * 
	 * @param value the new value for the workflow counter
     * @throws Exception
     *             if an unexpected exception is thrown by the handler
	 */
	public static synchronized void setWorkflowIdCounter(long value) throws Exception {
		// Same read-modify-save steps as setUserIdCounter under the same class lock.
		IBISProperty prop = getProperty(WorkflowIdCounterDefault);
		prop.setValue(Long.valueOf(value));
		setProperty(prop); 
	}

	/* ---------------------------------------------------------
	 * serialization constants
	 * --------------------------------------------------------- */
    
	/**
	 * returns the current character encoding used for serialization of (XML)
	 * data
	 */
	public static String getServerEncoding() {
		// Constant UTF-8, not read from configuration.
		return SERVER_ENCODING_DEFAULT;
	}
	
	/**
	 * returns true if tracing is active and messages are written into the
	 * configured trace log files
	 * 
	 */
	public static boolean getTracingIsActive() {
		return getBoolProperty(TracingIsActive);
	}

	public static boolean getRemoveDTDs() {
		return getBoolProperty(RemoveDTDsDefault);
	}

	public static boolean getDisableExplicitGC() {
		// Avoids getHandler's exception during startup and answers true, matching the field's
		// default.
		if (myHandler == null) // no handler yet during early initialization
			return true;
		return getBoolProperty(DisableExplicitGCDefault);
	}

	public static boolean getIsStandaloneServer() {
		return getBoolProperty(IsStandaloneServerDefault);
	}

	public static boolean getInOutMessageLoggingIsActive() {
		return getBoolProperty(InOutMessageLoggingIsActiveDefault);
	}

	public static int getMaxNumberInOutMessages() {
		return getIntProperty(MaxNumberInOutMessagesDefault);
	}

	public static int getMaxNumberTmpMessages() {
		return getIntProperty(MaxNumberTmpMessagesDefault);
	}

	public static int getFreeDiscSpaceInMB() {
		return getIntProperty(FreeDiscSpaceInMBDefault);
	}

	public static boolean getMailMessagingIsActive() {
		// SMTPActive lives inside the SMTPProperties map, so the stored map is fetched first and
		// the flag read from it; with nothing stored the static default map supplies false.
		return getPropertyNoCopy(SMTPPropertiesDefault).get(SMTPActive).booleanValue();
	}

	public static boolean getAggregateMailMessagingIsActive() {
		// Same nested read for the aggregate flag, false by default.
		return getPropertyNoCopy(SMTPPropertiesDefault).get(SMTP_AGGREGATE_ERROR_MAIL_ACTIVE).booleanValue();
	}
	
	public static MapProperty getSMTPProperties() {
		return getPropertyNoCopy(SMTPPropertiesDefault);
	}

	public static boolean getMonitoringMailMessagingIsActive() {
		// Same nested read in the monitoring map, false by default.
		return getPropertyNoCopy(ServerConfiguration.MonitoringSMTPPropertiesDefault).get(ServerConfiguration.MonitoringSMTPActive).booleanValue();
	}
	

	public static String getUserMPServerName() {
		return getStringProperty(UserMPServerNameDefault);
	}
	
	public static int getSchedulerThreadsPriority() {
	    // The priority select's selected key read as an int, 5 by default.
	    return getIntProperty(SchedulerThreadsPriority);
	}

	public static int getGUIThreadsPriority() {
	    return getIntProperty(GUIThreadsPriority);
	}

	public static int getSchedulerThreadsCount() {
	    return getIntProperty(SchedulerThreadsCountDefault);
	}

    public static int getPrivilegedWorkflowThreadsPercentage() {
        return getIntProperty(PrivilegedWorkflowThreadsPercentage);
    }
    public static int getPrivilegedWorkflowThreadsAbsolute() {
        return getIntProperty(PrivilegedWorkflowThreadsAbsolute);
    }

    public static int getGUIThreadsCount() {
	    return getIntProperty(GUIThreadsCountDefault);
	}

	public static String getSupportedTLSVersionInMail() {
		// Returns the property's toString, whose format TLSVersionsProperty defines.
		return getProperty(SupportedTLSVersionInMail).toString();
	}

	
	/**
	 * Not synchronized, unlike the counter setters.
	 */
	public static void setSchedulerThreadsCount(int value) throws Exception {
		IntegerProperty prop = getProperty(SchedulerThreadsCountDefault);
		prop.setValue(Integer.valueOf(value));
		setProperty(prop);
	}
	
	public static void setPrivilegedWorkflowThreadsPercentage(int value) throws Exception {
	    // Accepts 0 to 99 inclusive; 100 is rejected.
	    if (value < 0 || value > 99){
	        throw new IllegalArgumentException("value must be between 0 and 99");
	    }
	    IntegerProperty prop = getProperty(PrivilegedWorkflowThreadsPercentage);
        prop.setValue(Integer.valueOf(value));
        setProperty(prop);
	}
	
	public static void setPrivilegedWorkflowThreadsAbsolute(int value) throws Exception {
	    // The upper bound is the current scheduler thread count fetched through the handler, and
	    // equal values pass: with 10 threads, 10 is accepted and 11 rejected.
	    if (value < 0 || value > getSchedulerThreadsCount()){
	        throw new IllegalArgumentException("value must be less than the number of workflow threads"); 
	    }
        IntegerProperty prop = getProperty(PrivilegedWorkflowThreadsAbsolute);
        prop.setValue(Integer.valueOf(value));
        setProperty(prop); 
    }

	
	public static void setGUIThreadsCount(int value) throws Exception {
		IntegerProperty prop = getProperty(GUIThreadsCountDefault);
		prop.setValue(Integer.valueOf(value));
		setProperty(prop);
	}

	public static int getEDIRuleCacheLimit() {
	    return getIntProperty(EDIRuleCacheLimitDefault);
	}

	public static String getTaskListPortletUrl () {
		return getStringProperty(TaskListPortletUrl);
	}

	/**
	 * Returns the size text, such as "10MB".
	 */
	public static String getWebServiceLogFileSize() {
		return getStringProperty(WebServiceLogFileSizeDefault);
	}

	public static int getWebServiceLogFileBackupIndex() {
	    return getIntProperty(WebServiceLogFileBackupIndexDefault);
	}

	public static String getAuditLogFileSize() {
		return getStringProperty(AuditLogFileSizeDefault);
	}

	public static int getAuditLogFileBackupIndex() {
	    return getIntProperty(AuditLogFileBackupIndexDefault);
	}
	
	public static String getPluginClassPath() {
		return getStringProperty(PluginClassPathDefault);
	}

    
    public static MapProperty getUserDefinedColumnsProperties() {
		return getProperty(UserDefColumnsPropertiesDefault);
	}
    
    public static MapProperty getMonitoringSMTPProperties() {
    	return getProperty(MonitoringSMTPPropertiesDefault);
    }
    
    /**
     * Fetches through the handler's typed getProperty rather than the NoCopy read used by most
     * getters.
     */
    public static MapProperty getLDAPProperties () {
    	return getProperty(LDAPPropertiesDefault);
    }

    
    public static MapProperty getLDAPAttributes () {
	    // Reads the nested LDAPAttributes map from the stored LDAP map and builds a new map of
	    // plain string properties from it.
	    MapProperty mapProperty = (MapProperty)getLDAPProperties().get(LDAPUserAttributes);
		MapProperty map = new MapProperty();
	    for (String propName : mapProperty.getPropertyNames()) {
			// Attribute names listed in IBISUserEntity.noLDAPSyncAttributes are logged as errors
			// and left out instead of failing the whole call.
			if (IBISUserEntity.noLDAPSyncAttributes.contains(propName)) {
				LOGGER.error("There is an user attribute used with LDAP Synchronization,that is not allowed to do so!:\nAttrib: {}\nThe setting is ignored.", propName);
				continue;
			}
            // Each kept entry becomes a new StringProperty with the same name and string value, so
            // the result is detached from the stored map.
            map.setProperty(new StringProperty(propName, mapProperty.get(propName).getStringValue()));
	    }
		return map;
    }

    
    public static boolean isLDAPAutoSynchronizing() {
    	// Reads the flag nested in the LDAP map.
    	return getLDAPProperties().get(LDAPAutoSyncronization).booleanValue();
    }

    
    public static boolean isLDAPLoginCaching() {
    	return getLDAPProperties().get(LDAPLoginCaching).booleanValue();
    }

    
    public static Properties getWatchDogProperties() {
        // Stored watchdog map or the static default, copied into a new Properties object.
        MapProperty mapProperty = getPropertyNoCopy (WatchDogPropertiesDefault);
        Properties props = new Properties();
        Iterator it = mapProperty.getPropertyNames().iterator();
        while (it.hasNext()) {
        	String propName = (String)it.next();
        	// Every value goes in as its string form; PingTime "-1" and Port "8686" come back
        	// unchanged.
        	props.setProperty(propName, mapProperty.get(propName).getStringValue());
        }
        return props;
    }

    public static void setWatchDogProperties(Properties value) throws Exception{
		// Existing entries are cleared first, so keys absent from value are gone once the map is
		// saved.
		MapProperty mapProperty = getProperty(WatchDogPropertiesDefault);
		mapProperty.clear();
		
		Iterator it = value.keySet().iterator();
		while(it.hasNext()) {
			// Keys are cast to String, so a Properties object with a non-string key throws
			// ClassCastException.
			String propName = (String)it.next();
			mapProperty.setProperty(new StringProperty(propName,value.getProperty(propName)));
		}
		// Saved through setProperty, which hands the whole map to the handler.
		setProperty(mapProperty); 	
    }

	public static MapProperty getUserAttributes() {
		return getProperty(UserAttributesDefault);
	}
	
	public static MapProperty getGroupAttributes() {
	    return getProperty(GroupAttributesDefault);
	}

    public static boolean isMaintenanceMode() {
        return getBoolProperty(ServerMaintenanceMode);
    }
    
    public static boolean isVisualizeLinkChanges() {
        return getBoolProperty(VisualizeLinkChanges);
    }
    
    public static int getShrinkTrigger() {
        return getIntProperty(ShrinkTrigger);
    }
    
    public static boolean isBlockDiagramOnCheckout() {
        return getBoolProperty(BlockCheckoutDiagramsAndModules);
    }

    public static boolean isRestrictedPasswordPropertyAccess() {
        return getBoolProperty(RestrictedPasswordPropertyAccess);
    }
    
    /**
     * TRUE: module revision feature is active. <br>
     * FALSE: module revision feature is deactivated.
     */
    public static boolean isRevisionEnabled() {
    	// Revision flag read from the stored Revision map, false by default.
    	return getPropertyNoCopy(RevisionDataMap).get(RevisionActive).booleanValue();
    }
    
    public static boolean isPortalAvailable() {
    	// Resolved with fallbacks to the static default map and select.
    	SelectProperty portalServerTypeProperty = getPortalServerTypeProperty();
    	String portalType = portalServerTypeProperty.getStringValue();
    	
    	// Any value other than "false", in any letter case, counts as a portal: PORTAL_BPC gives
    	// true, the preselected "false" gives false.
    	boolean result = !"false".equalsIgnoreCase(portalType);
    	
    	if(LOGGER.isDebugEnabled()){
        	LOGGER.debug("isPortalAvailable:{}",result);
    	}
    	
    	return result;
	}
	
    public static boolean isProcessUserServerAvailable() {
    	// Looked up by the shared process-user map name; a non-map stored under that name would
    	// fail the cast.
    	MapProperty processUserServerMap = (MapProperty)getProperty(PROCESS_USER_SERVER_PROPERTY_NAME);
    	
    	if(processUserServerMap==null){
    		LOGGER.warn("isProcessUserServerAvailable found processUserServerMap null, going to default");
    		// Falls back to the static default built at class load.
    		processUserServerMap = ProcessUserServerConfigDefault;
    	}
    	
    	boolean result = false;
    	
    	if(processUserServerMap!=null){
    		// The type select is looked up inside the map by its name string.
    		SelectProperty selectProperty = (SelectProperty)processUserServerMap.get(PROCESS_USER_SERVER_TYPE_PROPERTY_NAME);
    		
    		if(selectProperty==null){
    			LOGGER.warn("isProcessUserServerAvailable selectProperty is null, going to default");
    			selectProperty =  ProcessUserServerType;
    		}
    		
    		// result depends only on finding a select object, not on which type it holds.
    		if(selectProperty!=null){
    			result = true;
    		}
    	}
    	
    	if(LOGGER.isDebugEnabled()){
        	LOGGER.debug("isProcessUserServerAvailable:{}",result);
    	}
    	
    	return result;
	}
	
    public static String getPortalServerType() {
    	SelectProperty portalServerTypeProperty = getPortalServerTypeProperty();
    	// Returns the selected key, such as "false" or PORTAL_BPC.
    	String result = portalServerTypeProperty.getStringValue();
    	 
    	if(LOGGER.isDebugEnabled()){
        	LOGGER.debug("getPortalServerType:{}",result);
    	}
    	
    	return result;
	}
	
    private static SelectProperty getPortalServerTypeProperty() {
    	// Stored portal map or PortalServerConfigDefault, then the type select within it or the
    	// static PortalServerType, so this does not return null.
    	MapProperty portalServerMap = (MapProperty)getProperty(PORTAL_SERVER_PROPERTY_NAME);
    	
    	if(portalServerMap==null){
    		portalServerMap = PortalServerConfigDefault;
    	}
    	
		SelectProperty portalServerTypeProperty = (SelectProperty) portalServerMap.get(PORTAL_SERVER_TYPE);
    	
    	if(portalServerTypeProperty==null){
    		portalServerTypeProperty = PortalServerType;
    	}
    	
    	return portalServerTypeProperty;
	}
	
    public static String getProcessUserServerType() {
    	// Same fallback chain as the portal lookup, with a warning logged at each fallback.
    	MapProperty processUserServerMap = (MapProperty)getProperty(PROCESS_USER_SERVER_PROPERTY_NAME);
    	if( processUserServerMap == null){
    		LOGGER.warn("ProcessUserServer found null, going to default!");
    		processUserServerMap = ProcessUserServerConfigDefault;
    	}
    	
    	// The empty string is returned only if no select can be found even after the fallbacks.
    	String result = "";
    	
    	if(processUserServerMap!=null){
    		SelectProperty selectProperty = (SelectProperty)processUserServerMap.get(PROCESS_USER_SERVER_TYPE_PROPERTY_NAME);
    		if(selectProperty==null){
        		LOGGER.warn("ProcessUserServer found null in property, selecting default");
    			selectProperty = ProcessUserServerType;
    		}
    		if(selectProperty!=null){
    			// For example "false" by default, or PROCESS_USER_LDAP when LDAP is selected.
    			result = selectProperty.getStringValue();
    		}
    	}
    	
    	if(LOGGER.isDebugEnabled()){
        	LOGGER.debug("getProcessUserServerType:{}",result);
    	}
    	
    	return result;
	}

    public static String getRevisionEmail() {
    	// Revision email read from the stored Revision map.
    	return getPropertyNoCopy(RevisionDataMap).get(RevisionEmail).getStringValue();
    }
    
    public static boolean getRevisionDepartmentNotifyEnabled() {
    	return getPropertyNoCopy(RevisionDataMap).get(RevisionNotifyRevision).booleanValue();
    }
    
    public static boolean getRevisionNotifySubmitterEnabled() {
    	return getPropertyNoCopy(RevisionDataMap).get(RevisionNotifySubmitter).booleanValue();
    }
    
    public static WorkflowSelectProperty getRevisionWorkflow() {
    	// Uses the handler's typed lookup instead of the NoCopy path, then casts the nested entry.
    	return (WorkflowSelectProperty) getProperty(RevisionDataMap).get(RevisionWorkflow);
    }


	public static String getDefaultLanguage() {
		return getStringProperty(DefaultLanguage);
	}

	public static IBISVersion getServerVersion() {
		// The version text is read from the ServerInformation map and parsed by
		// IBISVersion.valueOf.
		MapProperty serverInfoMap = getPropertyNoCopy(ServerConfiguration.ServerInformationDefault);
		
		IBISProperty prop = serverInfoMap.get(ServerConfiguration.ServerVersionDefault);
		
		return IBISVersion.valueOf(prop.getStringValue());
	}
	
	public static String getServerID() {
		return getStringProperty(ServerIDDefault);
		}

	public static String getServerName() {
		return getStringProperty(ServerNameDefault);
		}

	public static StringListProperty getServerEncodings() {
		return getProperty(ServerEncodings);
		}

	public static String[] getShortServerEncodings() {
        // Built once; later calls reuse the cached array.
        if (ServerConfiguration.serverEncodingsShortList == null) {
	        StringListProperty p = ServerConfiguration.getServerEncodings();
	        
	        List<String> encodings = new ArrayList<String>();
	        // Six encodings are always listed; CP850 and CP437 are added only when the configured
	        // list contains them, ignoring case.
	        encodings.add("UTF-8");
	        encodings.add("US-ASCII");
	        encodings.add("UTF-16BE");
	        encodings.add("UTF-16LE");
	        encodings.add("UTF-16");
	        encodings.add("ISO-8859-1");
	        
	        if (null != p) {
	        	if (p.containsIgnoreCase("CP850")) {
	        		encodings.add("CP850");	
	        	}
	        	if (p.containsIgnoreCase("CP437")) {
	        		encodings.add("CP437");	
	        	}
	        }
	        serverEncodingsShortList = encodings.toArray(new String[encodings.size()]);
        }
        // Sorts the cached array in place on every call, ignoring case; with both optional
        // encodings the order is CP437, CP850, ISO-8859-1, US-ASCII, UTF-16, UTF-16BE, UTF-16LE,
        // UTF-8.
        Arrays.sort(serverEncodingsShortList, String.CASE_INSENSITIVE_ORDER);
        // The cached array itself is returned, so a caller that modifies it changes what later
        // calls return.
        return ServerConfiguration.serverEncodingsShortList;
		}
	
	public static FileTypeMap getFileTypeMap() {
		// Double-checked creation on the volatile field: the unlocked check skips locking once
		// built, and the second check inside the class lock keeps two threads from both building
		// it.
		if (fileTypeMap == null) {
			synchronized (ServerConfiguration.class) {
				if (fileTypeMap ==  null) {
			        fileTypeMap = new MimetypesFileTypeMap();
					// Without a handler the map gets no configured entries and stays cached that
					// way until a MimetypesFileType change clears it.
					if (myHandler != null) {
						MapProperty cMap = getPropertyNoCopy(MimeTypesMap);
				        IBISProperty[] types = cMap.getPropertyArray();
				        StringBuilder buf = new StringBuilder();
						for (IBISProperty type: types) {
							// Only string properties with non-blank values become lines; image/png
							// with "png PNG" yields "image/png png PNG" followed by CRLF.
							if (type instanceof StringProperty && !"".equals(type.getStringValue().trim())) {
								buf.append(type.getName()).append(" ").append(type.getStringValue()).append(MIMEUtils.CRLF);
							}
						}
				        ((MimetypesFileTypeMap) fileTypeMap).addMimeTypes(buf.toString());
					}
				}
			}
		}
		return fileTypeMap; 
	}
	
	public static int getNumberOfPrivilegedSchedulerThreads(){
	    
	    // Only the exact key "AbsoluteValue" selects the absolute count, which is returned without
	    // any cap; any other key uses the percentage.
	    if(ServerConfiguration.getProperty(PrivilegedWorkflowThreadsSelectionType).getStringValue().equals("AbsoluteValue")){
	        return getPrivilegedWorkflowThreadsAbsolute();
	    }
	    int percentageOfPrivilegedSchedulerThreads = getPrivilegedWorkflowThreadsPercentage(); 
	            
	    // Both inputs are read from configuration at call time, so the result follows the current
	    // thread count.
	    int threadsCount = getSchedulerThreadsCount();
	
	    return getNumberOfPrivilegedSchedulerThreads(percentageOfPrivilegedSchedulerThreads, threadsCount);
	}
	
	/**
	 * Package-private arithmetic that depends only on its two arguments.
	 */
	static int getNumberOfPrivilegedSchedulerThreads(int percentage, int maxThreadsCount) {
	    // Zero or negative percentages give no privileged threads.
	    if (percentage <= 0) {
	        return 0;
	    }
	    // ceil makes sure that there is at least one privileged thread,
	    // if the percentage is > 0.
	    int numThreads = (int) Math.ceil((maxThreadsCount  * percentage)/100.0f);
	    // make sure, that we have at least one worker thread
	    // otherwise, all workflows will be privileged an blocked!
	    if (numThreads >= maxThreadsCount) {
	        // At 99 percent of 10 threads, 9.9 rounds up to 10, which reaches the thread count and
	        // is cut back to 9.
	        return maxThreadsCount - 1;
	    }
	    
	    // At 25 percent of 10 threads, 250 / 100.0 = 2.5 rounds up to 3; at 5 percent, 0.5 rounds
	    // up to 1.
	    return numThreads;
	}

	/**
	 * @return midnight at the start of the next day
	 */
	public static Date getDefaultTriggerTime() {
		// Calendar for the current instant in the default time zone.
		Calendar cal = Calendar.getInstance();
		// Keeps today's date with the time set to 00:00:00.
		cal.set(
			cal.get(Calendar.YEAR),
			cal.get(Calendar.MONTH),
			cal.get(Calendar.DAY_OF_MONTH),
			0,
			0,
			0
		);
		// Adding one day of year rolls over month and year ends, so December 31 becomes January 1
		// of the next year.
		cal.add(Calendar.DAY_OF_YEAR, 1);
		
		return cal.getTime();
	}

	public static IBISProperty filterPropertiesOfSelectedPortal(IBISProperty prop){
		
		// Works on a copy, leaving the caller's property untouched; the copy's value is treated as
		// a map of entries.
		IBISProperty newPropertyToSave = prop.copy();
		Map<IBISProperty, Object> allProperties = (Map<IBISProperty, Object>) newPropertyToSave.getValue();
		MapProperty map = null;
		// The BPC choice, tested by display value, keeps the BPC template's names; anything else
		// keeps only the type select.
		if(((IBISProperty) allProperties.get(PORTAL_SERVER_TYPE)).getDisplayValue().equals(PORTAL_BPC)){
			map = ServerConfiguration.getPortalServerConfigBPC();
		}
		else{
			map = ServerConfiguration.getPortalServerConfigForNoPortalServer();
		}
		// Removal goes through the iterator, which allows dropping entries during iteration
		// without ConcurrentModificationException.
		Iterator<Map.Entry<IBISProperty, Object>> eachProp = allProperties.entrySet().iterator();
		if (map != null) {
			while (eachProp.hasNext()) {
				Map.Entry<IBISProperty, Object> property = eachProp.next();
				// Entries are matched by the name of the property stored as the value, not by the
				// key.
				if (!map.containsProperty(((IBISProperty) property.getValue()).getName()))
					eachProp.remove();
			}
		}
		return newPropertyToSave ;
	}
	
	public static IBISProperty filterPropertiesOfSelectedProcessUser(IBISProperty prop){
		
		// Same copy-and-filter steps as the portal filter, with four templates to choose from.
		IBISProperty newPropertyToSave = prop.copy();
		Map<IBISProperty, Object> allProperties = (Map<IBISProperty, Object>) newPropertyToSave.getValue();
		MapProperty map = null;
		// The type's display value is compared to PROCESS_USER_BPC, then the Keycloak key, then
		// the LDAP key; anything else picks the template holding only the type select.
		if(((IBISProperty) allProperties.get(PROCESS_USER_SERVER_TYPE_PROPERTY_NAME)).getDisplayValue().equals(PROCESS_USER_BPC)){
			map = ServerConfiguration.getProcessUserServerConfigBPC();
		}
		else if(((IBISProperty) allProperties.get(PROCESS_USER_SERVER_TYPE_PROPERTY_NAME)).getDisplayValue().equals(PROCESS_USER_KEYCLOAK)){
			map = getProcessUserServerConfigKeycloak();
		}
		else if(((IBISProperty) allProperties.get(PROCESS_USER_SERVER_TYPE_PROPERTY_NAME)).getDisplayValue().equals(PROCESS_USER_LDAP)){
			map = getProcessUserServerConfigLDAP();
		}
		else{
			map = ServerConfiguration.getProcessUserServerVelnonex();
		}
		Iterator<Map.Entry<IBISProperty, Object>> eachProp = allProperties.entrySet().iterator();
		if (map != null) {
			while (eachProp.hasNext()) {
				Map.Entry<IBISProperty, Object> property = eachProp.next();
				// Unlike the portal filter, an empty template removes nothing.
				if (!map.isEmpty() && !map.containsProperty(((IBISProperty) property.getValue()).getName()))
					eachProp.remove();
			}
		}
		return newPropertyToSave ;
	}
	
	/**
	 * def sets the preselected key; keys are the hour counts 1 to 48 plus "Never".
	 */
	private static SelectPropertyModel getExpirationTime(String def) {
		SelectPropertyModel model = new SelectPropertyModel();
		
		model.setSelectedItem(def);
		model.addItem("1", "1h");
		model.addItem("2", "2h");
		model.addItem("3", "3h");
		model.addItem("6", "6h");
		model.addItem("9", "9h");
		model.addItem("12", "12h"); 
		model.addItem("24", "24h");
		model.addItem("48", "48h");
		model.addItem("Never", "Never (default)");
		
		return model;
	}
}
