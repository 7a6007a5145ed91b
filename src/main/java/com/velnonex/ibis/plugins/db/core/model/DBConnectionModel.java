/*
 * Typed getters and setters over an IBISPropertyHandler that it shares with the pooling
 * superclass. Each pair reads or writes one keyed property, so the handler holds all the state.
 * Getters give "" or false when a key is absent. Passwords are stored as PasswordProperty built
 * from char arrays, the alias as a TextProperty, and driver-specific parameters as one
 * MapProperty.
 */
package com.velnonex.ibis.plugins.db.core.model;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.util.Hashtable;
import java.util.Map;

/**
 * Database connection settings, kept in the module property handler.
 */
public class DBConnectionModel extends DBConnectionPoolingModel {
	
	/**
	 * The key strings are the stored property names and match the values in DBConstants. Changing
	 * one means values saved under the old name are no longer found.
	 */
	public static final String PROPERTY_KEY_DBURL = "dbURL";

	public static final String PROPERTY_KEY_DBPASSWORD = "Password";

	public static final String PROPERTY_KEY_DBUSERNAME = "user";

	public static final String PROPERTY_KEY_DBDRIVERCLASS = "driverClass";

	public static final String PROPERTY_KEY_DIALECT = "dialectClass";

	private static final String PROPERTY_KEY_ENCODING = "encoding";

	private static final String PROPERTY_KEY_TRIMOUTPUTVALUE = "trimOutputValue";

	private static final String PROPERTY_KEY_AUTOCOMMIT = "autoCommit";

	private static final String PROPERTY_KEY_IGNOREERRORS = "ignoreErrors";

	private static final String PROPERTY_KEY_TRIMQUERYVALUE = "trimQueryValue";

	private static final String PROPERTY_KEY_USESTATICQUERY = "useStaticQuery";
	
	private static final String PROPERTY_KEY_USE_DATASOURCE = "useDataSource";
	
	/**
	 * The remote connector flag, URL and SSL settings use separate keys, and nothing here makes
	 * one depend on another.
	 */
	private static final String PROPERTY_KEY_USE_REMOTECONNECTOR = "RemoteConnector";
	
	private static final String PROPERTY_KEY_REMOTECONNECTOR_URL = "RemoteConnectorUrl";

	private static final String PROPERTY_KEY_CONNECTIONPOOLING = "connectionPooling";

	public static final String PROPERTY_KEY_ALIAS = "Alias";
	
	private static final String PROPERTY_KEY_TRUSTSTORE = "SSLTrustStore";
	
	private static final String PROPERTY_KEY_TRUSTSTOREPASS = "SSLTrustStorePass";

	private static final String PROPERTY_KEY_KEYSTORE = "SSLKeyStore";
	
	private static final String PROPERTY_KEY_KEYSTOREPASS = "SSLKeyStorePass";
	
	private static final String PROPERTY_KEY_REMOTECONNECTOR_TRUSTSTORE = "SSLTrustStoreRemoteConnector";
	
	private static final String PROPERTY_KEY_REMOTECONNECTOR_KEYSTORE = "SSLKeyStoreRemoteConnector";
	
	private static final String PROPERTY_KEY_REMOTECONNECTORL_TRUSTSTORE_PASSWORD = "SSLTrustStorePasswordRemoteConnector";
	
	private static final String PROPERTY_KEY_REMOTECONNECTOR_KEYSTORE_PASSWORD = "SSLKeyStorePasswordRemoteConnector";
	
	public static final String PROPERTY_KEY_IS_ALIAS_SELECTED = "IsAliasSelected";
	
	private static final String PROPERTY_KEY_CONNECTIONSPECIFICPARAMS = "dbProperties";
			
	/**
	 * Starts with its own empty handler, so every getter returns its default until something is
	 * set.
	 */
	public DBConnectionModel() {
		super(new IBISPropertyHandler());
	}
	
	/**
	 * Writes go straight into the given handler, so other holders of that handler see them at
	 * once.
	 */
	public DBConnectionModel(IBISPropertyHandler propertyHandler) {
		super(propertyHandler);
	}
	
	/**
	 * Removing the key and storing false both make getTrimOutputValue return false, but only
	 * removal drops the entry from the handler.
	 */
	public void removeTrimOuputValue() {
		getPropertyHandler().removeProperty(PROPERTY_KEY_TRIMOUTPUTVALUE);
	}
	
	public void setTrimOutputValue( boolean trimOutputValue ) {
		getPropertyHandler().setProperty(PROPERTY_KEY_TRIMOUTPUTVALUE, trimOutputValue);
	}
	
	public boolean getTrimOutputValue() {
		return getPropertyHandler().getBoolProperty(PROPERTY_KEY_TRIMOUTPUTVALUE, false);
	}

