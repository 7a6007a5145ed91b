/*
 * Shared constants for the FTP connector: the three protocol names and their default ports, the
 * string keys under which connection, SSL/TLS, SSH, permission and proxy options are stored, and
 * the default value paired with many of those keys. FtpURLParser uses the protocol names and
 * default ports to check a URL scheme and fill in a missing port. Interface fields are implicitly
 * public, static and final, so fields written without those modifiers behave the same as the
 * others.
 */
package com.velnonex.ibis.plugins.ftp;

import java.util.Locale;

public interface FTPStatics {
	
	public static final String PROTOCOL_FTP = "FTP";
	public static final String PROTOCOL_FTPS = "FTPS";
	public static final String PROTOCOL_SFTP = "SFTP";
	
	/**
	 * Standard ports: 21 for FTP and 22 for SSH-based SFTP; FtpURLParser also uses 21 for FTPS
	 * when implicit SSL is not requested.
	 */
	public static final int DEFAULT_PORT_FTP	= 21;
	public static final int DEFAULT_PORT_SFTP	= 22;
	/**
	 * Port 990 is chosen only when the scheme is FTPS, implicit SSL is requested and the URL has
	 * no port.
	 */
	public static final int DEFAULT_PORT_FTPS_IMPL = 990;
	
	public static final String OPTION_SERVER = "ServerName";
	public static final String OPTION_MODE = "ConnectMode";
	public static final String OPTION_LOCALE = "Locale";
	/**
	 * Evaluates to "en", the string form of Locale.ENGLISH.
	 */
	public static final String DEFAULT_LOCALE = Locale.ENGLISH.toString();
	public static final String OPTION_ENCODING = "ControlEncoding";  
	
	public static final String FTP_NETWORK_SPEED = "ftp.speed";
	public static final String FTP_NETWORK_ENABLE_SPEED = "ftp.speed.enable";
	
	/**
	 * ISO-8859-1 maps every byte to exactly one character, so any byte sequence decodes without
	 * error.
	 */
	public final static String DEFAULT_ENCODING = "ISO-8859-1";
	
	/** SSL protocol used */
	public static final String SSL_PROTOCOL_SSL = "SSL";  
	public static final String SSL_PROTOCOL_TLS = "TLS";  
	public static final String SSL_PROTOCOL_TLS_C = "TLS_C";
	/**
	 * Lists the three SSL protocol names in the order SSL, TLS, TLS_C; DEFAULT_SSL_PROTOCOL is the
	 * first entry.
	 */
	public static final String[] SSL_PROTOCOLS = new String[] { SSL_PROTOCOL_SSL, SSL_PROTOCOL_TLS, SSL_PROTOCOL_TLS_C};
	 
	/** options */
	public static final String CONNECTION_TYPE_PRIVATE = "PDC";
	public static final String CONNECTION_TYPE_CLEAR = "CDC";
	
	public static final String OPTION_SSL_PROTOCOL = "SSLProtocol";
	public static final String OPTION_TLS_VERSION_MAX = "MaxTLSVersion";
	public static final String OPTION_TLS_VERSION_MIN = "MinTLSVersion";
	public static final String AUTOSUBSTITUTION = "IsAutoSubstitution";
	
	public static final String DEFAULT_SSL_PROTOCOL = SSL_PROTOCOL_SSL;
	/**
	 * Names in the form Java's SSL/TLS implementation uses; by default the allowed range runs from
	 * TLSv1.1 up to TLSv1.2.
	 */
	public static final String DEFAULT_MAX_TLS_VERSION = "TLSv1.2";
	public static final String DEFAULT_MIN_TLS_VERSION = "TLSv1.1";
	public static final String OPTION_CONNECTION_TYPE = "ConnectionType";
	public static final String OPTION_SSL_OLD_VERSION = "SSLOldVersion";
	/**
	 * The default connection type is the CDC constant, not PDC.
	 */
	public static final String DEFAULT_CONNECTION_TYPE = CONNECTION_TYPE_CLEAR;
	public static final String OPTION_SSL_MODE_IMPLICIT = "SSLModeImplicit";
	public static final String OPTION_SSL_SEND_PBSZ = "SendPBSZForImplicitFTPS";
	public static final String OPTION_SSL_TRUSTSTORE = "SSLTrustStore";
	public static final String OPTION_SSL_KEYSTORE = "SSLKeyStore";
	public static final String OPTION_SSL_KEYSTORE_PASS = "SSLKeyStorePass";
	
	public static final String OPTION_SSH_KNOWN_HOSTS_FILE = "SSHKnownHostsFile";
	public static final String OPTION_SSH_AUTH_CLIENT = "SSHAuthClient";
	public static final String OPTION_SSH_KNOWN_HOSTS = "SSHKnownHosts";
	public static final String OPTION_SSH_PRIVATE_KEY = "SSHPrivateKey";
	public static final String OPTION_SSH_PRIVATE_KEY_PASSWORD = "SSHPrivateKeyPassword";
	public static final String OPTION_SSH_DISABLE_SHA1 = "SSHDisableSHA1";
	public static final String OPTION_DNSSEC = "EnableDnssec";
	public static final String OPTION_ENABLE_SSH_LOGGER = "EnableSSHLogger";
	public static final String OPTION_SSH_UMASK = "SSHumask";
	
