/*
 * Gives typed, cached access to repository objects as value objects. Subclasses supply the filter
 * and the conversion from a RepositoryObject, while get fetches through GenericRepositoryAccess on
 * a cache miss and stores the result per UUID and tag. Fetch failures are also remembered per UUID
 * and tag, so repeated requests fail fast without a server round trip. A singleton
 * ClientCacheManager holds the registered instances (the constructor registers only when caching
 * is enabled). It empties their failure caches on a timer, drops entries for a UUID when a
 * repository event reports it changed, and clears everything when the toolset is destroyed.
 */
package com.velnonex.ibis.configuration.repository.content;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.I_EventBasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.dom4j.Document;

/**
 * T is the value object type produced by createValueObject; each instance is bound to one user
 * name and owns its own object cache and failure map.
 */
public abstract class RepositoryValueObjectAccess<T extends RepositoryValueObject> {

	/**
	 * for fast objects access
	 * 
	 *
	 * @param <T>
	 */
	static class CacheEntry<T extends RepositoryValueObject> {

		/**
		 * Slot for the untagged version; put fills it and get returns it whenever the tag is not
		 * set according to StringUtil.isNotSet.
		 */
		private T headVersion = null;

		/**
		 * Tagged versions keyed by "#" plus the tag name. The map is created on the first tagged
		 * put, so entries holding only the head version carry no map.
		 */
		private Map<String, T> tagVersions;

		/**
		 * Stores the object in the head slot or under its tag, replacing any object already held
		 * for that same tag; e.g. tag "v1" is stored under key "#v1".
		 */
		@SuppressWarnings("unchecked")
		public void put(final T valueObject) {
			if (StringUtil.isNotSet(valueObject.getTagName())) {
				headVersion = valueObject;
			} else {
				if (tagVersions == null) {
					tagVersions = new HashMap<String, T>();
				}
				final String key =
						"#" + (valueObject.getTagName() != null ? valueObject.getTagName() : "");
				tagVersions.put(key, valueObject);

			}
		}

		/**
		 * Mirrors put: an unset tag reads the head slot, any other tag is looked up under "#" plus
		 * the tag, and null comes back when nothing was stored for it.
		 */
		public T get(final String tagName) {
			if (StringUtil.isNotSet(tagName)) {
				return headVersion;
			} else {
				if (tagVersions == null) {
					return null;
				}
				final String key = "#" + (tagName != null ? tagName : "");
				return tagVersions.get(key);
			}
		}
	}

	/**
	 * Process-wide singleton that fans cache operations out to every registered access instance
	 * and reacts to repository events and toolset shutdown.
	 */
	public static class ClientCacheManager implements I_EventBasePanel, ObservationObserver {
		private static final IBISTracer Tracer = IBISTracer
				.getTracer(ClientCacheManager.class);

		/**
		 * Created lazily by getInstance, with syncObject2 guarding creation.
		 */
		private static ClientCacheManager instance;

		private CleanUpFailedUUIDsTask cleanUpFailedUUIDsTask;

		private boolean isRegisteredInObservationManager = false;

		private static Object syncObject2 = new Object();

		private List<RepositoryValueObjectAccess<?>> caches = new ArrayList<RepositoryValueObjectAccess<?>>();

		private ClientCacheManager() {
			// The timer starts with the singleton: the first run is immediate (delay 0), then it
			// runs every FAILED_UUIDS_CLEANUP_INTERVAL milliseconds. Each run empties every
			// registered failure cache, so a recorded failure is sent to the server again after at
			// most that interval.
			final Timer failedUUIDsCleanUpTimer = new Timer();
			cleanUpFailedUUIDsTask = new CleanUpFailedUUIDsTask(this);
			failedUUIDsCleanUpTimer.schedule(cleanUpFailedUUIDsTask, 0, FAILED_UUIDS_CLEANUP_INTERVAL);
		}

