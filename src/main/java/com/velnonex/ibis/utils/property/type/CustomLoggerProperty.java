/*
 * Holds a Log4j JSON configuration as its string value and keeps the log level and additivity as
 * attributes. getAppender(LoggerContext) first checks that the JSON has non-empty "configuration"
 * and "appenders" objects. It then replaces the root-directory placeholder, builds a
 * CustomJsonConfiguration from the bytes and returns the first appender that configuration
 * produced. getLogFileName does the same placeholder replacement, takes the first "filename" key
 * found under any appender, and keeps the result in logFileName.
 */
package com.velnonex.ibis.utils.property.type;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.log4jconfig.CustomJsonConfiguration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;

public class CustomLoggerProperty extends LoggerProperty {

	/** tracer */
	private static final IBISTracer TRACER =IBISTracer
			.getTracer(CustomLoggerProperty.class);

	private static final long serialVersionUID = 1L;
	private static final String ATTRIBUTE_LOGLEVEL = "logLevel";
	private static final String ATTRIBUTE_ADDITIVITY = "additivity";

	/**
	 * Result of getLogFileName. It starts empty, so the first call parses the JSON value; it is
	 * only parsed again while StringUtil.isNotSet still reports it unset.
	 */
	private String logFileName = "";
	public CustomLoggerProperty() {
		super();
		this.setType(CustomLoggerProperty.class);
		// The empty default value makes getAppender return an empty Optional until a configuration
		// is set.
		this.setValue("");
	}

	public CustomLoggerProperty(String propertyName) {
		this();
		this.setName(propertyName);
	}

	public CustomLoggerProperty(String propertyName, String propertyValue) {
		this(propertyName);
		if (propertyValue != null) {
			this.setValue(propertyValue);
		}
	}

	public CustomLoggerProperty(String propertyName, String propertyValue, String displayName) {
		this(propertyName, propertyValue);
		this.setDisplayName(displayName);
	}

	public CustomLoggerProperty(String propertyName, String propertyValue, String displayName, String description) {
		this(propertyName, propertyValue, displayName);
		this.setShortDescription(description);
	}

	
	/**
	 * Get the log level of the logger.
	 * 
	 * @return The log level of the logger.
	 */
	@Override
	public String getLogLevel() {

		// An absent log level attribute reads as "INFO".
		return this.getAttribute(CustomLoggerProperty.ATTRIBUTE_LOGLEVEL,
				"INFO");
	}
	
	/**
	 * Set the log level.
	 * 
	 * @param level
	 *            The new log level.
	 */
	@Override
	public void setLogLevel(String level) {

		this.setAttribute(CustomLoggerProperty.ATTRIBUTE_LOGLEVEL, level);
	}
	
	@Override
	public Boolean getAdditivity() {

		// Boolean.parseBoolean gives false for a missing attribute or for any text other than
		// "true" in any case, so additivity is off by default.
		return Boolean.parseBoolean(this
				.getAttribute(CustomLoggerProperty.ATTRIBUTE_ADDITIVITY));
	}
	@Override
	public void setAdditivity(Boolean additivity) {

		// additivity must not be null, because it is unboxed for Boolean.toString(boolean).
		this.setAttribute(CustomLoggerProperty.ATTRIBUTE_ADDITIVITY,
				Boolean.toString(additivity));
	}
	

	public String getLogFileName(){
		
		if(StringUtil.isNotSet(logFileName)){
			
			logFileName = getLogFileNameFromJsonString(getStringValue());
		}
		
		return logFileName;
	}
	
	
	@Override
	public Optional<Appender> getAppender(LoggerContext context) {
		String jsonConfig = this.getStringValue();
		
		// Blank or structurally invalid JSON gives an empty Optional rather than an exception.
		if(StringUtils.isBlank(jsonConfig)||!validateJsonConfiguration(jsonConfig)){
			
			return Optional.empty();
		}
		 
		return getAppender(jsonConfig, context);
	}
	
