/*
 * Looks up this package's localized strings from a resource named "bundle" tied to this class,
 * either as is or formatted with parameters.
 */
package com.velnonex.ibis.configuration.ui.table;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;

public class BaseTableResourceBundle {
	private final ResourceManager bundle = ResourceManager.getInstance(BaseTableResourceBundle.class, "bundle");
	public String getLangString(String i18nKey) {
		return bundle.getString(i18nKey);
	}

	public String getLangString(String i18nKey, Object... params) {
		return bundle.getMessage(i18nKey, params);
	}
}