	public void removeOutputEncoding() {
		getPropertyHandler().removeProperty(PROPERTY_KEY_ENCODING);
	}
	
	/**
	 * A null or empty encoding removes the key instead of being stored. For example,
	 * setOutputEncoding("") calls removeOutputEncoding, and getOutputEncoding then returns "".
	 */
	public void setOutputEncoding( String outputEncoding ) {
		if( StringUtil.isSet(outputEncoding ) ) {
			getPropertyHandler().setProperty(PROPERTY_KEY_ENCODING, outputEncoding);
		}
		else {
			removeOutputEncoding();
		}
	}
	
	public String getOutputEncoding() {
		return getPropertyHandler().getProperty(PROPERTY_KEY_ENCODING, "");
	}
	
	/**
	 * The URL is stored as given, with none of the empty-value handling that the encoding setter
	 * has.
	 */
	public void setDatabaseURL( String databaseURL ) {
		getPropertyHandler().setProperty(PROPERTY_KEY_DBURL, databaseURL);
	}
	
	public String getDatabaseURL() {
		return getPropertyHandler().getProperty(PROPERTY_KEY_DBURL, "");
	}
	
	public void setDatabaseDriverClass( String databaseDriverClass ) {
		getPropertyHandler().setProperty(PROPERTY_KEY_DBDRIVERCLASS, databaseDriverClass);
	}
	
	public void setDialectClass( String hibernateDialectClass ) {
		getPropertyHandler().setProperty(PROPERTY_KEY_DIALECT, hibernateDialectClass);
	}
	
	/**
	 * Overrides the superclass setter and writes under the literal "pool.validationQuery". This is
	 * the same string as DBConstants.PROPERTY_KEY_DBPOOL_VALIDATIONQUERY, so both names refer to
	 * one entry.
	 */
	@Override
	public void setValidationQuery( String validationQuery ) {
		getPropertyHandler().setProperty("pool.validationQuery", validationQuery);
	}
	
	public String getDatabaseDriverClass() {
		return getPropertyHandler().getProperty(PROPERTY_KEY_DBDRIVERCLASS, "");
	}
	
	public String getDialectClass() {
		return getPropertyHandler().getProperty(PROPERTY_KEY_DIALECT, "");
	}
	
	public void setDatabaseUsername( String databaseUsername ) {
		getPropertyHandler().setProperty(PROPERTY_KEY_DBUSERNAME, databaseUsername);
	}
	
	public String getDatabaseUsername() {
		return getPropertyHandler().getProperty(PROPERTY_KEY_DBUSERNAME, "");
	}
	
	/**
	 * String.valueOf turns the char array into a String, and a null array throws
	 * NullPointerException. The getter hands the password back as a plain String.
	 */
	public void setDatabasePassword( char[] databasePassword ) {
		getPropertyHandler().setProperty( new PasswordProperty(
					PROPERTY_KEY_DBPASSWORD,	String.valueOf(databasePassword) ));
	}
	
	public String getDatabasePassword() {
		return getPropertyHandler().getProperty(PROPERTY_KEY_DBPASSWORD, "");
	}
	
	/**
	 * The alias also arrives as a char array, but it is stored as an ordinary TextProperty rather
	 * than a password.
	 */
	public void setAlias( char[] alias ) {
		getPropertyHandler().setProperty(new TextProperty (PROPERTY_KEY_ALIAS , String.valueOf(alias) ));
	}
	
	public String getAlias() {
		return getPropertyHandler().getProperty(PROPERTY_KEY_ALIAS, "");
	}
	
	/**
	 * This flag is stored apart from the alias value, so it can be true while getAlias returns "".
	 */
	public boolean isAliasSelected() {		
		return getPropertyHandler().getBoolProperty(PROPERTY_KEY_IS_ALIAS_SELECTED, false);
	}
	
	public void setIsAliasSelected(boolean isAliasSelected) {		
		getPropertyHandler().setProperty(PROPERTY_KEY_IS_ALIAS_SELECTED, isAliasSelected);
	}
	
	/**
	 * Reads the autoCommit key and defaults to false when it was never set.
	 */
	public boolean useAutoCommit() {
		return getPropertyHandler().getBoolProperty(PROPERTY_KEY_AUTOCOMMIT, false);
	}
	
	public void setAutoCommit( boolean autoCommit ) {
		getPropertyHandler().setProperty(PROPERTY_KEY_AUTOCOMMIT, autoCommit);
	}
	
	public boolean getIgnoreErrors() {
		return getPropertyHandler().getBoolProperty(PROPERTY_KEY_IGNOREERRORS, false);
	}
	
	public void setIgnoreErrors( boolean ignoreErrors ) {
		getPropertyHandler().setProperty(PROPERTY_KEY_IGNOREERRORS, ignoreErrors);
	}
	
