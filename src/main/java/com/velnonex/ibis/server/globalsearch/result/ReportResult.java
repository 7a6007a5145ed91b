/*
 * Adds a report's type and ID to the shared result fields; both are set through their own setters
 * and stay null until then.
 */
package com.velnonex.ibis.server.globalsearch.result;

/**
 * A report found by the global search; the report ID is the name of its Report Generator module.
 */
public class ReportResult extends GlobalSearchResult {

    private String reportType;

    private String reportID;

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getReportID() {
        return reportID;
    }

    public void setReportID(String reportID) {
        this.reportID = reportID;
    }
}
