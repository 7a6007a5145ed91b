/*
 * Writes one workflow's backup into its own subdirectory: model data (a version.xml history file
 * plus one data file per version) unless model data is excluded, then runtime state for the
 * workflow's processes. write is the entry point; it creates the directory from the lower-cased
 * workflow name and then calls writeVersions before writeProcesses. Runtime data is selected
 * through filters on workflow name, user and process id, and each kind is handed to its own backup
 * class. Several steps append HTML paragraph fragments to a static report builder that every
 * instance shares.
 */
package com.velnonex.ibis.server.backup.model.workflow;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.SerializablePredicate;
import com.velnonex.ibis.server.backup.collfilter.QueueDataFilter;
import com.velnonex.ibis.server.backup.correlation.CorrelationSetBackup;
import com.velnonex.ibis.server.backup.correlation.WSCallbackBackup;
import com.velnonex.ibis.server.backup.process.QueueDataAccessor;
import com.velnonex.ibis.server.backup.process.error.ErrorBackup;
import com.velnonex.ibis.server.backup.process.queued.QueuedBackup;
import com.velnonex.ibis.server.backup.process.retry.RetryBackup;
import com.velnonex.ibis.server.backup.process.suspend.SuspendBackup;
import com.velnonex.ibis.server.backup.process.timeout.TimeoutBackup;
import com.velnonex.ibis.server.backup.process.waiting.WaitingBackup;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheKeyFilter;
import com.velnonex.ibis.server.cache.CacheKeyValueFilter;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowVersionData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.JobDataFacade;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPathFilter;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.CollectionUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.StringUtils;

