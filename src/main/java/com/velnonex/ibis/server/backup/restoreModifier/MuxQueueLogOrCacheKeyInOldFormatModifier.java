package com.velnonex.ibis.server.backup.restoreModifier;

import com.google.re2j.Matcher;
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
import com.velnonex.ibis.utils.IBISTracer;

/**
 * Ensures that all entries of type {@link QueueLogEntry} with module type "Multiplexer" and all cache keys will have
 * the migrated fileName ({@link QueueLogEntry#setFileName(String)} and {@link QueueLogEntry#setModuleNameAndId(String)}.
 */
public class MuxQueueLogOrCacheKeyInOldFormatModifier implements Modifier{

    static final IBISTracer Tracer = IBISTracer.getTracer(MuxQueueLogOrCacheKeyInOldFormatModifier.class);
    private static final Pattern MUX_KEY_REMOVE_MODULENAME_PATTERN = Pattern.compile("^(.*/)?(.*###)?.*\\((\\d+)\\)###.*\\((\\d+)\\)(.*)$");
    /**
     * Repeats the digits after the last "@" with "_", keeping an optional ".wfsp" suffix. Example:
     * "a/x###12###34@99" becomes "a/x###12###34@99_99".
     */
    private static final Pattern MUX_KEY_ADD_TIMESTAMP_PATTERN = Pattern.compile("(.*@)(\\d+)(.wfsp)?");
    private static final Pattern MUX_FILENAME_EXTRACT_MODULE_ID_PATTERN = Pattern.compile(".*\\((\\d+)\\)###.*");

    @Override
    public void modify(RetryTaskCache retryTask) {
        // nothing to do here
    }

    @Override
    public void modify(QueueLogEntry queueLogEntry) {
        // Module type, and for Multiplexer entries the module name and file name, must be non-null
        // here.
        if (queueLogEntry.getModuleType().equals("Multiplexer")) {
            // Only names without a trailing "(id)" get one added, so running this again does not
            // append a second id.
            if(!queueLogEntry.getModuleNameAndId().endsWith(")")) {
                String moduleName = queueLogEntry.getModuleNameAndId();
                // Read the file name before it is migrated below. The new format drops the
                // "(id)###" parts the id is taken from.
                String muxWaitingFileNameInOldFormat = queueLogEntry.getFileName();
                queueLogEntry.setModuleNameAndId(createMuxModuleNameAndId(moduleName, muxWaitingFileNameInOldFormat));
            }
            queueLogEntry.setFileName(migrateMuxFileName(queueLogEntry.getFileName()));
        }
    }

    @Override
    public void modify(SystemLogEntry systemLogEntry) {
        // nothing to do here
    }

    @Override
    public void modify(WorkflowLogEntry workflowLogEntry) {
        // nothing to do here
    }

    @Override
    public void modify(TimeoutTask systemLogEntry) {
        // nothing to do here
    }

    @Override
    public void modify(ProcessingData processingData) {
        // nothing to do here
    }

    @Override
    public void modify(IBISPropertyHandler workflowProperties) {
        // nothing to do here
    }

    @Override
    public void modify(Task task) {
        // nothing to do here
    }

    @Override
    public String modifyCacheKey(String cacheKey) {
        // Cache keys get the same migration as queue log file names.
        return migrateMuxFileName(cacheKey);
    }

    @Override
    public void modify(TransactionData transactionData) {
        // nothing to do here
    }

    /**
     * Migrates the fileName of a Multiplexer from an older to the current format.
     * Will return the input fileName unchanged if it's not an older fileName.
     * @param fileName file name or cache key to migrate
     */
    protected String migrateMuxFileName(String fileName) {
        if (isOldMuxFileName(fileName)) {
            return changeToNewMuxKeyFormat(fileName);
        } else {
            return fileName;
        }
    }

    /**
     * A key that migrated fully has no ")###" left, so a second pass returns it unchanged and the
     * "@" digits are not doubled again.
     */
    private boolean isOldMuxFileName(String fileName) {
        return fileName.contains(")###");
    }

    private String changeToNewMuxKeyFormat(String waitingFileName) {
        // If the pattern does not match, for example when there is no second "(digits)", the input
        // passes through unchanged to the next step.
        String keyWithoutModuleNames = MUX_KEY_REMOVE_MODULENAME_PATTERN.matcher(
            waitingFileName).replaceFirst("$1$2$3###$4$5");
        return MUX_KEY_ADD_TIMESTAMP_PATTERN.matcher(keyWithoutModuleNames).replaceFirst("$1$2_$2$3");
    }

    /**
     *
     * @param moduleName module name without module Id extension.
     * @param muxWaitingFileNameInOldFormat file name in the older than current format
     * @return moduleName + "(" + moduleId + ")", with moduleId "0" if no matching moduleId could be found in the file name
     */
    protected String createMuxModuleNameAndId(String moduleName,
            String muxWaitingFileNameInOldFormat) {
        Matcher matcher = MUX_FILENAME_EXTRACT_MODULE_ID_PATTERN.matcher(muxWaitingFileNameInOldFormat);
        String moduleId;
        if(matcher.matches()) {
            moduleId = matcher.group(1);
        } else {
            Tracer.error("Couldn't extract moduleId from fileName; moduleName=" +
                moduleName + "; fileName=" + muxWaitingFileNameInOldFormat);
            // The fallback keeps the result in "name(id)" form.
            moduleId = "0";
        }
        return String.format("%s(%s)", moduleName, moduleId);
    }

}
