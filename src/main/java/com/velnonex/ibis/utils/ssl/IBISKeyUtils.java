/*
 * Static helpers behind the key-manager dialogs: importing a trusted certificate, importing a
 * private key with its chain from a file the user picks, listing private-key aliases, and
 * converting Bouncy Castle certificate holders. importPrivateKey drives a chain of calls.
 * importKeyStoreAndConvertToJKS loads the store and pairs it with any password it already knows.
 * getPrivateKeyAliases and getAliasToUse then pick an alias, and getPrivateKey reuses the known
 * password or prompts for one. Throughout, a null return means the user cancelled a dialog, while
 * load or lookup failures surface as VelnonexException.
 */
package com.velnonex.ibis.utils.ssl;

import com.velnonex.ibis.configuration.ui.dialog.security.KeyStorePasswordDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.SSLKeyStoreFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.SSLTrustStoreCertificateFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.ssl.certificates.AliasDialog;
import com.velnonex.ibis.utils.ssl.certificates.TrustStoreCertificateReader;
import com.velnonex.ibis.utils.ssl.certificates.X509CertificateReader;
import com.velnonex.ibis.utils.ssl.readers.jks.JKSKeyStoreReader;
import com.velnonex.ibis.utils.ssl.readers.pem.PEMFillPrivateKeyOrCertificatesWithPasswordStrategy;
import com.velnonex.ibis.utils.ssl.readers.pem.PEMKeyStoreReader;
import com.velnonex.ibis.utils.ssl.readers.pkcs.PKCS12KeyStoreReader;
import com.velnonex.ibis.utils.ssl.readers.pkcs.PKCS12ToJKSConverter;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import org.apache.commons.collections.keyvalue.DefaultMapEntry;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

