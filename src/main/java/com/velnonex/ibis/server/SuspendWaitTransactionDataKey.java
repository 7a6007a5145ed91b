/*
 * Extends the process-id key with an optional module name and id and an optional input file name.
 * It parses key strings back into either this type or the plain SuspendTransactionDataKey, and
 * getKeyString writes strings that the parser reads back into the same parts. equals and hashCode
 * are based on the key string and on all three parts.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.utils.IBISTracer;

import org.apache.commons.lang3.StringUtils;

public class SuspendWaitTransactionDataKey extends SuspendTransactionDataKey {

	private static final IBISTracer Tracer = IBISTracer.getTracer(SuspendWaitTransactionDataKey.class);

	private final String moduleNameAndId;
	private final String inputFileName;

	public SuspendWaitTransactionDataKey(final String processId, final String moduleNameAndId, final String inputFileName) {
		super(processId);

		this.moduleNameAndId = moduleNameAndId;
		this.inputFileName = inputFileName;
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("SuspendWaitTransactionDataKey: " + toString());
		}
	}

	/**
	 * Parses a key string into a SuspendTransactionDataKey or a SuspendWaitTransactionDataKey.
	 *
	 * @return the key, or <code>null</code> if the string is no such key
	 */
	public static SuspendTransactionDataKey createSuspendTxOrWaitTxDataKey(final String keyString) {
		final String[] split = StringUtils.splitPreserveAllTokens(keyString, "|");

		// Empty tokens are preserved, so "42|" gives two parts and "42||in.xml" gives three; "42"
		// alone or four or more parts give null.
		if (split.length > 3 || split.length < 2) {
			Tracer.debugf("not a SuspendTransactionDataKey: %s", keyString);
			return null;
		}

		final String processId = split[0];
		// isNumeric is false for an empty string, so a key like "|modA" is rejected here.
		if (!StringUtils.isNumeric(processId)) {
			Tracer.debugf("not a SuspendTransactionDataKey: %s", keyString);
			return null;
		}

		final String moduleNameAndId;
		final String inputFileName;
		if (split.length == 2 && split[1].isEmpty()) {
			// "42|" becomes a plain SuspendTransactionDataKey, not the wait subtype.
			return new SuspendTransactionDataKey(processId);
		} else if (split.length == 2) {
			// a path separator marks the single part as the input file name
			if (!(split[1].contains("/") || split[1].contains("\\"))) {
				moduleNameAndId = split[1];
				inputFileName = "";
			} else {
				moduleNameAndId = "";
				inputFileName = split[1];
			}
		} else {
			moduleNameAndId = split[1];
			inputFileName = split[2];
		}

		return new SuspendWaitTransactionDataKey(processId, moduleNameAndId, inputFileName);
	}

	public String getModuleNameAndId() {
		if (StringUtils.isEmpty(moduleNameAndId)) {
			return "";
		}

		return moduleNameAndId;
	}

	public String getInputFileName() {
		if (StringUtils.isEmpty(inputFileName)) {
			return "";
		}

		return inputFileName;
	}

	@Override
	public String getKeyString() {
		final StringBuilder builder = new StringBuilder(super.getKeyString());
		// Without a module, a file name lacking path separators still needs the delimiter, or it
		// would parse back as the module.
		if (StringUtils.isNotEmpty(getModuleNameAndId())
				|| (StringUtils.isNotEmpty(getInputFileName()) && !StringUtils.containsAny(getInputFileName(), '/', '\\'))) {
			// Examples: ("42","modA","in.xml") gives "42|modA|in.xml", ("42","","in.xml") gives
			// "42||in.xml", ("42","","dir/in.xml") gives "42|dir/in.xml", and ("42","modA","")
			// gives "42|modA|". With both parts empty the result is "42|", which parses back as
			// the plain key.
			builder.append(getModuleNameAndId());
			builder.append(SuspendTransactionDataKey.DELIMITER);
		}

		if (StringUtils.isNotEmpty(getInputFileName())) {
			builder.append(getInputFileName());
		}

		return builder.toString();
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

		// Requiring the same class first means a wait key is never equal to a plain
		// SuspendTransactionDataKey, even when the key strings match.
		return getKeyString().equals(that.getKeyString());
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Blank parts add 0, so a null or empty module hashes the same; the result begins from the
		// processId hash.
		result = 31 * result + (StringUtils.isNotBlank(getModuleNameAndId()) ? getModuleNameAndId().hashCode() : 0);
		result = 31 * result + (StringUtils.isNotBlank(getInputFileName()) ? getInputFileName().hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "{SuspendWaitTransactionDataKey}:" +
			"ProcessId=" + getProcessId() +
			", Module=" + getModuleNameAndId() +
			", FileName=" + getInputFileName();
	}
}
