/*
 * Wraps one RepositoryReferenceFinder behind two entry points: one collects all matching
 * references into a fresh list, and the other splits a combined old-to-new map into path changes
 * and UUID changes before delegating the migration.
 */
package com.velnonex.ibis.configuration.repository.references.finder;

import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainRepositoryReferenceFinder {

    private final RepositoryReferenceFinder wrappedFinder;

    public MainRepositoryReferenceFinder(RepositoryReferenceFinder wrappedFinder) {
        this.wrappedFinder = wrappedFinder;
    }

    public final List<RepositoryReferenceInfo> findReferences(RepositoryReferenceFinder.Filter filter) {
        List<RepositoryReferenceInfo> wrappedFinderResultList = new ArrayList<>();
        this.wrappedFinder.findReferences(filter, wrappedFinderResultList);
        return wrappedFinderResultList;
    }

    /**
     * Keys starting with "/" are treated as paths and all other keys as UUIDs, and entries whose
     * key equals their value are dropped. For example, {"/a.xsd"->"/b.xsd", "u1"->"u1"} yields one
     * path change and no UUID change. The method returns false without calling the wrapped finder
     * when nothing changed.
     */
    public boolean migrateReferences(Map<String, String> changedPathsAndUUIDsMap) {
        Map<String, String> changedPathsMap = new HashMap<>();
        Map<String, String> changedUUIDsMap = new HashMap<>();
        for(Map.Entry<String, String> entry : changedPathsAndUUIDsMap.entrySet()) {
            if(entry.getKey().equals(entry.getValue())) {
                continue;
            }
            if(entry.getKey().startsWith("/")) {
                changedPathsMap.put(entry.getKey(), entry.getValue());
            } else {
                changedUUIDsMap.put(entry.getKey(), entry.getValue());
            }
        }
        if(changedPathsMap.isEmpty() && changedUUIDsMap.isEmpty()) {
            return false;
        } else {
            return migrateReferences(changedPathsMap, changedUUIDsMap);
        }
    }

    public boolean migrateReferences(Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {
        return this.wrappedFinder.migrateReferences(changedPathsMap, changedUUIDsMap);
    }
}
