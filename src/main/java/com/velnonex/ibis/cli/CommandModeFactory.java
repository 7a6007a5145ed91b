package com.velnonex.ibis.cli;

/**
 * Builds the modes that a session pushes onto its command mode stack.
 */
public interface CommandModeFactory {

	public CommandMode getDefaultCommandMode();

	/**
	 * Returns CommandMode for CACHE
	 * @see com.velnonex.ibis.cli.cache.CacheCommandMode
	 */
	public CommandMode getCacheCommandMode();
}
