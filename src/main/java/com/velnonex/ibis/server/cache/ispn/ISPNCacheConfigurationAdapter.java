/*
 * Builds the Infinispan settings for one cache from the application's CacheConfiguration, and
 * reads timeouts, the JNDI data source name, the index flag and the file store directory from the
 * shared CacheManagerConfiguration. adapt first picks distributed, replicated or local clustering.
 * That choice depends on the cache mode and on whether the GlobalConfiguration passed in still has
 * a transport, so the global configuration must be built before any cache. It then applies
 * transactions, locking, isolation, eviction and expiration, and adds at most one persistence
 * store through one of three private helpers. The clustered-or-local result is kept in sharedCache
 * and handed to the JDBC store helper.
 */
package com.velnonex.ibis.server.cache.ispn;

import com.velnonex.ibis.server.cache.configuration.CacheConfiguration;
import com.velnonex.ibis.server.cache.configuration.CacheManagerConfiguration;
import com.velnonex.ibis.server.cache.configuration.CacheMode;
import com.velnonex.ibis.server.cache.configuration.PersistenceMode;
import com.velnonex.ibis.server.database.DatabaseFlavour;
import com.velnonex.ibis.server.database.DatabaseFlavourFactory;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.IOException;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.apache.commons.io.FileUtils;
import org.infinispan.configuration.cache.Configuration;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.configuration.cache.Index;
import org.infinispan.configuration.cache.SingleFileStoreConfigurationBuilder;
import org.infinispan.configuration.global.GlobalConfiguration;
import org.infinispan.eviction.EvictionStrategy;
import org.infinispan.persistence.jdbc.configuration.JdbcStringBasedStoreConfigurationBuilder;
import org.infinispan.transaction.LockingMode;
import org.infinispan.transaction.tm.DummyTransactionManager;

/**
 * The only state is the final cmc reference, which each adapt call reads again, so one adapter
 * instance can build the configuration for any number of caches.
 */
