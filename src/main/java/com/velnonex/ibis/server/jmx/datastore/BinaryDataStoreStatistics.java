/*
 * Exposes the runtime data cache's size figures and the location of its backup over JMX. Cache
 * sizes are read from the execution data facade on each call. The three backup getters delegate to
 * a strategy chosen once in the constructor from the cache manager's RuntimeDataBackupStore
 * setting. In DB mode each backup getter returns a fixed message. Otherwise the backup node is
 * fetched on every call and resolved through the cache manager to a name, internal address or
 * zone. Failures from the facade or cache manager are rethrown as RuntimeException with a message
 * naming the attribute.
 */
package com.velnonex.ibis.server.jmx.datastore;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.configuration.RuntimeDataBackupStore;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;

public class BinaryDataStoreStatistics implements BinaryDataStoreStatisticsMBean {

	public static final String BACKUP_IN_DB = "Backup mode is DB";
	private final BackupInfo backupInfo;

	/**
	 * The backup mode is read only here, so a later configuration change is not reflected until a
	 * new instance is created.
	 */
	public BinaryDataStoreStatistics() {
		if (getCacheManager().getConfiguration().getRuntimeDataBackupStore() == RuntimeDataBackupStore.DB) {
			backupInfo = new BackupInfoDBMode();
		} else {
			backupInfo = new BackupInfoFileMode();
		}
	}

	public long getRuntimeDataCacheMaxSize() {
		try {
			return getExecutionDataFacade()
					.getMaxBinaryStoreCacheSize();
		} catch (Exception e) {
			throw new RuntimeException(
					"Error determining RuntimeDataCacheMaxSize", e);
		}
	}

	public long getRuntimeDataCacheUtilization() {
		try {
			return getExecutionDataFacade()
					.getCombinedBinaryStoreCacheSize();
		} catch (Exception e) {
			throw new RuntimeException(
					"Error determining RuntimeDataCacheUtilization", e);
		}
	}

	public String getRuntimeDataBackupNode() {
		return backupInfo.getRuntimeDataBackupNode();
	}

	public String getRuntimeDataBackupNodeAddress() {
		return backupInfo.getRuntimeDataBackupNodeAddress();
	}

	public String getRuntimeDataBackupNodeZone() {
		return backupInfo.getRuntimeDataBackupNodeZone();
	}

	private CacheManager getCacheManager() {
		// Assumes the registry's data facade is a CacheDataFacade; any other type raises
		// ClassCastException, already during construction.
		return ((CacheDataFacade) ServerComponentRegistry.getInstance()
				.getDataFacade()).getCacheManager();
	}

	private ExecutionDataFacade getExecutionDataFacade() {
		return ServerComponentRegistry.getInstance().getDataFacade()
				.getExecutionDataFacade();
	}

	private interface BackupInfo {

		String getRuntimeDataBackupNode();

		String getRuntimeDataBackupNodeAddress();

		String getRuntimeDataBackupNodeZone();

	}

	private static class BackupInfoDBMode implements BackupInfo {

		public String getRuntimeDataBackupNode() {
			return BACKUP_IN_DB;
		}

		public String getRuntimeDataBackupNodeAddress() {
			return BACKUP_IN_DB;
		}

		public String getRuntimeDataBackupNodeZone() {
			return BACKUP_IN_DB;
		}

	}

	/**
	 * Non-static so it can reach the outer getCacheManager and getExecutionDataFacade helpers.
	 */
	private class BackupInfoFileMode implements BackupInfo {

		public String getRuntimeDataBackupNode() {
			try {
				return getBackupNode().getName();
			} catch (Exception e) {
				throw new RuntimeException(
						"Error determining RuntimeDataBackupNode", e);
			}
		}

		public String getRuntimeDataBackupNodeAddress() {
			try {
				return getCacheManager()
						.getInternalNodeAddressForNode(getBackupNode());
			} catch (Exception e) {
				throw new RuntimeException(
						"Error determining RuntimeDataBackupNodeAddress", e);
			}
		}

		public String getRuntimeDataBackupNodeZone() {
			try {
				return getCacheManager().getZoneNameForNode(
						getBackupNode());
			} catch (Exception e) {
				throw new RuntimeException(
						"Error determining RuntimeDataBackupNodeZone", e);
			}
		}

		/**
		 * Looked up on every call rather than cached, so each getter reflects the current backup
		 * node.
		 */
		private NodeName getBackupNode() {
			return getExecutionDataFacade().getBinaryStoreBackupNode();
		}

	}

}
