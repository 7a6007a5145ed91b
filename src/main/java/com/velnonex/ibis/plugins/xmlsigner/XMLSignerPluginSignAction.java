/*
 * Signs a parsed XML document in place with an enveloped XML digital signature and then serializes
 * the signed document to an output stream. The perform method loads the private key and either an
 * X509 certificate or a public key from encoded strings held in the plugin model, builds KeyInfo
 * and SignedInfo, and appends a Signature element under the root element. The helper methods each
 * read the shared model, so perform must run before writeResult for the output to contain the
 * signature.
 */
package com.velnonex.ibis.plugins.xmlsigner;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.pkcs.PKCSException;
import org.w3c.dom.Document;

/**
 * This class represents a sign action for the XMLSigner plugin.
 */
public class XMLSignerPluginSignAction implements XMLSignerPluginAction {

    /**
     * Configuration source for every helper: encoded keys, key type, encryption key, signature and
     * digest method URIs, and whether an X509 certificate or a bare public key goes into KeyInfo.
     */
    private final XMLSignerPluginModel signerPluginModel;

    public XMLSignerPluginSignAction(XMLSignerPluginModel signerPluginModel) {
        this.signerPluginModel = signerPluginModel;
    }

    /**
     * This method used to sign the input XML document with an enveloped signature
     */
    @Override
    public void perform(InputStream inputMessage, Document readInputXML)
            throws XMLSignerPluginException {
        try {
            PublicKey publicKey = null;
            X509Certificate x509Certificate = null;
            PrivateKey privateKey = getPrivateKey();
            // Passing the root element as parent makes the Signature element get appended as the
            // root's last child when sign runs, which is what makes the signature enveloped.
            DOMSignContext domSignContext = new DOMSignContext(privateKey, readInputXML.getDocumentElement());
            if (signerPluginModel.isX509CertificateKey()) {
                // Adding X509 Certificate Key Object
                x509Certificate = getX509CertificateKey();
            } else {
                // Adding Public Key
                publicKey = getPublicKey();
            }
            XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
            KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
            KeyInfo keyInfo;
            // When the model selects X509 the certificate is already non-null here, because
            // getX509CertificateKey either returns an element or throws, so the else branch is
            // reached only in public key mode.
            if (x509Certificate != null && signerPluginModel.isX509CertificateKey()) {
                keyInfo = getX509CertificateKeyInfo(keyInfoFactory, x509Certificate);
            } else {
                keyInfo = getPublicKeyInfo(keyInfoFactory, publicKey);
            }
            XMLSignature signature = signatureFactory.
                    newXMLSignature(getSignedInfo(signatureFactory), keyInfo);
            // Signing mutates readInputXML itself; the caller's Document is what writeResult later
            // serializes.
            signature.sign(domSignContext);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | XMLSignatureException signingException) {
            // These clauses run in order, so the subclasses of GeneralSecurityException listed
            // here and in the next clause are mapped before the broader clause below catches the
            // rest, such as KeyException from getPublicKeyInfo or
            // InvalidAlgorithmParameterException from building SignedInfo.
            throw new XMLSignerPluginException("Error.XMLSignInvalidSigningAlgorithm", signingException);
        } catch (CertificateException certificateException) {
            throw new XMLSignerPluginException("Error.XMLSignFailedToReadXMLInput", certificateException);
        } catch (GeneralSecurityException securityException) {
            throw new XMLSignerPluginException("Error.XMLSignNotX509CertificateChain", securityException);
        } catch (Exception ex) {
            // Covers IOException, PKCSException and VelnonexException from key loading, and runtime
            // failures such as an empty certificate list.
            throw new XMLSignerPluginException("Error.InternalPluginError", ex);
        }
    }

    @Override
    public void writeResult(OutputStream outputMessage, Document document) throws XMLSignerPluginException {
        // The try-with-resources closes the caller's stream once the transform finishes or fails,
        // so it cannot be written to again afterwards.
        try (OutputStream os = outputMessage){
            Transformer transformer = XMLProcessorUtil.getTransformer();
            transformer.transform(new DOMSource(document), new StreamResult(os));

        } catch (IOException | TransformerException e) {
            throw new XMLSignerPluginException("Error.WritingFailed", e);
        }
    }

