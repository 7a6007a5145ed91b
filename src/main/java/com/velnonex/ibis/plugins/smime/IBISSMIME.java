/*
 * Transforms one MIME message per call into an S/MIME result, chosen by boolean configuration
 * flags. execute reads the configuration stream and an optional workflow property stream, then
 * resolves a certificate, private key and key pair, either from inline property data or from
 * password-manager aliases. It then runs the first matching operation in the order verify,
 * decrypt, encrypt, sign, and can strip a signature afterwards. Message output always goes to
 * outputMessages[0], and workflow properties describing algorithms and signed or encrypted status
 * are written as XML to propertyOutputMessages[1]. getActiveKeys uses the same flag order to
 * report which properties hold key material.
 */
package com.velnonex.ibis.plugins.smime;

import com.velnonex.ibis.common.smime.RecipientInformationStoreParser;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.mail.SMIMEUtils;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.CredentialType;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.mime.MIMEUtils;
import com.velnonex.ibis.utils.mime.SMIMEKeyHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transparent IBIS Plugin for S/MIME encryption and signature generation.
 *
 * PropertyFile (XML)
 *
 * Key | Description
 * smime.encrypt      | <boolean> set if content should be encrypted
 * smime.key.encryption.algo | RSAES-OAEP, RSAES-PKCS1-v1_5, ECDH
 * smime.rsaoaep.hash.algo   | hashing algorithm (only for RSAES-OAEP)
 * smime.ecdh.key.derivation | key derivation function for ECDH
 * smime.ecdh.key.wrapping   | key wrapping algorithm for ECDH
 *
 * smime.sign                   | <boolean> set if content should be signed
 * smime.sign.remove            | <boolean> set if content should be unsigned <e.g. for S/MIME sign and encrypt>
 * smime.copy.header            | <boolean> set if header (except encryption and signing data) should be copied from encrypted/unsigned source to target message
 * smime.verify                 | <boolean> set if content should be verified
 * smime.decrypt          | <boolean> set if content should be decrypted
 *
 *
 * InputStream[] 0: MessageContent
 * Property InputStream[] 0: Configuration and Certificates
 * Property InputStream[] 1: "WorkflowProperties" (OPTIONAL)
 *
 * OutputStream[] 0: Message Content
 * Property OutputStream[] 1: "WorkflowProperties"
 *
 */
@SuppressWarnings("rawtypes")
public class IBISSMIME implements I_IBISPluginInterface, I_IBIS_KeymanagerInterface {

    /** Default SLF4J Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger( IBISSMIME.class );

    /**
     * Input Properties
     */
    public static final String SMIME_OPTION_ENCRYPT = "smime.encrypt";
    public static final String SMIME_KEY_ENCRYPTION_ALGO = "smime.key.encryption.algo";
    public static final String SMIME_RSAOAEP_HASH_FUNCTION = "smime.rsaoaep.hash.algo";
    public static final String SMIME_OPTION_DECRYPT = "smime.decrypt";
    public static final String SMIME_OPTION_SIGN = "smime.sign";
    public static final String SMIME_SIGNATURE_ALGO = "smime.signature.algo";
    public static final String SMIME_OPTION_SIGN_REMOVE = "smime.sign.remove";
    public static final String SMIME_OPTION_VERIFY = "smime.verify";
    public static final String SMIME_OPTION_CERTIFICATE_DATA = "smime.certificate.data";
    public static final String SMIME_OPTION_KEYSTORE_DATA = "smime.keystore.data";
    public static final String SMIME_OPTION_KEYSTORE_ALIAS = "smime.keystore.alias";
    public static final String SMIME_OPTION_KEYSTORE_ALIAS_PWD = "smime.keystore.alias.password";
    public static final String SMIME_ECDH_KEY_DERIVATION_FUNCTION = "smime.ecdh.key.derivation";
    public static final String SMIME_OPTION_ECDH_KEY_WRAPPING = "smime.ecdh.key.wrapping";
    public static final String SMIME_OPTION_COPY_HEADERS = "smime.copy.header";

    /**
     * Module: Mail Connector
     */
    public static final String SMIME_ENCRYPTION_ALGO = "smime.encryption.algo";
    public static final String SMIME_HASHING_ALGO = "smime.hashing.algo";
    public static final String MAIL_CONNECTOR_PLUGIN_NAME = "Mail Connector";

