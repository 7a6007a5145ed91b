/*
 * Enum of credential kinds, each carrying a display name that fromName maps back to the constant.
 */
package com.velnonex.ibis.server.data;

/**
 * The kinds of credentials the password manager keeps. The name is the type stored with a
 * PasswordManagerData entry and also names the card that edits such an entry in the client.
 */
public enum CredentialType {

	USERNAME_CARD("Username/Password"),
	TRUSTSTORE_CARD("Truststore"),
	KEYSTORE_CARD("Keystore"),
	CERTIFICATE_CARD("Certificate"),
	KEYPAIR_CARD("KeyPair");

	private final String name;

	CredentialType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the type whose name equals the given one ignoring case, or null if there is none
	 */
	public static CredentialType fromName(String name) {
		for (CredentialType type : values()) {
			// Compares against the display name, not the constant name. "keystore" gives
			// KEYSTORE_CARD, while "KEYSTORE_CARD" and a null argument both give null.
			if (type.name.equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
