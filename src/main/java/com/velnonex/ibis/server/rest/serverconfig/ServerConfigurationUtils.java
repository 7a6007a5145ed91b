/*
 * Turns a set of name/value entries decoded from JSON into new IBISProperty objects that follow
 * the shapes of the server's registered configuration properties. getIBISPropertiesFromJson looks
 * up each name with getDefaultProperties, which returns a copy of the registered property or null.
 * It derives a factory type string with getPropertyType, asks PropertyFactory for an empty
 * property of that type, and fills it through setPropertyValue. setPropertyValue sends map values
 * to setMapValue, which recurses into nested maps, sends string lists to
 * setStringListPropertyValue, and sends scalars to setIbisPropertyValue. checkForServerRestart is
 * separate and only tests property names against a fixed list. The only shared state is the static
 * tracer used for logging.
 */
package com.velnonex.ibis.server.rest.serverconfig;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.DateTimeProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.MonitoringOAuthProperty;
import com.velnonex.ibis.utils.property.type.OAuthProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.TLSVersionsProperty;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds only static helpers; the private constructor stops anyone from creating an instance.
 */
public class ServerConfigurationUtils {

	/**
	 * One logger shared by all methods. It records unknown top-level names at info level, unknown
	 * map children and OAuth parse failures at debug level, and values that cannot be deserialized
	 * at warn level.
	 */
	private static final IBISTracer tracer = IBISTracer.getTracer(ServerConfigurationUtils.class);
	
	private ServerConfigurationUtils() {
	    // Throwing here, rather than leaving the constructor empty, means even a reflective call
	    // to this private constructor fails with IllegalStateException.
	    throw new IllegalStateException("Utility class");
	  }
	
    /**
     * Checks if a certain property in the list requires a server restart.
     * 
     * @param properties
     * @return boolean true if a property requires a server restart otherwise false
     */	
	
	public static boolean checkForServerRestart(List<IBISProperty> properties) {
	    // Names are matched with List.contains, which compares the whole string exactly and is
	    // case-sensitive. The match is against property.getName(). When a list comes from
	    // getIBISPropertiesFromJson, that name comes from the registered default, not from the raw
	    // JSON key, so it is the default's own spelling that must appear here.
	    List<String> restartProperties = Arrays.asList("SchedulerThreadsCount",
	            "SchedulerThreadPriority",
	            "PrivilegedWorkflowThreadsPercentage",
	            "PrivilegedWorkflowThreadsAbsolute",
	            "GUIThreadPriority",
	            "TCPCorePoolSize",
	            "MidnightTaskTriggerTime");
	    // Returns as soon as one name matches, so the rest of the list is not scanned. For
	    // example, with names "TracingLevel" then "TCPCorePoolSize", the first misses and the
	    // second returns true.
	    for (IBISProperty property : properties) {
	        if(restartProperties.contains(property.getName())) {
	            return true;
	        }
	    }
	    // Reached when no name matched. An empty list also ends here, so it reports that no
	    // restart is needed.
	    return false;
	}

	/**
	 * Builds one new property per entry whose name is known and skips unknown names, so the array
	 * can be shorter than the input and is empty for an empty set. The output follows the set's
	 * iteration order. A ParseException from a date value is not caught here, so one bad date
	 * makes the whole call fail and no array is returned.
	 */
	public static IBISProperty[] getIBISPropertiesFromJson(Set<Map.Entry<Object, Object>> jsonObjects) throws ParseException {
		
		List<IBISProperty> properties = new ArrayList<IBISProperty>();
		for (Map.Entry<Object, Object> entry : jsonObjects) {
			// Keys are cast to String without a check, so a non-String key fails with
			// ClassCastException before any lookup. Values stay untyped and are interpreted later
			// according to the property's kind.
			String propertyName = (String)entry.getKey();
			Object propertyValue = entry.getValue();
			
			/* default Property */
			IBISProperty serverProperty = getDefaultProperties(propertyName);
			
			// A null default means getDefaultProperties did not recognise the name, or the named
			// property is not registered. Such entries are logged and left out of the result
			// instead of failing the request.
			if (serverProperty != null) {
				// The type string depends on the Java class of the registered default, not on the
				// JSON value. This way a JSON object for a non-map property is still handled as
				// that property's kind.
				String type = getPropertyType(serverProperty);
				
				/* create a instance of Default Property */
				IBISProperty newProperty = PropertyFactory.createProperty(type, serverProperty.getName());
				
				// The factory property carries only the default's name. The registered default is
				// passed alongside so that map values can be seeded with its child properties. For
				// other kinds, only the JSON value determines what is stored.
				setPropertyValue(serverProperty, newProperty, propertyValue);
							
				properties.add(newProperty);
			} else {
				tracer.info("No property with name: "+propertyName);
			}
			
		}
		
		// Sizing the array to the list lets toArray fill and return this same array, which keeps
		// the return type IBISProperty[].
		IBISProperty[] propertiesArray = new IBISProperty[properties.size()];
		
		return properties.toArray(propertiesArray);
	}
	
