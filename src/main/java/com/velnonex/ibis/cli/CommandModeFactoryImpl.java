/*
 * Builds command modes on demand. Each call returns a new instance, and the cache mode is handed
 * the session given at construction.
 */
package com.velnonex.ibis.cli;

import com.velnonex.ibis.cli.cache.CacheCommandMode;

public class CommandModeFactoryImpl implements CommandModeFactory {

	private final Session session;

	public CommandModeFactoryImpl(Session session) {
		this.session = session;
	}

	@Override
	public CommandMode getDefaultCommandMode() {
		return new DefaultCommandMode();
	}

	@Override
	public CommandMode getCacheCommandMode() {
		return new CacheCommandMode(session);
	}
}