	public static final String OPTION_DISABLE_CONTROL_SSL_CLOSURE = "DisableControlSSLClosure";
	public static final String OPTION_DISABLE_DATA_SSL_CLOSURE = "DisableDataSSLClosure";
	public static final String OPTION_DISABLE_SSL_CLOSURE = "DisableSSLClosure";
	public static final String OPTION_DISABLE_CONTROL_WAIT_ON_CLOSE = "DisableControlWaitOnClose";
	public static final String OPTION_DISABLE_DATA_WAIT_ON_CLOSE = "DisableDataWaitOnClose";
	public static final String OPTION_DISABLE_WAIT_ON_CLOSE = "DisableWaitOnClose";
	public static final String OPTION_ALLOW_BASIC_CONSTRAINTS_IN_NON_CA = "AllowBasicConstraintsInNonCA";
	
	/** other */
	public static final String OPTION_DIRECTORY_NAME = "DirectoryName";
	
	public static final String OPTION_MODE_TEST = "TestMode";
	
	/** options for the permissions group */
	
	/** the falg create Tmp */
	final String CREATE_TMP = "CreateTmp";
	/** the flag default CreateTmp */
	final boolean DEFAULT_CREATE_TMP = false;
	
	/**
	 * Each permission key is followed by its default flag; together the nine defaults give read to
	 * owner, group and others, and write only to the owner, which is the mode rw-r--r--.
	 */
	public static final String PERMISSION_OWNER_READ = "OwnerRead";
	public static final boolean DEFAULT_PERMISSION_OWNER_READ = true;
	public static final String PERMISSION_OWNER_WRITE = "OwnerWrite";
	public static final boolean DEFAULT_PERMISSION_OWNER_WRITE = true;
	public static final String PERMISSION_OWNER_EXECUTE = "OwnerExecute";
	public static final boolean DEFAULT_PERMISSION_OWNER_EXECUTE = false;
	public static final String PERMISSION_GROUP_READ = "GroupRead";
	public static final boolean DEFAULT_PERMISSION_GROUP_READ = true;
	public static final String PERMISSION_GROUP_WRITE = "GroupWrite";
	public static final boolean DEFAULT_PERMISSION_GROUP_WRITE = false;
	public static final String PERMISSION_GROUP_EXECUTE = "GroupExecute";
	public static final boolean DEFAULT_PERMISSION_GROUP_EXECUTE = false;
	public static final String PERMISSION_OTHERS_READ = "OthersRead";
	public static final boolean DEFAULT_PERMISSION_OTHERS_READ = true;
	public static final String PERMISSION_OTHERS_WRITE = "OthersWrite";
	public static final boolean DEFAULT_PERMISSION_OTHERS_WRITE = false;
	public static final String PERMISSION_OTHERS_EXECUTE = "OthersExecute";
	public static final boolean DEFAULT_PERMISSION_OTHERS_EXECUTE = false;
	public static final String PERMISSION_FILE_PERMISSION = "FilePermission";
	public static final boolean DEFAULT_PERMISSION_FILE_PERMISSION = false;
	/**
	 * Octal "644" is the same mode as the nine default flags above: 6 means read plus write for
	 * the owner, each 4 means read only for group and for others.
	 */
	public static final String PERMISSION_VALUE = "PermissionValue";
	public static final String DEFAULT_PERMISSION_VALUE = "644";
	// Default Proxy Settings
	public static final String ENABLE_PROXY_SETTINGS = "EnableProxySettings";
	/**
	 * Proxy use and proxy authentication are both off by default.
	 */
	public static final boolean DEFAULT_ENABLE_PROXY_SETTINGS = false;
	public static final String PROXY_AUTHENTICATION_REQUIRED = "ProxyAuthenticationRequired";
	public static final boolean DEFAULT_PROXY_AUTHENTICATION_REQUIRED = false;
	public static final String PROXY_SERVERNAME_VALUE = "ProxyServerNameValue";
	public static final String DEFAULT_PROXY_SERVERNAME_VALUE = "";
	public static final String PROXY_LOGIN_VALUE = "ProxyLoginValue";
	public static final String DEFAULT_PROXY_LOGIN_VALUE = "";
	public static final String PROXY_P_VALUE = "ProxyPValue";
	public static final String DEFAULT_PROXY_P_VALUE = "";
	public static final String PROXY_PORT = "ftpproxyPort";
	public static final int DEFAULT_PROXY_PORT = 8080;
	
	/**
	 * Option keys only; SFTPGuavaCacheUtil receives its pool size as a constructor argument.
	 */
	public static final String REUSE_SFTP_SESSIONS = "ReuseSFTPSession";
	public static final String REUSE_POOL_SIZE = "PoolSize";
	
	public static final String OPTION_ENABLE_MODULE_JSCH = "EnableModuleJsch";
	
}
