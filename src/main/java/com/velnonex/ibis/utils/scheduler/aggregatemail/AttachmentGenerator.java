/*
 * Writes workflow error records to a CSV file at a path set through setCsvFilePath, which must be
 * called before generateCSV. Each record becomes one newline-terminated row under a ten-column
 * quoted header. The first five values of a row are written as they are, and the last five are
 * quoted with embedded quotes doubled.
 */
package com.velnonex.ibis.utils.scheduler.aggregatemail;

import com.velnonex.ibis.server.observation.events.WorkflowErrorData;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to generate a CSV file from workflow error data
 */
class AttachmentGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(AttachmentGenerator.class);
    private String csvFilePath;

    void setCsvFilePath(String csvFilePath) {
        this.csvFilePath = csvFilePath;
    }

    /**
     * Ten columns, matching the ten values that formatRow appends for each record.
     */
    private static final String[] HEADER = {
            "\"Server\"", "\"Server-ID\"", "\"Date\"", "\"Time\"",
            "\"Workflow Name\"", "\"Module Name\"", "\"Process ID\"",
            "\"ISErrorKey\"", "\"ISErrorString\"", "\"Error Mail Content\""
    };

    /**
     * Overwrites any existing file. IO errors are logged at debug level and rethrown to the
     * caller as UncheckedIOException.
     */
    void generateCSV(List<WorkflowErrorData> workflowErrorDataList) {
        // FileWriter creates or truncates the file; an empty list leaves only the header line.
        try (FileWriter writer = new FileWriter(csvFilePath)) {
            // Write the header
            writeHeader(writer);
            // Write the data rows
            writeRows(writer, workflowErrorDataList);
            LOGGER.debug("CSV file generated successfully at {}", csvFilePath);
        } catch (IOException e) {
            LOGGER.debug("Error while generating CSV file", e);
            throw new UncheckedIOException("Error while generating CSV file", e);
        }
    }

    private void writeHeader(FileWriter writer) throws IOException {
        writer.append(String.join(",", HEADER)).append("\n");
    }

    private void writeRows(FileWriter writer, List<WorkflowErrorData> workflowErrorDataList) throws IOException {
        for (WorkflowErrorData workflowErrorData : workflowErrorDataList) {
            writer.append(formatRow(workflowErrorData)).append("\n");
        }
    }

    private String formatRow(WorkflowErrorData workflowErrorData) {
        StringBuilder row = new StringBuilder();

        row.append(workflowErrorData.serverId()).append(",");
        row.append(workflowErrorData.serverName()).append(",");

        Date date = new Date(workflowErrorData.dateTimeStamp());
        // The formatted timestamp is split on spaces; part 0 goes to the Date column and part 1 to
        // the Time column.
        String[] dateString = TimestampValidatorUtil.getDateFormatted(date).split(" ");

        row.append(dateString[0]).append(",");  // Date
        row.append(dateString[1]).append(",");  // Time
        // Server id, server name, date, time and workflow name are appended without quoting or
        // escaping.
        row.append(workflowErrorData.workflowName()).append(",");

        appendEscapedField(row, workflowErrorData.moduleName(), false);
        appendEscapedField(row, workflowErrorData.processId(), false);
        appendEscapedField(row, workflowErrorData.errorKey(), false);
        appendEscapedField(row, workflowErrorData.errorString(), false);
        appendEscapedField(row, workflowErrorData.errorMailContent(), true);

        return row.toString();
    }

    /**
     * Wraps the value in quotes after doubling each quote, so He said "hi" becomes "He said
     * ""hi""", and commas or line breaks inside stay within one field; null becomes an empty
     * quoted field.
     */
    private void appendEscapedField(StringBuilder row, String field, boolean isLastField) {
        // Replace double quotes with two double quotes (escape them)
        String escapedField = (null != field) ? field.replace("\"", "\"\"") : "";
        row.append("\"").append(escapedField).append("\"");
        // Only the last column omits the trailing comma, so the row ends at its value and
        // writeRows adds the newline.
        if (!isLastField) {
            row.append(",");
        }
    }
}