	/**
	 * Returns the property's category as the factory type, except that map, select, OAuth and
	 * monitoring OAuth properties get fixed type names. The tests run in order and the first match
	 * wins. A property that passes more than one instanceof test therefore gets the earliest type
	 * name.
	 */
	private static String getPropertyType(IBISProperty serverProperty) {
		
		String type = serverProperty.getCategory();
		if (serverProperty instanceof MapProperty) {
			type = "Map";
		} else  if (serverProperty instanceof SelectProperty) {
			type = "Select";
		} else  if (serverProperty instanceof OAuthProperty) {
            type = "SMTPOAuthProperty";
        } else  if (serverProperty instanceof MonitoringOAuthProperty) {
            type = "SMTPOAuthMonitorProperty";
        }
		
		return type;
	}
	
	/**
	 * Dispatch is on the class of the freshly created property. Only the map branch needs the
	 * registered default, because that is where the child definitions live. All other kinds fall
	 * through to setIbisPropertyValue, which has its own sub-cases.
	 */
	private static void setPropertyValue(IBISProperty serverProperty, IBISProperty ibisProperty, Object propertyValue) throws ParseException {
		
        if (ibisProperty instanceof MapProperty) {
        	setMapValue(serverProperty, ibisProperty, propertyValue);
        } else if(ibisProperty instanceof StringListProperty) {
        	setStringListPropertyValue(ibisProperty, propertyValue);
        } else {
       		setIbisPropertyValue(ibisProperty, propertyValue);
		}
        
	}
	
	/**
	 * Fills a map property in two steps. First it adds every child of the registered map, then it
	 * adds a newly built child for each JSON key the registered map knows. Nested maps recurse
	 * with the matching registered sub-map, so any depth of nesting follows the server's
	 * structure.
	 */
	private static void setMapValue(IBISProperty serverProperty, IBISProperty ibisProperty, Object propertyValue) throws ParseException {
		
		// Both casts assume map kinds on both sides. setPropertyValue only calls this for a new
		// MapProperty, and getPropertyType only returns "Map" for a registered MapProperty. The
		// recursive call below passes a registered child that was itself checked through its new
		// counterpart.
		MapProperty mapProperty = (MapProperty)ibisProperty;
		MapProperty serverMapProperty = (MapProperty) serverProperty;
		
		/* start with the sub properties of the server property */
		IBISProperty[] serverPropertyArray = serverMapProperty.getPropertyArray();
		// Seeding with the registered children happens before the JSON keys are read. This means
		// children not named in the JSON are still present in the result. Values that are not a
		// JSON object, including null, stop after this step, so the map holds only these seeded
		// children.
		for (IBISProperty property: serverPropertyArray) {
			
			mapProperty.setProperty(property);
			
		}
			
		/* only a JSON object carries sub property values */
		if (propertyValue instanceof JSONObject) {
				/* it is an instance of JSON object, so get the sub properties */
				for (Object subKey : ((JSONObject) propertyValue).keySet()) {
					
					// Keys of a json-simple JSONObject are cast to String. The value is read back
					// from the same object by that name, and it may itself be an object, array or
					// scalar.
					String subPropertyName = (String)subKey;
					/* value of the subproperty */
					Object subPropertyValue = ((JSONObject) propertyValue).get(subPropertyName);
					
					
					
					// Only keys that exist as children of the registered map are processed.
					// Anything else is logged at debug level and ignored, so a child that does not
					// exist in the registered map is never added.
					if (((MapProperty) serverProperty).get(subPropertyName) != null) {
						
						// The child's factory type comes from the registered child with the same
						// name, using the same rules as for top-level properties. The new child is
						// named after the JSON key, which equals the registered child's lookup
						// name here.
						IBISProperty newSubProperty = PropertyFactory.createProperty(getPropertyType(((MapProperty) serverProperty).get(subPropertyName)), subPropertyName);
						
						// If the factory returns null for the type, the key is skipped silently
						// with no log entry, and the seeded registered child stays in place.
						if (newSubProperty != null) {
							
							if (newSubProperty instanceof MapProperty) {
								// The registered sub-map is looked up by the same key, so the
								// recursion walks the registered tree and the JSON tree in step.
								// For example, the key "SMTP" would pair JSON {"SMTP":{...}} with
								// the registered child "SMTP".
								MapProperty serverSubMapProperty = (MapProperty) serverMapProperty.get(subPropertyName);
								setMapValue(serverSubMapProperty, newSubProperty, subPropertyValue);
								
								// The child is added only after its own subtree has been filled,
								// so the parent receives a complete nested map.
								mapProperty.setProperty(newSubProperty);
	
							} else {
									
								// Each branch fills the child and then adds it to the map. String
								// lists need a JSON array, and both OAuth kinds need a JSON object
								// converted to a plain Map. Every other kind goes through the same
								// scalar rules as a top-level value.
								if (newSubProperty instanceof StringListProperty) {
									setStringListPropertyValue(newSubProperty, subPropertyValue);
									
									mapProperty.setProperty(newSubProperty);
								}else if (newSubProperty instanceof MonitoringOAuthProperty) {
									// Both OAuth kinds store the same kind of value, a Map
									// produced by Jackson from the JSON text. They are tested
									// separately, but the resulting value has the same shape in
									// each case.
									newSubProperty.setValue(convertOAuthConfJSONToMAP(subPropertyValue));
									mapProperty.setProperty(newSubProperty);
								}else if (newSubProperty instanceof OAuthProperty) {
									newSubProperty.setValue(convertOAuthConfJSONToMAP(subPropertyValue));
									mapProperty.setProperty(newSubProperty);
								}else {
									setIbisPropertyValue(newSubProperty, subPropertyValue);
									
									mapProperty.setProperty(newSubProperty);
								}
							}
						}
					} else {
						// Uses placeholder formatting, so the key appears in the message in place
						// of {}.
						tracer.debugf("Map child property with name {} is not found and cannot be deployed", subPropertyName);
					}
				 
				}		
		}	
	}
	
