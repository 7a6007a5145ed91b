/*
 * Shared string constants for the report backup, held as public static fields.
 */
package com.velnonex.ibis.server.backup.report;

/**
 * Constants for report backup.
 */
public class ReportFileConstants {
    public static final String REPORT_FILE_DIVIDER = "@report";
    public static final String VERSION_DATA = "version_data";

}
