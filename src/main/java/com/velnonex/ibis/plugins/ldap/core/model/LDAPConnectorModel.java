package com.velnonex.ibis.plugins.ldap.core.model;

import com.velnonex.ibis.plugins.ldap.core.LDAPProcessor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

/**
 * 
 * Model for LDAP connector properties
 * 
 * 
 */
public class LDAPConnectorModel {
    /**
     * These key strings name the properties in the handler. If a key changes, values set under the
     * old key are no longer found.
     */
    private static final String PROPERTY_KEY_CONNECTONPOOLING = "ConnectionPooling";

    private static final String PROPERTY_KEY_DEFAULTJNDICONFIGURATION = "UseDefaultJndiConfiguration";

    private static final String PROPERTY_KEY_NAMINGCONTEXTFACTORY = "NamingContextFactory";

    private static final String PROPERTY_KEY_CONTEXTPROVIDERURL = "ContextProviderUrl";

    private static final String PROPERTY_KEY_LOGINNAME = "Login";

    private static final String PROPERTY_KEY_LOGINPASSWORD = "Password";

    private static final String PROPERTY_KEY_ANONYMOUSLOGIN = "AnonymousLogin";
    private static final String PROPERTY_KEY_IS_ALIAS_SELECTED = "AliasLogin";
    private static final String PROPERTY_KEY_ALIAS = "AliasName";


    private static final String PROPERTY_KEY_SECURITYAUTHENTICATION = "SecurityAuthentication";
    private static final String PROPERTY_KEY_TESTCONNECTIONTOLDAPSERVER = "TestConnectionToLDAPServer";

    private static final String PROPERTY_KEY_LDAPSERVERUNDERSTANDSDSML2 = "LDAPServerUnderstandsDSML2";

    private static final String PROPERTY_KEY_VALIDATEDSMLDATA = "ValidateInputDSMLData";

    private static final String PROPERTY_KEY_ISOUTPUTCONNECTOR = "OutputConnector";

    private static final String PROPERTY_KEY_REFERRAL = "ReferralHandling";

    private static final String PROPERTY_KEY_ISEXTERNAL = "IsExternal";

    private static final String PROPERTY_KEY_SSSLKEYSTORE = "SSLKeystore";
    private static final String PROPERTY_KEY_ENCRYPTION = "Encryption";

    private static final String PROPERTY_KEY_ENABLED = "Enabled";

    /**
     * Unlike the other keys this one is dotted, and it is used exactly as written.
     */
    private static final String PROPERTY_KEY_NEXTPAGE = "LDAPConnector.config.nextPage";

    /**
     * Gets the property handler for this {@link LDAPConnectorModel}.
     *
     * @return IBISPropertyHandler
     */
    public IBISPropertyHandler getfPropertyHandler() {
        // Returns the live handler behind every getter and setter here. Changes made through it
        // show in this model.
        return fPropertyHandler;
    }

    private IBISPropertyHandler fPropertyHandler = null;

    /**
     * base constructor
     */
    public LDAPConnectorModel() {
        // Starts with a fresh handler. Until something is set, every getter returns its default.
        this.fPropertyHandler = new IBISPropertyHandler();
    }

    /**
     * this constructor accept a IBISPropertyHandler
     * 
     * @param propertyHandler
     *            - this PropertyHandler should use
     */
    public LDAPConnectorModel(final IBISPropertyHandler propertyHandler) {
        // The given handler is shared, not copied. Changes through this model show in it, and the
        // other way round.
        this.fPropertyHandler = propertyHandler;
    }

    /**
     *
     * @return LDAPProcessor.REFERRAL
     */
    public LDAPProcessor.REFERRAL getReferralHandling() {
        // The stored text must match an enum constant name exactly, including case, or valueOf
        // throws IllegalArgumentException. When unset it falls back to ignore.
        return LDAPProcessor.REFERRAL.valueOf(this.fPropertyHandler.getProperty(PROPERTY_KEY_REFERRAL, LDAPProcessor.REFERRAL.ignore.name()));
    }