public class WorkflowWriter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    /**
     * Shared by all instances: each writer appends to this same builder, and nothing in this class
     * clears it.
     */
    public static final StringBuilder workflowWriterReport = new StringBuilder();
    /**
     * Both fragments are used to build the same warning twice, once for the report and once for
     * the tracer, so the two texts stay identical.
     */
    private static final String IN_VERSION = " in version=";
    private static final String USING_DEFAULT_VERSION_DATA = ", using default version data.";

    /**
     * Kept alongside dataFacade because the correlation and callback backups take the whole
     * context and the queue log data comes from its logs DAO.
     */
    private final ExecutionContext execCtx;
    private final DataFacade dataFacade;
    private final CallContext callContext;
    private final ArchiveSettings archiveSettings;
    private final IBISUserEntity userEntity;

    /**
     * The data facade is read from the execution context once, here, and reused by every method.
     */
    public WorkflowWriter(ExecutionContext execCtx, CallContext callContext, ArchiveSettings archiveSettings, IBISUserEntity userEntity) {
        this.execCtx = execCtx;
        this.dataFacade = execCtx.getDataFacade();
        this.callContext = callContext;
        this.archiveSettings = archiveSettings;
        this.userEntity = userEntity;
    }

    public void write(File workflowDir, WorkflowData wfData) throws IOException, VelnonexException {
        String wfName = wfData.getWorkflowNameObject().getName();
        if (Tracer.isDebugEnabled())
            Tracer.debug("backupUsers: write workflow data for workflow uid=" + wfData.getWorkflowUId() + " name=" + wfName);
        workflowWriterReport.append("<p>").append("BackupUsers: write workflow data for workflow uid= ").append(wfData.getWorkflowUId())
        .append(" name=").append(wfName).append("</p>");
        // Lower-casing means two workflow names that differ only in case resolve to the same
        // directory.
        File wfDataDir = createWorkflowDataDir(workflowDir, wfName.toLowerCase());
        // Excluding model data skips both version.xml and the version data files; the runtime data
        // below is still written.
        if (!archiveSettings.isExcludeModelData()) {
            writeVersions(wfData, wfDataDir);
        }
        writeProcesses(wfData, wfDataDir);
    }

    public void writeVersions(WorkflowData wfData, File wfDataDir) throws IOException {
        // The history is fetched once and passed to both writers, so version.xml and the
        // per-version files are based on the same version list.
        VersionHistory vh = dataFacade.getModelDataFacade().getWorkflowVersionHistory(wfData.getWorkflowNameObject());
        writeVersionHistory(wfDataDir, vh);
        writeVersionData(wfDataDir, wfData.getWorkflowNameObject(), vh, archiveSettings);
    }

    public void writeProcesses(WorkflowData wfData, File wfDataDir) throws IOException, VelnonexException {
        WorkflowName wfNameObject = wfData.getWorkflowNameObject();
        String wfName = wfNameObject.getName();
        // The cast requires CollectionUtil.toStringSet to return a HashSet; the set is then shared
        // by the timeout filter and the queue data filter.
        HashSet<String> processIdsToExport = (HashSet)CollectionUtil.toStringSet(archiveSettings.getProcessIdsToExport());
        ExecutionDataFacade edf = dataFacade.getExecutionDataFacade();
        // Correlation sets and callbacks are matched with the settings' process id matcher,
        // whereas timeouts further down use the explicit id set.
        CacheKeyFilter correlationSetFilter = new CorrelationSetFilter(wfNameObject, archiveSettings.getProcessIdMatcher());
        Collection<String> workflowInstanceKeys = edf.getCorrelationWorkflowInstanceKeys(correlationSetFilter);
        new CorrelationSetBackup(execCtx, wfDataDir, archiveSettings).backup(workflowInstanceKeys);
        BinaryPathFilter callbackFilter = new WSCallbackFilter(userEntity, wfNameObject, archiveSettings.getProcessIdMatcher());
        Collection<String> wsCallbackRelatedDataPaths = edf.getWSCallbackRelatedDataPaths(callbackFilter);
        new WSCallbackBackup(execCtx, wfDataDir, archiveSettings).backup(wsCallbackRelatedDataPaths);
        JobDataFacade jdf = dataFacade.getJobDataFacade();
        // With an empty id set this filter keeps every timeout of the workflow.
        CacheKeyValueFilter<TimeoutTask> filterTimeoutKey = new TimeoutTaskCacheKeyValueFilter(wfName, processIdsToExport);
        Collection<TimeoutTask> tmeouts = jdf.getFilteredTimeoutCacheValues(filterTimeoutKey);
        new TimeoutBackup(wfDataDir, archiveSettings).backup(tmeouts);
        Vector<QueueData> queueLogDataOfWorkflow = execCtx.getLogsDAO().getQueueLogData(wfName);
        // Excluding this table name skips errors, waitings, suspends and retries together, while
        // timeouts above and queued data below are still written.
        if (!archiveSettings.getTablesToBeExcluded().contains("IBIS_RT_OTHER_DATA_PERSIST")) {
            Predicate queueDataFilter = new QueueDataFilter(userEntity, processIdsToExport);
            QueueDataAccessor qdAccessor = new QueueDataAccessor(queueLogDataOfWorkflow, queueDataFilter, callContext);
            // split() is invoked before any of the getters below reads the error, waiting and
            // suspended sets.
            qdAccessor.split();
            Set<QueueData> errors = qdAccessor.getErrors();
            new ErrorBackup(userEntity, wfDataDir, dataFacade, wfData, archiveSettings).backup(errors);
            Set<QueueData> waitings = qdAccessor.getWaitings();
            new WaitingBackup(userEntity, wfDataDir, dataFacade, wfData, archiveSettings).backup(waitings);
            Set<QueueData> suspends = qdAccessor.getSuspends();
            new SuspendBackup(wfDataDir, dataFacade, wfData, archiveSettings).backup(suspends);
            // Retries are additionally limited to those whose workflow data belongs to the current
            // user.
            CacheKeyValueFilter<RetryTaskCache> filterRetriesKey = new RetryTaskCacheKeyValueFilter(userEntity.getUserName(), wfName, archiveSettings.getProcessIdMatcher());
            Set<RetryTaskCache> retries = jdf.getFilteredRetries(filterRetriesKey);
            new RetryBackup(wfDataDir, archiveSettings).backup(retries);
        }
        // Queued processing data is written whether or not the table exclusion above applied.
        CacheKeyValueFilter<ProcessingData> filterKey = new ProcessingDataCacheKeyValueFilter(wfName, archiveSettings.getProcessIdMatcher());
        Set<ProcessingData> queued = jdf.getFilteredQueued(filterKey);
        new QueuedBackup(wfDataDir, dataFacade.getExecutionDataFacade(), archiveSettings).backup(queued);
    }

    /**
     * Chooses how much history goes into version.xml: only the head when neither history nor
     * offline backup is requested; otherwise the configured count when it is positive, else 0 is
     * passed to writeTo. The stream is closed even if writing fails, and an existing file is
     * overwritten.
     */
    protected void writeVersionHistory(File wfDataDir, VersionHistory vh) throws IOException {
        File versionXmlFile = new File(wfDataDir, "version.xml");
        if (Tracer.isDebugEnabled())
            Tracer.debug("Write version with history = " + archiveSettings.isHistoryData());
        try (FileOutputStream fos = new FileOutputStream(versionXmlFile)) {
            if (!archiveSettings.isHistoryData() && !archiveSettings.isOfflineBackup()) {
                vh.writeHeadTo(fos);
            } else if (archiveSettings.getNoOfVersionsToBeIncluded() > 0) {
                vh.writeTo(fos, archiveSettings.getNoOfVersionsToBeIncluded());
            } else {
                vh.writeTo(fos, 0);
            }
        }
        // The report records only the history flag, not which of the three write modes was used.
        workflowWriterReport.append("<p>").append("Write workflow version with history =").append(archiveSettings.isHistoryData()).append("</p>");
    }

    /**
     * Returns the subdirectory path after IOFileUtils.mkdirsWithCheck has been called on it.
     */
    protected File createWorkflowDataDir(File workflowDir, String workflowKey) throws IOException {
        File wfDataDir = new File(workflowDir, workflowKey);
        IOFileUtils.mkdirsWithCheck(wfDataDir);
        return wfDataDir;
    }

    /**
     * The archiveSettings parameter hides the field of the same name; writeVersions passes that
     * field, so both refer to the same settings.
     */
    protected void writeVersionData(File workflowDataDir, WorkflowName workflowName, VersionHistory vh, ArchiveSettings archiveSettings)
            throws IOException {
        int noOfVersionsToRetain = archiveSettings.getNoOfVersionsToBeIncluded();
        int size = vh.getVersions().size();

        // A retain count of 0 or less means no limit, and a count at or above the history size also keeps
        // every version. Otherwise only the newest ones are written: with 10 versions and a count
        // of 3, subList(7, 10) yields the last three.
        if ((noOfVersionsToRetain <= 0) || ((size - noOfVersionsToRetain) <= 0)) {
            writeDataForAllVersions(workflowDataDir, workflowName, vh, archiveSettings);
        } else {
            // Each selected version still goes through validateAndWriteVersionData, which may skip
            // it when history is not requested.
            for (Version version : vh.getVersions().subList((size - noOfVersionsToRetain), size)) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Write WF version data for version " + version.getVersion());
                }

                WorkflowVersionData versionData = getVersionData(workflowName, version);
                validateAndWriteVersionData(workflowDataDir, workflowName, vh, version, versionData);
            }
        }

        // Appended once per call, however many version files were actually written.
        workflowWriterReport.append("<p>").append("Write workflow version data for versions</p>");
    }

    /**
     * Simplified, the write rule is: write when history data or offline backup is set, otherwise
     * write only the version equal to the history's last version. For example, with versions 1, 2
     * and 3, last version 3 and both flags false, only the file for 3 is created.
     */
    private void writeDataForAllVersions(File workflowDataDir, WorkflowName workflowName, VersionHistory vh,
            ArchiveSettings archiveSettings) throws IOException {
        for (Version version : vh.getVersions()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Write WF version data for version " + version.getVersion());
            }

            WorkflowVersionData versionData = getVersionData(workflowName, version);
            if (versionData != null) {
                // The first clause only matters when both flags are false, since either flag alone
                // already makes the whole condition true.
                if ((version.getVersion().equals(vh.getLastVersion()) && !archiveSettings.isHistoryData())
                        || archiveSettings.isHistoryData() || archiveSettings.isOfflineBackup()) {
                    File targetFile = createTargetFile(workflowDataDir, version);
                    writeWorkflowVersionData(versionData, targetFile);
                }
            } else {
                // No file is written for this version; the loop moves on to the next one.
                workflowWriterReport.append("<p>").append("Failed to get version data for workflow=").append(workflowName.getName()).append(IN_VERSION)
                .append(version.getVersion()).append(USING_DEFAULT_VERSION_DATA);
                Tracer.warn("Failed to get version data for workflow=" + workflowName.getName() + IN_VERSION
                        + version.getVersion() + USING_DEFAULT_VERSION_DATA);

            }
        }
    }

    /**
     * Applies the same rule as writeDataForAllVersions to a single version on the limited path.
     * With 10 versions, a count of 3 and history set, three files are written; with both flags
     * false, a file is written only if the last version falls within those three.
     */
    private void validateAndWriteVersionData(File workflowDataDir, WorkflowName workflowName, VersionHistory vh, Version version,
            WorkflowVersionData versionData) throws IOException {
        if (versionData != null) {
            if ((version.getVersion().equals(vh.getLastVersion()) && !archiveSettings.isHistoryData())
                    || archiveSettings.isHistoryData() || archiveSettings.isOfflineBackup()) {
                File targetFile = createTargetFile(workflowDataDir, version);
                writeWorkflowVersionData(versionData, targetFile);
            }
        } else {
            workflowWriterReport.append("<p>").append("Failed to get version data for workflow=").append(workflowName.getName()).append(IN_VERSION)
                              .append(version.getVersion()).append(USING_DEFAULT_VERSION_DATA);
            Tracer.warn("Failed to get version data for workflow=" + workflowName.getName() + IN_VERSION
                    + version.getVersion() + USING_DEFAULT_VERSION_DATA);
        }
    }

    /**
     * The version string is the file name suffix, so version "5" yields version_data.xml.@@@.5 and
     * each version gets its own file.
     */
    private File createTargetFile(File workflowDataDir, Version version) {
        return new File(workflowDataDir, "version_data.xml.@@@." + version.getVersion());
    }

    /**
     * Overwrites any existing file at that path; the stream is closed even when writeTo throws.
     */
    private void writeWorkflowVersionData(WorkflowVersionData versionData, File vdFile) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(vdFile)) {
            versionData.writeTo(fos);
        }
    }

    /**
     * The result may be null; both callers then report a warning and write no file.
     */
    private WorkflowVersionData getVersionData(WorkflowName workflowName, Version version) {
        return dataFacade.getModelDataFacade().getWorkflowVersionData(workflowName, version.getVersion());

    }

    /**
     * Splits on the platform's File.separator. With "/" as separator, "a/b/c.xml" gives "c.xml";
     * with no separator lastIndexOf returns -1, the start index becomes 0 and the whole key comes
     * back, and a null key yields null through the StringUtils null handling.
     */
    public static String getFileNameFromCacheKey(String cacheKey) {
        int lastIndexOfSlash = StringUtils.lastIndexOf(cacheKey, File.separator);
        int indexFileName = lastIndexOfSlash + 1;
        return StringUtils.substring(cacheKey, indexFileName);
    }


    /**
     * The property handler serializes itself as XML into the file, which is created or overwritten
     * and closed afterwards.
     */
    public static void writeVariables(File file, IBISPropertyHandler ph) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            ph.writeAsXml(fos);
        }
    }

    /**
     * Accepts a queued entry only when the value is non-null, its workflow name equals this one
     * exactly, and the process id passes the matcher; the cache key is ignored.
     */
    private static class ProcessingDataCacheKeyValueFilter implements CacheKeyValueFilter<ProcessingData> {

        private final String workflowName;
        private final SerializablePredicate processIdMatcher;

        public ProcessingDataCacheKeyValueFilter(String workflowName, SerializablePredicate processIdMatcher) {
            this.workflowName = workflowName;
            this.processIdMatcher = processIdMatcher;
        }

        @Override
        public boolean accept(CacheKey key, ProcessingData pd) {
            return ((pd != null) && workflowName.equals(pd.getWorkflowName()) && processIdMatcher.evaluate(pd.getProcessId()));
        }
    }

    /**
     * Unlike the other filters, this one checks process ids against a plain set, and an empty set
     * means every process of the workflow is accepted.
     */
    private static class TimeoutTaskCacheKeyValueFilter implements CacheKeyValueFilter<TimeoutTask> {

        private final String workflowName;
        private final HashSet<String> processIdsToExport;

        public TimeoutTaskCacheKeyValueFilter(String workflowName, Set<String> processIdsToExport) {
            this.workflowName = workflowName;
            // The cast requires a HashSet; writeProcesses passes exactly that set.
            this.processIdsToExport = (HashSet)processIdsToExport;
        }

        @Override
        public boolean accept(CacheKey key, TimeoutTask timeout) {
            return ((timeout != null) && workflowName.equals(timeout.getWorkflowName())
                    && (processIdsToExport.isEmpty() || processIdsToExport.contains(timeout.getProcessId())));
        }
    }

    /**
     * Accepts a retry only if it carries workflow data whose user equals the given user name; the
     * workflow name compared is the retry's own, not the one inside that workflow data.
     */
    private static class RetryTaskCacheKeyValueFilter implements CacheKeyValueFilter<RetryTaskCache> {

        private final com.velnonex.ibis.server.backup.SerializablePredicate processIdMatcher;
        private final String userName;
        private final String workflowName;

        public RetryTaskCacheKeyValueFilter(String userName, String workflowName, com.velnonex.ibis.server.backup.SerializablePredicate processIdMatcher) {
            this.userName = userName;
            this.workflowName = workflowName;
            this.processIdMatcher = processIdMatcher;
        }

        @Override
        public boolean accept(CacheKey key, RetryTaskCache retryProcess) {
            // A null value is rejected before its workflow data is read, which would otherwise
            // throw.
            if (retryProcess == null) {
                return false;
            }
            WorkflowData rtWorkflowData = retryProcess.getWorkflowData();
            return ((rtWorkflowData != null) && userName.equals(rtWorkflowData.getUser()) && workflowName.equals(retryProcess
                    .getWorkflowName()) && processIdMatcher.evaluate(retryProcess.getProcessId()));
        }
    }
}
