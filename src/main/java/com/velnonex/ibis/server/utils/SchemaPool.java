/*
 * Caches compiled XML Schemas, DTD bytes and compiled Schematron XSLT Templates in three
 * concurrent maps, each value wrapped in a holder stamped with its add time and its last read
 * time. Reads refresh the read time, and each add first evicts the least recently read entry of
 * that pool once the pool holds maxPoolSize entries. When the server controller exists, a timer
 * drops entries older than poolEntryTimeout, measured from their add time, every minute. A second
 * map from referenced schema URIs to pool keys lets repository changes to .xsd files purge the
 * schemas that depend on them. Changes to the pool size configuration property reset maxPoolSize.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.portal.PortalController;
import com.velnonex.ibis.protocols.VelnonexURLHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCronJobEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.repository.IBISNodeChangeEvent;
import com.velnonex.ibis.server.repository.IBISNodeChangeListener;
import com.velnonex.ibis.server.repository.RepositoryHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.xml.transform.Templates;
import javax.xml.validation.Schema;

public class SchemaPool implements PropertyChangeListener {
    private static final IBISTracer Tracer = IBISTracer.getTracer(SchemaPool.class);

    /**
     * Fragments of debug messages; addSchema also appends NUMBER_OF_DTDS_IN_POOL after the schema
     * pool count.
     */
    public static final String NUMBER_OF_DTDS_IN_POOL = "; number of DTDs in pool:";
    public static final String COUNT_OF_SCHEMAS_IN_POOL = "\" - count of schemas in pool:";
    public static final String ADDED_NEW_SCHEMA_WITH_KEY = "added new schema with key ";

    /**
     * Singleton attribute
     */
    private static SchemaPool singletonInstance;

    /**
     * Time in milliseconds after which a pool entry is expired.
     */
    private static final long SCHEMA_POOL_TIMEOUT_MILLISECONDS = 3600000; //60 minutes

    /**
     * Default hold size of the pool. Used when an invalid maximum pool size is set.
     */
    private static final int DEFAULT_HOLD_SIZE = 250;

    /**
     * Time in milliseconds after which a pool entry is regarded as expired. Default is 60 minutes.
     */
    private long poolEntryTimeout;

    /**
     * The maximum amount of pool entries.
     */
    private int maxPoolSize;

    /**
     * Schemas
     */
    private final Map<String, SchemaHolder> schemaPoolMap;

    /**
     * Whether the repository change listener has already been initialized.
     */
    private boolean schemaPoolUpdaterInitialized;

    /**
     * This map pairs Schema URIs to respective schema cache keys.
     */
    private final Map<URI, String> schemaURIToSchemaPoolKeyMap;

    /**
     * DTDs
     */
    private final Map<String, DTDHolder> dtdPool;

    /**
     * Schematron
     */
    private final Map<String, SchematronXsltTemplateHolder> schematronXsltTemplatePool;

    /**
     * Matches a path ending in .xsd in any letter case, e.g. "a/b.XSD" but not "a/b.xsd.bak";
     * find() is used, so only the suffix matters.
     */
    private final Pattern xsdFileNamePattern;

    /**
     * With skipChangeListener true the pool gets neither the expiry timer nor the configuration
     * listener, so entries leave only through eviction, removeSchema, removeRepositoryPath or
     * reset.
     */
    SchemaPool(boolean skipChangeListener) {
        poolEntryTimeout = SCHEMA_POOL_TIMEOUT_MILLISECONDS;
        maxPoolSize = DEFAULT_HOLD_SIZE;
        schemaPoolMap = new ConcurrentHashMap<>();
        schemaPoolUpdaterInitialized = false;
        schemaURIToSchemaPoolKeyMap = new ConcurrentHashMap<>();
        dtdPool = new ConcurrentHashMap<>();
        schematronXsltTemplatePool = new ConcurrentHashMap<>();
        xsdFileNamePattern = Pattern.compile("\\.[xX][sS][dD]$");

        if(!skipChangeListener){
            // Sweeps all three pools in turn; any exception is logged as a warning and does not
            // leave run().
            TimerTask removeExpiredEntries = new TimerTask() {
                @Override
                public void run() {
                    try{
                        removeExpiredEntriesInSchemaPool();
                        removeExpiredEntriesInDTDPool();
                        removeExpiredEntriesInSchematronPool();
                    }catch (Exception t){
                        Tracer.warn(t.getMessage());
                    }
                    
                }
            };
            // Only the server controller branch schedules the sweep, one minute after start and
            // then every minute; in the other runtimes, or without a cron engine, entries never
            // expire by time.
            if (IBISController.isControllerCreated()) {
                IBISCronJobEngine cronJobInstance =  IBISController.getInstance().getCronJobInstance();
                if(cronJobInstance != null) {
                    cronJobInstance.schedule(removeExpiredEntries, 1 * 60 * 1000 /*delay*/, 1 * 60 * 1000 /*timer interval*/);
                }
            } else if (IBISConfigurationSuite.isInstantiated()) {
            } else if (PortalController.isControllerCreated()) {
            }

            // Lets propertyChange follow later changes of the schema pool size setting.
            ServerConfiguration.addPropertyChangeListener(this);
        
        }
      
    }

    /**
     * get singleton instance
     */
    public static SchemaPool getInstance() {
        // Created lazily on the first call, with the timer and the configuration listener enabled.
        if (singletonInstance == null) {
            singletonInstance = new SchemaPool(false);
        }
        return singletonInstance;
    }

    protected void removeExpiredEntriesInSchemaPool() {
        removeExpiredEntriesInPool(schemaPoolMap);
    }

    protected void removeExpiredEntriesInSchematronPool() {
        removeExpiredEntriesInPool(schematronXsltTemplatePool);
    }

    protected void removeExpiredEntriesInDTDPool() {
        removeExpiredEntriesInPool(dtdPool);
    }

    /**
     * Expiry uses addedTimestamp, not the last read, so even a frequently read entry is dropped.
     * Example: with the default timeout, an entry added at time T goes on the first sweep after T
     * + 3600000 ms. Removal goes through the values iterator, which removes the mapping from the
     * map itself.
     */
    private void removeExpiredEntriesInPool(Map<String, ? extends PoolEntryHolder> pool) {
        Iterator<? extends PoolEntryHolder> schemaPoolIterator = pool.values().iterator();
        while (schemaPoolIterator.hasNext()) {
            PoolEntryHolder poolEntryHolder = schemaPoolIterator.next();
            if (poolEntryHolder != null &&
                    poolEntryHolder.addedTimestamp < (System.currentTimeMillis() - poolEntryTimeout)) {
                schemaPoolIterator.remove();
            }
        }
    }

    /**
     * Takes effect on the next sweep; with 0, every entry added before that sweep satisfies
     * addedTimestamp < now - 0 and is removed.
     */
    public void setPoolEntryTimeout(long entryTimeout) {
        poolEntryTimeout = entryTimeout;
    }

    public int getSchemaPoolSize() {
        return schemaPoolMap.size();
    }

    public int getSchemetronPoolSize() {
        return schematronXsltTemplatePool.size();
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * set maxPoolSize
     * the given value should be the size which should be allowed as maximum size of the pool;
     * values less than or equal to 1 fall back to the default hold size
     */
    public void setMaxPoolSize(int maxPoolSizeParam) {
        // Example: 0 or 1 becomes 250 while 2 is kept, so a pool can never be limited to a single
        // entry.
        int maxHoldSizeToSet = maxPoolSizeParam;
        if (maxHoldSizeToSet <= 1) {
            maxHoldSizeToSet = DEFAULT_HOLD_SIZE;
        }
        Tracer.debug("setMaxPoolSize " + maxHoldSizeToSet);
        maxPoolSize = maxHoldSizeToSet;
    }

    /**
     * Returns the URI unchanged unless it uses the velnonex scheme and has no "tag" parameter. In
     * that case the current thread's tag is appended, unless it is unset or "head" in any case, so
     * each tag gets its own cache key. Example: tag T turns "u" into "u?tag=T" and "u?a=b" into
     * "u?a=b&tag=T".
     */
    public String getDefaultCacheKeyForSchemaURI(String schemaURI) {
        if (!VelnonexURLHandler.isVelnonexScheme(schemaURI)) {
            return schemaURI;
        } else {
            if (StringUtil.isSet(UrlUtil.getURLParam(schemaURI, "tag"))) {
                return schemaURI; //Tag already included in the schemaURI...
            } else {
                String tag = null;
                // The thread tag is read only when the server controller exists; in the other
                // runtimes tag stays null and the URI comes back unchanged.
                if (IBISController.isControllerCreated()) {
                    if (StringUtil.isSet(IBISController.getInstance().getCurrentThreadThreadLocalData().getTag())
                            && !IBISController.getInstance().getCurrentThreadThreadLocalData().getTag().equalsIgnoreCase("head")) {
                        tag = IBISController.getInstance().getCurrentThreadThreadLocalData().getTag();
                    }
                } else if (IBISConfigurationSuite.isInstantiated()) {
                } else if (PortalController.isControllerCreated()) {
                }
                if (StringUtil.isSet(tag)) {
                    if (schemaURI.contains("?")) {
                        return (schemaURI + "&tag=" + tag);
                    } else {
                        return (schemaURI + "?tag=" + tag);
                    }
                }
            }
        }
        return schemaURI;
    }

    public Schema getSchema(String key) {
        Tracer.debug("get compiled xml Schema with key \""
                + key + COUNT_OF_SCHEMAS_IN_POOL + schemaPoolMap.size());
        return getEntryFromPoolAndUpdateLastUsage(schemaPoolMap, key);
    }

    public byte[] getDTD(String key) {
        Tracer.debug("get dtd - count of dtd in pool:" + dtdPool.size() + " key: " + key);
        return getEntryFromPoolAndUpdateLastUsage(dtdPool, key);
    }

    public Templates getSchematronSchema(String key) {
        Tracer.debug("get compiled Schematron Schema with key \""
                + key + COUNT_OF_SCHEMAS_IN_POOL + schematronXsltTemplatePool.size());
        return getEntryFromPoolAndUpdateLastUsage(schematronXsltTemplatePool, key);
    }

    /**
     * A miss returns null and touches no entry; a hit stamps lastUsageTimestamp with now, which is
     * the value the least-recently-used eviction compares, then returns the held value through an
     * unchecked cast to the caller's T.
     */
    protected <T> T getEntryFromPoolAndUpdateLastUsage(Map<String, ? extends PoolEntryHolder> pool, String key) {
        PoolEntryHolder<T> entry = pool.get(key);
        if (entry == null) {
            return null;
        }
        entry.lastUsageTimestamp = System.currentTimeMillis();
        return entry.value;
    }

    /**
     * Each referenced URI is mapped to this key so that a later repository change to that file can
     * find it. A URI already mapped to another key is overwritten, so only the newest key is kept
     * for it. The size check is the caller's job.
     */
    private void addSchemaNoPoolSizeCheck(String schemaURI, Schema schema, Set<URI> referencedSchemaURIs) {
        schemaPoolMap.put(schemaURI, new SchemaHolder(schema));
        for (URI referencedSchemaURI : referencedSchemaURIs) {
            schemaURIToSchemaPoolKeyMap.put(referencedSchemaURI, schemaURI);
        }
    }

    /**
     * Schematron keys share schemaURIToSchemaPoolKeyMap with schema keys, with the same rule that
     * the last write wins.
     */
    private void addSchematronToPool(String schemaURI, Templates schematronXsltTemplates, Set<URI> referencedSchemaURIs) {
        schematronXsltTemplatePool.put(schemaURI, new SchematronXsltTemplateHolder(schematronXsltTemplates));
        for (URI referencedSchemaURI : referencedSchemaURIs) {
            schemaURIToSchemaPoolKeyMap.put(referencedSchemaURI, schemaURI);
        }
    }

    public void addSchema(String key, Schema schema, Set<URI> referencedSchemaURIs) {
        // The repository listener is registered lazily on the first schema add; the flag is
        // checked again under the lock inside the init method.
        if (!schemaPoolUpdaterInitialized) {
            initRepositorySchemaPoolUpdater();
        }
        // Evicting before the insert lets a new key added to a full pool leave it at maxPoolSize
        // entries. Replacing an existing key also evicts, which can leave one fewer.
        removeOldestObjectInPoolIfNeeded(schemaPoolMap);
        addSchemaNoPoolSizeCheck(key, schema, referencedSchemaURIs);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug(ADDED_NEW_SCHEMA_WITH_KEY + key + NUMBER_OF_DTDS_IN_POOL + schemaPoolMap.size());
        }
    }

    public void addDTD(String key, byte[] dtdBytes) {
        removeOldestObjectInPoolIfNeeded(dtdPool);
        dtdPool.put(key, new DTDHolder(dtdBytes));
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("added new dtd with key " + key + NUMBER_OF_DTDS_IN_POOL + dtdPool.size());
        }
    }

    public void addSchematronSchema(String key, Templates schematronXsltTemplates, Set<URI> referencedSchemaURIs) {
        removeOldestObjectInPoolIfNeeded(schematronXsltTemplatePool);
        addSchematronToPool(key, schematronXsltTemplates, referencedSchemaURIs);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug(ADDED_NEW_SCHEMA_WITH_KEY + key
                    + COUNT_OF_SCHEMAS_IN_POOL + schematronXsltTemplatePool.size());
        }
    }

    /**
     * Remove the entry with the least recent usage if the pool is full.
     */
    protected void removeOldestObjectInPoolIfNeeded(Map<String, ? extends PoolEntryHolder> pool) {
        // Removes at most one entry per call. The chosen key is also passed to removeSchema, so it
        // is dropped from the schema pool and its URI mappings as well, whichever pool is being
        // trimmed.
        if ((pool.size()) >= maxPoolSize) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("pool is full:" + pool.size() + " maxSize:" + maxPoolSize);
                Tracer.debug("removing oldest object in pool...");
            }

            String foundKeySchema = getKeyOfOldestEntryInPool(pool);
            // Null for an empty pool, or when no entry's last read is earlier than the current
            // millisecond; nothing is removed then.
            if (foundKeySchema != null) {
                pool.remove(foundKeySchema);
                removeSchema(foundKeySchema);
                Tracer.debug("found and removed oldest object; key: " + foundKeySchema);
            }
        }
    }

    protected String getKeyOfOldestEntryInSchemaPool() {
        return getKeyOfOldestEntryInPool(schemaPoolMap);
    }

    /**
     * Starts from the current time and keeps the strictly earliest lastUsageTimestamp, so a tie
     * goes to the first entry met in the map's iteration order. Example: timestamps 100, 40 and 40
     * with now at 200 give the key of whichever 40 is reached first.
     */
    protected String getKeyOfOldestEntryInPool(Map<String, ? extends PoolEntryHolder> pool) {
        String foundKeySchema = null;
        long lastUsed = System.currentTimeMillis(); //now
        for (Map.Entry<String, ? extends PoolEntryHolder> entry : pool.entrySet()) {
            PoolEntryHolder schemaHolder = entry.getValue();
            if (schemaHolder != null) {
                if (schemaHolder.lastUsageTimestamp < lastUsed) {
                    lastUsed = schemaHolder.lastUsageTimestamp;
                    foundKeySchema = entry.getKey();
                }
            }
        }
        return foundKeySchema;
    }

    /**
     * The URI map is indexed by URI rather than by key, so the whole map is scanned, and every
     * mapping whose value is this key is removed. A key that is not present is a no-op.
     */
    public void removeSchema(String key) {
        schemaPoolMap.remove(key);
        Iterator<Map.Entry<URI, String>> iterator = schemaURIToSchemaPoolKeyMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<URI, String> entry = iterator.next();
            if (entry.getValue().equals(key)) {
                iterator.remove();
            }
        }
    }

    /**
     * Clears all four maps; the timer, the listeners and the size and timeout limits stay as they
     * are.
     */
    public void reset() {
        Tracer.debug("reset XML validator schema pool");
        try {
            schemaPoolMap.clear();
            schemaURIToSchemaPoolKeyMap.clear();
            dtdPool.clear();
            schematronXsltTemplatePool.clear();
        } catch (OutOfMemoryError ex) {
            Tracer.error("OutOfMemoryError:", ex);
        } catch (Exception t) {
            Tracer.warn(t);
        }

    }

    /**
     * set maxPoolSize to the new value
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the schema pool size property is handled; its new value is cast to IBISProperty,
        // and setMaxPoolSize applies the fallback for values of 1 or less.
        if (ServerConfiguration.SchemaPoolSize.getName().equals(evt.getPropertyName())) {
            setMaxPoolSize(((IBISProperty) evt.getNewValue()).integerValue());
        }
    }

    /**
     * Registers the repository change listener once, if running on the server side.
     */
    private synchronized void initRepositorySchemaPoolUpdater() {
        if (!schemaPoolUpdaterInitialized) {
            if (IBISController.isControllerCreated()) {
                Tracer.debug("init RepositorySchemaChangeListener (server side)");
                RepositoryHandler repositoryHandler = ServerComponentRegistry.getInstance().getRepositoryHandler();
                if (repositoryHandler != null) {
                    repositoryHandler.addIBISNodeChangeListener(new RepositorySchemaChangeListener());
                }
            } else if (IBISConfigurationSuite.isInstantiated()) {
            } else if (PortalController.isControllerCreated()) {
            }
        }
        // Set even when no listener was registered (another runtime or no repository handler), so
        // registration is attempted only once.
        schemaPoolUpdaterInitialized = true;
    }

    void removeRepositoryPath(String repositoryPath) {
        // Paths not ending in .xsd are ignored. A mapping matches when its URI text contains the
        // path anywhere, e.g. path "/a/b.xsd" matches "file:/repo/a/b.xsd".
        if(!xsdFileNamePattern.matcher(repositoryPath).find()){
            return;
        }
        
        Tracer.debug("RepositorySchemaChangeListener: remove from pool: " + repositoryPath);

        Iterator<Map.Entry<URI, String>> iterator = schemaURIToSchemaPoolKeyMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<URI, String> entry = iterator.next();
            if (entry.getKey().toString().contains(repositoryPath)) {
                Tracer.debug("removing pool entry with key " + entry.getValue());
                // The mapped key is removed from schemaPoolMap only, then the iterator drops the
                // URI mapping itself.
                schemaPoolMap.remove(entry.getValue());
                iterator.remove();
            }
        }
    }

    public class RepositorySchemaChangeListener implements IBISNodeChangeListener {
        @Override
        public void nodeChanged(IBISNodeChangeEvent event) {
            // Both the old and the new path are checked, so a move or rename evicts by either
            // name; the new path is skipped when it equals the old one, which avoids a second
            // identical scan.
            if (StringUtil.isSet(event.getOldPath())) {
                removeRepositoryPath(event.getOldPath());
            }
            if (StringUtil.isSet(event.getNewPath()) && !event.getNewPath().equals(event.getOldPath())) {
                removeRepositoryPath(event.getNewPath());
            }
        }
    }

    /**
     * lastUsageTimestamp drives eviction and is refreshed on each read; addedTimestamp drives
     * expiry and is set only here. Both start at construction time.
     */
    private static class PoolEntryHolder<T> {
        T value;
        long lastUsageTimestamp;
        long addedTimestamp;

        PoolEntryHolder(T value) {
            this.value = value;
            lastUsageTimestamp = System.currentTimeMillis();
            addedTimestamp = System.currentTimeMillis();
        }
    }

    private static class SchemaHolder extends PoolEntryHolder<Schema> {
        SchemaHolder(Schema value) {
            super(value);
        }
    }

    private static class DTDHolder extends PoolEntryHolder<byte[]> {
        DTDHolder(byte[] value) {
            super(value);
        }
    }

    private static class SchematronXsltTemplateHolder extends PoolEntryHolder<Templates> {
        SchematronXsltTemplateHolder(Templates value) {
            super(value);
        }
    }


}
