/*
 * Restlet client for the REST connector whose connection settings come from module properties.
 * These are a read timeout, fixed URL-connection flags and, for https request URIs, an SSL context
 * built on the BouncyCastle JSSE provider. Loading the class makes RESTConnectorHttpClientHelper
 * the engine's only registered client connector. getInstance returns one shared instance for
 * default configurations and a new one otherwise, and stopIfNotReused stops only the new ones.
 * Settings are applied once, on the first start. initSSLContext then chooses key managers
 * (file-based or HSM-backed), a protocol and trust managers, and stores the finished context in
 * the client context as a factory.
 */
package com.velnonex.ibis.plugins.rest.caller;

import com.velnonex.ibis.plugins.hsm.cache.HsmKeyStoreCache;
import com.velnonex.ibis.plugins.hsm.connection.HsmRetrySettings;
import com.velnonex.ibis.plugins.hsm.utils.ConfigurationProviderHandler;
import com.velnonex.ibis.plugins.hsm.utils.CustomX509KeyManager;
import com.velnonex.ibis.plugins.rest.RESTConnectorProperties;
import com.velnonex.ibis.plugins.rest.security.ssl.CustomJcaTlsCryptoProvider;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.RelaxedHostNameVerifier;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.ssl.FallbackX509TrustManager;
import com.velnonex.ibis.utils.ssl.RelaxedX509TrustManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.restlet.Client;
import org.restlet.Context;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.ssl.SslContextFactory;
import org.restlet.util.Series;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTConnectorRestletClient extends Client {

	private final RESTConnectorProperties moduleProperties;
	/**
	 * Read and set only inside the synchronized start, so concurrent starts of the shared instance
	 * apply the settings once.
	 */
	private boolean connectionSettingsApplied = false;
	
	
	private final Logger logger = LoggerFactory.getLogger(RESTConnectorRestletClient.class);

	/**
	 * Source of randomness handed to SSLContext.init; every instance built by getInstance gets the
	 * same static SECURE_RANDOM.
	 */
	private final SecureRandom secureRandom;

	
	/**
	 * Shared by every instance: all clients support both HTTP and HTTPS.
	 */
	private static final List<Protocol> protocols = new ArrayList<>(2);
	static {
	  protocols.add(Protocol.HTTP);
	  protocols.add(Protocol.HTTPS);
	  
	  List<ConnectorHelper<Client>> registeredClients = new ArrayList<>(1);
	  registeredClients.add(RESTConnectorHttpClientHelper.createDefault());
    
	  // Sets the engine's registered client list to just this helper, so Restlet clients created
	  // afterwards in this engine use it.
	  Engine.getInstance().setRegisteredClients(registeredClients);
	}

  private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	private static class DefaultInstanceHolder
	{
		/**
		 * The holder class creates the shared instance on first access to INSTANCE, with class
		 * initialization making that thread safe. It is built from empty properties, so it always
		 * gets the default read timeout and no SSL context.
		 */
		static final RESTConnectorRestletClient INSTANCE = 
			new RESTConnectorRestletClient(new RESTConnectorProperties(),
			                               SECURE_RANDOM);
	}
	
	
	RESTConnectorRestletClient(
	  RESTConnectorProperties moduleProperties, SecureRandom secureRandom) {
		// Naming the helper class makes Restlet choose RESTConnectorHttpClientHelper for this
		// client.
		super(new Context(), protocols, 
		      RESTConnectorHttpClientHelper.class.getCanonicalName());
		this.moduleProperties = moduleProperties;
		this.secureRandom = secureRandom;
	}

	/**
	 * Returns an instance of this class.
	 * The returned instance may be shared among other components using
	 * the default configuration.
	 * 
	 * @param moduleProperties the properties to use.
	 * @return a re-usable instance of this class.
	 */
	public static RESTConnectorRestletClient getInstance(
	        RESTConnectorProperties moduleProperties)
	{
		// A shared instance is correct only when its settings would be identical. Only the timeout
		// and whether the URI is https are compared; every other property is ignored here.
		if (isDefaultConfig(moduleProperties))
		{
			return DefaultInstanceHolder.INSTANCE;
		}
		return new RESTConnectorRestletClient(moduleProperties, SECURE_RANDOM);
	}
	
	private static boolean isDefaultConfig(
		RESTConnectorProperties moduleProperties)
	{
		// Null or empty properties count as default. Timeout enabled with TimeoutInterval 600 is
		// still default, while 30 gives a new instance. An https URI always gives a new instance
		// because the SSL context belongs to the client.
		if (moduleProperties != null && !moduleProperties.isEmpty())
		{
			if (moduleProperties.getBoolProperty("Timeout"))
			{
				final int timeout = moduleProperties.getIntProperty(
					"TimeoutInterval", 600);
				if (timeout != 600)
				{
					// Timeout deviating from default
					return false;
				}
			}
			
			
			String requestURI = moduleProperties.getRequestURIWithNoExtraQueryParams();
			if (requestURI != null && requestURI.startsWith("https"))
			{
				return false;
			}
			
			return true;
		}
		return true;
	}

	@Override
	public synchronized void start() throws Exception
	{
		// Parameters are appended, not replaced, so repeating this step would add duplicate
		// entries; the flag keeps later restarts from repeating it. If setup throws, the flag
		// stays false and the next start runs it again.
		if (!connectionSettingsApplied)
		{
			applyConnectionSettings();
			connectionSettingsApplied = true;
		}
		
		
		super.start();
	}
	
	public void stopIfNotReused()
	{
		// The shared default instance is never stopped because other components may still be using
		// it. Errors while stopping are ignored.
		if (this != DefaultInstanceHolder.INSTANCE)
		{
			try
			{
				stop();
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	
	
	
	private void applyConnectionSettings() throws VelnonexException
	{
		getContext().getParameters().add("useCaches", "false");
		getContext().getParameters().add("allowUserInteraction", "false");

		// Default read timeout of 600 seconds, in milliseconds: 600 * 1000 = 600000.
		int timeout = 600 * 1000;

		if (moduleProperties.getBoolProperty("Timeout"))
		{
			// With Timeout enabled, TimeoutInterval is read in seconds, so 30 becomes 30000 ms.
			// Without a TimeoutInterval the value stays 600000.
			timeout = moduleProperties.getIntProperty("TimeoutInterval",
				600) * 1000;
		}

		getContext().getParameters().add("readTimeout",
				String.valueOf(timeout));

		String requestURI = moduleProperties.getRequestURIWithNoExtraQueryParams();
		if (requestURI != null && requestURI.startsWith("https"))
		{
			try
			{
				initSSLContext();
			}
			catch (Exception ex)
			{
				// Any SSL setup failure is wrapped, which makes start fail before super.start
				// runs.
				throw new VelnonexException("Error setting SSL context", ex);
			}
		}
	}
	
	
	private void initSSLContext() throws CertificateException, IOException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, KeyStoreException, VelnonexException
	{
		// Check if hostname should be ignored

	    final boolean relaxedVerification = 
          (moduleProperties.getBoolProperty("Test.Request")
	             && moduleProperties.getBoolProperty("Allow.Fallback.Insecure.Host.Name.Test.Rest"))
	        || (!moduleProperties.getBoolProperty("Test.Request")
	             && RelaxedHostNameVerifier.isEnabled());

	    // Test requests relax host name checking only when the insecure-fallback property is set.
	    // All other requests follow the global RelaxedHostNameVerifier switch.
	    if (relaxedVerification)
		{
			getContext().getAttributes().put("hostnameVerifier", new RelaxedHostNameVerifier());
		}
		
		// ssl context and key store managers
		
		// Configure SSL Context pre-requisites for Client side Authentication

		// To check whether SSL or TLS is selected
		boolean isSslSelected = moduleProperties.getBoolProperty("Request.IsSSLSelected", true);
		
		// To check whether HSM is configured for Client side Authentication
		boolean isHSMClientAuthSelected = moduleProperties.getBoolProperty("SSLHSMAuthClient",false);
		
		// If HSM based client authentication is selected, read HSM pre-requisites to retrieve the KeyStore
		
		// 1. Path of the HSM config file
		String configFilePath = moduleProperties.getProperty("SSLHSMProviderPath", "");
		
		// 2. HSM Type (PKCS11-Name) for module KeyStore retrieval
		// Read HSM Provider Name only if HSM client Authentication is selected
		String hsmType = isHSMClientAuthSelected ? getHsmTypeFromConfigFilePath(configFilePath) : "";
		
		// 3. HSM PIN (if HSM pin alias is selected, the password is read from the credential manager with the alias)
		char[] hsmPin;
		// The PIN is read even when HSM authentication is off, but it is only used in the HSM
		// branch below.
		if (moduleProperties.getBoolProperty("SSLHSMIsPinAliasSelected", false)) {
			hsmPin = getPasswordFromCredentialManager(moduleProperties.getProperty("SSLHSMPinAlias", ""));
		} else {
			hsmPin = moduleProperties.getProperty("SSLHSMPin", "").toCharArray();
		}
		
		// 4. HSM alias for user signing
		String hsmAlias = moduleProperties.getProperty("SSLHSMAliasForUserMessageSigning", "");
		
		// To hold local trust store and HSM KeyStore
		KeyStore localTrustStore = null ;
		KeyStore hsmKeyStore = null;
		
		
		// The HSM branch loads the local trust store from the SSLHSMKeyStore property. A null
		// password means the store's integrity is not checked on load. The key store comes from
		// the shared HSM cache, and an absent result aborts the setup.
		if(isHSMClientAuthSelected)
		{
			// For HSM, first get local trust store
			localTrustStore =  KeyStore.getInstance("jks");
			localTrustStore.load(new FastByteArrayInputStream(Encoder.decode(moduleProperties.getProperty("SSLHSMKeyStore"))),
								null);
			
			// For HSM, get module HSM KeyStore from the HSM key store cache using HSM type, pin, configFilePath 
			hsmKeyStore = 
					getHSMClientAuthKeyStore(hsmType, hsmPin, configFilePath, new HsmRetrySettings(3, 10))
					.orElseThrow(() -> new VelnonexException("Failed to get KeyStore from hsm cache"));
		}
		
		// 1. KeyManager for client authentication
		final KeyManager[] keyManagers = isHSMClientAuthSelected
				? new KeyManager[] { new CustomX509KeyManager(hsmKeyStore, hsmAlias, hsmPin, localTrustStore) }
						: 
				SSLConfigUtil.getClientAuthKeyManagers(moduleProperties.getPH());
		
		// 2. SSL Context using BC provider and the HSM provider
		CustomJcaTlsCryptoProvider jcaTlsCryptoProvider = isHSMClientAuthSelected
				? new CustomJcaTlsCryptoProvider(
						Security.getProvider("BC"),
						Optional.ofNullable(Security.getProvider(hsmType)))
				: 
				new CustomJcaTlsCryptoProvider(
						Security.getProvider("BC"),
						Optional.empty());
				
		// BouncyCastle provider with its custom Tls Crypto Provider
		BouncyCastleJsseProvider provider = new BouncyCastleJsseProvider(false,jcaTlsCryptoProvider);
		
		String protocol;
		// HSM client authentication always uses "TLS". Otherwise Request.IsSSLSelected, which
		// defaults to true, chooses between "SSL" and "TLS".
		if(isHSMClientAuthSelected)
		{
			protocol = "TLS";
		}
		else
		{
			protocol  = ( isSslSelected ? "SSL" : "TLS");
		}
		// This provider instance is also passed to the trust manager factory below, so both sides
		// come from the same JSSE provider.
		final SSLContext sslContext = SSLContext.getInstance(protocol, provider);
		
		// 3. TrustManager for server authentication
		final TrustManager[] trustManagers = getServerAuthTrustManagers(this.moduleProperties.getPH(), provider);
		 
		// The key and trust managers chosen above, plus this client's SecureRandom, fix the
		// context once; later requests reuse it unchanged.
		sslContext.init(keyManagers, trustManagers, this.secureRandom);
		
		// Every call returns the same prebuilt context, and init ignores the SSL parameters, so
		// Restlet's parameter-based SSL settings do not change it.
		final SslContextFactory sslContextFactory = new SslContextFactory() {
			
			@Override
			public SSLContext createSslContext() throws Exception {
				return sslContext;
			}
			
			@Override
			public void init(Series<Parameter> parameters) {

				//no op
			}
		};
		// The connector looks up the SSL context factory under this attribute name when it opens
		// HTTPS connections.
		this.getContext().getAttributes().put("sslContextFactory", sslContextFactory);
	}
	
	/**
	 * Creates and initializes trust managers for server authentication.
	 * 
	 * @param propertyHandler the property handler to use for initialization.
	 * @param bcjsseProvider the BC JSSE provider used for the trust manager factory.
	 * @return the trust managers to be used for server authentication.
	 * @throws KeyStoreException 
	 * @throws CertificateException 
	 * @throws NoSuchAlgorithmException 
	 * @throws IOException 
	 */
	TrustManager[] getServerAuthTrustManagers(IBISPluginPropertyHandler propertyHandler, Provider bcjsseProvider)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		// Used only for the log message; a missing handler or property shows as "unknown".
		final String moduleName = propertyHandler == null ? "unknown"
				: propertyHandler.getProperty("module_name", "unknown");
		final boolean fallbackToInsecureTM = SSLConfigUtil.shouldFallbackToInsecureTM(propertyHandler);
		
		//Initialize the TM Factory using Bouncy Castle JSSE Provider
		final TrustManagerFactory trustManagerFactory = initializeTrustManagerFactoryWithBCProvider(propertyHandler, bcjsseProvider);
		
		
		// The factory's trust managers come first. The relaxed manager is appended after them only
		// when SSLConfigUtil allows the insecure fallback for these properties.
		final FallbackX509TrustManager fallbackX509TrustManager = FallbackX509TrustManager
				.with(trustManagerFactory.getTrustManagers());
		if (fallbackToInsecureTM) {
			logger.debug("Establishing connection with fallback to insecure trust manager. Module name: {}", moduleName);
			fallbackX509TrustManager.add(new RelaxedX509TrustManager());
		}
		return fallbackX509TrustManager.toArray();
	}
	
	/**
	 * Initialize TrustManagerFactory with BC JSSE. Same JSSE provider needs to be
	 * used for SSL context creation as well in order to avoid provider mismatch
	 * errors.
	 * 
	 * @param handler
	 *            Property handler
	 * @param bcjsseProvider
	 *            BC JSSE provider.
	 * @return the initialized trust manager factory.
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 */
	private TrustManagerFactory initializeTrustManagerFactoryWithBCProvider(IBISPluginPropertyHandler handler, Provider bcjsseProvider)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
				IBISUtilsHandler.TRUST_MANAGER_FACTORY_ALGORITHM, bcjsseProvider);

		initializeTrustStore(trustManagerFactory, handler);

		return trustManagerFactory;
	}
	
	/**
	 * Initialize TrustStore used in the Restlet {@link TrustManagerFactory}
	 * instance.
	 * 
	 * @param trustManagerFactory
	 * @param handler
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	private void initializeTrustStore(TrustManagerFactory trustManagerFactory, IBISPluginPropertyHandler handler)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {

		// Property Names
		final String sslTruststoreAlias = "SSLTruststoreAlias";
		final String sslKeyStore = "SSLKeyStore";
		final String sslServerAuthOption = "SSLServerAuthOption";

		final Optional<String> trustStoreProperty = Optional.ofNullable(handler)
				.map(ph -> ph.getProperty(sslKeyStore));
		final Optional<String> trustStoreAlias = Optional.ofNullable(handler).map(ph -> ph.getProperty(sslTruststoreAlias));
		final Optional<String> sslServerOption = Optional.ofNullable(handler)
						.map(ph -> ph.getProperty(sslServerAuthOption));

		// A truststore is built when either the SSLKeyStore property or the alias property is
		// present. Otherwise a null KeyStore makes the factory use its provider's default trust
		// material.
		if (handler != null && (trustStoreProperty.isPresent() || trustStoreAlias.isPresent())) {
			logger.debug("SSLKeyStore (truststore) property found");
			final KeyStore keyStore = KeyStore.getInstance("jks");
			try (ByteArrayInputStream stream = getTrustStoreStream(trustStoreAlias.orElse(null),
					sslServerOption.orElse(null), trustStoreProperty.orElse(null))) {
				// A null password loads the truststore without an integrity check. The
				// try-with-resources block closes the stream once loading finishes.
				keyStore.load(stream, null);
			}
			trustManagerFactory.init(keyStore);
		} else {
			logger.debug("No SSLKeyStore (truststore) property found, initializing with null keystore");
			trustManagerFactory.init((KeyStore) null);
		}

	}
	
	/**
	 * Create an input stream on the trust store (base64 encoded).
	 */
	ByteArrayInputStream getTrustStoreStream(String trustStoreAlias, String sslServerOption,
			String trustStoreProperty) {

		final String sslAliasText = "aliasText";

		// The credential manager is consulted only for a non-empty alias with the server option
		// "aliasText", compared case-insensitively. If that lookup finds no truststore, the
		// SSLKeyStore property is decoded instead.
		if (trustStoreAlias != null && !trustStoreAlias.isEmpty() && sslServerOption != null
				&& sslAliasText.equalsIgnoreCase(sslServerOption)) {
			PasswordManagerData pwdData = getPasswordManagerData(trustStoreAlias);
			if (pwdData != null && pwdData.getTruststore() != null) {
				try {
					// The stored truststore is base64 text, so it is converted to US-ASCII bytes
					// before decoding.
					return new ByteArrayInputStream(
							Encoder.decode(pwdData.getTruststore().getBytes(StandardCharsets.US_ASCII), 1));
				} catch (IOException e) {
					// Decoding errors become unchecked exceptions, so this method declares no
					// checked exceptions.
					throw new IllegalStateException(e);
				}
			} else {
				logger.debug("No SSLKeyStore (truststore) found for the provided alias from credential manager");
			}
		}
		
		try {
			// A null SSLKeyStore property is replaced by an empty string before decoding.
			return new ByteArrayInputStream(
					Encoder.decode(
							(trustStoreProperty != null ? trustStoreProperty : "").getBytes(StandardCharsets.US_ASCII),
							1));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}

	}
	
	/**
	 * Protected so the credential-manager lookup can be replaced, for example by a subclass.
	 */
	protected PasswordManagerData getPasswordManagerData(String trustStoreAlias) {
		return ServerComponentRegistry.getInstance()
				.getDataFacade().getConfigurationDataFacade()
				.getPasswordDataFromAlias(trustStoreAlias);
	}
	
	
	
	/**
	 * Retrieves the HSM based key store from the cache. Throws an exception
	 * if no HSM key store cache is available.
	 * 
	 * @param hsmType                HSM type used to match the provider.
	 * @param pin                    HSM pin used to connect to the HSM and load
	 *                               relevant entries from Key store.
	 * @param configFilePath         Provider configuration file path.
	 * @param hsmConnectionSettings  HSM connection retry settings.
	 * @return the HSM key store.
	 * @throws VelnonexException 
	 */
	public Optional<KeyStore> getHSMClientAuthKeyStore(String hsmType, char[] pin,
			String configFilePath, HsmRetrySettings hsmConnectionSettings) throws VelnonexException {

		logger.debug("Inside HSM key store");

		final Optional<HsmKeyStoreCache> hsmKeyStoreCache = ServerComponentRegistry.getInstance()
				.getHsmKeyStoreCacheObject();
		if (hsmKeyStoreCache.isPresent()) {
			// The cache is looked up anew on every call. When it is missing, this method throws
			// instead of returning an empty Optional.
			return Optional.of(hsmKeyStoreCache.get().getKeyStore(hsmType, pin, configFilePath, hsmConnectionSettings));
		} else {
			throw new VelnonexException("Failed to get KeyStore from hsm cache");
		}
	}

	/**
	 * Returns the password for a given hsm pin alias from credential manager
	 * 
	 * @param hsmPinAlias
	 * @return
	 * @throws VelnonexException
	 */
	private char[] getPasswordFromCredentialManager(String hsmPinAlias) throws VelnonexException {

		// A null or empty alias is rejected before any credential-manager lookup.
		if (hsmPinAlias == null || hsmPinAlias.isEmpty())
			throw new VelnonexException("HSM pin alias is not set.");

		logger.debug("Inside HSM alias pin from credential manager");

		// read password for the pin alias from the credential manager
		final PasswordManagerData pmData = ServerComponentRegistry
				.getInstance().getDataFacade().getConfigurationDataFacade()
				.getPasswordDataFromAlias(hsmPinAlias);

		if (pmData == null)
			throw new VelnonexException("Failed to get password data from alias: " + hsmPinAlias);

		// The stored password is deciphered before it is turned into the PIN characters.
		return PropertyHelper.decipherPassword(pmData.getPassword())
				.toCharArray();
	}
	
	/**
	 * 
	 * @param pkcs11ConfigFilePath - HSM Config file Path
	 * @return - Sun Provider Type (PKCS11-HSM) 
	 * @throws VelnonexException
	 */
	public String getHsmTypeFromConfigFilePath(final String pkcs11ConfigFilePath) throws VelnonexException {
		
		try{
			// The provider type is "SunPKCS11-" plus the config file's name entry, so name=MyHsm
			// gives "SunPKCS11-MyHsm". A missing name entry gives "SunPKCS11-null".
			final Properties prop = new ConfigurationProviderHandler().readConfigFileAsProperties(pkcs11ConfigFilePath);
			
			//Provider type is always SunPKCS11
			return "SunPKCS11-"+ prop.getProperty("name");
		}
		catch(final Exception e){
			// Any read or parse failure, including a missing file, surfaces as a
			// VelnonexException.
			throw new VelnonexException("Failed to read HSM configuration file", e);
		}
	}
	
	/**
	 * Sets the connection parameter
	 */
	protected void setConnectionProperties(String propertyName, String propertyValue) {

		// Appends to the same context parameters that applyConnectionSettings fills; an existing
		// entry with the same name is not replaced.
		getContext().getParameters().add(propertyName, propertyValue);

	}
	
	
}
