/*
 * Holds upper-case extensions meant for comparison with upper-cased file names.
 */
package com.velnonex.ibis.server.backup.monitoring;

public class MonitoringFileConstants {

	public static final String DOT_CSV = ".CSV";
	public static final String DOT_ZIP = ".ZIP";

	private MonitoringFileConstants() {

	}

}
