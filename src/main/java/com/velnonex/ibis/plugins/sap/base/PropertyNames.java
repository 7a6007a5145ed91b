package com.velnonex.ibis.plugins.sap.base;

/**
 * Fields of an interface are implicitly public, static and final, so the mixed modifiers below all
 * mean the same. Changing a string value changes the key that gets looked up.
 */
public interface PropertyNames {
	
    /**
     * This name and IDOC_PLUGIN_NAME hold the same string, so the two cannot be told apart by
     * value.
     */
    static final String PLUGIN_NAME = "SAP Connector";
    
    static final String IDOC_PLUGIN_NAME = "SAP Connector";
    
    /** the SAP router string for connection to the SAP trough SAP router */
	public static final String PROP_SAP_ROUTER = "SAPRouter";
    /** 
     * The kind of template which was used for creation 
     */
	public static final String PROP_KIND_OF_TEMPLATE = "KindOfTemplate";
    /** 
     * The host name 
     */
    public static final String PROP_HOST_NAME = "HostName";
    /** 
     * The system number 
     */
    public static final String PROP_SYSTEM_NUMBER = "SystemNumber";
    /** 
     * The client number 
     */
    public static final String PROP_CLIENT_NUMBER = "ClientNumber";
    /** 
     * The accessing user 
     */
    public static final String PROP_USER = "User";
    /** 
     * The password
     */
    public static final String PROP_PASSWORD = "Password";
    /** 
     * The language 
     */
    public static final String PROP_LANGUAGE = "Language";
    /** 
     * Settings for SNC (active, name of the communication partner and 
     * of the NI SAP system itself, the path to the sapcrypt library and
     * the quality of protection. 
     */
    public static final String PROP_SNC_ACTIVE = "SNC_Active";
    
    /**
     * These belong to the SNC group described above PROP_SNC_ACTIVE.
     */
    public static final String PROP_SNC_NAME = "SNC_Name";
    public static final String PROP_SNC_PARTNER_NAME = "SNC_Partner_Name";
    public static final String PROP_SNC_SECURITY_LEVEL = "SNC_Security_Level";
    public static final String PROP_SNC_LIBRARY_PATH = "SNC_Library_Path";
    public static final String PROP_SNC_X509 = "SNC_X509_Certificate";
    
    /** Whether the JCoCLient is associated with a transaction or not */
    public static final String PROP_USE_TRANSACTION = "UseTransaction";
    /** Settings for the registration of the program at the gateway of the SAP system (SAP Router) */
    public static final String PROP_GATEWAY_HOST_NAME = "GatewayHostName";
    /**
     * Gateway service number and program id belong to the gateway registration settings described
     * above.
     */
    public static final String PROP_GATEWAY_SERVICE_NUMBER = "GatewayServiceNumber";
    public static final String PROP_PROGRAM_ID = "ProgramId";
    /**
     * RequestProcessor and ResponseProcessor receive the encoding as a parameter. They fall back
     * to UTF-8 when it is not set.
     */
    public static final String PROP_ENCODING = "Encoding";
    /** The method used in the processing of the requests on the bus side */
    public static final String PROP_LISTENER_PROCESSING = "ListenerProcessing";
    /** The connection mode: Bapi/Rfc or IDoc */
    public static final String PROP_CONNECTION_MODE = "ConnectionMode";
	/**
	 * These are the two values of PROP_CONNECTION_MODE. Since they are compared as strings, the
	 * slash in "Bapi/Rfc" is part of the value.
	 */
	public static final String PROP_CONNECTION_MODE_IDOC_VALUE = "IDoc";
	public static final String PROP_CONNECTION_MODE_RFC_VALUE = "Bapi/Rfc";
	/** In an IDoc connection mode, to indicate which IDoc will be multiply sent, if more IDocs are encoded in the xml input */
	public static final String PROP_MULTI_IDOC = "MultiIDocRoot";
	/** To indicate whether the output should be returned with errors. */
	public static final String PROP_ERROR_TO_OUTPUT = "ErrorToOutput";

    /**
     * The pool keys carry a dotted "SAP.ConnectionPool." prefix, unlike the plain keys above.
     */
    public static final String PROP_CONNECTION_POOL_USE = "SAP.ConnectionPool.Use";
    /** Defines the size of the connection pool, i.e. the maximum number of connections it allows to be connected at the same time. */
    public static final String PROP_CONNECTION_POOL_MAX_NUMBER_OF_CONNECTIONS = "SAP.ConnectionPool.MaxNumberOfConnections";
    /** 
     * Denotes the maximum time to wait for a connection to become available
     * if the number of concurrent connections exceeds the supplied maximum.
     */
    public static final String PROP_CONNECTION_POOL_MAX_WAIT_TIME_FOR_CONNECTION = "SAP.ConnectionPool.MaxWaitTimeForConnection";
    /** 
     * Time after which an idle connection will be closed. 
     */
    public static final String PROP_CONNECTION_POOL_CONNECTION_TIMEOUT = "SAP.ConnectionPool.ConnectionTimeout";
    
    /**
     * This key is written in camel case, unlike the capitalised keys around it.
     */
    public static final String PROP_SKIP_EMPTY_TAGS = "skipEmptyXmlTags";
    
    /** internal property for refreshing the repository */
    public static final String INTERNAL_PROP_REFRESH_REPOSITORY = "refreshRepository";
    /**
     * Is the SNC Single Sign On switched on or off.
     * SNC (Secure Network Communications) is the part of the SAP NetWeaver systems that use the General Security
     * Supports Application Programming Interface (GSS-API; RFC 2078) to support different encryption mechanisms.
     * SNC Single Sign On signifies the ability of the SAP NetWeaver system to identify an associated front-end user
     * based on the certificates (digital signatures), so that no further password prompt will be shown.
     */
    public static final String PROP_SNC_SSO_ENABLED = "SNC_SSO_ENABLED";
    /** Default value of the SNC Single Sign On setting. */
    public static final int DEFAULT_SNC_SSO_VALUE = 1;

	/** The logon mode to the target system: direct or group logon. */
	public final static String PROP_LOGON_MODE = "LogonMode";
	/** Normal logon uses the application server. */
	public final static String PROP_LOGON_MODE_DIRECT_VALUE = "DIRECT_LOGON";
	/** Logon uses the group parameters to get a suitable application server in the group. */
	public final static String PROP_LOGON_MODE_GROUP_VALUE = "GROUP_LOGON";
	

    /** Used in the GROUP_LOGON_MODE. */
	public final static String PROP_MESSAGE_SERVER_HOST_NAME = "MessageServerHostName";
    /** Used in the GROUP_LOGON_MODE. */
	public final static String PROP_MESSAGE_SERVER_SYSTEM_NUMBER = "MessageServerSystemNumber";
    /** Used in the GROUP_LOGON_MODE. */
	public final static String PROP_GROUP_NAME = "GroupName";

    /** Used in the GROUP_LOGON_MODE. */
	public final static String PROP_SYSTEM_ID = "SystemID"; 
	

    /** Indicates whether the cache is activated which is used for the retrieval of the bapi module metadata. */ 
	public static final String MODULE_METADATA_CACHE = "ModuleLevelMetadataCacheSwitch";
    
	
}
