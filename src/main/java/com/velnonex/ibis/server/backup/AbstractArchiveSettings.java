/*
 * Holds the settings for one archive run and implements ArchiveSettings. The include, task,
 * history, AS4, excluded-table, version-count, fail-on-error and optimize-memory accessors pass
 * straight through to an IbisDataSettingsImpl built in the constructor; the remaining settings are
 * fields of this class. A process-id set and its matcher change together through one setter.
 * validateContext checks two rules between settings, and error messages from the run are gathered
 * into one newline-separated string. isAdminExport and isSystemArchive have no body here, so a
 * concrete subclass must provide them.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.api.runtimedata.RuntimeDataFilter;
import com.velnonex.ibis.plugins.backup.MatchAnyProcessId;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public abstract class AbstractArchiveSettings implements ArchiveSettings {

    /**
     * Created once in the constructor and never replaced, so every delegated getter and setter
     * works on this same instance.
     */
    private final IbisDataSettingsImpl ibisDataSettings;

    private boolean isIncludeRepository;
    private String archivingUserName;
    private RuntimeDataFilter filter;
    /**
     * Defaults to an empty set with a match-any matcher; both change only through
     * setProcessIdsToExport.
     */
    private Set<Long> processIdsToExport = Collections.emptySet();
    private SerializablePredicate processIdMatcher = new MatchAnyProcessId();

    private boolean isExcludeModelData = false;
    private boolean isOfflineBackup = false;
    /**
     * Grows with each appendErrorMessage call and is never cleared in this class.
     */
    private StringBuilder stringBuilder = new StringBuilder();

    public AbstractArchiveSettings(){
       this.ibisDataSettings = new IbisDataSettingsImpl();
    }

    //<editor-fold desc=" Getters/Setters ">

    @Override
    public boolean isUserListProvided() {
        // True when the selection holds at least one user or group entity; validateContext uses
        // this as one of its two acceptable sources of work.
        return !getIncludedUserAndGroupNames().getSelectedUserEntities().isEmpty();
    }

    public void setProcessIdsToExport(Set<Long> processIdsToExport) {
        // Rejects null before any field changes, so a failed call keeps the previous set and
        // matcher.
        Objects.requireNonNull(processIdsToExport, "Process ID filter list must not be null!");
        // The matcher is built from the same set that is stored next, which keeps
        // getProcessIdMatcher and getProcessIdsToExport in step.
        this.processIdMatcher = new MatchSelectedProcessId(processIdsToExport);
        this.processIdsToExport = processIdsToExport;
    }

    @Override
    public Set<Long> getProcessIdsToExport() {
        return processIdsToExport;
    }

    @Override
    public void setArchivingUserName(String archivingUserName) {
        this.archivingUserName = archivingUserName;
    }

    @Override
    public String getArchivingUserName() {
        return this.archivingUserName;
    }

    /**
     * Returns the live delegate, so changes made through it show up in the delegated getters of
     * this object.
     */
    public IbisDataSettings getIbisDataSettings() {
        return ibisDataSettings;
    }

    public void setIncludeRepository(boolean isIncludeRepository) {
        this.isIncludeRepository = isIncludeRepository;
    }

    @Override
    public boolean isIncludeRepository() {
        return isIncludeRepository;
    }

    @Override
    public void setIncludeMonitoringData(boolean isMonitoringData) {
        ibisDataSettings.setIncludeMonitoringData(isMonitoringData);
    }

    @Override
    public boolean isIncludeMonitoringData() {
        return ibisDataSettings.isIncludeMonitoringData();
    }

    @Override
    public void setIncludeTasks(boolean isTasks) {
        ibisDataSettings.setIncludeTasks(isTasks);
    }

    @Override
    public boolean isIncludeTasks() {
        return ibisDataSettings.isIncludeTasks();
    }

    @Override
    public void setHistoryData(boolean isHistory) {
        ibisDataSettings.setHistoryData(isHistory);
    }

    @Override
    public boolean isHistoryData() {
        return ibisDataSettings.isHistoryData();
    }

    @Override
    public void setIncludeAS4Data(boolean isAS4DataIncluded) {
        ibisDataSettings.setIncludeAS4Data(isAS4DataIncluded);
    }

    @Override
    public boolean isAS4DataIncluded() {
        return ibisDataSettings.isAS4DataIncluded();
    }

    @Override
    public UserSelection getIncludedUserAndGroupNames() {
        return ibisDataSettings.getIncludedUserAndGroupNames();
    }

    //</editor-fold>

    public void validateContext() throws VelnonexException {
        // Tasks cannot be restored without monitoring data: includeTasks true with
        // includeMonitoringData false fails here, before the user-list check runs.
        if (isIncludeTasks() && !isIncludeMonitoringData()) {
            throw new VelnonexException("Invalid backup context: It is not possible to restore tasks without monitoring data.");
        }
        // At least one of a user selection or a runtime data filter is needed; with an empty
        // selection and no filter the context is rejected.
        if (!isUserListProvided() && !isRuntimeDataExport()) {
            throw new VelnonexException("Invalid backup context: No user list or process filter provided!");
        }
    }

    @Override
    public RuntimeDataFilter getFilter() {
        return filter;
    }

    @Override
    public boolean isRuntimeDataExport() {
        // Runtime-data export is defined by the filter alone, so setFilter(null) turns it off.
        return filter != null;
    }

    public void setFilter(RuntimeDataFilter filter) {
        this.filter = filter;
    }

    @Override
    public SerializablePredicate getProcessIdMatcher() {
        return processIdMatcher;
    }

    public void setExcludeModelData(boolean isExcludeModelData) {
        this.isExcludeModelData = isExcludeModelData;
    }

    @Override
    public boolean isExcludeModelData() {
        return isExcludeModelData;
    }

    @Override
    public boolean isOfflineBackup() {
        return isOfflineBackup;
    }

    public void setOfflineBackup(boolean offlineBackup) {
        isOfflineBackup = offlineBackup;
    }

    @Override
    public Set<String> getTablesToBeExcluded() {
        return ibisDataSettings.getTablesToBeExcluded();
    }

    @Override
    public void setTablesToBeExcluded(Set<String> tablesToBeExcluded) {
        ibisDataSettings.setTablesToBeExcluded(tablesToBeExcluded);
    }

    @Override
    public int getNoOfVersionsToBeIncluded() {
        return ibisDataSettings.getNoOfVersionsToBeIncluded();
    }

    @Override
    public void setNoOfVersionsToBeIncluded(int noOfVersionsToBeIncluded) {
        ibisDataSettings.setNoOfVersionsToBeIncluded(noOfVersionsToBeIncluded);
    }

    @Override
    public void setFailOnError(boolean failOnError) {
        ibisDataSettings.setFailOnError(failOnError);
    }

    @Override
    public boolean isFailOnError() {
        return ibisDataSettings.isFailOnError();
    }

    @Override
    public void appendErrorMessage(String message){
        // Each message gets a trailing newline: appending "a" then "b" gives "a\nb\n".
        stringBuilder.append(message).append("\n");
    }

    @Override
    public String getCollectedErrorMessages(){
        return stringBuilder.toString();
    }

    @Override
    public void setOptimizeMemory(boolean isOptimizeMemory) {
        ibisDataSettings.setOptimizeMemory(isOptimizeMemory);
    }

    @Override
    public boolean isOptimizeMemory() {
        return ibisDataSettings.isOptimizeMemory();
    }
}
