/*
 * Checks an XML digital signature in a parsed document against a key configured in
 * XMLSignerPluginModel, and can write the document back out. perform finds the first ds:Signature
 * element and builds a DOMValidateContext in one of two ways: from the public key of a configured
 * X.509 certificate, or from a configured PEM public key wrapped in KeyValueKeySelector. It then
 * unmarshals and validates the signature and also requires one reference to cover the whole
 * document. Every failure leaves perform as XMLSignerPluginException, with a message key chosen by
 * the exception type. writeResult serializes the document on its own and does not use any state
 * from perform.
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
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This Class verifies the signature
 */
public class XMLSignerPluginSignVerifierAction implements XMLSignerPluginAction {

    /**
     * Read-only configuration source. Its key type flag picks the verification branch, and its
     * encoded key text is decoded again on each perform call.
     */
    private final XMLSignerPluginModel signerPluginModel;

    /**
     * Creates Object of class XMLSignerPluginSignVerifierAction.
     * @param signerPluginModel
     * 
     */
    public XMLSignerPluginSignVerifierAction(XMLSignerPluginModel signerPluginModel) {
        this.signerPluginModel = signerPluginModel;
    }

    /**
     * Executes this action during the preperation of the module.
     *
     * @param inputMessage {@link InputStream} from which the message can be
     * read
     * @param inputXML the {@link Document} of which can be read
     * @throws XMLSignerPluginException an exception that can be thrown during
     * the execution
     */
    @Override
    public void perform(InputStream inputMessage, Document inputXML) throws XMLSignerPluginException {

        try {
            
            DOMValidateContext valContext;         
            XMLSignatureFactory signatureFactory;
            XMLSignature signature;

            // Elements are matched by the XML-DSig namespace, so a Signature element outside that
            // namespace is not found. Only item(0) is used below, so any further signatures in the
            // document are ignored.
            NodeList nodeList = inputXML.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            
            // if the signature is missing we cannot check for it
            if (nodeList.getLength() == 0) {
                throw new VelnonexException("Error.XMLSignVerifyCannotFindSignature");
            }
            // Read before the key branch because the PEM key handler needs the algorithm prefix.
            // It is computed in the X.509 branch as well, so a document without a SignatureMethod
            // element fails here in both branches.
            String signatureAlgorithm = getSignatureAlgorithm(inputXML);

            if (signerPluginModel.isX509CertificateKey()) {
                 // Get the Public Key from X509 Certificate key
                PublicKey publicKey = getX509CertificatePublicKey();
                // Create a DOMValidateContext with the public key and document context.
                valContext = new DOMValidateContext(publicKey, nodeList.item(0));
            } else {
                // Get the Public Key from PEM
                PublicKey publicKey = getPublicKey(signatureAlgorithm);
                // Create a DOMValidateContext and specify a KeyValue KeySelector and document context.
                valContext = new DOMValidateContext(new KeyValueKeySelector(publicKey), nodeList.item(0));
            }
            // The DOM mechanism fits the DOMValidateContext and org.w3c.dom input. Unmarshalling
            // reads the Signature node bound in the context, and validate then checks the
            // SignatureValue and the digest of every Reference (core validation).
            signatureFactory = XMLSignatureFactory.getInstance("DOM");
            //Unmarshal the XMLSignature
            signature = signatureFactory.unmarshalXMLSignature(valContext);

            //Validate the XMLSignature
            boolean verified = signature.validate(valContext);

            // Check core validation status
            if (verified == false) {
               // Core validation failed: the signature value or at least one reference digest does
               // not match.
               throw new XMLSignerPluginException("Error.XMlSignVerifyInvalidSignature");
            }

            // the signature must cover the whole document
            if (!coversDocument(signature, inputXML)) {
               // A signature that is valid but covers only part of the document is still rejected,
               // so content outside the signed part is not accepted as verified.
               throw new XMLSignerPluginException("Error.XMlSignVerifyInvalidSignature");
            }

        } catch (InvalidKeySpecException | NoSuchAlgorithmException | XMLSignatureException ik) {                  
            // The GeneralSecurityException subtypes caught here and on the next catch must stay
            // above the broader GeneralSecurityException catch, or Java rejects the later catch as
            // unreachable.
            throw new XMLSignerPluginException("Error.XMLSignInvalidSigningAlgorithm", ik);              
        } catch (CertificateException ce) {  
            throw new XMLSignerPluginException("Error.XMLSignFailedToReadXMLInput", ce);  
        } catch (GeneralSecurityException ce) {  
            throw new XMLSignerPluginException("Error.XMLSignNotX509CertificateChain", ce);  
        } catch (Exception ex) {   
            // Everything not matched above, including runtime exceptions such as a missing
            // SignatureMethod element or an empty certificate list, ends up as
            // Error.InternalPluginError.
            throw new XMLSignerPluginException("Error.InternalPluginError", ex);    
        }
       

    }

    /**
     * Executing this method the result is written into the outputStream
     *
     * @param outputMessage {@link OutputStream} to which the message can be
     * written
     * @param document the {@link Document} which can be used to write
     * @throws XMLSignerPluginException an exception that can be thrown during
     * the execution
     */
    @Override
    public void writeResult(OutputStream outputMessage, Document document) throws XMLSignerPluginException {
        
        // The try-with-resources closes the caller's stream once the transform finishes or fails,
        // so callers cannot write to it afterwards.
        try (OutputStream os = outputMessage) {
            Transformer transformer = XMLProcessorUtil.getTransformer();
            transformer.transform(new DOMSource(document), new StreamResult(os));
        } catch (IOException | TransformerException e) {
            throw new XMLSignerPluginException("Error.WritingFailed", e);
        }
        
    }
    
