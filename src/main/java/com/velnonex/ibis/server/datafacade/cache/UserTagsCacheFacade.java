/*
 * Keeps one tag set per user or user group in the USER_TAGS cache, keyed by the entity's user
 * name. Every method builds its key the same way from getUserName, so two entities with the same
 * name share one entry. Entries are created empty by initializeUserTagsIfNeeded or replaced
 * wholesale from a dom4j document by saveUserTagsDocument. User change events move an entry when a
 * name changes and drop it when the user goes away, so later lookups under the new name still find
 * it.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.UserTagsFacade;
import com.velnonex.ibis.server.user.UserChangeEvent;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUserTags;

import java.io.IOException;

import org.dom4j.Document;

public class UserTagsCacheFacade extends AbstractDataCacheFacade implements UserTagsFacade {

	private static final IBISTracer Tracer = IBISTracer.getTracer(UserTagsCacheFacade.class);

	private final Cache<IBISUserTags> userTagsCache;

	public UserTagsCacheFacade(CacheManager cm) {
		super(cm);
		// The cache is obtained once here and reused by every method, so all reads and writes go
		// to the same USER_TAGS cache.
		this.userTagsCache = getCacheAndAddToCachesList(CacheConfigurations.USER_TAGS);
	}

	@Override
	public IBISUserTags getUserTags(IBISUserEntity userOrUserGroup) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- getUserTags: userOrUserGroup=" + userOrUserGroup);
		}
		return this.userTagsCache.getNotNull(CacheKey.cacheKey(userOrUserGroup.getUserName()));
	}

	@Override
	public void removeUserTags(IBISUserEntity userOrUserGroup) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- removeUserTags: userOrUserGroup=" + userOrUserGroup);
		}
		this.userTagsCache.remove(CacheKey.cacheKey(userOrUserGroup.getUserName()));
	}

	@Override
	public void initializeUserTagsIfNeeded(IBISUserEntity userOrUserGroup) {
		// An existing entry is left untouched, including one saved from a document; only a missing
		// key gets a new empty IBISUserTags.
		if (!userTagsDataExists(userOrUserGroup)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("-----CACHE----- initializeUserTagsIfNeeded; adding entry for userOrUserGroup=" + userOrUserGroup);
			}
			this.userTagsCache.put(CacheKey.cacheKey(userOrUserGroup.getUserName()), new IBISUserTags());
		}
	}

	@Override
	public void saveUserTagsDocument(Document document, IBISUserEntity userOrUserGroup) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- saveUserTagsDocument: userOrUserGroup=" + userOrUserGroup);
		}
		// A new IBISUserTags is built from the document each time and replaces whatever was stored
		// under the same name.
		this.userTagsCache.put(CacheKey.cacheKey(userOrUserGroup.getUserName()), new IBISUserTags(document));
	}

	@Override
	public boolean userTagsDataExists(IBISUserEntity userOrUserGroup) {
		// Presence is tested by key only, so an entry holding an empty tag set still counts as
		// existing.
		boolean containsKey = this.userTagsCache.containsKey(CacheKey.cacheKey(userOrUserGroup.getUserName()));
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- userTagsDataExists: userOrUserGroup=" + userOrUserGroup + "; return " + containsKey);
		}
		return containsKey;
	}

	@Override
	public void userChanged(UserChangeEvent event) {
		IBISUserEntity oldUser = event.getOldValue();
		IBISUserEntity newUser = event.getNewValue();
		userChanged(oldUser, newUser);
	}

	private void userChanged(IBISUserEntity oldUser, IBISUserEntity newUser) {
		// With no old value there is no entry to move or drop, so the cache is left unchanged.
		if (oldUser == null) {
			return;
		}

		if (newUser != null && oldUser.getUserName().equals(newUser.getUserName())) {
			// no rename
			return;
		}

		// For example, a change from name "a" to "b" removes the entry under "a" and stores it
		// under "b"; when the new value is null, the entry under "a" is only removed.
		IBISUserTags userTags = this.userTagsCache.remove(CacheKey.cacheKey(oldUser.getUserName()));
		if (userTags != null && newUser != null) {
			// is rename; user tags are copied to new user name
			this.userTagsCache.put(CacheKey.cacheKey(newUser.getUserName()), userTags);
		}
	}

}
