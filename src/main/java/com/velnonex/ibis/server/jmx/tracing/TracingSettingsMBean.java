/*
 * Declares a JMX operation that sets a log4j logger's level and a query that reads a logger's
 * level; PName and Description give the operation's parameters readable names and descriptions.
 */
package com.velnonex.ibis.server.jmx.tracing;

import com.velnonex.ibis.server.jmx.annotations.Description;
import com.velnonex.ibis.server.jmx.annotations.PName;

public interface TracingSettingsMBean {
	public static final String GROUP = "Server";

	@Description("Change the level of the log4j logger with the given name, i.e. package")
	public String changeLogLevel(
			@Description("The package name, e.g. com.velnonex.ibis") @PName("PackageName") String packageName,
			@Description("A valid log4j log level, i.e. TRACE, DEBUG, WARN, INFO, ERROR, FATAL") @PName("LevelName") String levelName);

	String getLogLevel(String logger);

}