	/**
	 * Unlike the single-argument overload, this one does not validate the JSON. Callers passing
	 * their own text must make sure it yields at least one appender.
	 */
	public Optional<Appender> getAppender(String jsonConfig,LoggerContext context) {
		
		// updateRootDirectory returns its input on any failure, so jsonConfig is null here only if
		// it was passed in as null.
		jsonConfig=updateRootDirectory(jsonConfig);
		if(jsonConfig!=null){
		
			InputStream targetStream  = new ByteArrayInputStream(jsonConfig.getBytes());
			
			// The configuration content comes from the in-memory stream; the File only gives the
			// source a location.
			final ConfigurationSource source = new ConfigurationSource(targetStream, new File("com/velnonex/ibis/utils/DailyRollingFileAppender.json"));
			String loggerName = this.getName();
			
			// A name such as "WebServiceLogCustomLogger2" becomes "webservice", so every such
			// property configures the same logger.
			if(loggerName.startsWith("WebServiceLogCustomLogger")){
				
				loggerName = "webservice";
			}
			
	        CustomJsonConfiguration jsonConfiguration= new CustomJsonConfiguration(context, source,this.getAdditivity(),this.getLogLevel(),loggerName);
	        jsonConfiguration.initialize();
	        
	        // Only the first appender in the map's iteration order is returned. If the
	        // configuration creates no appenders, next() throws NoSuchElementException.
	        return Optional.ofNullable(jsonConfiguration.getAppenders().entrySet().iterator().next().getValue());
		}
		
		TRACER.debug("jsonConfig is null ");
		
		return Optional.empty();
	}
	
	/**
	 * Replaces each "$ibis.root.directory$" with IBISController's root directory. The presence
	 * check ignores case, but StringUtils.replace matches case exactly. If the root directory
	 * lookup throws, the text is returned unchanged.
	 */
	private static String updateRootDirectory(String jsonConfig) {
		String ibisRootDirectory;
		try{
			ibisRootDirectory= IBISController.getIBISRootDirectory();
			
			if(!StringUtils.containsIgnoreCase(jsonConfig, "$ibis.root.directory$")){
				
				return jsonConfig; 
			}
			
			
			return StringUtils.replace(jsonConfig,"$ibis.root.directory$" ,ibisRootDirectory);
			
		}catch (Exception ex) {
			
			TRACER.debug("Ignoring error for ibis.root.directory not set during custom logger initiation from Workbench");
			
		}
		
		return jsonConfig;
	}
	
	private boolean validateJsonConfiguration(String jsonConfig) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			// The case-insensitive map covers only the top-level keys; Jackson builds nested
			// objects as ordinary maps, so "appenders" must match case exactly.
			Map<String, Object> map = mapper.readValue(jsonConfig, CaseInsensitiveMap.class);
			// A missing "configuration" or "appenders" object causes a NullPointerException, which
			// the catch turns into false, just like a parse error.
			Map<String, Object> configurationTag = (Map<String, Object>) map.get("configuration");
			Map<String, Object> appendersTag = (Map<String, Object>) configurationTag.get("appenders");
			
			TRACER.debug("Configuration Tag isEmpty = " + configurationTag.isEmpty());
			TRACER.debug("AppendersTag Tag isEmpty = " + appendersTag.isEmpty());
			
			if (configurationTag.isEmpty() || appendersTag.isEmpty()) {
				return false;
			}
			
			TRACER.debug("Configuration, Appenders tags elements are present in the json");
			
			return true;
			
		} catch (Exception e) {
			
			TRACER.warn("Exception occurred while parsing JSon " + e.getMessage());
			return false;
		}
	}

	/**
	 * Returns "" for blank input, for JSON without any filename key, and when parsing fails.
	 */
	public static String getLogFileNameFromJsonString(String jsonConfig){
		
		String fileName ="";
		
		if(StringUtils.isNotBlank(jsonConfig)){
			
			jsonConfig=updateRootDirectory(jsonConfig);
			fileName= getFileName(jsonConfig);
			TRACER.debug("Log filename = "+ fileName);
		}
		
		return fileName;
		
	}
	
	private static String getFileName(String jsonConfig) {
		
		ObjectMapper mapper = new ObjectMapper();
		try {
			
			
			Map<String, Object> map = mapper.readValue(jsonConfig, CaseInsensitiveMap.class);
			Map<String, Object> configurationTag = (Map<String, Object>) map.get("configuration");
			Map<String, Object> appendersTag = (Map<String, Object>) configurationTag.get("appenders");
			
			if(appendersTag!=null){
				TRACER.debug("AppendersTag is present "+appendersTag.size());
				// Appenders are scanned in JSON order, and the first key equal to "filename"
				// ignoring case wins. For example, {"RollingFile":{"fileName":"logs/a.log"}} gives
				// "logs/a.log". An appender given as an array, or a non-string value, fails its
				// cast and ends up in the catch, which returns "".
				for(Map.Entry<String, Object> appender :appendersTag.entrySet()){
					  
					Map<String, Object> appenderDetails = (Map<String, Object>) appender.getValue();
					
					Set<String> keys = appenderDetails.keySet();
					for(String key:keys){
						
						if("filename".equalsIgnoreCase(key)){
							
							return (String)appenderDetails.get(key);
						}
					}
				}
			}
			
			
		} catch (Exception e) {
			TRACER.warn("Exception occured while parsing JSon to fetch filename"+e.getMessage());
		}
		
		return "";
	}

}
