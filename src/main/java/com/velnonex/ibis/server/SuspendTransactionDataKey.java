package com.velnonex.ibis.server;

import com.velnonex.ibis.utils.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Um sicherzustellen, dass der KeyString dem gleichen Algorithmus folgt, existiert die Fabrikmethode
 * SuspendWaitTransactionDataKey#createSuspendTxOrWaitTxDataKey
 */
public class SuspendTransactionDataKey {

	/**
	 * A plain key string is the process id followed by this delimiter, e.g. "42|".
	 */
	public static final String DELIMITER = "|";

	private final String processId;

	public SuspendTransactionDataKey(final String processId) {

		if (StringUtil.isNotSet(processId)) {
			throw new IllegalArgumentException("processId not set");
		}
		this.processId = processId;
	}

	/**
	 * Tries to find out, if the given Strings represents a SuspendTransactionDatakey.
	 *
	 * @param keyString the keyString to check, may be <code>null</code>
	 * @return true if this is a SuspendTransactionDataKey KeyString, else false
	 */
	public static boolean isSuspendTransactionDataKeyString(final String keyString) {

		// True only for digits followed by one trailing delimiter. "42|" gives true, while "|" and
		// "4a|" give false because the prefix must be a non-empty digit string.
		return keyString != null && keyString.endsWith(DELIMITER) &&
			StringUtils.isNumeric(keyString.substring(0, keyString.length() - 1));
	}

	public String getProcessId() {

		return processId;
	}

	public String getKeyString() {

		return processId + DELIMITER;
	}

	@Override
	public boolean equals(final Object o) {

		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final SuspendTransactionDataKey that = (SuspendTransactionDataKey) o;

		// Equality and the hash depend on the process id alone.
		return getProcessId().equals(that.getProcessId());
	}

	@Override
	public int hashCode() {

		return processId.hashCode();
	}

	@Override
	public String toString() {

		return "{SuspendTransactionDataKey}: ProcessId=" + getProcessId();
	}
}