		/**
		 * Checks instance once without the lock and again inside it, so callers that both see null
		 * still build only one manager and one cleanup timer.
		 */
		public static ClientCacheManager getInstance() {
			if (instance == null) {
				synchronized (syncObject2) {
					if (instance == null) {
						instance = new ClientCacheManager();
					}
				}
			}
			return instance;
		}

		/**
		 * The flag makes repeated calls register only once; unregistering resets it, so a later
		 * call can register again.
		 */
		public void registerInObservationManager() {
			if (!isRegisteredInObservationManager) {
				ObservationManager.register("TOOLSET_DESTRUCTOR", this);
				isRegisteredInObservationManager = true;
			}
		}

		private void unregisterInObservationManager() {
			if (isRegisteredInObservationManager) {
				ObservationManager.unregister("TOOLSET_DESTRUCTOR", this);
				isRegisteredInObservationManager = false;
			}
		}

		/**
		 * Empties both the object cache and the failure cache of every registered instance.
		 */
		public void clearCaches() {
			for (final RepositoryValueObjectAccess<?> cache : caches) {
				cache.clearCache();
				cache.cleanupFailedUUIDsCache();
			}
		}

		/**
		 * There is no duplicate check, so an instance added twice is visited twice by every
		 * fan-out loop.
		 */
		public void registerCaches(final RepositoryValueObjectAccess<?> cache) {
			caches.add(cache);
		}

		/**
		 * The timer task calls this from the timer's own thread, not from the Swing event thread.
		 */
		public void cleanUpFailedUUIDs() {
			for (final RepositoryValueObjectAccess<?> cache : caches) {
				cache.cleanupFailedUUIDsCache();
			}
		}

		@Override
		public void receiveEventList(final Vector<EventData> eventList) {
			Tracer.debug("receiveEventList(eventList...)"); //$NON-NLS-1$
			try {
				// Events are always handled on the Swing event thread: directly when already
				// there, otherwise invokeAndWait blocks the caller until processing finishes. An
				// exception thrown there arrives wrapped and is caught below.
				if (SwingUtilities.isEventDispatchThread()) {
					processReceivedEvents(eventList);
				} else {
					SwingUtilities.invokeAndWait(() -> processReceivedEvents(eventList));
				}
			} catch (final Exception ex) {
				// Failures are logged and shown to the user instead of being passed back to the
				// event source.
				Tracer.error("Could not process the repository events!", ex);
				IBISMessage.getInstance().showErrorStackTrace(ex);
			}
		}

		private void processReceivedEvents(final Vector<EventData> eventList) {
			// Only RepositoryEvent entries are acted on; VersionTagEvent is skipped silently and
			// any other type is only logged.
			for (int i = 0; i < eventList.size(); i++) {
				final EventData eventData = eventList.elementAt(i);
				if (eventData.isEventType("RepositoryEvent")) { //$NON-NLS-1$
					processRepositoryEvent(eventData);
				} else if (eventData.isEventType("VersionTagEvent")) {
					// tag events not relevant here
				} else {
					Tracer.debug(eventData.getEventType() + " ignored here..."); //$NON-NLS-1$
				}
			}
		}

		/**
		 * 
		 * @param eventData
		 */
		void processRepositoryEvent(final EventData eventData) {
			// The changed object's UUID comes from the uuid attribute on the root element of the
			// event's additional XML. Without that XML, when it cannot be parsed, or when the
			// attribute is absent, uuid stays null and nothing is invalidated.
			final String additionalEventData = eventData.getAdditionalEventData();
			String uuid = null;
			if (StringUtil.isSet(additionalEventData)) {
				try {
					final Document additionalEventDataDocument =
							XmlUtil.getDocument(new StringReader(additionalEventData));
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("##### processRepositoryEvent #### Event: "
								+ eventData.getEventInfo() + "; additionalData:\n"
								+ additionalEventDataDocument.asXML());
					}
					if (additionalEventDataDocument.getRootElement().attributeValue("inUse") != null) {
						// ignore this update since it just sets the flag "inUse" when
						// opening a value object editor
					} else {
						uuid =
								additionalEventDataDocument.getRootElement().attributeValue("uuid");
					}
				} catch (final VelnonexException e) {
					// A parse failure is only logged as a warning, so the remaining events in the
					// list are still processed.
					Tracer.warn("processRepositoryEvent", e);
				}

			}

