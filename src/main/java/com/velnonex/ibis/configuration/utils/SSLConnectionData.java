package com.velnonex.ibis.configuration.utils;

import java.io.File;
import java.security.KeyStore;

/**
 * Holds the TLS settings for a connection: a client KeyStore and alias for client authentication,
 * a trust store and alias for server verification, and the HSM settings. The HSM settings are a
 * provider path, a PIN or PIN alias, a client authentication alias, and a trust store given as a
 * KeyStore or as a File.
 */
public class SSLConnectionData extends ConnectionData
{
	/** The KeyStore for Client Authentication over TLS */
	private KeyStore keyStore;
	
	/** The trustStore that is used to verify the Server Certificate. */
	private KeyStore trustStore;
	
	/** A specified Alias for the Client KeyStore (Client Authentication) */
	private String keyStoreAlias;
	
	/** A specified Alias for the Server TrustStore (Server Verification) */
	private String trustStoreAlias;
	
	/** Path to the HSM-Provider. */
	private String sslHsmProviderPath;

	/** Pin for the HSM (cleartext). */
	private String sslHsmPin;
	
	/** HSM Alias used for Decryption of the private Key. */
	private String sslHsmPinAlias;

	/** Flags whether the SSL HSM Pin should be used via the Pin Alias. */
	private boolean isSSLHsmPinAliasSelected;
	
	/** HSM Alias for Client Authentication. */
	private String sslHsmAliasForClientAuth;
	
	/** The trustStore that is used to verify the Server Certificate as a KeyStore instance. */
	private KeyStore trustStoreHSM;
	
	/** The trustStore that is used to verify the Server Certificate as a File. */
	private File hsmTrustStoreFile;
		
	/**
	 * Returns the Client Key Store.
	 * 
	 * @return clientKeyStore
	 */
	public KeyStore getClientKeyStore()
	{
		return keyStore;
	}
	
	/**
	 * Sets the Client Key Store.
	 * 
	 * @param keyStore
	 *        Key Store that is used for Client Authentication.
	 */
	public void setClientKeyStore( KeyStore keyStore )
	{
		this.keyStore = keyStore;
	}
	
	/**
	 * Returns the Server Trust Store.
	 * 
	 * @return serverTrustStore
	 */
	public KeyStore getServerTrustStore()
	{
		return trustStore;
	}

	/**
	 * Sets the Server Trust Store.
	 * 
	 * @param trustStore
	 *        Trust Store that is used for Server Verification.
	 */
	public void setServerTrustStore( KeyStore trustStore )
	{
		this.trustStore = trustStore;
	}

	/**
	 * Returns the KeyStore Alias.
	 * 
	 * @return keyStoreAlias
	 *         KeyStore Alias.
	 */
	public String getKeyStoreAlias()
	{
		return keyStoreAlias;
	}
	
	/**
	 * Sets the KeyStore Alias. The specified Alias will be used for Client Authentication.
	 * 
	 * @param keyStoreAlias
	 *        Alias of the KeyStore Key.
	 */
	public void setKeyStoreAlias( String keyStoreAlias )
	{
		this.keyStoreAlias = keyStoreAlias;
	}

	/**
	 * Returns the TrustStore Alias of the server certificate.
	 * 
	 * @return trustStoreAlias
	 *         TrustStore Alias.
	 */
	public String getTrustStoreAlias()
	{
		return trustStoreAlias;
	}

	/**
	 * Sets the TrustStore Alias. The TrustStore
	 * is used to verify the Server Certificate.
	 * 
	 * @param trustStoreAlias
	 *        Alias of the TrustStore Certificate.
	 */
	public void setTrustStoreAlias( String trustStoreAlias )
	{
		this.trustStoreAlias = trustStoreAlias;
	}

	/**
	 * Returns the path to the HSM Provider.
	 * 
	 * @return sslHsmProviderPath
	 *         Path to the selected HSM Provider.
	 */
	public String getSslHsmProviderPath()
	{
		return sslHsmProviderPath;
	}

	/**
	 * Sets the path to the HSM Provider.
	 * 
	 * @param sslHsmProviderPath
	 *        Path to the HSM Provider.
	 */
	public void setSslHsmProviderPath( String sslHsmProviderPath )
	{
		this.sslHsmProviderPath = sslHsmProviderPath;
	}
	
	/**
	 * Returns the SSL HSM PIN (cleartext).
	 * 
	 * @return sslHsmPin
	 *         HSM PIN Password (cleartext).
	 */
	public String getSslHsmPin()
	{
		return sslHsmPin;
	}

	/**
	 * Sets the SSL HSM PIN as Password.
	 * 
	 * @param sslHsmPin
	 *        HSM PIN Password.
	 */
	public void setSslHsmPin( String sslHsmPin )
	{
		this.sslHsmPin = sslHsmPin;
	}

