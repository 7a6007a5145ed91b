/*
 * A Quartz job that acts only when enabled in the SMTP settings and when the stored workflow error
 * count has reached the configured threshold. It then fetches those error rows, writes them to
 * Report.csv through AttachmentGenerator and mails the file through AggregateMailSender. It
 * deletes the fetched rows only after the send reports success. The running flag is set for the
 * send and cleared in finally, so an overlapping trigger on the same instance returns early.
 */
package com.velnonex.ibis.utils.scheduler.aggregatemail;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.log.VelnonexWorkFlowErrorDataTableDef;
import com.velnonex.ibis.server.observation.events.WorkflowErrorData;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateMailScheduler implements Job {
    private static final Logger LOGGER = LoggerFactory.getLogger(AggregateMailScheduler.class);
    /**
     * Volatile so that a trigger on another thread sees the value written by the execution in
     * progress; it is checked only after the enabled and threshold checks pass.
     */
    private volatile boolean running = false;
    private static final String CSV_FILE_PATH = "Report.csv";

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        if (!isTaskEnabled()) {
            LOGGER.debug("Aggregate email functionality is disabled.");
            return;
        }
        // Get the configured aggregate count from the properties
        long aggregateErrorMailConfiguredCount = getAggregateCount();
        // Check if the current error count is less than the configured aggregate count
        if (aggregateErrorMailConfiguredCount > getCurrentErrorCount()) {
            LOGGER.debug("The number of workflow errors are less than the configured aggregate count");
            return;
        }
        if (running) {
            LOGGER.debug("Job is already running, skipping this trigger.");
            return;
        }
        LOGGER.debug("Aggregate email job started");
        List<WorkflowErrorData> workflowErrorDataList = getWorkflowErrorDataList();
        AttachmentGenerator attachmentGenerator = new AttachmentGenerator();
        attachmentGenerator.setCsvFilePath(CSV_FILE_PATH);
        // An IO error in generateCSV ends the run, so no stale report is sent and no rows are deleted.
        attachmentGenerator.generateCSV(workflowErrorDataList);
        try {
            running = true;
            boolean isEmailSent = new AggregateMailSender().sendEmailWithAttachment(aggregateErrorMailConfiguredCount, CSV_FILE_PATH);
            // A false result means a messaging failure, so the rows stay in the database and are
            // sent again on a later run.
            if (isEmailSent) {
                deleteFetchedDataInDB(workflowErrorDataList);
            }
        } catch (VelnonexException | GeneralSecurityException | IOException e) {
            LOGGER.error("Error while sending email with attachment", e);
        } finally {
            running = false;
        }
    }

    private boolean isTaskEnabled() {
        return ServerConfiguration.getSMTPProperties().get(ServerConfiguration.SMTP_AGGREGATE_ERROR_MAIL_ACTIVE).booleanValue();
    }

    /**
     * An unset or empty count property reads as 0; a non-numeric value makes Long.parseLong throw
     * NumberFormatException, which execute does not catch.
     */
    private long getAggregateCount() {
        String aggregateCountString = ServerConfiguration.getSMTPProperties()
                .get(ServerConfiguration.SMTP_AGGREGATE_ERROR_COUNT)
                .getStringValue();
        return StringUtil.isSet(aggregateCountString) ? Long.parseLong(aggregateCountString) : 0;
    }

    private long getCurrentErrorCount() {
        return IBISController.getInstance().getLoggerInstance().logsDAO.getWorkflowErrorCount();
    }

    private List<WorkflowErrorData> getWorkflowErrorDataList() {
        return IBISController.getInstance().getLoggerInstance().logsDAO.getWorkflowErrorData();
    }

    private void deleteFetchedDataInDB(List<WorkflowErrorData> workflowErrorDataList) {
        // Deletes by the primary keys of exactly the rows that went into the report, so errors
        // logged after the fetch are kept for the next run.
        List<Long> ids = workflowErrorDataList.stream().collect(ArrayList::new, (list, data) -> list.add(data.id()), ArrayList::addAll);
        IBISController.getInstance().getLoggerInstance().logsDAO.delete(VelnonexWorkFlowErrorDataTableDef.deleteByPrimaryKeys(ids));
    }

}
