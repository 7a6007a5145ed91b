/*
 * Contract for archive settings: adds to IbisDataSettings the archiving user, user selection,
 * repository and model-data flags, a runtime-data filter, process-id selection and matcher, and
 * admin, system and offline mode checks.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.api.runtimedata.RuntimeDataFilter;

import java.util.Set;

public interface ArchiveSettings extends IbisDataSettings {

    void setArchivingUserName(String userName);
    String getArchivingUserName();

    @Override
    UserSelection getIncludedUserAndGroupNames();

    boolean isAdminExport();

    boolean isSystemArchive();

    boolean isIncludeRepository();

    boolean isUserListProvided();

    RuntimeDataFilter getFilter();

    Set<Long> getProcessIdsToExport();

    boolean isRuntimeDataExport();

    SerializablePredicate getProcessIdMatcher();

    boolean isExcludeModelData();

    boolean isOfflineBackup();
}
