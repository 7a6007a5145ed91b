/*
 * Wraps an OR address string as a value object that is always trimmed and non-empty. Both
 * constructors are private, so the orAddress factory, which enforces those rules, is the only way
 * to create one.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.server.utils.SimpleValueObject;

public class X400SEORAddress extends SimpleValueObject<String> {

	private static final long serialVersionUID = 1L;

	private X400SEORAddress() {

	}

	private X400SEORAddress(String orAddress) {
		super(orAddress);
	}

	public String getORAddress() {
		return getValue();
	}

	@Override
	public String toString() {
		// Returns the bare address, so the object can be concatenated straight into text.
		return getORAddress();
	}

	/**
	 * static helper method for object creation
	 * 
	 * @param orAddress
	 * @return the ORAddress object
	 */
	public static X400SEORAddress orAddress(String orAddress) {
		if (orAddress == null) {
			throw new NullPointerException("orAddress");
		}
		// Trimming happens first, so "  abc " is stored as "abc" and an all-blank string is
		// rejected as empty.
		orAddress = orAddress.trim();
		if (orAddress.isEmpty()) {
			throw new IllegalArgumentException("orAddress must not be empty");
		}
		return new X400SEORAddress(orAddress);
	}

}
