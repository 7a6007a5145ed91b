/*
 * A Log4j JSON configuration whose fallback path replaces Log4j's default setup. It takes the
 * first appender parsed from its JSON source and installs it, with a logger whose name, level and
 * additivity come from the constructor, into the current configuration of the LoggerContext it was
 * built with. doConfigure only delegates to JsonConfiguration.
 */
package com.velnonex.ibis.server.log4jconfig;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xpath.parser.PostParseException;

import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.json.JsonConfiguration;

public class CustomJsonConfiguration extends JsonConfiguration {

	private static final IBISTracer TRACER = IBISTracer.getTracer(CustomJsonConfiguration.class);
	boolean additivity;
	String logLevel;
	String loggerName;
	LoggerContext context;

	public CustomJsonConfiguration(LoggerContext ctx, ConfigurationSource configSource, boolean additivity, String logLevel, String loggerName) {
		super(ctx, configSource);
		this.additivity = additivity;
		this.logLevel = logLevel;
		this.context = ctx;
		this.loggerName = loggerName;
	}

	@Override
	public void doConfigure() {
		super.doConfigure();
	}

	/**
	 * Changes context.getConfiguration(), not this object, so the logger goes into whatever
	 * configuration the context holds now. With no parsed appender, or a null loggerName, it
	 * throws PostParseException instead.
	 */
	@Override
	protected void setToDefault() {
		TRACER.info("CustomJsonConfiguration setToDefault method is reached.");
		final Configuration configuration = context.getConfiguration();
		if (getAppenders().size() > 0 && loggerName != null) {

			TRACER.debug("ContexName - " + context.getName() + " loggerName - " + loggerName + " additivity - " + additivity + " logLevel - " + logLevel);
			// Only the first map entry is used; any further appenders from the JSON are not
			// installed.
			Map.Entry<String, Appender> appenderEntry = getAppenders().entrySet().iterator().next();
			Appender appender = appenderEntry.getValue();
			// The appender is started before registration so the logger can hand it events as soon
			// as it is added.
			appender.start();
			configuration.addAppender(appender);
			TRACER.debug("Appender Name Genearted - " + appender.getName());
			AppenderRef ref = AppenderRef.createAppenderRef(appender.getName(), null, null);
			AppenderRef[] refs = new AppenderRef[] { ref };
			// Level.getLevel returns null for a name that is not a known level.
			LoggerConfig loggerConfig = LoggerConfig.createLogger(additivity, Level.getLevel(logLevel), loggerName, "true", refs, null, configuration, null);
			loggerConfig.addAppender(appender, null, null);
			configuration.addLogger(loggerName, loggerConfig);
			TRACER.info("Appender Configuration done - " + appender.getName());
		} else {
			throw new PostParseException("Appenders are not configured properly");
		}
	}

}
