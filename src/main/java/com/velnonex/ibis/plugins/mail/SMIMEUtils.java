/*
 * Static helpers that rebuild the S/MIME keystore kept in module properties and extract its
 * private key or key pair. The overloads that take properties Base64-decode smime.keystore.data
 * and read the alias and its password. They then call the overloads that take bytes or explicit
 * arguments, so both paths load and read the keystore the same way. Checked keystore errors are
 * turned into VelnonexException.
 */
package com.velnonex.ibis.plugins.mail;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Base64;

/**
 * <code>SMIMEUtils</code>
 *
 * Utility functions to extract data from a keystore
 *
 */
public class SMIMEUtils {
	private static final IBISTracer Tracer = IBISTracer.getTracer(SMIMEUtils.class);
	/**
	 * Fallback for both the alias and the alias password when the property-based lookups find no
	 * value.
	 */
	public static final String DEFAULT_ALIAS_PW_VALUE = "velnonex";

	/**
	 * Private so that the class is used only through its static methods.
	 */
	private SMIMEUtils() {
	}

	public static KeyStore getMyKeyStore(IBISPropertyHandler ph) throws VelnonexException {
		// The stored text is decoded as ASCII Base64, so it must be present and hold only Base64
		// characters.
		byte[] decodedKeystoreData = Base64.getDecoder().decode(ph.getProperty("smime.keystore.data").getBytes(StandardCharsets.US_ASCII));
		return getMyKeyStore(decodedKeystoreData);
	}

	public static KeyStore getMyKeyStore(byte[] decodedKeystoreData) throws VelnonexException {
		try {
			KeyStore myKeyStore = KeyStore.getInstance("JKS");
			ByteArrayInputStream bais = new ByteArrayInputStream(decodedKeystoreData);
			// With no password, JKS loads without the integrity check; each key entry still needs
			// its own password.
			myKeyStore.load(bais, null);
			return myKeyStore;
		} catch (IOException | KeyStoreException e) {
			Tracer.debug("Unable to load data from Keystore", e);
			throw new VelnonexException("Keystore data is null");
		} catch (NoSuchAlgorithmException | CertificateException e) {
			throw new VelnonexException("Unable to load certificate in Keystore", e);
		}
	}

	public static PrivateKey getPrivateKey(IBISPropertyHandler ph, KeyStore myKeyStore) throws VelnonexException {
		// Both the alias and the password fall back to DEFAULT_ALIAS_PW_VALUE when their property
		// is absent.
		return getPrivateKey(myKeyStore, ph.getProperty("smime.keystore.alias",
						DEFAULT_ALIAS_PW_VALUE), ph.getProperty("smime.keystore.alias.password",
						DEFAULT_ALIAS_PW_VALUE));
	}

	/**
	 * Failures are wrapped in VelnonexException, keeping only the message text. A missing alias
	 * makes getKey return null, which is thrown as "SMIMEErrorPKNotFound".
	 */
	public static PrivateKey getPrivateKey(KeyStore myKeyStore, String aliasName, String aliasPassword) throws VelnonexException {
		PrivateKey myPK;
		try {
			myPK = (PrivateKey) myKeyStore.getKey(aliasName,
					aliasPassword.toCharArray());
		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
			throw new VelnonexException("Unable to get PrivateKey : "
					+ e.getMessage());
		}

		if (myPK == null) {
			throw new VelnonexException("SMIMEErrorPKNotFound");
		}
		return myPK;
	}

	/**
	 * Loads the keystore, fetches the key, which throws when it is absent, and pairs it with the
	 * public key of the same alias's certificate.
	 */
	public static KeyPair getSenderKeyPair(byte[] decodedKeystoreData,
			String aliasName, String aliasPassword) throws VelnonexException {

		KeyPair senderKeyPair;
		{

			senderKeyPair = null;

			KeyStore myKeyStore = getMyKeyStore(decodedKeystoreData);
			PrivateKey myPK = getPrivateKey(myKeyStore, aliasName, aliasPassword);
			try {
				senderKeyPair = getKeyPairFromKeyStore(myKeyStore,
						aliasName, myPK);
			} catch (KeyStoreException e) {
				throw new VelnonexException("Unable to get senderKeyPair : "
						+ e.getMessage());
			}

		}
		return senderKeyPair;

	}

	public static KeyPair getSenderKeyPair(IBISPropertyHandler ph) throws VelnonexException {

		KeyPair senderKeyPair = null;
		// Returns null instead of throwing when no keystore data is stored.
		if (ph.getProperty("smime.keystore.data") != null) {

			KeyStore myKeyStore = getMyKeyStore(ph);
			PrivateKey myPK = getPrivateKey(ph, myKeyStore);
			try {
				senderKeyPair = getKeyPairFromKeyStore(myKeyStore,
						ph.getProperty("smime.keystore.alias",
								DEFAULT_ALIAS_PW_VALUE), myPK);
			} catch (KeyStoreException e) {
				throw new VelnonexException("Unable to get senderKeyPair : "
						+ e.getMessage());
			}
		}
		return senderKeyPair;
	}

	private static KeyPair getKeyPairFromKeyStore(KeyStore keystore,
			String keyAlias, PrivateKey privateKey) throws KeyStoreException {

		// The public key comes from the certificate stored under the same alias, so that alias
		// must also hold a certificate.
		Certificate certificate = keystore.getCertificate(keyAlias);
		PublicKey publicKey = certificate.getPublicKey();
		return new KeyPair(publicKey, privateKey);
	}

}
