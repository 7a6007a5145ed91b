/*
 * Copies every key entry of a PKCS12 key store into a JKS store obtained from JKSKeyStoreReader,
 * renaming entries by a running counter in alias order. The same password unlocks each source key
 * and protects its copy. A null store gives null, a store of another type is returned unchanged,
 * and an alias without a key or certificate chain aborts the whole copy.
 */
package com.velnonex.ibis.utils.ssl.readers.pkcs;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ssl.readers.jks.JKSKeyStoreReader;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;

public class PKCS12ToJKSConverter {

	private static final IBISTracer TRACER = IBISTracer.getTracer(PKCS12ToJKSConverter.class);

	/**
	 * A null store gives null, and a store of another type is returned unchanged. Copy failures
	 * are wrapped in VelnonexException.
	 */
	public KeyStore convert(KeyStore pkcs12KeyStore, char[] password) throws VelnonexException {

		if (pkcs12KeyStore == null) {
			if (TRACER.isDebugEnabled()) {
				TRACER.debug("convert(): keyStore is null");
			}
			return null;
		}

		if (isNotPKC12KeyStore(pkcs12KeyStore)) {
			if (TRACER.isDebugEnabled()) {
				TRACER.debug("convert(): keyStore is not PKCS12");
			}
			return pkcs12KeyStore;
		}

		try {
			JKSKeyStoreReader jksKeyStoreReader = new JKSKeyStoreReader();
			// The target store comes from JKSKeyStoreReader called with null file and password;
			// copyKeyStoreAliases then adds the entries to it.
			KeyStore jksKeyStore = jksKeyStoreReader.buildKeyStore(null, null);
			copyKeyStoreAliases(pkcs12KeyStore, password, jksKeyStore);
			return jksKeyStore;
		} catch (UnrecoverableEntryException | KeyStoreException | NoSuchAlgorithmException e) {
			TRACER.error("convertToJKS", e);
			throw new VelnonexException("convertToJKS", e);
		}
	}

	private boolean isNotPKC12KeyStore(KeyStore pkcs12KeyStore) {
		// The comparison ignores case, so a type reported as "pkcs12" is also converted.
		return !pkcs12KeyStore.getType().equalsIgnoreCase("PKCS12");
	}

	private void copyKeyStoreAliases(KeyStore pkcs12KeyStore, char[] password, KeyStore jksKeyStore) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, VelnonexException {
		// New names ignore the source aliases: aliases "a" and "b" become "private key 0" and
		// "private key 1".
		int aliasCounter = 0;

		ArrayList<String> aliases = Collections.list(pkcs12KeyStore.aliases());
		for (String alias : aliases) {
			// A wrong password makes getKey throw UnrecoverableKeyException, and an alias holding
			// only a trusted certificate gives null, which leads to the exception below.
			Key key = pkcs12KeyStore.getKey(alias, password);
			if (key != null) {
				Certificate[] chains = pkcs12KeyStore.getCertificateChain(alias);
				if (chains != null && chains.length > 0) {
					jksKeyStore.setKeyEntry("private key " + aliasCounter++, key, password, chains);
				} else {
					throw new VelnonexException("No chains found for key of alias [" + alias + "]!");
				}
			} else {
				throw new VelnonexException("No key found for key of alias [" + alias + "]!");
			}
		}
	}
}
