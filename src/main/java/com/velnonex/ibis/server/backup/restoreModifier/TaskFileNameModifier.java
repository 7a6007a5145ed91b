/*
 * Only queue log entries are changed; every other overload does nothing, and cache keys are
 * returned as given.
 */
package com.velnonex.ibis.server.backup.restoreModifier;

import com.google.re2j.Pattern;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISPropertyHandler;

/**
 * Shortens the file names of imported queue log entries of task generator modules:
 * the first run of three word-only path segments is removed, otherwise only the
 * part after the last path separator is kept.
 */
public class TaskFileNameModifier implements Modifier {

    @Override
    public void modify(RetryTaskCache retryTask) {}

    @Override
    public void modify(WorkflowLogEntry workflowLogEntry) {}

    @Override
    public void modify(QueueLogEntry queueLogEntry) {
        // Modify file name of task logs
        if ("Task Generator".equals(queueLogEntry.getModuleType())) {
            // Three segments of word characters, each followed by '/'. A segment containing '-' or
            // '.' breaks the run.
            String taskName61Regex = "(([\\w]){1,}/){3}";
            Pattern taskFileNamePattern = Pattern.compile(taskName61Regex);
            String fileName = queueLogEntry.getFileName();
            // A null file name is left as it is.
            if (fileName != null) {
                String queueLogNewFilePath;
                if (taskFileNamePattern.matcher(fileName).find()) {
                    // replaceFirst removes the leftmost run only, e.g. "root/ab/cd/ef/x.txt"
                    // becomes "ef/x.txt".
                    queueLogNewFilePath = taskFileNamePattern.matcher(fileName).replaceFirst("");
                } else {
                    // The pattern was tested before this normalization, so a backslash path is
                    // never shortened by the three-segment rule, e.g. "C:\a\b.txt" becomes "b.txt"
                    // here.
                    if (fileName.contains("\\")) {
                        fileName = fileName.replace('\\', '/');
                    }
                    // With no separator, lastIndexOf returns -1 and substring(0) keeps the whole
                    // name.
                    int lastIndex = fileName.lastIndexOf('/');
                    queueLogNewFilePath = fileName.substring(lastIndex + 1);
                }
                queueLogEntry.setFileName(queueLogNewFilePath);
            }
        }
    }

    @Override
    public void modify(SystemLogEntry systemLogEntry) {}

    @Override
    public void modify(TimeoutTask timeoutTask) {}

    @Override
    public void modify(ProcessingData data) {}

    @Override
    public void modify(IBISPropertyHandler workflowProperties) {}

    @Override
    public void modify(Task task) {}

    @Override
    public void modify(TransactionData transactionData) {}

    @Override
    public String modifyCacheKey(String cacheKey) {
        return cacheKey;
    }
}