	/**
	 * Convert JSON Object to MAP Object
	 * This method used only for Server Configuration Oauth
	 * @param propertyValue
	 * @return Map<String, IBISProperty>
	 */
	private static Map<String, IBISProperty> convertOAuthConfJSONToMAP(Object propertyValue) {
		// A new ObjectMapper is created on each call. The map starts empty so that a parse failure
		// still returns a usable, empty Map rather than null.
		ObjectMapper mapper = new ObjectMapper();
		Map<String, IBISProperty> mapProp = new HashMap<>();
		try {
			// The json-simple value is turned back into JSON text with toString and then parsed by
			// Jackson into a raw Map. The entries hold whatever Jackson produces, such as strings,
			// numbers, nested maps or lists, not IBISProperty objects. The declared value type is
			// unchecked.
			mapProp = mapper.readValue(propertyValue.toString(), Map.class);
		} catch (JsonProcessingException e) {
			tracer.debug("Issue in convert Json to Map for Server Configuration of OAuth");
		}
		// Returns either the parsed map or, after a logged JSON error, the empty map. The caller
		// cannot tell an empty JSON object from a failed parse.
		return mapProp;
	}
	
	/**
	 * Converts a JSON array into a String[] and stores it as the value. For example,
	 * ["TLSv1.2","TLSv1.3"] becomes a two-element String[] in the same order, and an empty array
	 * stores an empty String[].
	 */
	private static void setStringListPropertyValue(IBISProperty ibisProperty, Object propertyValue) {
		
		// The value must be a JSONArray. Any other JSON value, including an object or a plain
		// string, fails this cast with ClassCastException.
		JSONArray propertyArray = (JSONArray) propertyValue;

		String[] stringArray = new String[propertyArray.size()];
		// toArray().length equals size(), so the loop covers every element. Each element is cast
		// to String, so a number or nested value in the array raises ClassCastException.
		for (int index = 0; index < propertyArray.toArray().length; index++) {
			stringArray[index] = (String) propertyArray.get(index);
		}

		ibisProperty.setValue(stringArray);
	}
	/**
	 * Public so that other callers can set a single scalar value with the same rules. The tests
	 * run in order: TLS versions are treated as a string list, select values are stored unchanged,
	 * date-time values are parsed from text, and every other type goes through PropertyHelper by
	 * the property's declared type.
	 */
	public static void setIbisPropertyValue(IBISProperty ibisProperty, Object propertyValue) throws ParseException {
		
		if (ibisProperty instanceof TLSVersionsProperty) {
			setStringListPropertyValue(ibisProperty, propertyValue);
		} else if (ibisProperty instanceof SelectProperty) {
			// A select property takes the raw JSON value unconverted, so its Java type is whatever
			// json-simple produced, such as String, Long or Boolean.
			ibisProperty.setValue(propertyValue);
		} else if (ibisProperty instanceof DateTimeProperty) {
			// The pattern expects a short day name, a stand-alone month name, a two-digit day, a
			// 24-hour time, a numeric zone offset and a year, separated by single spaces.
			// SimpleDateFormat uses the JVM's default locale here, so the day and month names in
			// the text must match that locale.
			DateFormat format = new SimpleDateFormat("EEE LLL dd HH:mm:ss Z yyyy");
			// String.valueOf turns a null value into the text "null", which cannot parse. Any
			// parse failure throws ParseException to the caller and is not logged here.
			ibisProperty.setValue(format.parse(String.valueOf(propertyValue)));
		} else {
			// The value is always passed as text, for example a JSON number 10 becomes "10".
			// PropertyHelper then converts it to the type that the property declares.
			Object valueToAdd = PropertyHelper.deserializeValue(ibisProperty.getType(), String.valueOf(propertyValue));
			if (valueToAdd != null) {
				ibisProperty.setValue(valueToAdd);
			} else {
				// On a failed conversion, only a warning is written and setValue is not called, so
				// the property keeps whatever value the factory gave it.
				tracer.warnf("Invalid value {} set for property {}", propertyValue, ibisProperty.getName());
			}
		}
	}
	
