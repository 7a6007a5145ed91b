/*
 * Holds the five size limits applied when JSON input is parsed, and moves them to and from an
 * IBISPropertyHandler under fixed keys. Values come from explicit constructor arguments, from a
 * property handler with a fallback per key, or from DEFAULT, which copies Jackson's
 * StreamReadConstraints defaults. toPropertyHandler writes the five keys and clearPropertyHandler
 * removes the same five from a ModulePropertyHandler, so the set of keys written and the set
 * cleared must stay the same. Instances are immutable and compare by value.
 */
package com.velnonex.ibis.plugins.json;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.util.Objects;
import java.util.StringJoiner;

public class JSONInputDocumentSettings {

	/**
	 * Built from Jackson's own defaults, not from the fallbacks the property constructor passes,
	 * so the two sources can give different limits; JSONMessageLoader uses this instance when the
	 * model supplies no settings.
	 */
	public static final JSONInputDocumentSettings DEFAULT = new JSONInputDocumentSettings(
		StreamReadConstraints.defaults()
			.getMaxDocumentLength(), StreamReadConstraints.defaults()
				.getMaxNameLength(), StreamReadConstraints.defaults()
					.getMaxNestingDepth(), StreamReadConstraints.defaults()
						.getMaxNumberLength(), StreamReadConstraints.defaults()
							.getMaxStringLength());

	/**
	 * Property keys for the five limits; the property constructor, toPropertyHandler and
	 * clearPropertyHandler must all use the same keys, or stored settings stop being read back or
	 * removed.
	 */
	private static final String PROPERTY_MAX_DOC_LENGTH = "JSONAdapter.InputDocumentSettings.MaxDocumentLengthInBytes";

	private static final String PROPERTY_MAX_NAME_LENGTH = "JSONAdapter.InputDocumentSettings.MaxNameLengthInBytes";

	private static final String PROPERTY_MAX_NESTING_DEPTH = "JSONAdapter.InputDocumentSettings.MaxNestingDepth";

	private static final String PROPERTY_MAX_NUMBER_LENGTH = "JSONAdapter.InputDocumentSettings.MaxNumberLength";

	private static final String PROPERTY_MAX_STRING_LENGTH = "JSONAdapter.InputDocumentSettings.MaxStringLength";

	/**
	 * Total document size limit; the only long-valued limit, so it is read with getLongProperty
	 * rather than getIntProperty.
	 */
	private final long maxDocumentLength;

	private final int maxNameLength;

	private final int maxNestingDepth;

	private final int maxNumberLength;

	private final int maxStringLength;

	public JSONInputDocumentSettings(
			long maxDocumentLength,
			int maxNameLength,
			int maxNestingDepth,
			int maxNumberLength,
			int maxStringLength) {
		this.maxDocumentLength = maxDocumentLength;
		this.maxNameLength = maxNameLength;
		this.maxNestingDepth = maxNestingDepth;
		this.maxNumberLength = maxNumberLength;
		this.maxStringLength = maxStringLength;
	}

	/**
	 * Reads each limit from the handler, passing a separate fallback value for each key; the
	 * handler must be non-null.
	 */
	public JSONInputDocumentSettings(IBISPropertyHandler propertyHandler) {
		// The fallback -1 is a negative length, which Jackson's StreamReadConstraints treats as no
		// limit on document size.
		this.maxDocumentLength = propertyHandler.getLongProperty(PROPERTY_MAX_DOC_LENGTH, -1L);
		this.maxNameLength = propertyHandler.getIntProperty(PROPERTY_MAX_NAME_LENGTH, 50_000);
		this.maxNestingDepth = propertyHandler.getIntProperty(PROPERTY_MAX_NESTING_DEPTH, 1_000);
		this.maxNumberLength = propertyHandler.getIntProperty(PROPERTY_MAX_NUMBER_LENGTH, 1_000);
		this.maxStringLength = propertyHandler.getIntProperty(PROPERTY_MAX_STRING_LENGTH, 20_000_000);
	}

	/**
	 * Removes exactly the keys that toPropertyHandler writes; no other property in the handler is
	 * touched by this method.
	 */
	public void clearPropertyHandler(ModulePropertyHandler propertyHandler) {
		propertyHandler.removeProperty(PROPERTY_MAX_DOC_LENGTH);
		propertyHandler.removeProperty(PROPERTY_MAX_NAME_LENGTH);
		propertyHandler.removeProperty(PROPERTY_MAX_NESTING_DEPTH);
		propertyHandler.removeProperty(PROPERTY_MAX_NUMBER_LENGTH);
		propertyHandler.removeProperty(PROPERTY_MAX_STRING_LENGTH);
	}

	/**
	 * Creates a new handler on each call holding all five values under their keys, so callers can
	 * merge or persist it without affecting this instance.
	 */
	public IBISPropertyHandler toPropertyHandler() {
		final IBISPropertyHandler propertyHandler = new IBISPropertyHandler();
		propertyHandler.setProperty(PROPERTY_MAX_DOC_LENGTH, maxDocumentLength);
		propertyHandler.setProperty(PROPERTY_MAX_NAME_LENGTH, maxNameLength);
		propertyHandler.setProperty(PROPERTY_MAX_NESTING_DEPTH, maxNestingDepth);
		propertyHandler.setProperty(PROPERTY_MAX_NUMBER_LENGTH, maxNumberLength);
		propertyHandler.setProperty(PROPERTY_MAX_STRING_LENGTH, maxStringLength);
		return propertyHandler;
	}

	public long getMaxDocumentLength() {
		return maxDocumentLength;
	}

	public int getMaxNameLength() {
		return maxNameLength;
	}

	public int getMaxNestingDepth() {
		return maxNestingDepth;
	}

	public int getMaxNumberLength() {
		return maxNumberLength;
	}

	public int getMaxStringLength() {
		return maxStringLength;
	}

	@Override
	public boolean equals(Object o) {
		// Compares all five limits; because this uses instanceof and the class is not final, a
		// subclass instance with the same limits also counts as equal.
		if (o instanceof JSONInputDocumentSettings settings) {
			return maxDocumentLength == settings.maxDocumentLength
				&& maxNameLength == settings.maxNameLength
				&& maxNestingDepth == settings.maxNestingDepth
				&& maxNumberLength == settings.maxNumberLength
				&& maxStringLength == settings.maxStringLength;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same five fields that equals compares, so equal instances give equal hash
		// codes.
		return Objects.hash(maxDocumentLength, maxNameLength, maxNestingDepth, maxNumberLength, maxStringLength);
	}

	@Override
	public String toString() {
		return new StringJoiner(", ", JSONInputDocumentSettings.class.getSimpleName() + "[", "]")
			.add("maxDocumentLength=" + maxDocumentLength)
			.add("maxNameLength=" + maxNameLength)
			.add("maxNestingDepth=" + maxNestingDepth)
			.add("maxNumberLength=" + maxNumberLength)
			.add("maxStringLength=" + maxStringLength)
			.toString();
	}
}
