package com.velnonex.ibis.configuration.utils.credentialmanager;

/**
 * Holds an alias name with the password of an encrypted private key
 */
public record KeyPairAlias(String aliasName, String aliasPassword) {
}