	public boolean getTrimQueryValue() {
		return getPropertyHandler().getBoolProperty(PROPERTY_KEY_TRIMQUERYVALUE, false);
	}
	
	public void setTrimQueryValue( boolean trimQueryValue ) {
		getPropertyHandler().setProperty(PROPERTY_KEY_TRIMQUERYVALUE, trimQueryValue);
	}
	
	public boolean useStaticQuery() {
		return getPropertyHandler().getBoolProperty(PROPERTY_KEY_USESTATICQUERY, false);
	}
	
	public void setUseStaticQuery( boolean useStaticQuery ) {
		getPropertyHandler().setProperty(PROPERTY_KEY_USESTATICQUERY, useStaticQuery);
	}
	
	/**
	 * After removeUseDatasource the key is gone and getUseDatasource falls back to false.
	 */
	public void setUseDatasource( boolean useDatasource) {
		getPropertyHandler().setProperty(PROPERTY_KEY_USE_DATASOURCE, useDatasource);
	}
	public boolean getUseDatasource() {
		return getPropertyHandler().getBoolProperty(PROPERTY_KEY_USE_DATASOURCE, false);
	}
	
	public void setUseRemoteConnector( boolean useRemoteConnector) {
		getPropertyHandler().setProperty(PROPERTY_KEY_USE_REMOTECONNECTOR, useRemoteConnector);
	}
	public boolean getUseRemoteConnector() {
		return getPropertyHandler().getBoolProperty(PROPERTY_KEY_USE_REMOTECONNECTOR, false);
	}
	
	public String getRemoteConnectorUrl() {
		return getPropertyHandler().getProperty(PROPERTY_KEY_REMOTECONNECTOR_URL, "");
	}
	public void setRemoteConnectorUrl(String remoteConnectorUrl) {
		getPropertyHandler().setProperty(PROPERTY_KEY_REMOTECONNECTOR_URL, remoteConnectorUrl);
	}
	
	public String getPropertyKeyRemoteConnectorTrustStore(){
		return getPropertyHandler().getProperty(PROPERTY_KEY_REMOTECONNECTOR_TRUSTSTORE, "");
	}
	public void setPropertyKeyRemoteConnectorTrustStore(String remoteConnectorTrustStore){
		getPropertyHandler().setProperty(PROPERTY_KEY_REMOTECONNECTOR_TRUSTSTORE, remoteConnectorTrustStore);
	}
	
	public String getPropertyKeyRemoteConnectorKeyStore(){
		return getPropertyHandler().getProperty(PROPERTY_KEY_REMOTECONNECTOR_KEYSTORE, "");
	}
	public void setPropertyKeyRemoteConnectorKeyStore(String remoteConnectorKeyStore){
		getPropertyHandler().setProperty(PROPERTY_KEY_REMOTECONNECTOR_KEYSTORE, remoteConnectorKeyStore);
	}
	
	public String getPropertyKeyRemoteConnectorTrustStorePassword(){
		return getPropertyHandler().getProperty(PROPERTY_KEY_REMOTECONNECTORL_TRUSTSTORE_PASSWORD, "");
	}
	/**
	 * Remote connector store passwords follow the same char-array-to-PasswordProperty path as the
	 * database password.
	 */
	public void setPropertyKeyRemoteConnectorTrustStorePassword(char[] remoteConnectorTrustStorePassword){
		getPropertyHandler().setProperty(new PasswordProperty(
				PROPERTY_KEY_REMOTECONNECTORL_TRUSTSTORE_PASSWORD, String.valueOf(remoteConnectorTrustStorePassword)));
	}
	
	public String getPropertyKeyRemoteConnectorKeyStorePassword(){
		return getPropertyHandler().getProperty(PROPERTY_KEY_REMOTECONNECTOR_KEYSTORE_PASSWORD, "");
	}
	public void setPropertyKeyRemoteConnectorKeyStorePassword(char[] remoteConnectorKeyStorePassword){
		getPropertyHandler().setProperty(new PasswordProperty(
				PROPERTY_KEY_REMOTECONNECTOR_KEYSTORE_PASSWORD, String.valueOf(remoteConnectorKeyStorePassword)));
	}
	
	/**
	 * Drops the data source key entirely. Calling setUseDatasource(false) would keep it.
	 */
	public void removeUseDatasource() {
		getPropertyHandler().removeProperty(PROPERTY_KEY_USE_DATASOURCE);
	}
	
	/**
	 * The SSL authentication flags use inline literal keys, so a rename must change both the
	 * getter and the setter.
	 */
	public void setAuthServer( boolean authServer ) {
		getPropertyHandler().setProperty("SSLAuthServer", authServer);
	}
	
	public boolean getAuthServer( ) {
		return getPropertyHandler().getBoolProperty("SSLAuthServer", false);
	}
	