    /**
     * This method used to get the signed information of the XML document
     */
    private SignedInfo getSignedInfo(XMLSignatureFactory signatureFactory)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        // Inclusive canonicalization with comments means XML comments inside SignedInfo are
        // covered by the signature value; the signature method URI comes directly from the model
        // and an unknown URI surfaces as NoSuchAlgorithmException.
        return signatureFactory.newSignedInfo(
                signatureFactory.newCanonicalizationMethod(
                        CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
                        (C14NMethodParameterSpec) null),
                signatureFactory.newSignatureMethod(signerPluginModel.getXmlSignatureMethod(), null),
                List.of(getReferenceInfo(signatureFactory)));
    }

    /**
     * This method used to get reference information of the XML document based on the digest algorithm
     */
    private Reference getReferenceInfo(XMLSignatureFactory signatureFactory)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        // The empty URI references the whole containing document, and the enveloped transform
        // removes the Signature element itself before digesting, so the digest stays stable after
        // the signature is inserted; type and id are left unset.
        return signatureFactory.newReference("",
                signatureFactory.newDigestMethod(signerPluginModel.getXmlSignatureAlgoMethod(), null),
                List.of(signatureFactory.newTransform(Transform.ENVELOPED,
                        (TransformParameterSpec) null)),
                null, null);
    }

    /**
     * This method used to obtain the private signing key from the plugin model
     */
    private PrivateKey getPrivateKey() throws IOException, PKCSException, InvalidKeySpecException, NoSuchAlgorithmException, VelnonexException {
        XMLSignerPrivateKeyHandler privateKeyHandler = new XMLSignerPrivateKeyHandler();
        // The stored key string is taken as US-ASCII bytes and decoded by Encoder before PEM
        // parsing.
        byte[] privateKeyBytes = Encoder.decode(signerPluginModel.getXmlPrivateKeyEncode().getBytes(StandardCharsets.US_ASCII));
        // The model's encryption key is converted to a String whatever its type and used as the
        // passphrase for the encrypted key, together with the configured key type.
        String keyPass = String.valueOf(signerPluginModel.getEncryptionKey());
        byte[] privateKeyData = privateKeyHandler.parsePrivateKeyPEMFile(privateKeyBytes, keyPass,
                signerPluginModel.getXmlSignKeyType());
        // The key factory algorithm is derived from the configured signature algorithm, so the key
        // type must match the signature method chosen in getSignedInfo.
        return privateKeyHandler.getPrivateKey(signerPluginModel.getXmlSignatureAlgo().getSignatureAlgo(), privateKeyData);
    }

    /**
     * This method used to build the key info holding the public key
     */
    private KeyInfo getPublicKeyInfo(KeyInfoFactory keyInfoFactory, PublicKey publicKey)
            throws KeyException {
        // KeyValue embeds the raw public key; the verifier gets no certificate in this mode.
        KeyValue keyValue = keyInfoFactory.newKeyValue(publicKey);
        List<KeyValue> keyValues = new ArrayList<>();
        keyValues.add(keyValue);
        return keyInfoFactory.newKeyInfo(keyValues);
    }

    /**
     * This method used to build the key info holding the X509 certificate
     */
    private KeyInfo getX509CertificateKeyInfo(KeyInfoFactory keyInfoFactory, X509Certificate x509Certificate) {
        List<X509Data> x509DataItemsList = new ArrayList<>();
        List<X509Certificate> x509List = new ArrayList<>();
        x509List.add(x509Certificate);
        X509Data x509Data = keyInfoFactory.newX509Data(x509List);
        x509DataItemsList.add(x509Data);
        // Only one certificate is placed in X509Data, even when the decoded input held a chain.
        return keyInfoFactory.newKeyInfo(x509DataItemsList);
    }

    /**
     * This method used to obtain the public verification key from the plugin model
     */
    private PublicKey getPublicKey() throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
        XMLSignerPublicKeyHandler publicKeyHandler = new XMLSignerPublicKeyHandler();
        // Same decoding as the private key, but the PEM data is unencrypted and needs no
        // passphrase.
        byte[] publicKeyBytes = Encoder.decode(signerPluginModel.getXmlPublicKeyEncode().getBytes(StandardCharsets.US_ASCII));
        byte[] publicKeyData = publicKeyHandler.parsePublicPEMFile(publicKeyBytes);
        return publicKeyHandler.getPublicKey(signerPluginModel.getXmlSignatureAlgo().getSignatureAlgo(), publicKeyData);
    }

    /**
     * This method used to obtain the X509 certificate from the plugin model, validating the
     * certificate path unless the insecure trust manager fallback is enabled
     */
    private X509Certificate getX509CertificateKey() throws GeneralSecurityException {
        XMLSignerX509CertificateKeyHandler x509CertificateKeyHandler = new XMLSignerX509CertificateKeyHandler();
        byte[] x509CertKeyBytes = Encoder.decode(signerPluginModel.getXmlX509KeyEncode().getBytes(StandardCharsets.US_ASCII));
        List<X509Certificate> x509CertificateList = x509CertificateKeyHandler.getX509CertKey(x509CertKeyBytes);
        // Path validation runs over the whole decoded list and is skipped entirely when the global
        // SSLConfigUtil fallback flag is on, in which case any parsed certificate is accepted.
        if (!SSLConfigUtil.isFallbackToInsecureTM()) {
            x509CertificateKeyHandler.validatePath(x509CertificateList);
        }
        // The first entry is taken as the signing certificate; an empty list throws
        // IndexOutOfBoundsException here, which perform reports as an internal plugin error.
        return x509CertificateList.get(0);
    }
}
