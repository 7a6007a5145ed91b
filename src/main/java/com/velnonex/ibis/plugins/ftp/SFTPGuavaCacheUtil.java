/*
 * Keeps up to poolSize JSch sessions in a Guava LoadingCache keyed by login, host and process ID,
 * creating a session on the first request for a key and disconnecting any session that is evicted
 * or expires. The static cache is built by the first lookup, so later instances reuse it with the
 * first instance's client and pool size.
 */
package com.velnonex.ibis.plugins.ftp;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class SFTPGuavaCacheUtil {

	/**
	 * Shared by every instance; stays null until the first getCachedSFTPSession call.
	 */
	private static LoadingCache<String, Session> sessionCache;
	private JSch sftpClient = null;
	private int poolSize = 5;
	

	public SFTPGuavaCacheUtil(JSch sftpClient, int poolSize) {
		this.sftpClient = sftpClient;
		this.poolSize = poolSize;
	}

	private LoadingCache<String, Session> createCache() {

		// Holds at most poolSize sessions. Each entry expires 20 minutes after it was loaded,
		// whether or not it is used. A session that leaves the cache is disconnected.
		sessionCache = CacheBuilder.newBuilder().maximumSize(this.poolSize).expireAfterWrite(20, TimeUnit.MINUTES)
				.removalListener(new RemovalListener<String, Session>() {
					@Override
					public void onRemoval(RemovalNotification<String, Session> notification) {
						Session session = notification.getValue();
						if (session != null) {
							session.disconnect();
						}
					}
				})
				.build(new CacheLoader<String, Session>() {
					@Override
					public Session load(String key) throws Exception {
						return SFTPGuavaCacheUtil.this.getSession(key);
					}
				});
		return sessionCache;
	}

	public static LoadingCache<String, Session> getLoadingCache() {
		return sessionCache;
	}

	public Session getCachedSFTPSession(String login, String host, String processID) throws ExecutionException {

		// Example: login "user1", host "h", process "7" gives "user1%h%7"; getSession splits on
		// "%", so login and host must not contain "%".
		String key = login + "%" + host + "%" + processID;
		if (sessionCache != null) {
			return sessionCache.get(key);
		} else {
			return createCache().get(key);
		}
	}

	private Session getSession(String key) throws JSchException {

		// key format: login%host%processID
		String user = key.split("%")[0];
		String host = key.split("%")[1];
		// JSch returns this session unconnected; a failure here reaches the caller wrapped in
		// ExecutionException by the cache.
		return sftpClient.getSession(user, host);
	}
}
