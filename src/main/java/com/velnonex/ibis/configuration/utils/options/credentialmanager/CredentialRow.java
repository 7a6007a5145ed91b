package com.velnonex.ibis.configuration.utils.options.credentialmanager;

import com.velnonex.ibis.utils.StringUtil;

/**
 * Immutable holder for one credential; all fields are final and set only in the constructor.
 */
public class CredentialRow {

    private final String alias;
    private final String type;
    private final String expiry;
    private final String username;
    private final String password;
    private final String truststore;
    private final String keystore;
    private final String description;
    private final String truststorePassword;
    private final String truststoreFile;
    private final String keystorePassword;
    private final String keystoreFile;

    /**
     * This initializes the row attributes
     * @param alias - alias name of the row
     * @param type - one of the values [Username/Password, Keystore, Truststore]
     * @param username - username to be set
     * @param password - password to be set
     * @param truststore - truststore of the alias
     * @param keystore - keystore of the alias
     * @param expiry - expiry date of alias
     * @param description - description is text comment
     * @param truststorePassword - password for truststore file
     * @param truststoreFile - name of the truststore file
     * @param keystorePassword - password for keystore file
     * @param keystoreFile - name of the keystore file
     */
    public CredentialRow(String alias, String type, String username, String password, String truststore, String keystore, String expiry, String description, String truststorePassword, String truststoreFile, String keystorePassword, String keystoreFile) {
        // Alias and type are mandatory and rejected if not set. Every other field is stored as
        // given and may be null.
        if (StringUtil.isNotSet(alias)) {
            throw new IllegalArgumentException("Parameter 'alias' is not set");
        }
        if (StringUtil.isNotSet(type)) {
            throw new IllegalArgumentException("Parameter 'type' is not set");
        }
        this.alias = alias;
        this.type = type;
        this.username = username;
        this.password = password;
        this.truststore = truststore;
        this.keystore = keystore;
        this.expiry = expiry;
        this.description = description;
        this.truststoreFile = truststoreFile;
        this.keystoreFile = keystoreFile;
        this.truststorePassword = truststorePassword;
        this.keystorePassword = keystorePassword;
    }

    public String getAlias() {
        return alias;
    }

    public String getType() {
        return type;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public String getTruststore() {
        return truststore;
    }

    public String getKeystore() {
        return keystore;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The type is matched case-insensitively and is never null after construction. A type outside
     * the three known values makes all three checks false.
     */
    public boolean isUsernamePassword() {
        return getType().equalsIgnoreCase("Username/Password");
    }

    public boolean isTruststore() {
        return getType().equalsIgnoreCase("Truststore");
    }

    public boolean isKeystore() {
        return getType().equalsIgnoreCase("Keystore");
    }
}