public class ISPNCacheConfigurationAdapter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ISPNCacheConfigurationAdapter.class);
    
    /**
     * the number of locks to use for the cache
     */
    private static final int CONCURRENCY_LEVEL = 128;
    /**
     * Upper bound for the deadlock detection spin duration; adapt uses the smaller of this and the
     * operation timeout.
     */
    private static final int DEFAULT_SPINDURATION = 10000;

    /**
     * Used only when the cache asks for zero or fewer owners: non-persisted entries get two copies
     * in the cluster, while persisted ones rely on their store and keep one.
     */
    private static final int NUMOWNERS_DEFAULT_FOR_NON_PERSISTED_CACHE = 2;
    private static final int NUMOWNERS_DEFAULT_FOR_PERSISTED_CACHE = 1;

    /**
     * Supplies the operation timeout, data source location, index flag and store directory for
     * every cache built by this adapter.
     */
    private final CacheManagerConfiguration cmc;

    public ISPNCacheConfigurationAdapter(CacheManagerConfiguration cmc) {
        this.cmc = cmc;
    }

    /**
     * converts the given {@link CacheConfiguration} to the ISPN
     * {@link Configuration}
     *
     * i.e. the ISPN configuration is created. To do so, first the default
     * configuration is "adapted" based on the given CacheConfiguration settings.
     */
    public <T extends Object> Configuration adapt(CacheConfiguration<T> cacheConfig, GlobalConfiguration globalConfig) {

        // now setup the cache
        ConfigurationBuilder cb = new ConfigurationBuilder();

        // disables storeAsBinary feature
        cb.storeAsBinary().disable();

        //disable indexing
        cb.indexing().index(Index.NONE);

        //enable JMX
        cb.jmxStatistics().enable();

        // Stays true for every clustered branch and becomes false only in local mode;
        // configureDBPersistence passes it on as the JDBC store's shared flag.
        boolean sharedCache = true;
        // Clustering needs both a clustered cache mode and a live transport; when the global
        // adapter nulls the transport for offline mode, even a clustered cache falls back to local
        // mode.
        if (cacheConfig.getCacheMode().isClustered() && globalConfig.transport().transport() != null) {
            if (cacheConfig.getCacheMode().isDistributed()) {
                // create a distributed cache
                int numOwners = cacheConfig.getNumOwners();

                // Example: numOwners 0 with PersistenceMode.NONE becomes 2; numOwners -1 with DB
                // persistence becomes 1; a positive value such as 3 is kept as is.
                if (numOwners <= 0) {
                    // default: 2 owners for non-persisted caches, 1 owner for persisted caches
                    numOwners = cacheConfig.getPersistenceMode() == PersistenceMode.NONE ? NUMOWNERS_DEFAULT_FOR_NON_PERSISTED_CACHE : NUMOWNERS_DEFAULT_FOR_PERSISTED_CACHE;
                }

                Tracer.debug("Configure cache in distributed mode; numOwners: " + numOwners);
                // Only DIST_ASYNC maps to async distribution; every other distributed mode becomes
                // DIST_SYNC, which alone also gets a replication timeout.
                if (cacheConfig.getCacheMode() == CacheMode.DIST_ASYNC) {
                    cb.clustering()
                            .cacheMode(org.infinispan.configuration.cache.CacheMode.DIST_ASYNC)
                            .stateTransfer()
                            .timeout(cmc.getOperationTimeout())
                            .fetchInMemoryState(true)
                            .hash()
                            .numOwners(numOwners);
                } else {
                    cb.clustering()
                            .cacheMode(org.infinispan.configuration.cache.CacheMode.DIST_SYNC)
                            .stateTransfer()
                            .timeout(cmc.getOperationTimeout())
                            .fetchInMemoryState(true)
                            .hash()
                            .numOwners(numOwners);
                    // A synchronous remote call waits at most the operation timeout, the same
                    // value used for state transfer and lock acquisition.
                    cb.clustering().sync().replTimeout(cmc.getOperationTimeout());
                }

                // L1 stays off unless a positive lifespan is configured, so zero or negative
                // values leave remote reads uncached on non-owners.
                if (cacheConfig.getL1Lifespan() > 0) {
                    if (Tracer.isDebugEnabled()) Tracer.debug("L1 enabled with lifespan " + cacheConfig.getL1Lifespan());
                    cb.clustering().l1().enable().lifespan(cacheConfig.getL1Lifespan());
                }
            } else if (cacheConfig.getCacheMode().isReplicated()
                    && !cacheConfig.getTransactionMode().isTransactional()) {
                // create a "fake" replicated cache
                Tracer.debug("Configure cache in (simulated) replicated mode.");

                // A replicated cache without transactions still uses REPL_SYNC here, with the same
                // timeouts as the transactional case.
                cb.clustering()
                        .cacheMode(org.infinispan.configuration.cache.CacheMode.REPL_SYNC)
                        .sync().replTimeout(cmc.getOperationTimeout())
                        .stateTransfer().timeout(cmc.getOperationTimeout()).fetchInMemoryState(true);

                // use optimistic locking for the non transactional replicated cache
                cb.transaction().lockingMode(LockingMode.OPTIMISTIC);
            } else {
                // create a replicated cache
                Tracer.debug("Configure cache in replicated mode.");

                // Reached for a transactional replicated cache and also for any clustered mode
                // that is neither distributed nor replicated; all of these end up as REPL_SYNC.
                cb.clustering()
                        .cacheMode(org.infinispan.configuration.cache.CacheMode.REPL_SYNC)
                        .sync().replTimeout(cmc.getOperationTimeout())
                        .stateTransfer().timeout(cmc.getOperationTimeout()).fetchInMemoryState(true);
            }
        } else {
            // Local mode is used when the cache mode is not clustered or the transport is null.
            Tracer.debug("Configure cache in local mode.");
            cb.clustering().cacheMode(org.infinispan.configuration.cache.CacheMode.LOCAL);
            sharedCache = false;
        }

        if (cacheConfig.getTransactionMode().isTransactional()) {
            Tracer.debug("Enable transaction support");
            // The anonymous lookup captures the DummyTransactionManager instance once, so each
            // call returns the same manager for this cache.
            cb.transaction().transactionManagerLookup(new org.infinispan.transaction.lookup.TransactionManagerLookup() {

                private final TransactionManager tm = DummyTransactionManager.getInstance();

                @Override
                public TransactionManager getTransactionManager() throws Exception {
                    return tm;
                }
            })
            .transactionMode(org.infinispan.transaction.TransactionMode.TRANSACTIONAL)
            .syncCommitPhase(true)
            .syncRollbackPhase(true);

            // Only PESSIMISTIC and OPTIMISTIC set a locking mode; any other transactional mode
            // keeps the builder's default.
            switch (cacheConfig.getTransactionMode()) {
                case PESSIMISTIC:
                    cb.transaction().lockingMode(LockingMode.PESSIMISTIC);
                    break;
                case OPTIMISTIC:
                    cb.transaction().lockingMode(LockingMode.OPTIMISTIC);
                    break;
            }
        }

        // The lock wait uses the same operation timeout as replication and state transfer, so one
        // setting bounds all blocking waits.
        cb.locking().lockAcquisitionTimeout(cmc.getOperationTimeout());
        // The spin duration is the smaller of the two values: an operation timeout of 5000 gives
        // 5000, while 30000 gives 10000.
        cb.deadlockDetection().enable()
                .spinDuration(DEFAULT_SPINDURATION <= cmc.getOperationTimeout()
                        ? DEFAULT_SPINDURATION : cmc.getOperationTimeout());
        // Fixed lock striping level, the same for every cache regardless of its size.
        cb.locking().concurrencyLevel(CONCURRENCY_LEVEL);

        // Locking modes not listed here leave the builder's default isolation level.
        switch (cacheConfig.getLockingMode()) {
            case NONE:
                cb.locking().isolationLevel(org.infinispan.util.concurrent.IsolationLevel.NONE);
                break;
            case READ_UNCOMMITTED:
                cb.locking().isolationLevel(org.infinispan.util.concurrent.IsolationLevel.READ_UNCOMMITTED);
                break;
            case READ_COMMITTED:
                cb.locking().isolationLevel(org.infinispan.util.concurrent.IsolationLevel.READ_COMMITTED);
                break;
            case REPEATABLE_READ:
                cb.locking().isolationLevel(org.infinispan.util.concurrent.IsolationLevel.REPEATABLE_READ);
                break;
            case SERIALIZABLE:
                cb.locking().isolationLevel(org.infinispan.util.concurrent.IsolationLevel.SERIALIZABLE);
                break;
        }

        // Bounding the entries in memory also decides, below, whether a swap store is added when
        // no persistence mode is set.
        if (cacheConfig.getMaxEntriesInMemory() > 0) {
            Tracer.debug("Enable eviction; maxEntries: " + cacheConfig.getMaxEntriesInMemory());
            cb.memory().size(cacheConfig.getMaxEntriesInMemory());
            cb.memory().evictionStrategy(EvictionStrategy.REMOVE);
        }

        // Any value from 0 upward is applied as the entry lifespan; only negative values leave
        // expiration unset.
        if (cacheConfig.getExpiration() > -1) {
            Tracer.debug("Enable expiration; lifespan of cache entries: " + cacheConfig.getExpiration());

            cb.expiration().lifespan(cacheConfig.getExpiration());
        }

        // Only one store is added: DB wins over file, and the swap store is used only when neither
        // is set and memory is bounded.
        if (cacheConfig.getPersistenceMode().isDB()) {
            configureDBPersistence(cb, cacheConfig.isPreloadData(), sharedCache);
        } else if (cacheConfig.getPersistenceMode().isFile()) {
            configureFilePersistence(cb, cacheConfig.isPreloadData());
        } // file based cache loader for swapping (caches with limited entries in memory)
        else if (cacheConfig.getMaxEntriesInMemory() > 0) {
            // Swapped entries are written to the same configured directory that file persistence
            // uses.
            configureFilePersistenceForSwap(cb);

        }

        //activate expiration reaper only if we need invalidation of Cache entries
        if (cacheConfig.getMaxEntriesInMemory() <= 0 && cacheConfig.getExpiration() <= -1) {
            // The reaper runs if either eviction or expiration is active. Example: maxEntries 0
            // and expiration -1 disables it, while maxEntries 0 and expiration 0 enables it.
            cb.expiration().disableReaper();
        } else {
            cb.expiration().enableReaper();
        }

        return cb.build();
    }

    /**
     * Adds a JDBC string-keyed store without passivation. It looks the data source up through
     * JNDI, so the database-specific table properties can be applied before the store is
     * registered.
     */
    private void configureDBPersistence(ConfigurationBuilder cb, boolean preload, boolean sharedCache) {
        Tracer.debug("Configure default JDBC based cache loader - preload: " + preload);
        Tracer.debug("Configure default JDBC based cache loader - sharedCache: " + sharedCache);

        //disable passivation
        cb.persistence().passivation(false);

        // create DB cache loader data container
        JdbcStringBasedStoreConfigurationBuilder jcb = new JdbcStringBasedStoreConfigurationBuilder(cb.persistence());
        // Preload fills memory from the table at startup; shared marks one table as used by all
        // cluster nodes.
        jcb.preload(preload);
        jcb.shared(sharedCache);

        // Keys have to be turned into strings for the string-based store, and ISPNKey2StringMapper
        // does that conversion.
        jcb.key2StringMapper(ISPNKey2StringMapper.class);


        // enable/disable index creation based on the CacheManagerConfiguration;
        // if the disable property is set, infinispan will not create (DB) indices for the cache db tables
        boolean indexEnabled = cmc.isIndexEnabled();
        // The property is the inverse of the flag: indexEnabled true writes "false", so Infinispan
        // creates the indices.
        jcb.addProperty("infinispan.jdbc.indexing.disabled", String.valueOf(!indexEnabled));

        jcb.fetchPersistentState(false);
        jcb.ignoreModifications(false);

        if (Tracer.isDebugEnabled()) Tracer.debug("Using JNDI location " + cmc.getDataSourceLocation());
        // The same JNDI name is used twice: the store uses it to open connections, and it is
        // looked up again below to detect the database flavour.
        jcb.dataSource().jndiUrl(cmc.getDataSourceLocation());

        // Set up table configuration
        jcb.table().createOnStart(true).dropOnExit(false);


        // Any lookup or flavour failure is rethrown as a RuntimeException, so adapt fails instead
        // of returning a store without table settings. The context is closed in finally, and
        // errors from closing are ignored.
        InitialContext ctx = null;
        try {
            ctx = new InitialContext();
            DataSource dataSource = (DataSource) ctx.lookup(cmc.getDataSourceLocation());
            DatabaseFlavour flavour = new DatabaseFlavourFactory().createDatabaseFlavour(dataSource);
            flavour.applyISPNTableProperties(jcb);
        } catch (Exception ex) {
            Tracer.error("error applying DatabaseFlavour", ex);
            throw new RuntimeException(ex);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (Exception ex) {
                    //ignore
                }
            }
        }

        // The store is registered only after the flavour has adjusted the table settings on jcb.
        cb.persistence().addStore(jcb);
    }

    /**
     * Adds a durable single-file store without passivation. Its data survives restarts because
     * purgeOnStartup is false, and the method throws if no directory is configured.
     */
    private void configureFilePersistence(ConfigurationBuilder cb, boolean preload) {

        File fileCacheStoreDir = cmc.getFileCacheStoreDir();

        if (fileCacheStoreDir == null) {
            throw new IllegalStateException("No FileCacheStoreDir defined in CacheManagerConfiguration");
        }

        Tracer.debug("Configure default file based cache loader");

        //disable passivation
        cb.persistence().passivation(false);

        // The directory is created on first use; existing contents are kept.
        if (!fileCacheStoreDir.exists()) {
            fileCacheStoreDir.mkdirs();
        }

        SingleFileStoreConfigurationBuilder fileStoreCB = cb.persistence().addSingleFileStore();
        fileStoreCB.preload(preload);
        // Each node keeps its own file, unlike the JDBC store, which follows sharedCache.
        fileStoreCB.shared(false);

        fileStoreCB.location(fileCacheStoreDir.getAbsolutePath());
        fileStoreCB.purgeOnStartup(false);
        fileStoreCB.fetchPersistentState(true);

    }

    /**
     * Adds a single-file store that holds only evicted entries. Passivation moves entries to disk
     * on eviction and back on load, so the store is never preloaded and its old contents are
     * discarded.
     */
    private void configureFilePersistenceForSwap(ConfigurationBuilder cb) {
        File fileCacheStoreDir = cmc.getFileCacheStoreDir();

        if (fileCacheStoreDir == null) {
            throw new IllegalStateException("No FileCacheStoreDir defined in CacheManagerConfiguration");
        }

        Tracer.debug("Configure default file based cache loader for SWAP cache " + fileCacheStoreDir.getAbsolutePath());

        // enable 'passivation' for caches used for swapping
        cb.persistence().passivation(true);

        if (!fileCacheStoreDir.exists()) {
            fileCacheStoreDir.mkdirs();
        } else {
            //clear any previous data
            try {
                // cleanDirectory empties the directory but keeps it; an IOException becomes a
                // RuntimeException that aborts adapt.
                FileUtils.cleanDirectory(fileCacheStoreDir);
            } catch (IOException ex) {
                throw new RuntimeException("Error cleaning fileCacheStoreDir " + fileCacheStoreDir, ex);
            }
        }

        SingleFileStoreConfigurationBuilder fileStoreCB = cb.persistence().addSingleFileStore();
        fileStoreCB.preload(false);
        fileStoreCB.shared(false);
        fileStoreCB.location(fileCacheStoreDir.getAbsolutePath());

        // swapped data is not kept over a restart
        fileStoreCB.purgeOnStartup(true);

        // Purging is also turned on below, so swapped data from an earlier run is removed at
        // startup as well as by the cleaning above.
        fileStoreCB.fetchPersistentState(true);

    }
}