    /**
     *
     * @param referral
     *            LDAPProcessor.REFERRAL
     */
    public void setReferralHandling(final LDAPProcessor.REFERRAL referral) {
        // A null referral throws NullPointerException here.
        this.fPropertyHandler.setProperty(PROPERTY_KEY_REFERRAL, referral.name());
    }

    /**
     * if true use connection pooling else not
     * default is true
     * 
     * @return boolean
     */
    public boolean getUseConnectionPooling() {
        // Pooling is on unless it has been set to false.
        return this.fPropertyHandler.getBoolProperty(PROPERTY_KEY_CONNECTONPOOLING, true);
    }

    /**
     * if true use connection pooling else not
     * 
     * @param useConnectionPooling
     *            boolean
     */
    public void setUseConnectionPooling(final boolean useConnectionPooling) {
        this.fPropertyHandler.setProperty(PROPERTY_KEY_CONNECTONPOOLING, useConnectionPooling);
    }

    /**
     * use Java VM default jndi configuration if true else not
     * default is false
     * 
     * @return boolean
     */
    public boolean useDefaultJNDIConfiguration() {
        return this.fPropertyHandler.getBoolProperty(PROPERTY_KEY_DEFAULTJNDICONFIGURATION, false);
    }

    // LDAP JNDI class name
    /**
     * gets the naming context factory
     * default is ""
     * 
     * @return String
     */
    public String getNamingContextFactory() {
        return this.fPropertyHandler.getProperty(PROPERTY_KEY_NAMINGCONTEXTFACTORY, "");
    }

    // JNDI Initial Context URL
    /**
     * gets the LDAP server url
     * default is ""
     * 
     * @return String
     */
    public String getContextProviderURL() {
        return this.fPropertyHandler.getProperty(PROPERTY_KEY_CONTEXTPROVIDERURL, "");
    }

    // Security Principal
    /**
     * gets the DN of LDAP login user
     * default is ""
     * 
     * @return String
     */
    public String getLoginName() {
        return this.fPropertyHandler.getProperty(PROPERTY_KEY_LOGINNAME, "");
    }

    // Security Credentials
    /**
     * gets the password of LDAP login user
     * default is ""
     * 
     * @return String
     */
    public String getLoginPassword() {
        return this.fPropertyHandler.getProperty(PROPERTY_KEY_LOGINPASSWORD, "");
    }

    /**
     * gets the flag, if Anonymous login is used
     * default is false
     * 
     * @return boolean
     */
    public boolean getIsAnonymousLogin() {
        return this.fPropertyHandler.getBoolProperty(PROPERTY_KEY_ANONYMOUSLOGIN, false);
    }

    /**
     * Alias login flag, false when unset. It goes with the name from getAlias.
     */
    public boolean getIsAliasSelected() {
        return this.fPropertyHandler.getBoolProperty(PROPERTY_KEY_IS_ALIAS_SELECTED, false);
    }

    public String getAlias() {
        return this.fPropertyHandler.getProperty(PROPERTY_KEY_ALIAS, "");
    }

    // Security Authentication

    /**
     * The Security Authentication method should be simple, EXTERNAL, CRAM-MD5, GSSAPI or none.
     * default is simple
     * 
     * @return LDAPSecurityAuthentication
     */
    public LDAPSecurityAuthentication getSecurityAuthentication() {
        // Falls back to simple when unset. A new wrapper is built on every call, so it always
        // reflects the current property.
        return new LDAPSecurityAuthentication(this.fPropertyHandler.getProperty(PROPERTY_KEY_SECURITYAUTHENTICATION, LDAPSecurityAuthentication.MODE_SIMPLE));
    }

    // Test Connection to LDAP server

    /**
     * gets the flag, if a test Connection to LDAP server should be done at start
     * default is "false"
     * 
     * @return boolean
     */
    public boolean getUseTestConnectionToLDAPServer() {
        return this.fPropertyHandler.getBoolProperty(PROPERTY_KEY_TESTCONNECTIONTOLDAPSERVER, false);
    }