public class IBISKeyUtils {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISKeyUtils.class);

    /**
     * Returns null only when the file dialog is cancelled; otherwise it yields a certificate or
     * throws. The file is parsed first as a plain X509 certificate, and if that gives nothing, as
     * a trust store. With noDSA set, either result must pass the DSA check.
     */
    public static Certificate importCertificate(Component parent, boolean noDSA) throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("importCertificate:");
        }
        IBISFileChooser fileChooser = new IBISFileChooser(BasePanel.getLangString("KeyManagerUpdateCertificateFileDialogHeader"));
        fileChooser.setFileFilter(new SSLTrustStoreCertificateFileFilter());
        // 1: dialog was cancelled
        if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
            return null;
        }

        File selectedFile = fileChooser.getSelectedFile();

        X509CertificateReader certificateReader = new X509CertificateReader();
        Certificate certificate = certificateReader.readCertificate(selectedFile);
        if (certificate != null) {
            if (noDSA) {
                return throwExceptionIfDSAIsUsedOnly(certificate);
            }
            return certificate;
        }

        TrustStoreCertificateReader reader = new TrustStoreCertificateReader(parent);
        Certificate certificate1 = reader.readCertificate(selectedFile);
        if (certificate1 != null) {
            if (noDSA) {
                return throwExceptionIfDSAIsUsedOnly(certificate1);
            }
            return certificate1;
        }

        // Reached only when neither reader produced a certificate.
        throw new VelnonexException("KeyManagerUpdateCertificate.Errors.GeneralError");
    }

    private static Certificate throwExceptionIfDSAIsUsedOnly(Certificate certificate) throws VelnonexException {
        // The algorithm name is lower-cased before the substring test, so a key reported as DSA is
        // rejected; any name without that substring passes unchanged.
        if (certificate != null && certificate.getPublicKey().getAlgorithm().toLowerCase().contains("dsa")) {
            throw new VelnonexException("KeyManagerUpdateCertificate.Errors.CertificateNoDSAAllowed");
        }
        return certificate;
    }

    /**
     * Returns a private key entry built from the chosen alias's key and certificate chain, or null
     * if the user cancels the file, password or alias dialog. A missing or empty chain and
     * key-store access errors raise VelnonexException.
     */
    public static KeyStore.PrivateKeyEntry importPrivateKey(Component parent) throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("importPrivateKey:");
        }
        DefaultMapEntry jksKeyStore = importKeyStoreAndConvertToJKS(parent);
        if (jksKeyStore != null && jksKeyStore.getKey() != null) {
            KeyStore keyStore = (KeyStore) jksKeyStore.getKey();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("importPrivateKey(): got key store");
            }

            List<String> privateKeyAliases = getPrivateKeyAliases(keyStore);

            String aliasToUse = getAliasToUse(parent, privateKeyAliases);
            // Null means the alias selection dialog was cancelled.
            if (aliasToUse == null) return null;

            try {
                Key key = getPrivateKey(parent, jksKeyStore, keyStore, aliasToUse);
                // Null comes from a cancelled password prompt, or from getKey when the alias's
                // entry is not key-related.
                if (key == null) return null;

                Certificate[] chains = keyStore.getCertificateChain(aliasToUse);
                if (chains != null && chains.length > 0) {
                    return new KeyStore.PrivateKeyEntry((PrivateKey) key, chains);
                } else {
                    throw new VelnonexException("No certificate chain found for alias: " + aliasToUse);
                }

            } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
                Tracer.error("importPrivateKey()", e);
                throw new VelnonexException("KeyManagerUpdatePrivateKey.Errors.GeneralError", e);
            }
        }
        return null;
    }

    /**
     * Uses the password carried in the entry when importKeyStoreAndConvertToJKS already knew it,
     * which is only on the PKCS12 path. For the JKS and PEM paths the value is null, so the user
     * is asked here. A cancelled prompt returns null, while an alias missing from the store
     * throws.
     */
    private static Key getPrivateKey(Component parent, DefaultMapEntry jksKeyStore, KeyStore keyStore, String aliasToUse) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, VelnonexException {
        char[] password;
        if (jksKeyStore.getValue() != null) {
            password = (char[]) jksKeyStore.getValue();
        } else {
            password = KeyStorePasswordDialog.showPasswordDialog(parent);
            if (password == null) return null;
        }

        if (keyStore.containsAlias(aliasToUse)) {
            return keyStore.getKey(aliasToUse, password);
        } else {
            throw new VelnonexException("No key found for alias: " + aliasToUse);
        }
    }

    /**
     * A single alias is used without asking. Several aliases open a selection dialog, whose cancel
     * yields null. An empty list throws.
     */
    private static String getAliasToUse(Component parent, List<String> privateKeyAliases) throws VelnonexException {
        if (privateKeyAliases.size() > 1) {
            AliasDialog aliasDialog = new AliasDialog(parent, privateKeyAliases,
                    BasePanel.getLangString("KeyManagerSelectPrivateKeyAliasDialogTitle"), BasePanel.getLangString("KeyManagerSelectPrivateKeyAliasDialogDescr"));
            if (aliasDialog.isCanceled()) return null;

            return aliasDialog.getAlias();
        } else if (privateKeyAliases.size() == 1) {
            return privateKeyAliases.get(0);
        } else {
            throw new VelnonexException("KeyManagerUpdatePrivateKey.Errors.KeystoreHasNoPrivateKeys");
        }
    }

    /**
     * Imports a key store from a file chooser dialog, trying JKS, PKCS12 (converted to JKS) and PEM.
     *
     * @param parent the parent component for the dialogs
     * @return an entry of the key store and its password (if known), or null if the user cancelled
     * @throws VelnonexException if the key store could not be loaded
     */
    private static DefaultMapEntry importKeyStoreAndConvertToJKS(Component parent) throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("importKeyStoreAndConvertToJKS:");
        }
        IBISFileChooser fileChooser = new IBISFileChooser(BasePanel.getLangString("KeyManagerSelectKeyStoreFileDialogHeader"));
        fileChooser.addChoosableFileFilter(new SSLKeyStoreFileFilter());
        // 1: dialog was cancelled
        if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
            return null;
        }

        File selectedFile = fileChooser.getSelectedFile();

        // The whole file is copied into memory here, while the readers below are given the File
        // itself.
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        IBISFileHandler.copyFile(selectedFile, boas);

        JKSKeyStoreReader jksReader = new JKSKeyStoreReader();
        // JKS is tried first and without any password; on success the entry's password is null, so
        // getPrivateKey will prompt later.
        KeyStore jksKeyStore = jksReader.buildTrustStore(selectedFile);
        if (jksKeyStore != null) {

            return new DefaultMapEntry(jksKeyStore, null);
        }

        // From here each fallback asks for a password, and cancelling any prompt returns null
        // rather than trying the next format.
        char[] pkcs12password = KeyStorePasswordDialog.showPasswordDialog(parent);
        if (pkcs12password == null) return null;

        PKCS12KeyStoreReader pkcs12reader = new PKCS12KeyStoreReader();
        KeyStore pkcs12KeyStore = pkcs12reader.buildKeyStore(selectedFile, pkcs12password);

        PKCS12ToJKSConverter converter = new PKCS12ToJKSConverter();
        // The PKCS12 password is stored with the converted store, and getPrivateKey later uses it
        // as the key password without prompting again.
        KeyStore jksConvertedKeyStore = converter.convert(pkcs12KeyStore, pkcs12password);
        if (jksConvertedKeyStore != null) {
            return new DefaultMapEntry(jksConvertedKeyStore, pkcs12password);
        }

        // PEM is the last format tried and has its own password prompt. Its store is paired with a
        // null password, so the user is prompted once more when the key is read.
        char[] password = KeyStorePasswordDialog.showPasswordDialog(parent);
        if (password == null) return null;

        PEMKeyStoreReader pemReader = new PEMKeyStoreReader();
        KeyStore pemKeyStore = pemReader.buildKeyStore(selectedFile, new PEMFillPrivateKeyOrCertificatesWithPasswordStrategy(password));
        if (pemKeyStore != null) {
            return new DefaultMapEntry(pemKeyStore, null);
        }

        throw new VelnonexException("Error loading key store!");
    }

    /**
     * @return the aliases of private keys in the given KeyStore
     */
    public static List<String> getPrivateKeyAliases(KeyStore keyStore) throws VelnonexException {
        try {
            List<String> privateKeyAliases = new ArrayList<>();
            // A null store yields an empty list rather than an error.
            if (keyStore != null) {
                for (String alias : Collections.list(keyStore.aliases())) {
                    // For a PKCS12 store every alias is taken, whatever its entry type and whether
                    // StringUtil.isSet accepts it. For other store types only key entries whose
                    // name isSet accepts are kept; for example, a JKS holding one key entry and
                    // two trusted certificates gives a one-element list.
                    if ((StringUtil.isSet(alias) && keyStore.isKeyEntry(alias))
                            || "PKCS12".equals(keyStore.getType())) {
                        privateKeyAliases.add(alias);
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("alias " + alias + " is private key.");
                        }
                    } else {
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("alias " + alias + " is certificate. (not added to resultList)");
                        }
                    }
                }
            }
            return privateKeyAliases;
        } catch (KeyStoreException e) {
            throw new VelnonexException("Error parsing key store!", e);
        }
    }

    public static X509Certificate convertCertificateFromHolder(X509CertificateHolder certificateHolder) throws CertificateException {
        // setProvider selects the JCA provider registered under the name BC, so the Bouncy Castle
        // provider must be installed for the conversion to succeed.
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider("BC");
        return converter.getCertificate(certificateHolder);
    }

}
