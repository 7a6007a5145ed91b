package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.IBISUserEngine;

/**
 * Defines what will be exported/imported during a system export/import.
 */
public class SystemArchiveSettings extends AbstractArchiveSettings {

    /**
     * Initialize settings for system backup.
     *
     * @param userEngine
     *            The user engine to collect the users from.
     */
    public SystemArchiveSettings(IBISUserEngine userEngine) {
        super();
        UserCollector userCollector = new UserCollector(userEngine);
        // The admin group and every user and group the engine lists for it become the included
        // names.
        UserSelection selectedUserGroup = userCollector.createUserSelection("admin");
        // Set on the data settings object, because the override of setIncludedUserAndGroupNames in
        // this class always throws.
        getIbisDataSettings().setIncludedUserAndGroupNames(selectedUserGroup);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSystemArchive() {
        return true;
    }

    /**
     * The admin group is always part of the export.
     */
    @Override
    public void setIncludedUserAndGroupNames(UserSelection usersToInclude) {
        throw new UnsupportedOperationException("admin group is mandatory for system backup");
    }

    /**
     * A system export is always an admin export.
     */
    @Override
    public boolean isAdminExport() {
        return true;
    }
}
