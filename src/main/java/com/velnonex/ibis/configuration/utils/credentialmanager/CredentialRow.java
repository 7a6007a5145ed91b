package com.velnonex.ibis.configuration.utils.credentialmanager;

import com.velnonex.ibis.utils.StringUtil;

/**
 * Simple POJO to wrap data within a table model.
 */
public class CredentialRow {

    /**
     * All fields are final, so a row never changes and an edit needs a new row.
     */
    private final String alias;
    private final String type;
    /**
     * Shown in column 2 and parsed with the table's date pattern to flag expiry.
     */
    private final String expiry;
    private final String username;
    /**
     * Held as plain text. CredentialManagerTable deciphers it before building the row.
     */
    private final String password;
    private final String truststore;
    private final String keystore;
    private final String description;
    private final String truststorePassword;
    private final String truststoreFile;
    private final String keystorePassword;
    private final String keystoreFile;
    private final String certificate;
    private final String certificateFile;
    private final String keyPair;
    private final String keyPairFile;
    private final String keyPairPassword;
    private final String keyPairAliasName;
    private final String keyPairAliasPassword;
    private final String updatedBy;
    /**
     * Shown in column 4. An ISO-8601 instant is formatted in the local zone, and other text is
     * shown as is.
     */
    private final String updatedOn;

    /**
     * @param alias Name of alias
     * @param type Type of credential
     * @param username Username
     * @param password Password
     * @param truststore truststore of credential
     * @param keystore keystore of credential
     * @param expiry expiry date of credential
     * @param description credential description
     * @param truststorePassword password for truststore
     * @param truststoreFile file path of truststore
     * @param keystorePassword password for keystore
     * @param keystoreFile file path of keystore
     * @param certificate full certificate content (Text)
     * @param certificateFile full certificate content (File)
     * @param keyPair keypair content
     * @param keyPairFile keypair file path
     * @param keyPairPassword keypair password
     * @param keyPairAliasName keypair alias name
     * @param keyPairAliasPassword keypair alias password
     * @param updatedBy updated by user
     * @param updatedOn updated on date
     */
    public CredentialRow(String alias, String type, String username, String password, String truststore,
                         String keystore, String expiry, String description, String truststorePassword,
                         String truststoreFile, String keystorePassword, String keystoreFile,
                         String certificate, String certificateFile, String keyPair, String keyPairFile,
                         String keyPairPassword, String keyPairAliasName, String keyPairAliasPassword, String updatedBy,
                         String updatedOn) {

        // Alias and type are required, and every other value may be null. Because type is always
        // set, the is... checks below cannot hit a null.
        if (StringUtil.isNotSet(alias)) {
            throw new IllegalArgumentException("Parameter 'alias' is not set");
        }
        if (StringUtil.isNotSet(type)) {
            throw new IllegalArgumentException("Parameter 'type' is not set");
        }

        // Parameter order differs from field order: username and password come before the stores,
        // and expiry is seventh. Callers pass 21 Strings by position, so a misplaced argument
        // compiles and lands in the wrong field.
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
        this.certificate = certificate;
        this.certificateFile = certificateFile;
        this.keyPair = keyPair;
        this.keyPairFile = keyPairFile;
        this.keyPairPassword = keyPairPassword;
        this.keyPairAliasName = keyPairAliasName;
        this.keyPairAliasPassword = keyPairAliasPassword;
        this.updatedBy = updatedBy;
        this.updatedOn = updatedOn;
    }

    /**
     * @return Name of alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @return Type of credential
     */
    public String getType() {
        return type;
    }

    /**
     * @return Password of credential
     */
    public String getPassword() {
        return password;
    }

     /**
     * @return username of credential
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return truststore of credential
     */
    public String getTruststore() {
        return truststore;
    }

    /**
     * @return truststore password
     */
    public String getTruststorePassword() {
        return truststorePassword;
    }

    /**
     * @return truststore file path
     */
    public String getTruststoreFile() {
        return truststoreFile;
    }

    /**
     * @return keystore of credential
     */
    public String getKeystore() {
        return keystore;
    }

    /**
     * @return keystore password
     */
    public String getKeystorePassword() {
        return keystorePassword;
    }

    /**
     * @return keystore file path
     */
    public String getKeystoreFile() {
        return keystoreFile;
    }

    /**
     * @return expiry of credential
     */
    public String getExpiry() {
        return expiry;
    }

    /**
     * @return description of credential
     */
    public String getDescription() {
        return description;
    }

     /**
     * @return if username/password
     */

    public boolean isUsernamePassword() {
        // Type matching ignores case, so "username/password" matches too. The type names differ,
        // so at most one of these checks is true for a row.
        return getType().equalsIgnoreCase("Username/Password");
    }

    /**
     * @return if truststore
     */

    public boolean isTruststore() {
        return getType().equalsIgnoreCase("Truststore");
    }

    /**
     * @return if keystore
     */

    public boolean isKeystore() {
        return getType().equalsIgnoreCase("Keystore");
    }

    /**
     * @return if certificate
     */

    public boolean isCertificate() {
        return getType().equalsIgnoreCase("Certificate");
    }

    /**
     * @return if keyPair
     */

    public boolean isKeyPair() {
        return getType().equalsIgnoreCase("KeyPair");
    }

    /**
     * @return entered certificate content text
     */
    public String getCertificate() {
        return certificate;
    }

    /**
     * @return certificate file path
     */
    public String getCertificateFile() {
        return certificateFile;
    }

    /**
     * @return keypair content
     */
    public String getKeyPair() {
        return keyPair;
    }

    /**
     * @return keypair file path
     */
    public String getKeyPairFile() {
        return keyPairFile;
    }

    /**
     * @return keypair password
     */
    public String getKeyPairPassword() {
        return keyPairPassword;
    }

    /**
     * @return keypair alias name
     */

    public String getKeyPairAliasName() {
        return keyPairAliasName;
    }

    /**
     * @return keypair alias password
     */

    public String getKeyPairAliasPassword() {
        return keyPairAliasPassword;
    }

    /**
     * @return updated by user
     */

    public String getUpdatedBy() {
        return updatedBy;
    }
    /**
     * @return updated on date
     */

    public String getUpdatedOn() {
        return updatedOn;
    }
}