	/**
	 * Return whether the Client should use the SSL HSM PIN Alias
	 * instead of the PIN.
	 * 
	 * @return
	 *         <code>true</code> when the Pin Alias should be used,
	 *         <code>false</code> otherwise.
	 */
	public boolean getIsSSLHsmPinAliasSelected()
	{
		// Selects which of sslHsmPin and sslHsmPinAlias applies. Both values are stored regardless
		// of this flag.
		return isSSLHsmPinAliasSelected;
	}

	/**
	 * Sets whether the Client should use the SSL HSM PIN Alias
	 * instead of the clear text PIN.
	 * 
	 * @param isSSLHsmPinAliasSelected
	 *        <code>true</code> to use the PIN Alias,
	 *        <code>false</code> to use the clear text PIN.
	 */
	public void setIsSSLHsmPinAliasSelected( boolean isSSLHsmPinAliasSelected )
	{
		this.isSSLHsmPinAliasSelected = isSSLHsmPinAliasSelected;
	}
	
	/**
	 * Returns the HSM Alias set for Client Authentication.
	 * 
	 * @return sslHsmAliasForClientAuth
	 *         Alias set for Client Authentication.
	 */
	public String getSslHsmAliasForClientAuth()
	{
		return sslHsmAliasForClientAuth;
	}

	/**
	 * Sets the HSM Alias for Client Authentication.
	 * 
	 * @param sslHsmAliasForClientAuth
	 *        HSM Alias.
	 */
	public void setSslHsmAliasForClientAuth( String sslHsmAliasForClientAuth )
	{
		this.sslHsmAliasForClientAuth = sslHsmAliasForClientAuth;
	}
	
	/**
	 * Returns the HSM Alias used for Decryption of the private Key.
	 * 
	 * @return sslHsmPinAlias
	 *         Alias used for Decryption.
	 */
	public String getSslHsmPinAlias()
	{
		return sslHsmPinAlias;
	}
	
	/**
	 * Sets the HSM Alias used for Decryption of the private Key.
	 * 
	 * @param sslHsmPinAlias
	 *        HSM Alias used for Decryption.
	 */
	public void setSslHsmPinAlias( String sslHsmPinAlias )
	{
		this.sslHsmPinAlias = sslHsmPinAlias;
	}
	
	/**
	 * Returns the HSM TrustStore.
	 * 
	 * @return
	 *         trustStoreHSM or <code>null</code>
	 *         when none is set.
	 */
	public KeyStore getTrustStoreHSM()
	{
		return trustStoreHSM;
	}

	/**
	 * Sets the HSM TrustStore.
	 * 
	 * @param trustStoreHSM
	 *        TrustStore used to verify the Server Certificate.
	 */
	public void setTrustStoreHSM( KeyStore trustStoreHSM )
	{
		this.trustStoreHSM = trustStoreHSM;
	}
	
	/**
	 * Returns the TrustStore File.
	 * 
	 * @return hsmTrustStoreFile
	 *         File that contains the TrustStore or <code>null</code>
	 */
	public File getHsmTrustStoreFile()
	{
		return hsmTrustStoreFile;
	}

	/**
	 * Sets the TrustStore File. A file with an empty path is stored as <code>null</code>.
	 * 
	 * @param hsmTrustStoreFile
	 *        File that contains the TrustStore
	 *        or <code>null</code>.
	 */
	public void setHsmTrustStoreFile( File hsmTrustStoreFile )
	{
		// An empty path is stored as null, so callers need to check only for null. For example,
		// new File("") has the path "" and ends up as null.
		this.hsmTrustStoreFile = hsmTrustStoreFile;
		if ( hsmTrustStoreFile != null && "".equals( hsmTrustStoreFile.toString() ) )
		{
			this.hsmTrustStoreFile = null;
		}
	}

	/**
	 * Shallow copy. The copy shares the same KeyStore and File instances with this object, so
	 * changes made inside a store are visible through both.
	 */
	@Override
	public ConnectionData copy()
	{
		SSLConnectionData data = new SSLConnectionData();
		// Copies the ConnectionData fields first; the SSL-specific fields are then assigned
		// directly.
		copyProperties( data );
		data.keyStore = this.keyStore;
		data.trustStore = this.trustStore;
		data.keyStoreAlias = this.keyStoreAlias;
		data.trustStoreAlias = this.trustStoreAlias;
		data.sslHsmProviderPath = this.sslHsmProviderPath;
		data.sslHsmPin = this.sslHsmPin;
		data.sslHsmPinAlias = this.sslHsmPinAlias;
		data.isSSLHsmPinAliasSelected = this.isSSLHsmPinAliasSelected;
		data.sslHsmAliasForClientAuth = this.sslHsmAliasForClientAuth;
		data.trustStoreHSM = this.trustStoreHSM;
		data.hsmTrustStoreFile = this.hsmTrustStoreFile;
		return data;
	}
}
