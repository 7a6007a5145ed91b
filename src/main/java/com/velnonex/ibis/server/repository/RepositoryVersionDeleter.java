package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

/**
 * Helper class to delete specific versions depending on the given deletionKey and deletionValue.
 *
 * The 'versionDeletionKey' defines the condition which versions to keep. Parameter 'versionDeletionValue' is the key's value
 * and considered to the respective imposed condition.
 *
 */
public class RepositoryVersionDeleter {

    /**
     * The deletion key is matched against these names ignoring case; any other key leaves the
     * result empty.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryVersionDeleter.class);
    private static final String KEEP_LATEST_VERSION_AMOUNT = "keepLatestVersionAmount";
    private static final String KEEP_ALL_TAGGED = "keepAllTagged";
    private static final String KEEP_YOUNGER_THAN_DATE = "keepYoungerThanDate";
    private static final String KEEP_YOUNGER_THAN_VERSION = "keepYoungerThanVersion";

    private final String activeTagName;
    private final VersionHistory history;
    private int lastVersion = 0;
    private int firstVersion = 0;

    public RepositoryVersionDeleter(final VersionHistory history, final String activeTagName) {
        this.history = history;
        this.activeTagName = activeTagName;
    }

    /**
     * Generates a list of versions to be deleted.
     * @param versionDeletionKey possible deletion options: KEEP_ALL_TAGGED, KEEP_LATEST_VERSION_AMOUNT, KEEP_YOUNGER_THAN_DATE or KEEP_YOUNGER_THAN_VERSION
     * @param versionDeletionValue depending on the versionDeletionKey this parameter value is a number or a date in specific format
     * @throws RepositoryException
     */
    public List<String> generateVersionsTobeDeleted(final String versionDeletionKey, final String versionDeletionValue) throws RepositoryException  {

        // Only the number after the first dot is kept, so "1.12" becomes 12. Results are rebuilt
        // as "1." plus that number, which assumes every version name starts with "1.".
        final List<Integer> versionNames = new ArrayList<>();
        final List<String> versionsTobeDeleted = new ArrayList<>();
        getVersionNames(versionNames);
        // With two or fewer numbered versions nothing is deleted. Sorting is numeric, so 10 comes
        // after 9 rather than after 1.
        if (versionNames.size() > 2) {
            Collections.sort(versionNames);
            // The helpers read these fields to always keep the oldest version and, for some keys,
            // the newest. They must be set before any helper runs, and they make one instance
            // unsuitable for concurrent calls.
            lastVersion = versionNames.get(versionNames.size() - 1);
            firstVersion = versionNames.get(0);
            if (versionDeletionKey.equalsIgnoreCase(KEEP_LATEST_VERSION_AMOUNT)) {
                keepLatestVersionAmount(versionDeletionValue, versionNames, versionsTobeDeleted);
            } else if (versionDeletionKey.equalsIgnoreCase(KEEP_YOUNGER_THAN_DATE)) {
                keepYoungerThanDate(versionDeletionValue, versionNames, versionsTobeDeleted);
            } else if(versionDeletionKey.equalsIgnoreCase(KEEP_ALL_TAGGED)) {
                extractVersionsForVersionTags(versionNames, versionsTobeDeleted);
            } else if(versionDeletionKey.equalsIgnoreCase(KEEP_YOUNGER_THAN_VERSION)) {
                keepYoungerThanVersion(versionDeletionValue, versionNames, versionsTobeDeleted);
            }
        }
        return versionsTobeDeleted;
    }

    private void keepYoungerThanVersion(final String versionDeletionValue, final List<Integer> versionNames,
                                        final List<String> versionsTobeDeleted) throws RepositoryException {
        Tracer.debugf("deleteModuleVersions: inside KEEP_YOUNGER_THAN_VERSION");
        // Only the part after the first dot counts, so "1.5" gives 5. A value without a dot, or
        // with a non-numeric part, throws.
        final int keepYoungerThanVersion = Integer.parseInt(versionDeletionValue.split("\\.")[1]);
        // A bound at or below the first version, or above the last, deletes nothing.
        if (keepYoungerThanVersion > firstVersion && lastVersion >= keepYoungerThanVersion) {
            extractVersionsForYoungerThanVersion(versionNames, versionsTobeDeleted, keepYoungerThanVersion);
        }
    }

    private void keepYoungerThanDate(final String versionDeletionValue, final List<Integer> versionNames,
                                     final List<String> versionsTobeDeleted) throws RepositoryException {
        Tracer.debugf("deleteModuleVersions: inside KEEP_YOUNGER_THAN_DATE");
        for(int versionName : versionNames) {
            extractVersionsForVersionDate(versionName, versionsTobeDeleted, versionDeletionValue);
        }
    }

    private void keepLatestVersionAmount(final String versionDeletionValue, final List<Integer> versionNames, final List<String> versionsTobeDeleted) throws RepositoryException {
        Tracer.debugf("deleteModuleVersions: inside KEEP_LATEST_VERISON_AMOUNT");
        // Zero, a negative amount, or an amount not smaller than the version count keeps
        // everything. A non-numeric value throws NumberFormatException.
        final int keepLatestVersions = Integer.parseInt(versionDeletionValue);
        if (keepLatestVersions > 0 && versionNames.size() > keepLatestVersions ) {
            extractVersionsForVersionAmount(versionNames, versionsTobeDeleted, keepLatestVersions);
        }
    }