    /**
     * Maps an external property name to a copy of the matching registered server property, or
     * returns null for an unknown name. Each name is compared with equals in order and the first
     * match returns. Returning copy() rather than the registered object keeps later changes off
     * the object held by ServerConfiguration. propertyName must not be null, because equals is
     * called on it.
     */
    private static IBISProperty getDefaultProperties(String propertyName) {
		
		// Many external names differ from the constants they resolve to. For example,
		// "AuditLogFileSize" reads the AuditLogFileSizeDefault entry and "ServerExternalPassword"
		// reads ServerExternalInterfacePwd, so both sides must be updated together when a name
		// changes.
		if (propertyName.equals("AuditLogFileSize")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AuditLogFileSizeDefault).copy();
		} else if (propertyName.equals("AuditLogFileBackupIndex")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AuditLogFileBackupIndexDefault).copy();
		} else if (propertyName.equals("TracingIsActive")) {
			return ServerConfiguration.getProperty(ServerConfiguration.TracingIsActive).copy();
		} else if (propertyName.equals("TracingLevel")) {
			return ServerConfiguration.getProperty(ServerConfiguration.TracingLevel).copy();
		} else if (propertyName.equals("TracingMaxFileSize")) {
			return ServerConfiguration.getProperty(ServerConfiguration.TracingMaxFileSize).copy();
		} else if (propertyName.equals("TracingMaxBackupIndex")) {
			return ServerConfiguration.getProperty(ServerConfiguration.TracingMaxBackupIndex).copy();
		} else if (propertyName.equals("TracingCustom")) {
			return ServerConfiguration.getProperty(ServerConfiguration.TracingCustom).copy();
		} else if (propertyName.equals("WebServiceLogUseCustomLogger")) {
			return ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogUseCustomLogger).copy();
		} else if (propertyName.equals("WebServiceLogCustomLogger")) {
			return ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogCustomLogger).copy();
		} else if (propertyName.equals("WebServiceLogFileSize")) {
			return ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogFileSizeDefault).copy();
		} else if (propertyName.equals("WebServiceLogFileBackupIndex")) {
			return ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogFileBackupIndexDefault).copy();
		} else if (propertyName.equals("UserDefinedColumns")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserDefColumnsPropertiesDefault).copy();
		} else if (propertyName.equals("UserFailedLoginLimit")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserFailedLoginLimit).copy();
		} else if (propertyName.equals("UserInactiveLock")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserInactiveLock).copy();
		} else if (propertyName.equals("UserInactiveLockLimit")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserInactiveLockLimit).copy();
		} else if (propertyName.equals("UserInactiveDeletion")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserInactiveDeletion).copy();
		} else if (propertyName.equals("UserInactiveDeletionLimit")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserInactiveDeletionLimit).copy();
		} else if (propertyName.equals("UserInitialPasswordValue")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserInitialPasswordValue).copy();
		} else if (propertyName.equals("UserPasswordTimeout")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserPasswordTimeout).copy();
		} else if (propertyName.equals("UserPasswordTimeoutValue")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserPasswordTimeoutValue).copy();
		} else if (propertyName.equals("UserPasswordExtendedLimit")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserPasswordExtendedLimit).copy();
		} else if (propertyName.equals("UserClientPasswordStoring")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserClientPasswordStoring).copy();
		} else if (propertyName.equals("UserPasswordLimit")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimit).copy();
		} else if (propertyName.equals("UserPasswordLimitPattern")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimitPattern).copy();
		} else if (propertyName.equals("UserPasswordLimitNegative")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimitNegative).copy();
		} else if (propertyName.equals("UserExtendVisibilty")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserExtendVisibilty).copy();
		} else if (propertyName.equals("ServerMaintenanceMode")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerMaintenanceMode).copy();
		} else if (propertyName.equals("NodeMaintenanceModeMap")) {
			return ServerConfiguration.getProperty(ServerConfiguration.NodeMaintenanceModeMap).copy();
		} else if (propertyName.equals("ExecuteQueuedProcesses")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ExecuteQueuedProcesses).copy();
		} else if (propertyName.equals("MaintenanceSystemHD")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MaintenanceSystemHD).copy();
		} else if (propertyName.equals("ServerForceContainerShutdown")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerForceContainerShutdown).copy();
		} else if (propertyName.equals("ServerID")) {
			// The server identity and name resolve to their Default entries, just as the audit
			// log, web service log, memory and thread count settings do.
			return ServerConfiguration.getProperty(ServerConfiguration.ServerIDDefault).copy();
		} else if (propertyName.equals("ServerName")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerNameDefault).copy();
		} else if (propertyName.equals("ServerExternalPassword")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerExternalInterfacePwd).copy();
		} else if (propertyName.equals("ServerXMX")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerXMX).copy();
		} else if (propertyName.equals("ServerWorkflowMemoryPct")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerWorkflowMemoryDefault).copy();
		} else if (propertyName.equals("MaxNumberTmpMessages")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MaxNumberTmpMessagesDefault).copy();
		} else if (propertyName.equals("ServerStatusServletActive")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerStatusServletActive).copy();
		} else if (propertyName.equals("SchemaPoolSize")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SchemaPoolSize).copy();
		} else if (propertyName.equals("ServerTasksMultitenancy")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerTasksMultitenancy).copy();
		} else if (propertyName.equals("ServerMasterPassword")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerMasterPwd).copy();
		} else if (propertyName.equals("IgnoreUninitializedXpathVariable")) {
			return ServerConfiguration.getProperty(ServerConfiguration.IgnoreUninitializedXpathVariable).copy();
		} else if (propertyName.equals("FallBackToInsecureTrustManager")) {
			return ServerConfiguration.getProperty(ServerConfiguration.FALLBACK_TO_INSECURE_TRUST_MANAGER).copy();
		} else if (propertyName.equals("FallbackToInsecureHostnameVerification")) {
			return ServerConfiguration.getProperty(ServerConfiguration.FALLBACK_TO_INSECURE_HOSTNAME_VERIFICATION)
					.copy();
		} else if (propertyName.equals("MailConnectorSupportedTLSversion")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SupportedTLSVersionInMail).copy();
		} else if (propertyName.equals("SetProxy")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SetProxy).copy();
		} else if (propertyName.equals("ProxyHost")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ProxyHost).copy();
		} else if (propertyName.equals("ProxyPort")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ProxyPort).copy();
		} else if (propertyName.equals("HttpsProxyHost")) {
			return ServerConfiguration.getProperty(ServerConfiguration.HttpsProxyHost).copy();
		} else if (propertyName.equals("HttpsProxyPort")) {
			return ServerConfiguration.getProperty(ServerConfiguration.HttpsProxyPort).copy();
		} else if (propertyName.equals("ProxyExceptions")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ProxyExceptions).copy();
		} else if (propertyName.equals("ProxyUserName")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ProxyUserName).copy();
		} else if (propertyName.equals("ProxyUserPassword")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ProxyUserPassword).copy();
		} else if (propertyName.equals("SchedulerThreadsCount")) {
			// Both "SchedulerThreadsPriority" here and "SchedulerThreadPriority" near the end of
			// the chain resolve to the same SchedulerThreadsPriority entry, so either spelling is
			// accepted.
			return ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsCountDefault).copy();
		} else if (propertyName.equals("SchedulerThreadsPriority")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsPriority).copy();
		} else if (propertyName.equals("PrivilegedWorkflowThreadsSelectionType")) {
			return ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsSelectionType).copy();
		} else if (propertyName.equals("PrivilegedWorkflowThreadsPercentage")) {
			return ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsPercentage).copy();
		} else if (propertyName.equals("PrivilegedWorkflowThreadsAbsolute")) {
			return ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsAbsolute).copy();
		} else if (propertyName.equals("GUIThreadsCount")) {
			return ServerConfiguration.getProperty(ServerConfiguration.GUIThreadsCountDefault).copy();
		} else if (propertyName.equals("GUIThreadPriority")) {
			return ServerConfiguration.getProperty(ServerConfiguration.GUIThreadsPriority).copy();
		} else if (propertyName.equals("TCPCorePoolSize")) {
			return ServerConfiguration.getProperty(ServerConfiguration.TCPCorePoolSize).copy();
		} else if (propertyName.equals("AutoSynchronization")) {
			// The LDAP block uses short names such as "Password", "Filter" and "Group" for LDAP
			// settings. Because the first match wins, these names cannot be reused lower in the
			// chain for another property.
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPAutoSyncronization).copy();
		} else if (propertyName.equals("LoginCaching")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPLoginCaching).copy();
		} else if (propertyName.equals("UpdateInterval")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPUpdateInterval).copy();
		} else if (propertyName.equals("LDAPProperties")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPPropertiesDefault).copy();
		} else if (propertyName.equals("LDAPHost")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPHost).copy();
		} else if (propertyName.equals("LDAPPort")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPPort).copy();
		} else if (propertyName.equals("EnableEncryption")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPEnableEncryption).copy();
		} else if (propertyName.equals("SSLConfig")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPSSLConfig).copy();
		} else if (propertyName.equals("LoginDN")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPLogin).copy();
		} else if (propertyName.equals("Password")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPPassword).copy();
		} else if (propertyName.equals("LDAPReferralHandling")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPReferralHandling).copy();
		} else if (propertyName.equals("SearchDN")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPSearchDN).copy();
		} else if (propertyName.equals("Filter")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPFilter).copy();
		} else if (propertyName.equals("Group")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPGroup).copy();
		} else if (propertyName.equals("GroupFilter")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPGroupFilter).copy();
		} else if (propertyName.equals("GroupAttribute")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPGroupAttribute).copy();
		} else if (propertyName.equals("LDAPAttributes")) {
			return ServerConfiguration.getProperty(ServerConfiguration.LDAPUserAttributes).copy();
		} else if (propertyName.equals("ValidationWorkflow")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ValidationWorkflow).copy();
		} else if (propertyName.equals("NotifyWorkflow")) {
			return ServerConfiguration.getProperty(ServerConfiguration.NotifyWorkflow).copy();
		} else if (propertyName.equals("TagNameGeneratorWorkflow")) {
			return ServerConfiguration.getProperty(ServerConfiguration.TagNameGeneratorWorkflow).copy();
		} else if (propertyName.equals("TagNameGeneratorWorkflow.ReadOnly")) {
			return ServerConfiguration.getProperty(ServerConfiguration.TagNameGeneratorWorkflow_ReadOnly).copy();
		} else if (propertyName.equals("VisualizeLinkChanges")) {
			return ServerConfiguration.getProperty(ServerConfiguration.VisualizeLinkChanges).copy();
		} else if (propertyName.equals("BlockCheckoutDiagramsAndModules")) {
			return ServerConfiguration.getProperty(ServerConfiguration.BlockCheckoutDiagramsAndModules).copy();
		} else if (propertyName.equals("SaveDeploymentArtifact")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SaveDeploymentArtifact).copy();
		} else if (propertyName.equals("DefaultLanguage")) {
			return ServerConfiguration.getProperty(ServerConfiguration.DefaultLanguage).copy();
		} else if (propertyName.equals("AdditionalLanguages")) {
			return ServerConfiguration.getProperty(ServerConfiguration.Languages).copy();
		} else if (propertyName.equals("MimetypesFileType")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MimeTypesMap).copy();
		} else if (propertyName.equals("SystemProperties")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerSystemProperties).copy();
		} else if (propertyName.equals("ShrinkTrigger")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ShrinkTrigger).copy();
		} else if (propertyName.equals("MidnightTaskTriggerTime")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MidnightTaskTriggerTime).copy();
		} else if (propertyName.equals(ServerConfiguration.CRLExpiryTime.getName())) {
			return ServerConfiguration.getProperty(ServerConfiguration.CRLExpiryTime).copy();
		} else if (propertyName.equals("SystemStatisticLoggingIsActive")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SystemStatisticLoggingIsActiveDefault)
					.copy();
		} else if (propertyName.equals("SystemStatisticLoggingInterval")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SystemStatisticLoggingIntervalDefault)
					.copy();
		} else if (propertyName.equals("ServerRepositoryWebdavActive")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryWebdavActive).copy();
		} else if (propertyName.equals("ServerRepositoryHTTPActive")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryHTTPActive).copy();
		} else if (propertyName.equals("ServerRepositoryHTTPDirList")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryHTTPDirList).copy();
		} else if (propertyName.equals("ServerRepositoryGCStart")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryGCStart).copy();
		} else if (propertyName.equals("ServerRepositoryGCInterval")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryGCInterval).copy();
		} else if (propertyName.equals("ServerRepositoryUTStorage")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryUTStorage).copy();
		} else if (propertyName.equals("Activate")) {
			// The generic names "Activate", "Workflow" and "Email" all resolve to revision
			// settings, which are also grouped under the "Revision" map further down.
			return ServerConfiguration.getProperty(ServerConfiguration.RevisionActive).copy();
		} else if (propertyName.equals("Workflow")) {
			return ServerConfiguration.getProperty(ServerConfiguration.RevisionWorkflow).copy();
		} else if (propertyName.equals("NotifyRevisionDepartment")) {
			return ServerConfiguration.getProperty(ServerConfiguration.RevisionNotifyRevision).copy();
		} else if (propertyName.equals("Email")) {
			return ServerConfiguration.getProperty(ServerConfiguration.RevisionEmail).copy();
		} else if (propertyName.equals("NotifyRevisionSubmitter")) {
			return ServerConfiguration.getProperty(ServerConfiguration.RevisionNotifySubmitter).copy();
		} else if (propertyName.equals("ServerDBCaseSensitivityEnabled")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled).copy();
		} else if (propertyName.equals("StaleDataDeletionTimePeriod")) {
			return ServerConfiguration.getProperty(ServerConfiguration.StaleDataDeletionTimePeriod).copy();
		} else if (propertyName.equals("AutomaticStaleDataDeletion")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AutomaticStaleDataDeletion).copy();
		} else if (propertyName.equals("ErrorActive")) {
			// The external "Error" prefix selects the SMTP error-mail settings, so for example
			// "ErrorHost" yields SMTPHost and "ErrorOAuth" yields OAuthPropertyCheck.
			return ServerConfiguration.getProperty(ServerConfiguration.SMTPActive).copy();
		} else if (propertyName.equals("ErrorAggregateActive")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SMTP_AGGREGATE_ERROR_MAIL_ACTIVE).copy();
		} else if (propertyName.equals("ErrorAggregateErrorCount")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SMTP_AGGREGATE_ERROR_COUNT).copy();
		} else if (propertyName.equals("ErrorEmailAddress")) {
			return ServerConfiguration.getProperty(ServerConfiguration.ProcessErrorEmailAddress).copy();
		} else if (propertyName.equals("ErrorHost")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SMTPHost).copy();
		} else if (propertyName.equals("ErrorPort")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SMTPPort).copy();
		} else if (propertyName.equals("ErrorTimeout")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SMTPTimeout).copy();
		} else if (propertyName.equals("ErrorOAuth")) {
			return ServerConfiguration.getProperty(ServerConfiguration.OAuthPropertyCheck).copy();
		} else if (propertyName.equals("ErrorAuth")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SMTPAuth).copy();
		} else if (propertyName.equals("ErrorUser")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SMTPUser).copy();
		} else if (propertyName.equals("ErrorPassword")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SMTPPassword).copy();
		} else if (propertyName.equals("ErrorFrom")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SMTPFrom).copy();
		} else if (propertyName.equals("ErrorProtocolSelection")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SMTPPROTOCOLSelection).copy();
		} else if (propertyName.equals("ErrorTLSEnable")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SMTPTLSEnabled).copy();
		} else if (propertyName.equals("ErrorEmailRootUser")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SMTPEmailRootUser).copy();
		} else if (propertyName.equals("ErrorWorkFlowEmailTitle")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SMTPCustomEmailTitle).copy();
		} else if (propertyName.equals("ErrorWorkFlowEmailContent")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SMTPCustomEmailContent).copy();
		} else if (propertyName.equals("MonitoringActive")) {
			// The "Monitoring" names resolve to the separate MonitoringSMTP settings, which
			// parallel the error-mail group but are kept as distinct properties.
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPActive).copy();
		} else if (propertyName.equals("MonitoringEmailAddress")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPEmailAddress).copy();
		} else if (propertyName.equals("MonitoringHost")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPHost).copy();
		} else if (propertyName.equals("MonitoringPort")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPort).copy();
		} else if (propertyName.equals("MonitoringTimeout")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPTimeout).copy();
		} else if (propertyName.equals("MonitoringEmailOAuth")) {
			return ServerConfiguration.getProperty(ServerConfiguration.OAuthSMTPPropertyCheck).copy();
		} else if (propertyName.equals("MonitoringAuth")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPAuth).copy();
		} else if (propertyName.equals("MonitoringUser")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPUser).copy();
		} else if (propertyName.equals("MonitoringPassword")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPassword).copy();
		} else if (propertyName.equals("MonitoringFrom")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPFrom).copy();
		} else if (propertyName.equals("MonitoringProtocolSelection")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPROTOCOLSelection).copy();
		} else if (propertyName.equals("MonitoringTLSEnable")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPTLSEnabled).copy();
		} else if (propertyName.equals("MonitoringEmailRootUser")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPEmailRootUser).copy();
		} else if (propertyName.equals("ErrorMonitoringEmailTitle")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringCustomEmailTitle).copy();
		} else if (propertyName.equals("ErrorMonitoringEmailContent")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringCustomEmailContent).copy();
		} else if (propertyName.equals("SNMPActive")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SNMPActive).copy();
		} else if (propertyName.equals("SNMPVersion")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SNMPVersion).copy();
		} else if (propertyName.equals("SNMPHost")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SNMPHost).copy();
		} else if (propertyName.equals("SNMPPort")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SNMPPort).copy();
		} else if (propertyName.equals("SNMPCommunity")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SNMPCommunity).copy();
		} else if (propertyName.equals("AlarmSystemInterval")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmSystemInterval).copy();
		} else if (propertyName.equals("AlarmSystemHD")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmSystemHD).copy();
		} else if (propertyName.equals("AlarmSystemHDLimit")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmSystemHDLimit).copy();
		} else if (propertyName.equals("AlarmSystemMemory")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmSystemMemory).copy();
		} else if (propertyName.equals("AlarmSystemMemoryLimit")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmSystemMemoryLimit).copy();
		} else if (propertyName.equals("AlarmWFQueueSize")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmWFQueueSize).copy();
		} else if (propertyName.equals("AlarmWFQueueSizeLimit")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmWFQueueSizeLimit).copy();
		} else if (propertyName.equals("AlarmWFQueueSizePeriod")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmWFQueueSizePeriod).copy();
		} else if (propertyName.equals("AlarmWFFailures")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmWFFailures).copy();
		} else if (propertyName.equals("AlarmWFFailuresLimit")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmWFFailuresLimit).copy();
		} else if (propertyName.equals("AlarmWFFailuresPeriod")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmWFFailuresPeriod).copy();
		} else if (propertyName.equals("AlarmWFTransactions")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmWFTransactions).copy();
		} else if (propertyName.equals("AlarmWFTransactionsLimit")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmWFTransactionsLimit).copy();
		} else if (propertyName.equals("AlarmWFTransactionsPeriod")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmWFTransactionsPeriod).copy();
		} else if (propertyName.equals("PortalServer")) {
			// When no "PortalServer" property is registered, this branch returns nothing and
			// control reaches the final return null. The caller then logs the name as unknown and
			// skips it.
			if (ServerConfiguration.getProperty("PortalServer") != null)
				return ServerConfiguration.getProperty("PortalServer").copy();
		} else if (propertyName.equals("ProcessUserServer")) {
			// Like "PortalServer", this property is fetched by its literal name rather than
			// through a ServerConfiguration constant.
			return ServerConfiguration.getProperty("ProcessUserServer").copy();
		} else if (propertyName.equals("SMTPProperties")) {
			// From here on most names resolve to whole map properties, such as SMTP, monitoring
			// SMTP, SNMP, alarm and Keycloak settings. Their values are filled child by child in
			// setMapValue.
			return ServerConfiguration.getProperty(ServerConfiguration.SMTPPropertiesDefault).copy();
		} else if (propertyName.equals("MonitoringSMTPProperties")) {
			return ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault).copy();
		} else if (propertyName.equals("SNMPProperties")) {
			return ServerConfiguration.getProperty(ServerConfiguration.SNMPPropertiesDefault).copy();
		} else if (propertyName.equals("AlarmSystem")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmSystem).copy();
		} else if (propertyName.equals("AlarmWFEngine")) {
			return ServerConfiguration.getProperty(ServerConfiguration.AlarmWFEngine).copy();
		} else if (propertyName.equals("UserInitialPassword")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserInitialPassword).copy();
		} else if (propertyName.equals("Revision")) {
			return ServerConfiguration.getProperty(ServerConfiguration.RevisionDataMap).copy();
		} else if (propertyName.equals("DeleteStaleData")) {
			return ServerConfiguration.getProperty(ServerConfiguration.DeleteStaleDataProperty).copy();
		} else if (propertyName.equals("KeycloakProperties")) {
			return ServerConfiguration.getProperty(ServerConfiguration.KeycloakPropertiesDefault).copy();
		} else if (propertyName.equals("UserClientPortAllowed")) {
			return ServerConfiguration.getProperty(ServerConfiguration.UserClientPortAllowed).copy();
		} else if(propertyName.equals("JschConfigurationType")){
			return ServerConfiguration.getProperty(ServerConfiguration.JschTypesMap).copy();
		} else if(propertyName.equals("SchedulerThreadPriority")){
			return ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsPriority).copy();
		}

		// Reached for any name not matched above, and for a "PortalServer" request when no such
		// property is registered.
		return null;
	}
}
