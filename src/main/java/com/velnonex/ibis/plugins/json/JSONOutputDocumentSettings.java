/*
 * Holds the single nesting-depth limit for JSON output and maps it to and from an
 * IBISPropertyHandler under one key, in the same way as the input settings class. DEFAULT takes
 * Jackson's StreamReadConstraints default depth, while the property constructor passes 1000 as its
 * fallback; instances are immutable and compare by value.
 */
package com.velnonex.ibis.plugins.json;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.util.Objects;
import java.util.StringJoiner;

public class JSONOutputDocumentSettings {

	public static final JSONOutputDocumentSettings DEFAULT = new JSONOutputDocumentSettings(
		StreamReadConstraints.defaults()
			.getMaxNestingDepth());

	/**
	 * This key differs from the input settings' depth key, so input depth and output depth are
	 * configured separately.
	 */
	private static final String PROPERTY_MAX_NESTING_DEPTH = "JSONAdapter.OutputDocumentSettings.MaxNestingDepth";

	private final int maxNestingDepth;

	public JSONOutputDocumentSettings(int maxNestingDepth) {
		this.maxNestingDepth = maxNestingDepth;
	}

	public JSONOutputDocumentSettings(IBISPropertyHandler propertyHandler) {
		this.maxNestingDepth = propertyHandler.getIntProperty(PROPERTY_MAX_NESTING_DEPTH, 1_000);
	}

	/**
	 * Removes only the one key that toPropertyHandler writes.
	 */
	public void clearPropertyHandler(ModulePropertyHandler propertyHandler) {
		propertyHandler.removeProperty(PROPERTY_MAX_NESTING_DEPTH);
	}

	public IBISPropertyHandler toPropertyHandler() {
		final IBISPropertyHandler propertyHandler = new IBISPropertyHandler();
		propertyHandler.setProperty(PROPERTY_MAX_NESTING_DEPTH, maxNestingDepth);
		return propertyHandler;
	}

	public int getMaxNestingDepth() {
		return maxNestingDepth;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof JSONOutputDocumentSettings settings) {
			return maxNestingDepth == settings.maxNestingDepth;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(maxNestingDepth);
	}

	@Override
	public String toString() {
		return new StringJoiner(", ", JSONOutputDocumentSettings.class.getSimpleName() + "[", "]")
			.add("maxNestingDepth=" + maxNestingDepth)
			.toString();
	}
}