    // LDAP Server understands DsmlV2
    /**
     * gets the flag, if the LDAP server understands DSMLv2
     * default is "false"
     * 
     * @return boolean
     */
    public boolean getDoesLDAPServerUnderstandsDSML2() {
        return this.fPropertyHandler.getBoolProperty(PROPERTY_KEY_LDAPSERVERUNDERSTANDSDSML2, false);
    }

    /**
     * gets the flag, if the input DSML data should be validated
     * default is "false"
     * 
     * @return boolean
     */
    public boolean getValidateInputDSMLData() {
        return this.fPropertyHandler.getBoolProperty(PROPERTY_KEY_VALIDATEDSMLDATA, false);
    }

    /**
     * gets the flag, if a "Search LDAP Connector" is used
     * default is "false"
     * 
     * @return boolean
     */
    public boolean getIsOutputConnector() {
        return this.fPropertyHandler.getBoolProperty(PROPERTY_KEY_ISOUTPUTCONNECTOR, false);
    }

    /**
     * sets the flag, which indicates to use the default JNDI configuration from
     * the Java VM
     * 
     * @param enable
     *            boolean
     */
    public void setUseDefaultJNDIConfiguration(final boolean enable) {
        this.fPropertyHandler.setProperty(PROPERTY_KEY_DEFAULTJNDICONFIGURATION, enable);
    }

    /**
     * sets the LDAP server URL (like "ldap://servername:portnumber")
     * 
     * @param contextProviderURL
     *            String
     */
    public void setContextProviderURL(final String contextProviderURL) {
        this.fPropertyHandler.setProperty(PROPERTY_KEY_CONTEXTPROVIDERURL, contextProviderURL);
    }

    /**
     * sets the flag, which indicates to use an anonymous login
     * 
     * @param enable
     *            boolean
     */
    public void setIsAnonymousLogin(final boolean enable) {
        this.fPropertyHandler.setProperty(PROPERTY_KEY_ANONYMOUSLOGIN, enable);
    }

    /**
     * sets the flag, which indicates to use an alias login
     *
     * @param enable
     *            boolean
     */
    public void setIsAliasSelected(final boolean enable) {
        this.fPropertyHandler.setProperty(PROPERTY_KEY_IS_ALIAS_SELECTED, enable);
    }

    /**
     * sets the alias name
     * 
     * @param alias
     *            String
     */
    public void setAlias(final String alias) {
        this.fPropertyHandler.setProperty(PROPERTY_KEY_ALIAS, alias);
    }

    /**
     * sets the LDAP server username (DN)
     * 
     * @param userName
     *            String
     */
    public void setLoginName(final String userName) {
        this.fPropertyHandler.setProperty(PROPERTY_KEY_LOGINNAME, userName);
    }

    /**
     * sets the LDAP server users password
     * 
     * @param password
     *            String
     */
    public void setLoginPassword(final String password) {
        // The password is stored through a PasswordProperty rather than the plain string setter.
        // getLoginPassword reads it back from the same key.
        this.fPropertyHandler.setProperty(new PasswordProperty(PROPERTY_KEY_LOGINPASSWORD, password));
    }

    /**
     * sets the naming context factory
     * 
     * @param namingContextFactory
     *            String
     */
    public void setNamingContextFactory(final String namingContextFactory) {
        this.fPropertyHandler.setProperty(PROPERTY_KEY_NAMINGCONTEXTFACTORY, namingContextFactory);
    }

    /**
     * returns true if the LDAP root entry is an external system (like active directory)
     * 
     * @return boolean
     */
    public boolean getIsExternal() {
        return this.fPropertyHandler.getBoolProperty(PROPERTY_KEY_ISEXTERNAL, false);
    }