    /**
     * This method searches for all versions and collects their names.
     * @param versionNames is the collection containing the versions' names.
     * @throws RepositoryException
     */
    private void getVersionNames(final List<Integer> versionNames) throws RepositoryException {
        final VersionIterator i = this.history.getAllVersions();
        while (i.hasNext()) {
            final Version version = i.nextVersion();
            final String versionName = version.getName();
            // The root version has no number after a dot and is never a deletion candidate.
            if("jcr:rootVersion".equals(versionName)){
                continue;
            }
            versionNames.add(Integer.parseInt(versionName.split("\\.")[1]));
        }
    }

    /**
     * This method extracts all versions older than the given version.
     *
     * @param versionNames is the collection containing all versions' names.
     * @param versionsTobeDeleted is the collection containing all versions to be deleted.
     * @param keepYoungerThanVersion this parameter comprises the delimiter for deleting versions.
     * @throws RepositoryException
     */
    private void extractVersionsForYoungerThanVersion(final List<Integer> versionNames, final List<String> versionsTobeDeleted, final int keepYoungerThanVersion) throws RepositoryException {
        // The list is sorted ascending, so the loop can stop at the first version not older than
        // the bound. Example: versions 1 to 6 with bound "1.4" yield "1.2" and "1.3"; 1 is kept as
        // the first version.
        for (int versionName : versionNames) {
            if(versionName >= keepYoungerThanVersion) {
                break;
            } else {
                final String versionWithDecimalPoint = "1.".concat(String.valueOf(versionName));
                if (versionName != firstVersion && !containsActiveTagName(versionWithDecimalPoint)) {
                    versionsTobeDeleted.add(versionWithDecimalPoint);
                }
            }
        }
    }

    /**
     * This method returns all versions that have NO Version Tags attached.
     *
     * @param versionNames is the collection containing all versions' names.
     * @param versionsTobeDeleted is the collection containing all versions to be deleted.
     * @throws RepositoryException
     */
    private void extractVersionsForVersionTags(final List<Integer> versionNames, final List<String> versionsTobeDeleted) throws RepositoryException {
        Tracer.debugf("deleteModuleVersions: inside KEEP_ALL_TAGGED");
        final String[] tags = this.history.getVersionLabels();
        // A set, because several labels may point to the same version.
        final Set<Integer> taggedVersionNames = new HashSet<>();
        for(final String tag : tags){
            final String versionName = this.history.getVersionByLabel(tag).getName();
            taggedVersionNames.add(Integer.parseInt(versionName.split("\\.")[1]));
        }
        for (int versionName : versionNames) {
            final String versionWithDecimalPoint = "1.".concat(String.valueOf(versionName));
            // Keeps the first version, the last version, every labelled version and the version
            // carrying the active tag.
            if (versionName != lastVersion && versionName != firstVersion && !taggedVersionNames.contains(versionName)
                    && !containsActiveTagName(versionWithDecimalPoint)) {
                versionsTobeDeleted.add(versionWithDecimalPoint);
            }
        }
    }

    /**
     * This method checks the version's creation date, and if older than the given date, the version is marked as to be deleted.
     *
     * @param versionName is the number of the version to check.
     * @param versionsTobeDeleted is the collection containing all versions to be deleted.
     * @param versionDeletionValue this parameter comprises the delimiter for deleting versions.
     * @throws RepositoryException
     */
    private void extractVersionsForVersionDate(final int versionName, final List<String> versionsTobeDeleted, final String versionDeletionValue) throws RepositoryException {
        final String versionWithDecimalPoint = "1.".concat(String.valueOf(versionName));
        final Version version = this.history.getVersion(versionWithDecimalPoint);
        final long createdVersionOnDateLong =version.getCreated().getTimeInMillis();
        // The value is read as epoch milliseconds, and a version created exactly at that instant
        // is deleted too. It is parsed once per version, so a bad value fails on the first one.
        final long keepCreatedDateAfterLong = Long.parseLong(versionDeletionValue);
        if (createdVersionOnDateLong <= keepCreatedDateAfterLong && versionName != lastVersion && versionName != firstVersion
                && !containsActiveTagName(versionWithDecimalPoint)) {
            versionsTobeDeleted.add(versionWithDecimalPoint);
        }
    }

    /**
     * This method extracts only the given amount of versions, and marks the rest as to be deleted..
     *
     * @param versionNames is the collection containing all versions' names.
     * @param versionsTobeDeleted is the collection containing all versions to be deleted.
     * @param keepLatestVersions this parameter comprises the amount of the latest Versions to keep.
     * @throws RepositoryException
     */
    private void extractVersionsForVersionAmount(final List<Integer> versionNames, final List<String> versionsTobeDeleted, final int keepLatestVersions) throws RepositoryException {
        // Walks from newest to oldest and skips the first keepLatestVersions entries. Example:
        // versions 1 to 6, keep 2: 6 and 5 are skipped, "1.4", "1.3" and "1.2" are returned in
        // that order, and 1 is kept as the first version.
        int versionCount = 1;
        for (int i = versionNames.size() - 1; i >= 0; i--) {
            if(versionCount > keepLatestVersions) {
                final Integer version = versionNames.get(i);
                final String versionWithDecimalPoint = "1.".concat(version.toString());
                if (version != firstVersion && !containsActiveTagName(versionWithDecimalPoint)) {
                    versionsTobeDeleted.add(versionWithDecimalPoint);
                }
            }
            versionCount++;
        }
    }

    /**
     * With no active tag name, no version is protected by a tag.
     */
    private boolean containsActiveTagName(final String versionWithDecimalPoint) throws RepositoryException {
        if (activeTagName != null) {
            final Version version = this.history.getVersion(versionWithDecimalPoint);
            return this.history.hasVersionLabel(version, activeTagName);
        }
        return false;
    }
}