      /**
       * Decodes the Encoder-encoded text stored by the verify panel's savePanel and strips the PEM
       * wrapping with parsePublicPEMFile. The handler then builds a key for the three-letter
       * prefix from getSignatureAlgorithm, for example "rsa".
       */
      private PublicKey getPublicKey(String signatureAlgorithm) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
        XMLSignerPublicKeyHandler publicKeyHandler = new XMLSignerPublicKeyHandler();
       
        byte[] publicKeyBytes = Encoder.decode(signerPluginModel.getXmlVerifyPublicKeyEncode().getBytes(StandardCharsets.US_ASCII));
        byte[] publicKeyData = publicKeyHandler.parsePublicPEMFile(publicKeyBytes);
        return publicKeyHandler.getPublicKey(signatureAlgorithm, publicKeyData);
    }

      /**
       * Decodes the stored certificate text and takes the first certificate of the parsed list as
       * the signer; the rest of the list only matters as the chain for path validation. An empty
       * list makes get(0) throw, which perform reports as Error.InternalPluginError.
       */
      private PublicKey getX509CertificatePublicKey() throws  GeneralSecurityException {
        XMLSignerX509CertificateKeyHandler x509CertificateKeyHandler = new XMLSignerX509CertificateKeyHandler();
        byte[] x509CertKeyBytes = Encoder.decode(signerPluginModel.getXmlVerifyX509KeyEncode().getBytes(StandardCharsets.US_ASCII));
        List<X509Certificate> x509CertificateList = x509CertificateKeyHandler.getX509CertKey(x509CertKeyBytes);
        X509Certificate clientX509Certificate = x509CertificateList.get(0);
        
        // validate the certificate
         if (!SSLConfigUtil.isFallbackToInsecureTM()) {
              // Path validation runs only while SSLConfigUtil.isFallbackToInsecureTM() returns
              // false; otherwise the first certificate's key is returned without checking its
              // chain.
              x509CertificateKeyHandler.validatePath(x509CertificateList);
         } 
        return clientX509Certificate.getPublicKey();
    }

    /**
     * Returns true as soon as one reference names the whole document: an empty URI,
     * "#xpointer(/)", or "#id" where the id resolves to the root element. For example, references
     * "#header" then "" return true on the second, while a single "#body" naming a child element
     * returns false. References without a URI are skipped.
     */
    private boolean coversDocument(XMLSignature signature, Document inputXML) {
        List<?> references = signature.getSignedInfo().getReferences();
        for (Object item : references) {
            String uri = ((Reference) item).getURI();
            if (uri == null) {
                continue;
            }
            if (uri.isEmpty() || "#xpointer(/)".equals(uri)) {
                return true;
            }
            // getElementById only finds attributes typed as ID in the DOM, so an unregistered id
            // yields null. The root null check stops a document with no root from matching that
            // null lookup.
            if (uri.startsWith("#") && inputXML.getDocumentElement() != null
                    && inputXML.getDocumentElement() == inputXML.getElementById(uri.substring(1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the fragment after "#" in the first SignatureMethod Algorithm URI and keeps its first
     * three characters, so a URI ending in "#rsa-sha1" gives "rsa". A URI without "#" makes
     * splitText[1] throw, and a fragment shorter than three characters makes substring throw.
     */
    private String getSignatureAlgorithm(Document inputXML) {
        // get the signature algorithm
        NodeList signatureMethodNodeList = inputXML.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureMethod");
        Node sigNode = signatureMethodNodeList.item(0);
        String sigMethod = sigNode.getAttributes().getNamedItem("Algorithm").getNodeValue();
        String[] splitText = sigMethod.split("#");
        return splitText[1].substring(0, 3);
    }


    /**
     * Used only for PEM keys. It returns the key from the first KeyValue in the signature's
     * KeyInfo, but only if that key equals the configured one, so the signature cannot supply its
     * own verification key. Other KeyInfo content such as X509Data is skipped, and a null KeyInfo
     * or one without any KeyValue is rejected.
     */
    private static class KeyValueKeySelector extends KeySelector {

        private final PublicKey expectedPublicKey;

        KeyValueKeySelector(PublicKey expectedPublicKey) {
            this.expectedPublicKey = expectedPublicKey;
        }

        @Override
        public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
            if (keyInfo == null) {
                throw new KeySelectorException("Null KeyInfo object!");
            }
            List<XMLStructure> list = keyInfo.getContent();

            for (XMLStructure xmlStructure : list) {
                if (xmlStructure instanceof KeyValue) {
                    PublicKey publicKey = null;
                    try {
                        publicKey = ((KeyValue) xmlStructure).getPublicKey();
                    } catch (KeyException ke) {
                        throw new KeySelectorException(ke);
                    }
                    // make sure the key in the signature is the expected public key
                    if (!publicKey.equals(this.expectedPublicKey)) {
                        // A KeyValue holding any other key aborts selection at once instead of
                        // moving on to a later KeyValue.
                        throw new KeySelectorException("XMLSignDialogInvalidPublicKey");
                    }
                    return new SimpleKeySelectorResult(publicKey);
                }
            }
            throw new KeySelectorException("No KeyValue element found!");
        }

    }

    /**
     * Wraps the selected key so that validate can fetch it through getKey.
     */
    private static class SimpleKeySelectorResult implements KeySelectorResult {

        private final PublicKey publicKey;

        SimpleKeySelectorResult(PublicKey pk) {
            publicKey = pk;
        }

        @Override
        public Key getKey() {
            return publicKey;
        }
    }

}