    /**
     * sets external system flag which indicates that the Login information is external
     * 
     * @param isExternal
     *            boolean
     */
    public void setIsExternal(final boolean isExternal) {
        // Turning external on forces the mode to EXTERNAL and overwrites any earlier choice such
        // as CRAM-MD5. Turning it off removes the key, so getSecurityAuthentication then gives
        // simple, not the earlier mode.
        if (isExternal) {
            this.fPropertyHandler.setProperty(PROPERTY_KEY_SECURITYAUTHENTICATION, LDAPSecurityAuthentication.MODE_EXTERNAL);
        } else {
            this.fPropertyHandler.removeProperty(PROPERTY_KEY_SECURITYAUTHENTICATION);
        }
        this.fPropertyHandler.setProperty(PROPERTY_KEY_ISEXTERNAL, isExternal);
    }

    /**
     *
     * @param sslKeyStore
     */
    public void setPropertySSLKeyStore(final String sslKeyStore) {
        this.fPropertyHandler.setProperty(PROPERTY_KEY_SSSLKEYSTORE, sslKeyStore);
    }

    /**
     *
     * @return String
     */
    public String getPropertySSLKeyStore() {
        return this.fPropertyHandler.getProperty(PROPERTY_KEY_SSSLKEYSTORE, "");
    }

    /**
     *
     * @return String
     */
    public String removePropertySSLKeyStore() {
        return this.fPropertyHandler.removeProperty(PROPERTY_KEY_SSSLKEYSTORE);
    }

    /**
     * Remove the TrustStoreAlias key from PropertyHandler
     */
    public void removePropertySSLTrustStoreAlias() {
        // This literal must stay equal to the one in setTruststoreAlias and getSSLTrustStoreAlias,
        // or the stored alias is not removed.
        this.fPropertyHandler.removeProperty("SSLTruststoreAlias");
    }

    /**
     * remove the Ssl server Auth option key from PropertyHandler
     */
    public void removePropertySSLAuthOption() {
        // This literal must stay equal to the one in setServerAuthOption and getServerAuthOption.
        this.fPropertyHandler.removeProperty("SSLServerAuthOption");
    }

    /**
     *
     * @param enabled
     */
    public void setPropertyEncryption(final boolean enabled) {
        this.fPropertyHandler.setProperty(PROPERTY_KEY_ENCRYPTION, enabled);
    }

    /**
     *
     * @return boolean
     */
    public boolean getPropertyEncryption() {
        return this.fPropertyHandler.getBoolProperty(PROPERTY_KEY_ENCRYPTION, false);
    }

    /**
     *
     * @param enabled
     */
    public void setPropertyEnabled(final boolean enabled) {
        this.fPropertyHandler.setProperty(PROPERTY_KEY_ENABLED, enabled);
    }

    /**
     *
     * @return boolean
     */
    public boolean getPropertyEnabled() {
        return this.fPropertyHandler.getBoolProperty(PROPERTY_KEY_ENABLED, false);
    }

    public void setPropertyKeyNextpage(final String nextpage) {
        this.fPropertyHandler.setProperty(PROPERTY_KEY_NEXTPAGE, nextpage);
    }

    public String getPropertyNextPage() {
        // The default is null, unlike most getters here, so callers must handle an unset next
        // page.
        return this.fPropertyHandler.getProperty(PROPERTY_KEY_NEXTPAGE, null);
    }

    public void setTruststoreAlias(String truststoreAlias) {
        this.fPropertyHandler.setProperty("SSLTruststoreAlias", truststoreAlias);
    }

    /**
     * set the option of Ssl server Auth option
     * 
     * @param serverAuthOption
     */
    public void setServerAuthOption(String serverAuthOption) {
        this.fPropertyHandler.setProperty("SSLServerAuthOption", serverAuthOption);
    }

    /**
     * get the Ssl server Auth option from PropertyHandler
     * 
     * @return String server Auth option
     */
    public String getServerAuthOption() {
        // No default is passed here, unlike getSSLTrustStoreAlias.
        return this.fPropertyHandler.getProperty("SSLServerAuthOption");
    }

    /**
     * get the SSL truststore Alias
     * 
     * @return String SSL truststore Alias
     */
    public String getSSLTrustStoreAlias() {
        return this.fPropertyHandler.getProperty("SSLTruststoreAlias", "");
    }
}