    /**
     * Output Properties
     */
    public static final String MODULE_PLUGIN_NAME = "module_plugin_name";

    /**
     * Workflow Properties
     */
    public static final String SMIME_HASHING_ALGORITHM = "SMIMEHashingAlgorithm";
    public static final String HASHING_TYPE = "Hashing";
    public static final String SMIME_SIGNATURE_ALGORITHM = "SMIMESignatureAlgorithm";
    public static final String SIGNATURE_TYPE = "Signature";
    public static final String IS_SMIME_SIGNED = "SMIMEisSigned";

    public static final String IS_PUBLIC_KEY_ALIAS = "IsPublicKeyAlias";
    public static final String IS_PRIVATE_KEY_ALIAS = "IsPrivateKeyAlias";
    public static final String PUBLIC_KEY_ALIAS = "PublicKeyAlias";
    public static final String PRIVATE_KEY_ALIAS = "PrivateKeyAlias";


    /**
     * Holds no per-message state here; it is used only by the decrypt path to read the recipient
     * information of an enveloped part before it is decrypted.
     */
    private final RecipientInformationStoreParser recipientInformationStoreParser = new RecipientInformationStoreParser();

    /**
     * Validation runs before the try block, so its exceptions reach the caller as they are. Every
     * failure after that, including a VelnonexException from a helper, is logged at debug level
     * and rethrown as InternalPluginError tagged "S/MIME".
     */
    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages)
            throws VelnonexException {

        LOGGER.debug("IBISSMIME.execute");

        validateInputsAndPropertyMessages( inputMessages, propertyMessages, outputMessages );

        try {
            /* Configuration */
            IBISPropertyHandler propertyHandler = new IBISPropertyHandler( propertyMessages[0] );

            /* Workflow Properties */
            IBISPropertyHandler myWFSP = null;
            // Workflow properties are optional. Without a second property stream myWFSP stays
            // null, and no branch reads or writes workflow properties.
            if ( propertyMessages.length >= 2 ) {
                myWFSP = new IBISPropertyHandler( propertyMessages[1] );
            }

            /* Operation Properties */
            boolean isPublicKeyAliasEnabled = propertyHandler.getBoolProperty(IS_PUBLIC_KEY_ALIAS, false);
            boolean isPrivateKeyAliasEnabled = propertyHandler.getBoolProperty(IS_PRIVATE_KEY_ALIAS, false);
            // Credentials are resolved before the operation is known, so any field of keyData may
            // be null. For example, with no keystore data and no private-key alias, privateKey()
            // and keyPair() are null, and only the certificate can be set.
            SMIMECredential keyData = resolveSMIMECredentialData(propertyHandler, isPublicKeyAliasEnabled, isPrivateKeyAliasEnabled);
            // The whole input stream is parsed as one body part, so the message's top-level
            // headers become the headers of mbp, which copyHeader and the sign path later reuse.
            MimeBodyPart mbp = new MimeBodyPart( inputMessages[0] );
            boolean keepHeader = propertyHandler.getBoolProperty(SMIME_OPTION_COPY_HEADERS, false);

            // The branches are exclusive and checked in this order. With both smime.verify and
            // smime.encrypt set to true, only verification runs.
            if ( propertyHandler.getBoolProperty(SMIME_OPTION_VERIFY) ) {
                verifySmimeMessageWithMimeBodyPart(outputMessages, propertyOutputMessages, propertyHandler, myWFSP, keyData.x509Certificate(), mbp);
            } else if ( propertyHandler.getBoolProperty(SMIME_OPTION_DECRYPT) ) {
                decryptSmimeMessageWithMimeBodyPart(
                        outputMessages,
                        propertyOutputMessages,
                        myWFSP,
                        keyData.privateKey(),
                        mbp);
            } else if ( propertyHandler.getBoolProperty(SMIME_OPTION_ENCRYPT) ) {
                encryptSmimeMessageWithMimeBodyPart(outputMessages, propertyHandler, keyData.keyPair(), keyData.x509Certificate(), mbp);
            } else if ( propertyHandler.getBoolProperty(SMIME_OPTION_SIGN) ) {
                signSmimeMessageWithMimeBodyPart(outputMessages, propertyHandler, keyData.x509Certificate(), keyData.privateKey(), mbp);
            }
            // Signature removal is checked on its own after the chosen branch and works on the
            // original input mbp, not on that branch's output. It runs only when
            // MIMEUtils.isSigned accepts the input. The verify path leaves its own output write to
            // this step when smime.sign.remove is set.
            if ( propertyHandler.getBoolProperty(SMIME_OPTION_SIGN_REMOVE) ) {
                if ( MIMEUtils.isSigned(mbp) ) {
                    removeSignFromSmimeMessageWithOptionToKeepHeader(outputMessages, propertyOutputMessages, myWFSP, mbp, keepHeader);
                }
            }
        } catch(Exception e) {
            LOGGER.debug("Exception: ", e);
            throw new VelnonexException("InternalPluginError", e, "S/MIME");
        }
    }

    /**
     * The certificate always comes from getX509CertificateFromModulesProps first. Inline keystore
     * data supplies the private key and key pair unless private-key alias mode is on. In alias
     * mode all three values come from the stored keypair, and the certificate is replaced by the
     * keystore's certificate for that alias.
     */
    private SMIMECredential resolveSMIMECredentialData(IBISPropertyHandler propertyHandler,
                                                       boolean isPublicKeyAliasEnabled,
                                                       boolean isPrivateKeyAliasEnabled) throws VelnonexException, KeyStoreException {
        X509Certificate myCert;
        PrivateKey myPK = null;
        KeyPair senderKeyPair = null;
        myCert = getX509CertificateFromModulesProps(propertyHandler, isPublicKeyAliasEnabled);

        // Inline keystore data is ignored whenever the private-key alias flag is true, even if
        // both are configured.
        if (null != propertyHandler.getProperty(SMIME_OPTION_KEYSTORE_DATA) && !isPrivateKeyAliasEnabled) {
            KeyStore myKeyStore = SMIMEUtils.getMyKeyStore(propertyHandler);
            myPK = SMIMEUtils.getPrivateKey(propertyHandler, myKeyStore);
            senderKeyPair = SMIMEUtils.getSenderKeyPair(propertyHandler);
        } else if (isPrivateKeyAliasEnabled) {
            String privateKeyAlias = propertyHandler.getProperty(PRIVATE_KEY_ALIAS);
            PasswordManagerData privateKeyData = getPasswordManagerData(privateKeyAlias, CredentialType.KEYPAIR_CARD);
            // The password manager stores the keypair as encoded text. It is decoded from its
            // ASCII bytes, and a null decode result is rejected before any keystore is built.
            byte[] decodedKeyPairData = Encoder.decode(
                    privateKeyData.getKeypair().getBytes(StandardCharsets.US_ASCII));

            if (null == decodedKeyPairData) {
                throw new VelnonexException("SMIME KeyPair data for is null");
            }

            String aliasName = privateKeyData.getKeypairAliasName();
            String aliasPassword = privateKeyData.getKeypairAliasPassword();
            // The alias name and password open the entry inside the decoded keystore. Both are
            // required, because the private key and the key pair lookups below each need them.
            if (aliasName == null || aliasPassword == null) {
                throw new VelnonexException("Alias name or password is not exists for private key alias: " + privateKeyAlias);
            }

            KeyStore myKeyStore = SMIMEUtils.getMyKeyStore(decodedKeyPairData);
            myPK = SMIMEUtils.getPrivateKey(myKeyStore, aliasName, aliasPassword);
            senderKeyPair = SMIMEUtils.getSenderKeyPair(decodedKeyPairData, aliasName, aliasPassword);

            // override cert data, to use the certificate from key store
            myCert = (X509Certificate) myKeyStore.getCertificate(aliasName);
        }
        return new SMIMECredential(senderKeyPair, myCert, myPK);
    }

    /**
     * Returns null only when alias mode is off and smime.certificate.data is absent. In alias mode
     * a missing credential raises an exception through getPasswordManagerData instead.
     */
    private X509Certificate getX509CertificateFromModulesProps(IBISPropertyHandler propertyHandler,
                                                               boolean isPublicKeyAliasEnabled) throws VelnonexException {

        if (isPublicKeyAliasEnabled) {
            return getCertificateFromAlias(
                    propertyHandler.getProperty(PUBLIC_KEY_ALIAS));
        } else {
            String certData = propertyHandler.getProperty(SMIME_OPTION_CERTIFICATE_DATA);
            if (certData != null) {
                return getCertificateFromData(certData.getBytes(StandardCharsets.US_ASCII));
            }
        }
        return null;
    }

    private X509Certificate getCertificateFromAlias(String alias) throws VelnonexException {
        PasswordManagerData certData = getPasswordManagerData(alias, CredentialType.CERTIFICATE_CARD);
        return getCertificateFromData(certData.getCertificate().getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Decodes the ASCII text with Encoder and parses the first X.509 certificate from the
     * resulting bytes. A null decode result and a CertificateException both become a
     * VelnonexException.
     */
    private X509Certificate getCertificateFromData(byte[] certificateData) throws VelnonexException {
        byte[] decodedCertificateData = Encoder.decode(certificateData);
        if (decodedCertificateData == null) {
            throw new VelnonexException("Certificate data is null");
        }

        ByteArrayInputStream baIS =  new ByteArrayInputStream(decodedCertificateData);
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certificateFactory.generateCertificate(baIS);
        } catch (CertificateException e) {
            throw new VelnonexException("Failed to get X509Certificate", e);
        }
    }

    /**
     * Looks the alias up through the server's configuration data facade, filtered by credential
     * type. An empty result is turned into an exception that names the alias.
     */
    private PasswordManagerData getPasswordManagerData(String alias, CredentialType aliasType) throws VelnonexException {
        return ServerComponentRegistry.getInstance().getDataFacade()
                .getConfigurationDataFacade().getPasswordDataFromAlias(alias, aliasType)
                .orElseThrow(
                        () -> new VelnonexException("Credential data not found for alias: " + alias));
    }

    /**
     * Only slot 0 of the input and output arrays is checked. An empty propertyMessages array
     * passes here and fails later inside execute's try block, so it surfaces as
     * InternalPluginError.
     */
    private static void validateInputsAndPropertyMessages(InputStream[] inputMessages, InputStream[] propertyMessages,
                                                          OutputStream[] outputMessages) throws VelnonexException {
        if ( propertyMessages == null ) {
            throw new VelnonexException("MissingPropertyMessage");
        } else if ( inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null ) {
            throw new VelnonexException("MissingInputMessage");
        } else if ( outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null ) {
            throw new VelnonexException("MissingOutputMessage");
        }
    }

    /**
     * Handles both signed forms. For multipart/signed content, the first body part is the signed
     * content. Otherwise the part is treated as opaque CMS signed data, and its encapsulated
     * content is streamed out. Workflow properties are written before the message output in both
     * cases.
     */
    private void removeSignFromSmimeMessageWithOptionToKeepHeader(OutputStream[] outputMessages, OutputStream[] propertyOutputMessages,
                                                                  IBISPropertyHandler myWFSP, MimeBodyPart mbp, boolean keepHeader)
            throws IOException, MessagingException, CMSException, SMIMEException, OperatorCreationException {
        Object obj = mbp.getContent();
        if(obj instanceof MimeMultipart) {
            if ( null != myWFSP ) {
                setWorkflowProperties(myWFSP, new SMIMESigned((MimeMultipart) obj), propertyOutputMessages);
            }
            // The content is fetched again and cast. Part 0 of a multipart/signed holds the signed
            // content, so the signature part is dropped from the output.
            BodyPart bp = ((MimeMultipart) mbp.getContent()).getBodyPart(0);
            if ( keepHeader ) {
                copyHeader(mbp, bp);
            }
            bp.writeTo(outputMessages[0]);
        } else {
            LOGGER.debug("Message is p7m");
            if ( null != myWFSP ) {
                setWorkflowProperties(myWFSP, new SMIMESigned(mbp), propertyOutputMessages);
            }
            // Requires the "BC" security provider to be registered. Otherwise build fails and
            // execute wraps the error.
            final DigestCalculatorProvider provider = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();

            CMSSignedDataParser p = new CMSSignedDataParser(provider, mbp.getInputStream());
            if ( keepHeader ) {
                // With keepHeader set, the extracted content is parsed as a body part so the outer
                // headers can be merged into it. Without keepHeader, the raw content bytes are
                // copied unchanged.
                MimeBodyPart newMimeBodyPart = new MimeBodyPart(p.getSignedContent().getContentStream());
                copyHeader(mbp, newMimeBodyPart);
                newMimeBodyPart.writeTo(outputMessages[0]);
            } else {
                IBISPluginStreamUtils.readStream(p.getSignedContent().getContentStream(), outputMessages[0]);
            }
            // The parser is closed only after its signed-content stream has been fully consumed by
            // one of the two write paths above.
            p.close();
        }
    }

    /**
     * Sets the hashing algorithm, the signature algorithm and the signed flag, then writes the
     * whole property set at once. The caller must therefore supply at least two property output
     * streams.
     */
    private void setWorkflowProperties(
            IBISPropertyHandler myWFSP,
            SMIMESigned mimeMultipart,
            OutputStream[] propertyOutputMessages) throws IOException {
        myWFSP.setProperty(SMIME_HASHING_ALGORITHM, MIMEUtils.getDigestAlg(mimeMultipart, HASHING_TYPE));
        myWFSP.setProperty(SMIME_SIGNATURE_ALGORITHM, MIMEUtils.getDigestAlg(mimeMultipart, SIGNATURE_TYPE));
        myWFSP.setProperty(IS_SMIME_SIGNED, true);
        myWFSP.writeAsXml(propertyOutputMessages[1]);
    }

    /**
     * Maps configuration names to digest and signature identifiers for signPart. It then rebuilds
     * the output as a new message carrying the input's headers and the signed multipart as its
     * body.
     */
    private static void signSmimeMessageWithMimeBodyPart(OutputStream[] outputMessages, IBISPropertyHandler propertyHandler,
                                                         X509Certificate myCert, PrivateKey myPK, MimeBodyPart mbp)
            throws SMIMEException, CertificateEncodingException, OperatorCreationException, MessagingException, IOException {
        LOGGER.debug("Sign");

        String sigAlg = null;
        // SHA-256 is the default. A missing or unrecognised smime.hashing.algo value leaves it
        // unchanged, for example "SHA-1" still signs with SHA-256.
        com.velnonex.ibis.utils.mime.IBISSMIME.Digest micAlg = com.velnonex.ibis.utils.mime.IBISSMIME.Digest.SHA256;

        if ( propertyHandler.isProperty(SMIME_HASHING_ALGO, "SHA-512") ) {
            micAlg = com.velnonex.ibis.utils.mime.IBISSMIME.Digest.SHA512;
        } else if ( propertyHandler.isProperty(SMIME_HASHING_ALGO, "SHA-224")) {
            micAlg = com.velnonex.ibis.utils.mime.IBISSMIME.Digest.SHA224;
        } else if ( propertyHandler.isProperty(SMIME_HASHING_ALGO, "SHA-384")) {
            micAlg = com.velnonex.ibis.utils.mime.IBISSMIME.Digest.SHA384;
        }

        // sigAlg stays null when smime.signature.algo is absent or is not one of the four names
        // listed.
        if (propertyHandler.isProperty(SMIME_SIGNATURE_ALGO, "RSASSA-PSS")) {
            sigAlg = "RSAandMGF1";
        } else if (propertyHandler.isProperty(SMIME_SIGNATURE_ALGO, "RSASSA-PKCS1-v1_5")) {
            sigAlg = "RSA";
        } else if (propertyHandler.isProperty(SMIME_SIGNATURE_ALGO, "ED25519")) {
            sigAlg = "ED25519";
            // For ED25519 the digest selection is discarded and null is passed to signPart
            // instead, whatever smime.hashing.algo says.
            micAlg = null;
        } else if (propertyHandler.isProperty(SMIME_SIGNATURE_ALGO, "ECDSA")) {
            sigAlg = "ECDSA";
        }

        MimeMultipart mmp = com.velnonex.ibis.utils.mime.IBISSMIME.signPart(mbp, myPK, myCert, micAlg, sigAlg);
        // The message has no session. setHeader replaces earlier values, so a header name that
        // occurs twice in the input, such as two Received lines, keeps only its last value.
        MimeMessage myMessage = new MimeMessage((Session) null);
        Enumeration<Header> en = mbp.getAllHeaders();
        while (en.hasMoreElements()) {
            Header header = en.nextElement();
            myMessage.setHeader(header.getName(), header.getValue());
        }
        myMessage.setContent(mmp);
        // Message-ID and MIME-Version are excluded from the output by the ignore list passed to
        // writeTo.
        myMessage.writeTo(outputMessages[0], new String[]{"Message-ID", "MIME-Version"});
    }

    private void encryptSmimeMessageWithMimeBodyPart(OutputStream[] outputMessages, IBISPropertyHandler propertyHandler,
                                                     KeyPair senderKeyPair, X509Certificate myCert, MimeBodyPart mbp)
            throws VelnonexException, CertificateEncodingException, CMSException, SMIMEException, MessagingException,
            IOException {
        LOGGER.debug("Encrypt");
        // The configured name must be one of MIMEUtils.ENCRYPTION_ALGORITHMS. Its index selects
        // the entry at the same position in ENCRYPTION_ALGORITHMS_BC_MAP, and an unset value falls
        // back to entry 0.
        String encryptionAlgo = propertyHandler.getProperty(SMIME_ENCRYPTION_ALGO, MIMEUtils.ENCRYPTION_ALGORITHMS[0]);
        int encryptionAlgoIndex = Arrays.asList(MIMEUtils.ENCRYPTION_ALGORITHMS).indexOf(encryptionAlgo);
        String keyEncryptionAlgo = null;
        // Only the three listed names are passed on to SMIMEKeyHandler. Any other value, or no
        // value, gives a null key encryption algorithm.
        if (propertyHandler.isProperty(SMIME_KEY_ENCRYPTION_ALGO, "RSAES-OAEP") ||
                propertyHandler.isProperty(SMIME_KEY_ENCRYPTION_ALGO, "RSAES-PKCS1-v1_5") ||
                propertyHandler.isProperty(SMIME_KEY_ENCRYPTION_ALGO, "ECDH")) {
            keyEncryptionAlgo = propertyHandler.getProperty(SMIME_KEY_ENCRYPTION_ALGO);
        }
        String hashingAlgo = null;
        // The OAEP hash setting is read only for RSAES-OAEP and stays null for the other key
        // encryption schemes.
        if (propertyHandler.isProperty(SMIME_KEY_ENCRYPTION_ALGO, "RSAES-OAEP")) {
            hashingAlgo = propertyHandler.getProperty(SMIME_RSAOAEP_HASH_FUNCTION);
        }
        // The ECDH settings are always read, with defaults taken from fixed positions in the
        // MIMEUtils arrays, even when ECDH is not selected.
        String keyDerivationFun = propertyHandler.getProperty(SMIME_ECDH_KEY_DERIVATION_FUNCTION, MIMEUtils.KEY_DERIVATION_FUNCTION[2]);
        String keyWrappingAlg = propertyHandler.getProperty(SMIME_OPTION_ECDH_KEY_WRAPPING, MIMEUtils.KEY_WRAPPING_ALGORITHMS[0]);
        // A recipient certificate is mandatory here, and a null one fails at once with a
        // NullPointerException that execute wraps. The sender key pair may be null when no
        // keystore is configured.
        SMIMEKeyHandler smimeKeyHandler = new SMIMEKeyHandler(senderKeyPair, Objects.requireNonNull(myCert),
                MIMEUtils.ENCRYPTION_ALGORITHMS_BC_MAP[encryptionAlgoIndex], keyEncryptionAlgo, hashingAlgo,
                keyDerivationFun, keyWrappingAlg);
        MimeBodyPart cmbp = com.velnonex.ibis.utils.mime.IBISSMIME.envelopPart(mbp, smimeKeyHandler);
        // Carries the plaintext message's non-content headers, such as Subject, over to the
        // encrypted part. Headers that envelopPart already set are not overwritten.
        copyHeader(mbp, cmbp);
        cmbp.writeTo(outputMessages[0]);
    }

    /**
     * Input that MIMEUtils.isEnveloped does not accept is passed through unchanged and flagged as
     * not encrypted. In both cases the workflow properties are written only after the message
     * output.
     */
    private void decryptSmimeMessageWithMimeBodyPart(OutputStream[] outputMessages, OutputStream[] propertyOutputMessages,
                                                     IBISPropertyHandler myWFSP, PrivateKey myPK, MimeBodyPart mbp)
            throws MessagingException, CMSException, VelnonexException, IOException {
        LOGGER.debug("Decrypt");

        if (MIMEUtils.isEnveloped(mbp)) {
            if ( null != myWFSP ) {
                // Algorithm metadata is read from the still-encrypted part, before exposePart
                // replaces it with the decrypted content.
                RecipientInformationStore recipientInformationStore = recipientInformationStoreParser.parseFromMimeBodyPart(mbp);
                myWFSP.setProperty("SMIMEEncryptionAlgorithm", MIMEUtils.getContentEncryptionAlg(mbp));
                myWFSP.setProperty("SMIMEKeyEncryptionAlgorithm", MIMEUtils.getKeyEncryptionAlgo(recipientInformationStore));
                myWFSP.setProperty("SMIMEisEncrypted", true);
            }
            // Decrypts with the resolved private key, which is null unless keystore data or a
            // private-key alias was configured.
            MimeBodyPart embp = com.velnonex.ibis.utils.mime.IBISSMIME.exposePart(mbp, myPK);
            copyHeader(mbp, embp);
            embp.writeTo(outputMessages[0]);
        } else {
            if ( null != myWFSP ) {
                myWFSP.setProperty("SMIMEisEncrypted", false);
            }
            mbp.writeTo(outputMessages[0]);
        }
        if ( null != myWFSP ) {
            myWFSP.writeAsXml( propertyOutputMessages[1] );
        }
    }

    /**
     * Unsigned input always ends in the SMIMEErrorSigned exception. The false flag set just before
     * it is not written by this method.
     */
    private static void verifySmimeMessageWithMimeBodyPart(OutputStream[] outputMessages, OutputStream[] propertyOutputMessages,
                                                           IBISPropertyHandler propertyHandler, IBISPropertyHandler myWFSP,
                                                           X509Certificate myCert, MimeBodyPart mbp)
            throws IOException, MessagingException, CMSException, OperatorCreationException, SMIMEException,
            VelnonexException {
        LOGGER.debug("Verify");

        if (MIMEUtils.isSigned(mbp) ) {
            verifySignedSmimeMessage(outputMessages, propertyHandler, myWFSP, myCert, mbp);
            // When signature removal follows, this write is skipped. The removal step writes the
            // properties through setWorkflowProperties instead, because the input is known to be
            // signed here, so the XML is written exactly once.
            if ( null != myWFSP && !propertyHandler.getBoolProperty(SMIME_OPTION_SIGN_REMOVE) ) {
                myWFSP.writeAsXml(propertyOutputMessages[1]);
            }
        } else {
            if ( null != myWFSP ) {
                myWFSP.setProperty("SMIMEisSigned", false);
            }
            throw new VelnonexException("SMIMEErrorSigned");
        }
    }

    /**
     * Chooses the verification form by content type: multipart/signed, or opaque signed data for
     * any other content. It records the digest and signature algorithms, then fails or writes the
     * original signed message.
     */
    private static void verifySignedSmimeMessage(OutputStream[] outputMessages, IBISPropertyHandler propertyHandler,
                                                 IBISPropertyHandler myWFSP, X509Certificate myCert, MimeBodyPart mbp)
            throws IOException, MessagingException, CMSException, OperatorCreationException, SMIMEException,
            VelnonexException {
        boolean res;
        Object obj = mbp.getContent();
        if(obj instanceof MimeMultipart) {
            // Verifies against the configured certificate, which may be null when no certificate
            // property or public-key alias is set.
            res = com.velnonex.ibis.utils.mime.IBISSMIME.verifySignature((MimeMultipart) obj, myCert);
            // The workflow properties are filled before the verification result is checked, but
            // they are written only if no exception occurred.
            if ( null != myWFSP ) {
                myWFSP.setProperty(SMIME_HASHING_ALGORITHM, MIMEUtils.getDigestAlg(new SMIMESigned((MimeMultipart) obj), HASHING_TYPE));
                myWFSP.setProperty(SMIME_SIGNATURE_ALGORITHM, MIMEUtils.getDigestAlg(new SMIMESigned((MimeMultipart) obj), SIGNATURE_TYPE));
                myWFSP.setProperty(IS_SMIME_SIGNED, true);
            }
        } else {

            res = com.velnonex.ibis.utils.mime.IBISSMIME.verifySignature(mbp, myCert);
            if ( null != myWFSP ) {
                myWFSP.setProperty(SMIME_HASHING_ALGORITHM, MIMEUtils.getDigestAlg(new SMIMESigned(mbp), HASHING_TYPE));
                myWFSP.setProperty(SMIME_SIGNATURE_ALGORITHM, MIMEUtils.getDigestAlg(new SMIMESigned(mbp), SIGNATURE_TYPE));
                myWFSP.setProperty(IS_SMIME_SIGNED, true);
            }
        }
        // A failed check throws SMIMEErrorSignedVerificationFailed. On success the signed input is
        // written unchanged, unless signature removal will produce the output afterwards.
        if(!res) {
            throw new VelnonexException("SMIMEErrorSignedVerificationFailed");
        } else if (!propertyHandler.getBoolProperty(SMIME_OPTION_SIGN_REMOVE)) {
            mbp.writeTo(outputMessages[0]);
        }
    }

    /**
     * Copies each source header except Content-Type, Content-Disposition and
     * Content-Transfer-Encoding, matched case-insensitively, and only when the target lacks that
     * name. For example, source headers Subject: A and Content-Type: multipart/signed, with a
     * target that has Content-Type: text/plain, leave the target with Subject: A and text/plain.
     */
    private void copyHeader(MimeBodyPart sourceBodyPart, BodyPart targetBodyPart) throws MessagingException {
        Enumeration<Header> en = sourceBodyPart.getAllHeaders();
        while (en.hasMoreElements()) {
            Header header = en.nextElement();
            if( !"content-type".equalsIgnoreCase(header.getName()) &&
                    !"content-disposition".equalsIgnoreCase(header.getName()) &&
                    !"content-transfer-encoding".equalsIgnoreCase(header.getName()) &&
                    targetBodyPart.getHeader(header.getName()) == null) {
                targetBodyPart.setHeader(header.getName(), header.getValue());
            }
        }
    }

    /**
     * Reports which configuration properties hold key data, using the same precedence as execute:
     * verify, then encrypt, then decrypt or sign. Encrypt lists both the certificate and the
     * keystore. Keystore entries are paired with the alias-password property name.
     */
    @SuppressWarnings({"rawtypes"})
    @Override
    public List<I_IBIS_KeymanagerInterface.Key> getActiveKeys(
            IBISPluginPropertyHandler modulePropertyHandler) {
        List<I_IBIS_KeymanagerInterface.Key> myKeys = new ArrayList<>();
        if (modulePropertyHandler != null) {
            if (modulePropertyHandler.getBoolProperty(SMIME_OPTION_VERIFY)) {
                myKeys.add(new I_IBIS_KeymanagerInterface.Key(SMIME_OPTION_CERTIFICATE_DATA, null , null));
            } else if (modulePropertyHandler.getBoolProperty(SMIME_OPTION_ENCRYPT)) {
                myKeys.add(new I_IBIS_KeymanagerInterface.Key(SMIME_OPTION_CERTIFICATE_DATA, null , null));
                myKeys.add(new I_IBIS_KeymanagerInterface.Key(SMIME_OPTION_KEYSTORE_DATA, SMIME_OPTION_KEYSTORE_ALIAS_PWD , null));
            } else if (modulePropertyHandler.getBoolProperty(SMIME_OPTION_DECRYPT) || modulePropertyHandler.getBoolProperty(SMIME_OPTION_SIGN)) {
                myKeys.add(new I_IBIS_KeymanagerInterface.Key(SMIME_OPTION_KEYSTORE_DATA, SMIME_OPTION_KEYSTORE_ALIAS_PWD , null));
            }
        }
        // An empty list is returned for a null handler or when none of the four flags is true.
        // Signature removal alone therefore reports no keys.
        return myKeys;
    }

}
