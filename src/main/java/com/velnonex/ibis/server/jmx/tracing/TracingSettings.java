package com.velnonex.ibis.server.jmx.tracing;

import com.velnonex.ibis.utils.IBISTracer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;

/**
 * Implementation of {@link TracingSettingsMBean}
 * 
 * 
 */
public class TracingSettings implements TracingSettingsMBean {

	public String changeLogLevel(String packageName, String levelName) {

		// Level.toLevel returns DEBUG for a null or unknown name, so a bad name still changes the
		// level. The message below still shows the name as given.
		Level logLevel = Level.toLevel(levelName);

		LoggerContext ctx = (LoggerContext) LogManager.getContext(
				IBISTracer.class.getClassLoader(), false);
		Configuration config = ctx.getConfiguration();
		// If no config exists for this exact name, getLoggerConfig returns the nearest configured
		// ancestor, so a config of its own is added for this name.
		LoggerConfig loggerConfig = config.getLoggerConfig(packageName);
		if (loggerConfig.getName().equals(packageName)) {
			loggerConfig.setLevel(logLevel);
		} else {
			LoggerConfig packageConfig = new LoggerConfig(packageName, logLevel, true);
			packageConfig.setParent(loggerConfig);
			config.addLogger(packageName, packageConfig);
		}
		// Without this, existing loggers keep the old level.
		ctx.updateLoggers();

		Logger logger = IBISTracer.getTracer(packageName).getLogger();

		return String.format("Changed level of logger %s to %s", logger
				.getName(), levelName);
	}

	/**
	 * Returns the level of the given logger, falling back to its parents if
	 * none is set.
	 */
	public Level getLevel(org.apache.logging.log4j.core.Logger logger) {
		// Walks up the parents until one has a level set.
		if (logger.getLevel() == null) {
			return getLevel(logger.getParent());
		}
		return logger.getLevel();
	}

	@Override
	public String getLogLevel(String loggerName) {
		return LogManager.getContext(IBISTracer.class.getClassLoader(), false)
				.getLogger(loggerName).getLevel().name();
	}

}
