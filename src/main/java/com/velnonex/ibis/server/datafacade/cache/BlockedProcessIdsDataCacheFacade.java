/*
 * Keeps, for each operation UUID, a set of blocked process ids in one cache. Each entry is keyed
 * by the UUID's string form and stored as a string list property stamped with its creation time.
 * put creates or replaces an entry. add, getAllProcessIds and getCreatedDate require an existing
 * entry and throw IllegalArgumentException otherwise, while containsPid just returns false. Ids
 * are stored as decimal strings and parsed back to Long when read.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.BlockedProcessIdsDataFacade;
import com.velnonex.ibis.utils.CollectionUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BlockedProcessIdsDataCacheFacade extends AbstractDataCacheFacade implements BlockedProcessIdsDataFacade {

    private static final IBISTracer TRACER = IBISTracer.getTracer(BlockedProcessIdsDataCacheFacade.class);

    private static final String CREATED_DATE_ATTRIBUTE_NAME = "createdDate";
    private final Cache<StringListProperty> processIdCache;

    public BlockedProcessIdsDataCacheFacade(final CacheManager cacheManager) {
        super(cacheManager);
        processIdCache = getCacheAndAddToCachesList(CacheConfigurations.BLOCKED_PROCESS_IDS);
    }

    @Override
    public Set<Long> getAllProcessIds(UUID operationId) {
        CacheKey cacheKey = getCacheKey(operationId);
        assertEntryExists(cacheKey);
        StringListProperty processIds = processIdCache.get(cacheKey);
        // Entries that do not parse as a long are logged and skipped, so the result can be smaller
        // than the stored list; stored '12', 'x', '7' yields {12, 7}.
        Set<Long> processIdsSet = new HashSet<Long>(processIds.size());
        for (String processId : processIds.getValue()) {
            try {
                processIdsSet.add(Long.valueOf(processId));
            } catch (NumberFormatException e) {
                TRACER.warn("Found invalid process id in list of blocked process ids. PID is '" + processId
                        + "'. Expecting a long. Ignoring...");
            }
        }
        return processIdsSet;
    }

    /**
     * Shared precondition for reads and appends that need an existing entry; the error message
     * carries the UUID string taken from the key.
     */
    private void assertEntryExists(CacheKey cacheKey) {
        if (!processIdCache.containsKey(cacheKey)) {
            throw new IllegalArgumentException("No cache entry for operation id " + cacheKey.getName());
        }
    }

    @Override
    public Set<UUID> getAllOperationIDs() {
        Set<CacheKey> cacheKeys = processIdCache.keySet();
        Set<UUID> operationIds = new HashSet<UUID>();
        for (CacheKey key : cacheKeys) {
            // Keys are expected to be UUID strings as written by getCacheKey; UUID.fromString
            // throws IllegalArgumentException for any other key name.
            operationIds.add(UUID.fromString(key.getName()));
        }
        return operationIds;
    }

    @Override
    public void put(UUID operationId, Set<Long> processIds) {
        CacheKey cacheKey = getCacheKey(operationId);
        // Each id becomes its decimal string, e.g. 42L becomes '42', the form that containsPid
        // compares and getAllProcessIds parses.
        String[] processIdArray = CollectionUtil.toStringArray(processIds);
        StringListProperty pidList = new StringListProperty("ProcessIds", processIdArray);
        // Creation time is kept as epoch milliseconds in a string attribute; because put replaces
        // any earlier entry, it also resets this time.
        String createdDate = String.valueOf(System.currentTimeMillis());
        pidList.setAttribute(CREATED_DATE_ATTRIBUTE_NAME, createdDate);
        processIdCache.put(cacheKey, pidList);
    }

    @Override
    public void add(UUID operationId, long processId) {
        CacheKey cacheKey = getCacheKey(operationId);
        assertEntryExists(cacheKey);
        // Checking first keeps the stored list free of duplicate ids. The changed property is then
        // put back so the cache holds the updated list.
        if (!containsPid(operationId, processId)) {
            StringListProperty processIds = processIdCache.get(cacheKey);
            processIds.add(Long.toString(processId));
            processIdCache.put(cacheKey, processIds);
        }
    }

    @Override
    public boolean containsPid(UUID operationId, long processId) {
        CacheKey cacheKey = getCacheKey(operationId);
        StringListProperty processIds = processIdCache.get(cacheKey);
        // A missing entry is logged and treated as not containing the id, rather than raising an
        // error as the other reads do.
        if (processIds != null) {
            return processIds.contains(Long.toString(processId));
        } else {
            TRACER.warn("Skipping check of process ID " + processId + " due to missing process ID cache for operation ID "
                    + operationId);
            return false;
        }
    }

    @Override
    public boolean containsOperationId(UUID operationId) {
        return processIdCache.containsKey(getCacheKey(operationId));
    }

    @Override
    public void remove(UUID operationId) {
        processIdCache.remove(getCacheKey(operationId));
    }

    @Override
    public Date getCreatedDate(UUID operationId) {
        CacheKey cacheKey = getCacheKey(operationId);
        assertEntryExists(cacheKey);
        StringListProperty pidListProperty = processIdCache.get(cacheKey);
        // An entry without the attribute falls back to '0', giving the start of the epoch as its
        // created date.
        String createdDate = pidListProperty.getAttribute(CREATED_DATE_ATTRIBUTE_NAME, String.valueOf(0L));
        return new Date(Long.parseLong(createdDate));
    }

    /**
     * The canonical UUID string is used as key, which is what lets getAllOperationIDs parse keys
     * back into UUIDs.
     */
    private CacheKey getCacheKey(UUID operationId) {
        return new CacheKey(operationId.toString());
    }

}