			if (uuid != null) {
				// invalidate cache
				Tracer.debug("update of object " + uuid + "; removing it from the caches...");
				// Removing the whole entry drops the head and every tagged version of the object.
				// The failure cache loses every tag for it as well, so the next get of any version
				// goes back to the server.
				for (final RepositoryValueObjectAccess<?> cache : caches) {
					cache.removeFromCache(uuid);
					cache.removeFromFailedUUIDsCache(uuid);
				}
			}

		}

		@Override
		public void eventOccurred(final String subject, final Object object) {

			// Only the toolset shutdown subject is handled: all caches are emptied and the manager
			// stops listening until registerInObservationManager is called again.
			if ("TOOLSET_DESTRUCTOR".equals(subject)) {
				clearCaches();
				if ("TOOLSET_DESTRUCTOR".equals(subject)) {
					unregisterInObservationManager();
				}
			}
		}
	}

	/**
	 * Timer task created by the manager's constructor; it holds no cache state itself, and each
	 * run empties the failure caches of all registered instances.
	 */
	private static class CleanUpFailedUUIDsTask extends TimerTask {

		private final ClientCacheManager cacheManager;

		public CleanUpFailedUUIDsTask(final ClientCacheManager cacheManager) {
			this.cacheManager = cacheManager;
		}

		@Override
		public void run() {
			cacheManager.cleanUpFailedUUIDs();
		}
	}

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(RepositoryValueObjectAccess.class);

	/**
	 * Both locks are static, so one lock serializes object-cache writes across every instance of
	 * every subclass, and the other does the same for the failure maps.
	 */
	private static final Object cacheSyncObject = new Object();
	private static final Object failedUUIDsCacheSyncObject = new Object();

	/**
	 * Maps a repository UUID to the versions of that object this instance has created so far.
	 */
	private final Map<String, CacheEntry<T>> cache = new HashMap<String, CacheEntry<T>>();

	// stores/caches the UUIDs (+ tags) for which an exception occured (before) with the associated
	// exception message
	private final Map<String, String> failedUUIDs = new HashMap<String, String>();
	/**
	 * Period in milliseconds that the manager's constructor passes to Timer.schedule.
	 */
	private static final int FAILED_UUIDS_CLEANUP_INTERVAL = 60 * 1000; // 1 minute

	/**
	 * Fixed at construction. When false, get always goes to the repository, nothing is stored, and
	 * failures are not recorded.
	 */
	private boolean cacheEnabled = false;

	private final String userName;

	/**
	 * @param userName
	 */
	protected RepositoryValueObjectAccess(final String userName) {
		this.userName = userName;
		// Caching depends on whether the configuration suite exists at construction time. Only
		// enabled instances are registered, so only they receive invalidation events, periodic
		// failure cleanup and shutdown clearing.
		cacheEnabled = IBISConfigurationSuite.isInstantiated();
		if (cacheEnabled) {
			ClientCacheManager.getInstance().registerCaches(this);
		}
	}

	/**
	 * indicates if an internal cache is used to store objects that were in use already (only when
	 * the configuration suite is instantiated)
	 */
	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	/**
	 * Creates a value object of the defined type based on the repository object with the specified
	 * uuid and tag (head version if tagName is null). The repository object is fetched from the
	 * repository if there is no value object in the local cache (otherwise the cached value object
	 * is used).
	 * {@link #createValueObject(RepositoryObject, String, String)}
	 * 
	 * @param repositoryUUID
	 * @param tagName
	 * @return
	 * @throws VelnonexException
	 */
	public T get(final String repositoryUUID, final String tagName) throws VelnonexException {
		return get(repositoryUUID, tagName, false);
	}

	/**
	 * see
	 * {@link #get(String, String) }
	 * 
	 * @param repositoryUUID
	 * @param tagName
	 * @param ignoreCache
	 * @return
	 * @throws VelnonexException
	 */
	public T get(final String repositoryUUID, final String tagName, final boolean ignoreCache)
			throws VelnonexException {
		T valueObject = null;
		// Lookup order is object cache, then failure cache (which throws the recorded failure),
		// then the repository. With ignoreCache true both caches are skipped on read, but the
		// fetched object is still stored and a failure still recorded.
		if (cacheEnabled && !ignoreCache) {
			valueObject = getFromCache(repositoryUUID, tagName);

			if (valueObject != null && Tracer.isDebugEnabled()) {
				Tracer.debug(getClass().getSimpleName() + ".get(): got from cache: " + valueObject);
			}

			if (valueObject == null) {
				// Throws here, without contacting the server, if this UUID and tag failed before
				// and the failure has not been cleaned up yet.
				checkFailedUUIDsCache(repositoryUUID, tagName);
			}
		}

		if (valueObject == null) {
			try {
				final RepositoryObject repositoryObject =
						GenericRepositoryAccess.getInstance(userName).getRepositoryObject(
								repositoryUUID, tagName, true);
				valueObject = createValueObject(repositoryObject, tagName, userName);

				// Stores the fresh object so later gets for this UUID and tag are served locally;
				// addToCache does nothing when caching is off.
				addToCache(repositoryUUID, valueObject);
			} catch (final VelnonexException e) {
				if (cacheEnabled) {
					// Only the message is kept, so checkFailedUUIDsCache can rebuild an exception
					// from it with createFromEncodedMessage; the caught exception itself is
					// rethrown unchanged.
					putInFailedUUIDsCache(repositoryUUID, tagName, e.getMessage());
				}
				throw e;
			}
		}

		return valueObject;
	}

	/**
	 * offers access to the all existing repository objects that are instances of T
	 * 
	 * @param tagName
	 * @return
	 * @throws VelnonexException
	 */
	public List<T> getAll(final String tagName) throws VelnonexException {
		final RepositoryFilter repositoryFilter = getRepositoryFilter();
		final List<T> valueObjects = new ArrayList<T>();

		final List<RepositoryObject> objects =
				GenericRepositoryAccess.getInstance(userName).getAllRepositoryObjects(
						repositoryFilter, tagName);

		// Errors creating a single object are logged with its path and skipped, so the returned
		// list can be shorter than the repository listing. Errors from the listing call itself
		// propagate to the caller.
		for (final RepositoryObject repositoryObject : objects) {
			try {
				// Goes through the cache-aware get, so objects already cached are reused instead
				// of being rebuilt.
				valueObjects.add(get(repositoryObject, tagName));
			} catch (final Exception e) {
				Tracer.warn(getClass().getSimpleName()
						+ ".getAll(): Error creating value object for object with path "
						+ repositoryObject.getPath());
			}
		}
		return valueObjects;
	}

	/**
	 * Creates a new value object based on the specified repository object.
	 * 
	 * @param repositoryObject
	 * @param tagName
	 * @param userName
	 * @return
	 * @throws VelnonexException
	 */
	protected abstract T createValueObject(final RepositoryObject repositoryObject,
			final String tagName, final String userName) throws VelnonexException;

	/**
	 * 
	 * @return
	 */
	protected abstract RepositoryFilter getRepositoryFilter();

	/**
	 * see {@link #get(String, String)}
	 * 
	 * @param repositoryObject
	 * @param tagName
	 * 
	 * @return
	 * @throws VelnonexException
	 */
	public T get(final RepositoryObject repositoryObject, final String tagName)
			throws VelnonexException {
		return get(repositoryObject, tagName, false);
	}

	/**
	 * see {@link #get(String, String, boolean) }
	 * 
	 * @param repositoryObject
	 * @param tagName
	 * @param ignoreCache
	 * 
	 * @return
	 * @throws VelnonexException
	 */
	public T get(final RepositoryObject repositoryObject, final String tagName,
			final boolean ignoreCache) throws VelnonexException {
		T valueObject = null;
		// This variant already has the repository object, so it never consults or fills the
		// failure cache; a cache miss just converts the given object and stores it under its UUID.
		if (cacheEnabled && !ignoreCache) {
			valueObject = getFromCache(repositoryObject.getUUID(), tagName);
			if (valueObject != null && Tracer.isDebugEnabled()) {
				Tracer.debug(getClass().getSimpleName() + ".get(): got from cache: " + valueObject);
			}
		}

		if (valueObject == null) {
			valueObject = createValueObject(repositoryObject, tagName, userName);

			addToCache(repositoryObject.getUUID(), valueObject);
		}

		return valueObject;
	}

	/**
	 * creates a new version for the given repository object and stores it in the repository
	 * 
	 * @param valueObject
	 * @param parentRepositoryPath
	 * @return
	 * @throws VelnonexException
	 */
	public String saveNew(final T valueObject, final String parentRepositoryPath)
			throws VelnonexException {
		return saveNew(valueObject, parentRepositoryPath, null);
	}

	/**
	 * 
	 * @param valueObject
	 * @param parentRepositoryPath
	 * @param commitComment
	 * @return
	 * @throws VelnonexException
	 */
	public String saveNew(final T valueObject, final String parentRepositoryPath,
			final String commitComment) throws VelnonexException {
		// The value object's DOM4J document is serialized into a stream and sent together with its
		// repository object; the string returned is whatever saveNewRepositoryObject returns.
		return GenericRepositoryAccess.getInstance(userName).saveNewRepositoryObject(
				valueObject.getRepositoryObject(), parentRepositoryPath,
				XmlUtil.documentToInputStream(valueObject.asDom4JDocument()), commitComment);
	}

	/**
	 * stores the updated version of the value object in the repository object
	 * 
	 * @param valueObject
	 * @throws VelnonexException
	 */
	public void save(final T valueObject) throws VelnonexException {
		save(valueObject, null);
	}

	/**
	 * 
	 * @param valueObject
	 * @param commitComment
	 * @throws VelnonexException
	 */
	public void save(final T valueObject, final String commitComment) throws VelnonexException {
		GenericRepositoryAccess.getInstance(userName).saveRepositoryObject(
				valueObject.getRepositoryObject(),
				XmlUtil.documentToInputStream(valueObject.asDom4JDocument()), commitComment);
	}

	/**
	 * 
	 * @param repositoryUUID
	 * @param tagName
	 * @return
	 */
	private T getFromCache(final String repositoryUUID, final String tagName) {
		// Returns null when the UUID has no entry or when the entry holds nothing for this tag.
		final CacheEntry<T> cacheEntry = cache.get(repositoryUUID);
		if (cacheEntry == null) {
			return null;
		}
		return cacheEntry.get(tagName);
	}

	/**
	 * 
	 * @param repositoryUUID
	 * @param valueObject
	 */
	private void addToCache(final String repositoryUUID, final T valueObject) {
		// Null arguments or disabled caching make this a no-op. Inside the lock the entry is
		// fetched or created, and the object goes into its head or tag slot, replacing any object
		// held for that same slot.
		if (!cacheEnabled || repositoryUUID == null || valueObject == null) {
			return;
		}

		synchronized (cacheSyncObject) {
			CacheEntry<T> cacheEntry = cache.get(repositoryUUID);
			if (cacheEntry == null) {
				cacheEntry = new CacheEntry<T>();
			}
			cacheEntry.put(valueObject);
			cache.put(repositoryUUID, cacheEntry);
		}
	}

	/**
	 * 
	 * @param repositoryUUID
	 */
	void removeFromCache(final String repositoryUUID) {
		if (!cacheEnabled || repositoryUUID == null) {
			return;
		}

		synchronized (cacheSyncObject) {
			// Drops the entry together with all of its versions.
			cache.remove(repositoryUUID);
		}
	}

	void clearCache() {
		if (!cacheEnabled) {
			return;
		}

		synchronized (cacheSyncObject) {
			Tracer.debug(getClass().getSimpleName() + ".clearCache(): removing all entries ("
					+ cache.size() + ")");
			cache.clear();
		}
	}

	/**
	 * 
	 * @param repositoryUUID
	 * @param tagName
	 * @param exceptionMessage
	 */
	private void putInFailedUUIDsCache(final String repositoryUUID, final String tagName,
			final String exceptionMessage) {
		synchronized (failedUUIDsCacheSyncObject) {
			// The key is the UUID, "#" and the tag, with a null tag giving an empty suffix: uuid
			// "abc" with tag "v1" gives "abc#v1", and with no tag gives "abc#".
			failedUUIDs.put(getFailedUUIDsCacheKey(repositoryUUID, tagName), exceptionMessage);
		}
	}

	/**
	 * 
	 * @param repositoryUUID
	 */
	void removeFromFailedUUIDsCache(final String repositoryUUID) {
		// The prefix is the UUID followed by "#", so "abc#" removes "abc#" and "abc#v1" but leaves
		// "abcd#v1". The iterator's remove is used because keys are deleted while the key set is
		// being walked.
		final String cacheKeyPrefixToRemove = getFailedUUIDsCacheKeyPrefix(repositoryUUID);

		synchronized (failedUUIDsCacheSyncObject) {
			final Iterator<String> failedUUIDsKeysIter = failedUUIDs.keySet().iterator();
			while (failedUUIDsKeysIter.hasNext()) {
				final String cacheKey = failedUUIDsKeysIter.next();
				if (cacheKey.startsWith(cacheKeyPrefixToRemove)) {
					failedUUIDsKeysIter.remove();
				}
			}
		}
	}

	/**
	 * 
	 * @param repositoryUUID
	 * @param tagName
	 * @return
	 */
	private String getFailedUUIDsCacheKey(final String repositoryUUID, final String tagName) {
		return repositoryUUID + "#" + (tagName != null ? tagName : "");
	}

	/**
	 * 
	 * @param repositoryUUID
	 * @return
	 */
	private String getFailedUUIDsCacheKeyPrefix(final String repositoryUUID) {
		return repositoryUUID + "#";
	}

	/**
	 * 
	 * @param repositoryUUID
	 * @param tagName
	 * @throws VelnonexException
	 */
	private void checkFailedUUIDsCache(final String repositoryUUID, final String tagName)
			throws VelnonexException {
		// The same key is built twice: once for the check and once to fetch the stored message
		// that is turned back into an exception.
		if (failedUUIDs.containsKey(getFailedUUIDsCacheKey(repositoryUUID, tagName))) {
			Tracer.debug(getClass().getSimpleName()
					+ ".checkFailedUUIDsCache(): object with ID '"
					+ repositoryUUID
					+ "'"
					+ (tagName != null ? (" and tag '" + tagName) : "'")
					+ " failed before; skipping server request.");
			throw VelnonexException.createFromEncodedMessage(failedUUIDs
					.get(getFailedUUIDsCacheKey(repositoryUUID, tagName)));
		}
	}

	void cleanupFailedUUIDsCache() {
		// Emptiness is checked first, so an empty map causes no locking and no log line.
		if (!failedUUIDs.isEmpty()) {
			synchronized (failedUUIDsCacheSyncObject) {
				Tracer.debug(getClass().getSimpleName() + ".cleanupFailedUUIDsCache(): "
						+ "removing all entries (" + failedUUIDs.size() + ")");
				failedUUIDs.clear();
			}
		}
	}
}
