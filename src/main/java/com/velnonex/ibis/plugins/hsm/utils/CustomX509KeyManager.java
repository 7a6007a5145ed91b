/*
 * Supplies one fixed key entry to a Bouncy Castle JSSE TLS client: it offers the configured alias
 * only when EC keys are requested and offers nothing for server use. The certificate chain is the
 * keystore certificate for the alias followed by issuers found in the local truststore through
 * CertificateUtil. The private key is read from the keystore with the given password each time it
 * is asked for.
 */
package com.velnonex.ibis.plugins.hsm.utils;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.bouncycastle.jsse.BCX509ExtendedKeyManager;
import org.bouncycastle.jsse.BCX509Key;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomX509KeyManager extends BCX509ExtendedKeyManager {
    private final Logger logger = LoggerFactory.getLogger(CustomX509KeyManager.class);
    private final KeyStore keyStore;
    private final String alias;
    /**
     * This holds the caller's array itself, not a copy, so clearing that array afterwards changes
     * the password used for later key lookups.
     */
    private char[] password = null;
    private final KeyStore localTruststore;
    private final CertificateUtil certificateUtil;

    public CustomX509KeyManager(KeyStore keyStore, String alias, char[] password, KeyStore localTruststore) {
        this.keyStore = keyStore;
        this.alias = alias;
        // Password for the private key
        this.password = password;
        this.localTruststore = localTruststore;
        this.certificateUtil = new CertificateUtil();
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        logger.debug("Inside get client alias - {}", keyType);
        return new String[0];
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        // Issuers and socket are ignored. For keyType {"RSA","EC"} the configured alias is
        // returned, while for {"RSA"} null is returned and no client key is chosen. A null keyType
        // array fails already at this log call.
        logger.info("chooseClientAlias - keyType:{}", keyType.length);
        for (String keyTypeVar : keyType) {
            logger.debug("KeyType variable - {}", keyTypeVar);
            if (keyTypeVar.equalsIgnoreCase("EC")) {
                logger.debug("Found alias with EC keyType. {}", alias);
                return alias;
            }
        }
        logger.debug("Returning null as no alias found with EC keyType.");
        return null;
    }

    /**
     * Both server-side methods report no aliases, so this manager never supplies a server
     * certificate.
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        logger.info("getServerAliases - keyType: {}", keyType);
        return new String[0];
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        logger.info("chooseServerAlias - keyType: {}", keyType);
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // The parameter alias shadows the field, so any alias the engine passes is looked up, not
        // only the configured one.
        logger.debug("Returning Certificate chain for the alias - {}", alias);
        return getX509CertificatesUsingAlias(alias);
    }

    protected X509Certificate[] getX509CertificatesUsingAlias(String alias) {
        logger.info("Entering getX509CertificatesUsingAlias :");
        try {
            Optional<X509Certificate> certFromHSM = Optional.ofNullable((X509Certificate) this.keyStore.getCertificate(alias));
            if (certFromHSM.isEmpty()) {
                logger.info("Returning empty certificate chain");
                return new X509Certificate[0];
            }
            // Without a truststore the chain is empty even though the certificate itself was
            // found; otherwise the chain starts with this certificate.
            return (this.localTruststore != null) ? certificateUtil.getCertificateChainFromLocalTruststore(certFromHSM, this.localTruststore) : new X509Certificate[0];
        } catch (KeyStoreException e) {
            logger.error("Error in fetching the certificate chain while SSL connection", e);
            return new X509Certificate[0];
        }
    }


    @Override
    public PrivateKey getPrivateKey(String alias) {
        return getPrivateKeyUsingAlias(alias);
    }

    private PrivateKey getPrivateKeyUsingAlias(String alias) {
        logger.debug("getPrivateKeyUsingAlias -{} ", alias);
        try {
            // A null alias, as returned by chooseClientAlias when no EC type is offered, yields no
            // key instead of a keystore lookup.
            if (alias == null) {
                logger.warn("Alias is empty so returning null");
                return null;
            }
            KeyStore.PrivateKeyEntry privateKey = (KeyStore.PrivateKeyEntry) this.keyStore.getEntry(alias, new KeyStore.PasswordProtection(password));
            logger.debug("Returning private key -{} ", alias);
            return privateKey.getPrivateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            logger.error("Error in fetching the privateKey corresponding to the alias - " + alias, e);
            return null;
        }
    }

    @Override
    protected BCX509Key getKeyBC(String keyType, String alias) {
        // The anonymous key keeps only keyType and alias, and it re-reads its chain and private
        // key from the keystores on every call rather than capturing them now.
        return new BCX509Key() {
            @Override
            public X509Certificate[] getCertificateChain() {
                return getX509CertificatesUsingAlias(alias);
            }

            @Override
            public String getKeyType() {
                return keyType;
            }

            @Override
            public PrivateKey getPrivateKey() {
                return getPrivateKeyUsingAlias(alias);
            }

        };
    }

}
