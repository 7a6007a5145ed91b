/*
 * Immutable holder of an alias, its certificate and a flag telling whether the alias names a key
 * entry; KeyStoreTableModel builds one per alias.
 */
package com.velnonex.ibis.configuration.utils.keystore;

import java.security.cert.Certificate;

/**
 * An entry of a key store as shown in the {@link KeyStoreTable}: its alias, its certificate (for
 * a key entry the first of its chain) and whether it holds a key.
 */
public class KeyStoreEntry {

	private final String alias;
	/**
	 * Null when the key store gives no certificate for the alias.
	 */
	private final Certificate certificate;
	private final boolean key;

	public KeyStoreEntry(String alias, Certificate certificate, boolean key) {
		this.alias = alias;
		this.certificate = certificate;
		this.key = key;
	}

	public String getAlias() {
		return alias;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public boolean isKey() {
		return key;
	}
}
