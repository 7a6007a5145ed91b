/*
 * Reuses the string conversions unchanged and differs only in its category.
 */
package com.velnonex.ibis.utils.property.type.i18n;

public class I18NTextProperty extends I18NStringProperty {
	public I18NTextProperty() {
		setCategory("I18NText");
	}
}
