/*
 * Asks for a package's log level to change. Both values travel as required XML attributes, and the
 * level is stored as its name string and converted to a log4j Level when read.
 */
package com.velnonex.ibis.server.cluster.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.logging.log4j.Level;

@XmlRootElement(name = "ChangeLogLevel")
@XmlAccessorType(XmlAccessType.FIELD)
public class ChangeLogLevelRequest {
	
	@XmlAttribute(name = "packageName", required = true)
	private String packageName;
	@XmlAttribute(name = "logLevel", required = true)
	private String logLevel;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Level.toLevel returns DEBUG when the stored name is null or not a known level.
	 */
	public Level getLogLevel() {
		return Level.toLevel(logLevel);
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel.toString();
	}

}