	public void setTrustStore( String trustStore ) {
		getPropertyHandler().setProperty(PROPERTY_KEY_TRUSTSTORE, trustStore);
	}
	
	public String getTrustStore( ) {
		return getPropertyHandler().getProperty(PROPERTY_KEY_TRUSTSTORE, "");
	}
	
	public void setAuthClient( boolean authClient ) {
		getPropertyHandler().setProperty("SSLAuthClient", authClient);
	}
	
	public boolean getAuthClient( ) {
		return getPropertyHandler().getBoolProperty("SSLAuthClient", false);
	}
	
	public void setKeyStore( String keyStore ) {
		getPropertyHandler().setProperty(PROPERTY_KEY_KEYSTORE, keyStore);
	}
	
	public String getKeyStore( ) {
		return getPropertyHandler().getProperty(PROPERTY_KEY_KEYSTORE, "");
	}
	
	public void setKeyStorePassword( char[] keytStorePassword ) {
		getPropertyHandler().setProperty(new PasswordProperty(
					PROPERTY_KEY_KEYSTOREPASS, String.valueOf(keytStorePassword) ));
	}
	
	public String getKeyStorePassword() {
		return getPropertyHandler().getProperty(PROPERTY_KEY_KEYSTOREPASS, "");
	}
	
	public void setTrustStorePassword( char[] trustStorePassword ) {
		getPropertyHandler().setProperty(new PasswordProperty(
					PROPERTY_KEY_TRUSTSTOREPASS, String.valueOf(trustStorePassword) ));
	}
	
	public String getTrustStorePassword() {
		return getPropertyHandler().getProperty(PROPERTY_KEY_TRUSTSTOREPASS, "");
	}
	
	public void setUseConnectionPooling( boolean useConnectionPooling ) {
		getPropertyHandler().setProperty(PROPERTY_KEY_CONNECTIONPOOLING, useConnectionPooling);
	}
	
	public boolean getUseConnectionPooling() {
		return getPropertyHandler().getBoolProperty(PROPERTY_KEY_CONNECTIONPOOLING, false);
	}

	/**
	 * The stored value under dbProperties is cast to MapProperty, and any other stored type throws
	 * ClassCastException. When the key is absent, a new empty Hashtable is returned and not
	 * stored, so entries added to it are lost unless they are passed back through
	 * setConnectionSpecificParameters.
	 */
	public Map<String, String> getConnectionSpecificParameters() {
		if( getPropertyHandler().containsProperty(PROPERTY_KEY_CONNECTIONSPECIFICPARAMS) ) {
			MapProperty specificParams = (MapProperty)getPropertyHandler().get(PROPERTY_KEY_CONNECTIONSPECIFICPARAMS);
			return specificParams.toMap();
		}
		else {
			return new Hashtable<String, String>(0);
		}
	}

	/**
	 * Replaces the whole parameter set in one step; existing entries are not merged.
	 */
	public void setConnectionSpecificParameters( Map<String, String> specificParameters ) {
		getPropertyHandler().setProperty( MapProperty.valueOf(PROPERTY_KEY_CONNECTIONSPECIFICPARAMS, specificParameters) );
	}

	/**
	 * Clears all driver-specific parameters, after which the getter returns an empty map.
	 */
	public void removeConnectionSpecificParameter() {
		getPropertyHandler().removeProperty(PROPERTY_KEY_CONNECTIONSPECIFICPARAMS);
	}
	
	/**
	 * The store aliases use inline literal keys, so a rename must change both the getter and the
	 * setter.
	 */
	public String getTruststoreAlias() {
		return getPropertyHandler().getProperty("SSLTruststoreAlias", "");
	}
	
	public void setTruststoreAlias(String truststoreAlias) {
		getPropertyHandler().setProperty("SSLTruststoreAlias", truststoreAlias);
	}
	
	public String getKeystoreAlias() {
		return getPropertyHandler().getProperty("SSLKeystoreAlias", "");
	}
	
	public void setKeystoreAlias(String keystoreAlias) {
		getPropertyHandler().setProperty("SSLKeystoreAlias", keystoreAlias);
	}
	
	/**
	 * The authentication options are kept as free text, and nothing here checks their values.
	 */
	public String getClientAuthOption() {
		return getPropertyHandler().getProperty("SSLClientAuthOption", "");
	}
	
	public void setClientAuthOption( String clientAuthOption ) {
		getPropertyHandler().setProperty("SSLClientAuthOption", clientAuthOption);
	}
	
	public String getServerAuthOption() {
		return getPropertyHandler().getProperty("SSLServerAuthOption", "");
	}
	
	public void setServerAuthOption( String serverAuthOption ) {
		getPropertyHandler().setProperty("SSLServerAuthOption", serverAuthOption);
	}
}
