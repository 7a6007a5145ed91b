/*
 * Lists the three choices of the library filter combo. Each carries a language key whose text
 * becomes the label shown in the combo.
 */
package com.velnonex.ibis.configuration.wizards.imports.library;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.utils.StringUtil;

public enum LibraryFilters {
	ALL("LibraryManagerPanel.Option.LibraryFilters.all"),
	DRIVERS("LibraryManagerPanel.Option.LibraryFilters.driver"),
	PLUGINS("LibraryManagerPanel.Option.LibraryFilters.plugin");

	private final String languageKey;

	private LibraryFilters(String pLanguageKey) {
		this.languageKey = pLanguageKey;
	}

	@Override
	public String toString() {
		String langString = IBISConfigurationSuite.getLangString(languageKey);

		// When the lookup yields no text, the constant's name is shown instead, for example
		// DRIVERS.
		if (StringUtil.isNotSet(langString)) {
			langString = name();
		}

		return langString;
	}
}
