/*
 * Reads SAP client logon, connection pool, SNC, gateway, program id and logon mode values once
 * from an IBISPropertyHandler in the constructor and hands them out through getters, which
 * ConnectionDestinationDataProvider reads when it builds JCo client properties. It also builds two
 * lowercase identity strings, one for client destinations and one for server registrations. Both
 * strings share getConnectionParams, which takes message server fields for group logon and host
 * plus system number otherwise, and uses the MD5 form of the password instead of the plain text.
 * After construction, setters can change only the language and pool usage.
 */
package com.velnonex.ibis.plugins.sap.base;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.xsltext.Misc;

/**
 * Class representing all possible settings when creating connection to SAP system.
 *
 */
public class ConnectionSettings {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ConnectionSettings.class);
	
	//Default values for Connection pooling
	public static final int DEFAULT_MAX_WAIT_TIME = 30000; //(30 seconds);
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000. DEFAULT_MAX_WAIT_TIME above is in the
	 * same unit: 30000 is 30 seconds.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 10 * 60 * 1000; //(10) minutes
	
	/**
	 * These values are compared with equals, so they are case sensitive. An unset LogonMode
	 * property is reported as DIRECT_LOGON by getLogonMode.
	 */
	public static final String DIRECT_LOGON = "DIRECT_LOGON"; 
	public static final String GROUP_LOGON = "GROUP_LOGON";
	
	private  final String clientNumber;
	private final String user;
	private final String password;
	private String language;
	private final String hostName;
	private final String sapRouter;
	private final String systemNumber;
	/**
	 * Not final, because useConnectionPool can switch pooling on or off after construction.
	 */
	private boolean usePool;
	private final int maxNumberOfConnections;
	private final long maxWaitTimeForConnection; 
	private final long connectionTimeout; 
	
	private boolean sncActive = false;
	private final String sncName;
	private final String sncPartnerName;
	private final String sncLibraryPath;
	private final String sncCertificate;
	private final int sncSecurityLevel;
	private final int enableSNCSSO;
	
	
	//optional configurations
	private String gatewayHostName = "";
	/**
	 * Holds the GatewayServiceNumber property. Like gatewayHostName and programID, it is used only
	 * to extend the server name.
	 */
	private String gatewaySeviceName = "";
	private String programID = "";
	
	//Logon mode
	private final String logonMode;
	private final String messageServerHostName;
	private final String messageServerSystemNumber;
	private final String groupName;
	private String systemID = "";
	
		
	/**
	 * Reads every setting once. When a key is absent, the defaults are: pooling off, 10
	 * connections, 30000 ms wait, 600000 ms timeout, SNC inactive, security level 3 and SSO flag
	 * 1. The empty-string field initializers for gateway, program id and system id are overwritten
	 * here by the property value or by its "" default.
	 */
	public ConnectionSettings(IBISPropertyHandler propertyHandler) {
		this.clientNumber = propertyHandler.getProperty("ClientNumber");
		this.user = propertyHandler.getProperty("User");
		this.password = propertyHandler.getProperty("Password");
		this.language = propertyHandler.getProperty("Language");
		this.hostName = propertyHandler.getProperty("HostName");
		this.systemNumber = propertyHandler.getProperty("SystemNumber");
		// Defaults to "", so the StringUtil.isSet checks in both name builders leave out the
		// router part.
		this.sapRouter = propertyHandler.getProperty("SAPRouter", "");
		
		// optional configurations
		this.gatewayHostName = propertyHandler.getProperty("GatewayHostName", "");
		this.gatewaySeviceName = propertyHandler.getProperty("GatewayServiceNumber", "");
		this.programID = propertyHandler.getProperty("ProgramId", "");
		
		//Connection pool settings
		this.usePool = propertyHandler.getBoolProperty("SAP.ConnectionPool.Use", false);
		this.maxNumberOfConnections = propertyHandler.getIntProperty("SAP.ConnectionPool.MaxNumberOfConnections", 10);
		this.maxWaitTimeForConnection = propertyHandler.getLongProperty("SAP.ConnectionPool.MaxWaitTimeForConnection", ConnectionSettings.DEFAULT_MAX_WAIT_TIME);
		this.connectionTimeout = propertyHandler.getLongProperty("SAP.ConnectionPool.ConnectionTimeout", ConnectionSettings.DEFAULT_CONNECTION_TIMEOUT);
		
		//SNC settings
		this.sncActive = propertyHandler.getBoolProperty("SNC_Active", false);
		this.sncName = propertyHandler.getProperty("SNC_Name");
		this.sncPartnerName = propertyHandler.getProperty("SNC_Partner_Name");
		this.sncLibraryPath = propertyHandler.getProperty("SNC_Library_Path");
		this.sncSecurityLevel = propertyHandler.getIntProperty("SNC_Security_Level", 3);
		this.sncCertificate = propertyHandler.getProperty("SNC_X509_Certificate");
		// Kept as an int. The destination provider writes it as jco.client.snc_sso through
		// String.valueOf, so the default gives "1".
		this.enableSNCSSO = propertyHandler.getIntProperty("SNC_SSO_ENABLED", 1);
		
		//Logon mode and server mode
		this.logonMode = propertyHandler.getProperty("LogonMode");
		// Defaults to "". Unlike the other group logon fields, it therefore shows as an empty
		// segment, not "null", in the group logon name.
		this.systemID = propertyHandler.getProperty("SystemID", "");
		this.messageServerHostName = propertyHandler.getProperty("MessageServerHostName");
		this.messageServerSystemNumber = propertyHandler.getProperty("MessageServerSystemNumber");
		this.groupName = propertyHandler.getProperty("GroupName");
	}//end constructor
	

	/**
	 * 
	 * @return clientNumber
	 */
	public String getClientNumber() {
		return clientNumber;
	}

	/**
	 * 
	 * @return user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * 
	 * @return password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * 
	 * @return language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Sets language
	 * @param language
	 */
	public void setLanguage(String language) {
		// The language is part of both identity strings, so a name computed before this call
		// differs from one computed after it.
		this.language = language;
	}

	/**
	 * 
	 * @return hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * 
	 * @return SAPRouter
	 */
	public String getSAPRouter() {
		return sapRouter;
	}

	/**
	 * 
	 * @return systemNumber
	 */
	public String getSystemNumber() {
		return systemNumber;
	}

	/**
	 * 
	 * @return if used connection pool
	 */
	public boolean isUseConnectionPool() {
		return usePool;
	}
	
	/**
	 * 
	 * @param value set usePool value
	 */
	public void useConnectionPool(boolean value) {
		// Pool settings are not part of getConnectionParams. Two settings that differ only in
		// pooling therefore produce the same destination name.
		this.usePool = value;
	}
	
	
	/**
	 * 
	 * @return maxNumberOfConnections
	 */
	public int getMaxNumberOfConnections() {
		return maxNumberOfConnections;
	}


	/**
	 * 
	 * @return maxWaitTimeForConnection
	 */
	public long getMaxWaitTimeForConnection() {
		return maxWaitTimeForConnection;
	}


	/**
	 * 
	 * @return connectionTimeout
	 */
	public long getConnectionTimeout() {
		return connectionTimeout;
	}


	/** 
	 * @return connectionDestinationName 
	*/
	public String getConnectionDestinationName() {
		// Example for direct logon with client "100", user "USR", language "EN", host "Host1",
		// system number "00" and no router: the result is "destination{100@usr@<md5 of
		// password>@en@host1@00}", with the whole string lowercased.
		String destinationName = "Destination{";
		
		destinationName = getConnectionParams(destinationName);
		
		if (StringUtil.isSet(this.sapRouter)) {
			destinationName += "@" + this.sapRouter; 
		} // fi

		destinationName += "}";	
		
		// Lowercasing means values that differ only in letter case produce the same name.
		destinationName = destinationName.toLowerCase();		
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("getConnectionDestinationName() destination: " + destinationName);
		}//fi
		
		return destinationName;		
	}//end getConnectionDestinationName
	
	
	public String getConnectionServerName() {
		String serverName = "Server{";

		serverName = getConnectionParams(serverName);

		if (StringUtil.isSet(this.sapRouter)) {
			serverName+= "@" + this.sapRouter; 
		} // fi
		
		if (StringUtil.isSet(this.gatewayHostName)) {
			serverName += "@" + this.gatewayHostName;
		}

		if (StringUtil.isSet(this.gatewaySeviceName)) {
			serverName += "@" + this.gatewaySeviceName;
		}
		
		if (StringUtil.isSet(this.programID)) {
			serverName += "@" + this.programID;
		}

		serverName += "}";		
		serverName = serverName.toLowerCase();
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("getConnectionServerName() server: " + serverName);
		}//fi
		
		return serverName;		
	}//end getConnectionServerName
	
	/**
	 * Appends "@"-separated logon fields to the prefix it receives and returns the longer string;
	 * the caller adds the closing brace.
	 */
	private String getConnectionParams(String connectionDetails) {
		// This connection details string is used as an ID of the cached logon connection (for each destination).
		// We do not want the password to be visible in plain format
		// Thus, we encode it using MD5 hashing

		if (StringUtil.isSet(this.logonMode) && this.logonMode.equals(GROUP_LOGON)){
			// Group logon uses the message server host, message server system number, group name
			// and system id instead of host and system number. Any of the first three that is null
			// appears as the text "null", as Java string concatenation produces.
			connectionDetails += clientNumber + "@" + user + "@" + Misc.encodeMD5(password) + "@" + language
					+ "@" + messageServerHostName  + "@" + messageServerSystemNumber + "@" + groupName + "@" + systemID;
		}
		else {
			// Reached for a null, empty, DIRECT_LOGON or any other value. For null this matches
			// the DIRECT_LOGON fallback in getLogonMode.
			connectionDetails += clientNumber + "@" + user + "@" + Misc.encodeMD5(password) + "@" + language
				+ "@" + hostName  + "@" + systemNumber;
		}
		return connectionDetails;
	
	}//end getConnectionParams

	
	/**
	 * 
	 * @return sncActive
	 */
	public boolean isSNCActive() {
		return sncActive;
	}//end isSNCActive
	
	
	/**
	 * 
	 * @return SNCName 
	 */
	public String getSNCName() {
		return sncName;
	}

	/**
	 * 
	 * @return SNCPartnerName 
	 */
	public String getSNCPartnerName() {
		return sncPartnerName;
	}
	
	/**
	 * 
	 * @return SNCLibPath 
	 */
	public String getSNCLibPath(){
		return sncLibraryPath;
	}//end getSNCLibPath
	
	
	/**
	 * 
	 * @return X509Certificate
	 */
	public String getSNCX509Certificate(){
		return sncCertificate;
	}//end getSNCX509Certificate
		
	/**
	 * 
	 * @return int sncSecurityLevel
	 */
	public int getSNCSecurityLevel() {
		return sncSecurityLevel;
	}//end getSNCSecurityLevel
	

	/**
	 * 
	 * @return logon mode
	 */
	public String getLogonMode() {
		// Only null falls back to DIRECT_LOGON. An empty or unrecognized value is returned as it
		// is.
		return logonMode != null ? logonMode : DIRECT_LOGON;
	}//end getLogonMode()

	
	/**
	 * 
	 * @return SystemID
	 */
	
	public String getSystemID() {
		return this.systemID;
	} //end getSystemID
	
	public String getMessageServerHostName() {
		return this.messageServerHostName;
	}//end getMessageServerHostName()
	
	
	public String getMessageServerSystemNumber() {
		return this.messageServerSystemNumber;
	}//end getMessageServerSystemNumber()
	
	
	public String getGroupName() {
		return this.groupName;
	}//end getGroupName()
	
	/**
	 * Prints the raw logonMode field, so an unset mode appears as null here, not as the
	 * DIRECT_LOGON value that getLogonMode reports. It also prints the SNC certificate text.
	 */
	@Override
	public String toString() {
	    final StringBuilder sb = new StringBuilder();
	    sb.append("ConnectionSettings{");
	    sb.append("clientNumber='").append(clientNumber).append('\'');
	    sb.append(", user='").append(user).append('\'');
	          // note don't print password
	    sb.append(", language='").append(language).append('\'');
	    sb.append(", hostName='").append(hostName).append('\'');
	    sb.append(", systemNumber='").append(systemNumber).append('\'');
	    sb.append(", SAPRouter='").append(sapRouter).append('\'');
	    sb.append(", SNCActive='").append(sncActive).append('\'');
	    sb.append(", SNCName='").append(sncName).append('\'');
	    sb.append(", SNCPartnerName='").append(sncPartnerName).append('\'');
	    sb.append(", SNCLib='").append(sncLibraryPath).append('\'');
	    sb.append(", SNCLevel='").append(sncSecurityLevel).append('\'');
	    sb.append(", X509Certificate='").append(sncCertificate).append('\'');
	    sb.append(", usePool='").append(usePool).append('\'');
	    sb.append(", maxNumberOfConnections='").append(maxNumberOfConnections).append('\'');
	    sb.append(", maxWaitTimeForConnection='").append(maxWaitTimeForConnection).append('\'');
	    sb.append(", connectionTimeout='").append(connectionTimeout).append('\'');
	    sb.append(", logonMode='").append(logonMode).append('\'');
	    sb.append(", messageServerHostName='").append(messageServerHostName).append('\'');
	    sb.append(", messageServerSystemNumber='").append(messageServerSystemNumber).append('\'');
	    sb.append(", groupName='").append(groupName).append('\'');
	    sb.append(", systemID='").append(systemID).append('\'');
	    sb.append('}');
	    return sb.toString();
	}

	/**
	 * The SNC SSO flag read from SNC_SSO_ENABLED, 1 when that key is absent.
	 */
	public int getEnableSNCSSO() {
		return enableSNCSSO;
	}
	
	
}
