/*
 * Holds per-language values in a HashMap whose put, remove and clear call a listener after each
 * change. Other mutating HashMap methods, putAll among them, are not overridden.
 */
package com.velnonex.ibis.utils.property.type.i18n;

import java.util.HashMap;

public class I18NValues<String, T> extends HashMap<String, T> {
	
	/**
	 * Set once through the package-private constructor; each notifying method checks for null
	 * before calling it.
	 */
	private volatile ValueChangeListener changeListener;

	I18NValues(int initialCapacity, ValueChangeListener changeListener) {
		super(initialCapacity);
		this.changeListener = changeListener;
	}
	
	@Override
	public T put(String key, T value) {
		T tmp = super.put(key, value);
		if (changeListener != null) {
			changeListener.valueChange();
		}
		return tmp;
	}
	
	@Override
	public void clear() {
		super.clear();
		if (changeListener != null) {
			changeListener.valueChange();
		}
	}
	
	@Override
	public T remove(Object key) {
		T tmp = super.remove(key);
		if (changeListener != null) {
			changeListener.valueChange();
		}
		return tmp;
	}
	
	interface ValueChangeListener {
		public void valueChange();
	}

}
