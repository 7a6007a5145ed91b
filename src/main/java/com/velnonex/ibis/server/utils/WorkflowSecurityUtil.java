/*
 * The public methods come in pairs. Each encrypt method replaces an element's content through
 * encryptContent, and each decrypt method restores it through decryptContent, which picks the key
 * from the algorithm recorded in the data. The workflow methods also handle the readable copies
 * around that step. The dom4j property methods convert to W3C DOM and back. The static block
 * initializes the XML security library once, before any cipher is used.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.encryption.XMLCipher;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Protects workflows, module data and module properties with W3C XML Encryption: the content of
 * the element is replaced by one EncryptedData element. The AES key of secret_key.properties
 * (PropertyHelper.getSecretAesKey) is used, or for exports to servers before 4.2.0 the older
 * Triple-DES key (PropertyHelper.getSecretKey). Decryption takes the key that matches the
 * algorithm named in the EncryptedData. A workflow keeps WorkflowName, WorkflowUId and IsActive
 * readable beside its EncryptedData, so it can be listed and switched without decrypting it.
 */
public final class WorkflowSecurityUtil {

    private static final String ENCRYPTED_DATA = "EncryptedData";
    /**
     * Both encryptWorkflow and decryptWorkflow use this list, so a name added here is both kept
     * readable on encryption and removed before decryption.
     */
    private static final String[] CLEAR_WORKFLOW_ELEMENTS = {"WorkflowName", "WorkflowUId", "IsActive"};

    static {
        // Must run before XMLCipher.getInstance is called anywhere in this class; a static
        // initializer guarantees that order.
        org.apache.xml.security.Init.init();
    }

    private WorkflowSecurityUtil() {
    }

    public static void encryptWorkflow(Element workflowElement) throws VelnonexException {
        encryptWorkflow(workflowElement, false);
    }

    public static void encryptWorkflow(Element workflowElement, boolean exportVersionPriorTo420) throws VelnonexException {
        List<Node> clearCopies = new ArrayList<Node>();
        // The clones are taken before encryption because afterwards the originals exist only
        // inside the ciphertext.
        for (String name : CLEAR_WORKFLOW_ELEMENTS) {
            Element element = XmlW3CUtil.getElementByName(workflowElement, name);
            if (element != null) {
                clearCopies.add(element.cloneNode(true));
            }
        }
        encryptContent(workflowElement, exportVersionPriorTo420);
        // Content mode keeps the workflow element itself and puts the EncryptedData inside it; the
        // copies are inserted before it in list order.
        Element encryptedData = XmlW3CUtil.getElementByName(workflowElement, ENCRYPTED_DATA);
        for (Node copy : clearCopies) {
            workflowElement.insertBefore(copy, encryptedData);
        }
    }

    /**
     * The readable copies are dropped first: the decrypted content holds the originals.
     */
    public static void decryptWorkflow(Element workflowElement) throws VelnonexException {
        for (String name : CLEAR_WORKFLOW_ELEMENTS) {
            Element element = XmlW3CUtil.getElementByName(workflowElement, name);
            if (element != null) {
                workflowElement.removeChild(element);
            }
        }
        decryptContent(workflowElement);
    }

    public static void encryptModuleData(Element moduleElement) throws VelnonexException {
        encryptContent(moduleElement, false);
    }

    public static void encryptModuleData(Element moduleElement, boolean exportVersionPriorTo420) throws VelnonexException {
        encryptContent(moduleElement, exportVersionPriorTo420);
    }

    public static void decryptModuleData(Element moduleElement) throws VelnonexException {
        decryptContent(moduleElement);
    }

    public static org.dom4j.Document encryptModuleProperties(org.dom4j.Document propertiesDocument) throws VelnonexException {
        return encryptModuleProperties(propertiesDocument, false);
    }

    /**
     * Returns a new document whose root keeps its name and holds only the EncryptedData.
     */
    public static org.dom4j.Document encryptModuleProperties(org.dom4j.Document propertiesDocument,
            boolean exportVersionPriorTo420) throws VelnonexException {
        // The dom4j document is converted so the W3C-based cipher can work on it; the dom4j
        // document passed in is not modified.
        Document document = toW3C(propertiesDocument);
        encryptContent(document.getDocumentElement(), exportVersionPriorTo420);
        return new DOMReader().read(document);
    }

    public static org.dom4j.Document decryptModuleProperties(org.dom4j.Document propertiesDocument) throws VelnonexException {
        Document document = toW3C(propertiesDocument);
        decryptContent(document.getDocumentElement());
        return new DOMReader().read(document);
    }

    /**
     * Decrypts the EncryptedData below the root element in place.
     */
    public static Document decryptModuleProperties(Document propertiesDocument) throws VelnonexException {
        decryptContent(propertiesDocument.getDocumentElement());
        return propertiesDocument;
    }

    private static Document toW3C(org.dom4j.Document document) throws VelnonexException {
        try {
            return new DOMWriter().write(document);
        } catch (org.dom4j.DocumentException e) {
            throw new VelnonexException(e.toString(), e);
        }
    }

    private static void encryptContent(Element element, boolean legacy) throws VelnonexException {
        SecretKeySpec key = getKey(legacy);
        String algorithm;
        // Example: a 16-byte AES key selects AES-128, a 24-byte key selects AES-192, and any other
        // length, such as 32 bytes, falls to AES-256. In legacy mode the key length is ignored and
        // Triple-DES is always used.
        if (legacy) {
            algorithm = XMLCipher.TRIPLEDES;
        } else if (key.getEncoded().length == 16) {
            algorithm = XMLCipher.AES_128;
        } else if (key.getEncoded().length == 24) {
            algorithm = XMLCipher.AES_192;
        } else {
            algorithm = XMLCipher.AES_256;
        }
        try {
            XMLCipher cipher = XMLCipher.getInstance(algorithm);
            cipher.init(XMLCipher.ENCRYPT_MODE, key);
            // The true flag encrypts only the children, leaving the element's own name and
            // attributes readable; this is what lets a workflow keep readable siblings next to the
            // EncryptedData.
            cipher.doFinal(element.getOwnerDocument(), element, true);
        } catch (Exception e) {
            // Every failure in the library, including a key length the cipher rejects, is wrapped
            // in a VelnonexException that names the element.
            throw new VelnonexException("Unable to encrypt " + element.getNodeName() + ": " + e, e);
        }
    }

    private static void decryptContent(Element element) throws VelnonexException {
        Element encryptedData = XmlW3CUtil.getElementByName(element, ENCRYPTED_DATA);
        // Content without EncryptedData is treated as not encrypted and left unchanged, so
        // decrypting plain data does nothing.
        if (encryptedData == null) {
            return;
        }
        Element method = XmlW3CUtil.getElementByName(encryptedData, "EncryptionMethod");
        // Only an explicit Triple-DES algorithm selects the legacy key; a missing EncryptionMethod
        // or any other algorithm uses the AES key.
        boolean legacy = method != null && XMLCipher.TRIPLEDES.equals(method.getAttribute("Algorithm"));
        try {
            // getInstance without an algorithm makes the cipher take the algorithm from the
            // EncryptionMethod element during decryption.
            XMLCipher cipher = XMLCipher.getInstance();
            cipher.init(XMLCipher.DECRYPT_MODE, getKey(legacy));
            cipher.doFinal(element.getOwnerDocument(), encryptedData);
        } catch (VelnonexException e) {
            throw e;
        } catch (Exception e) {
            throw new VelnonexException("Unable to decrypt " + element.getNodeName() + ": " + e, e);
        }
    }

    private static SecretKeySpec getKey(boolean legacy) throws VelnonexException {
        SecretKey key = legacy ? PropertyHelper.getSecretKey() : PropertyHelper.getSecretAesKey();
        // A null key stops the operation with this message before any cipher is set up.
        if (key == null) {
            throw new VelnonexException("No key for protected workflows: secret_key.properties was not loaded");
        }
        // The raw key bytes are rewrapped with the algorithm name the cipher expects for each key
        // type.
        return new SecretKeySpec(key.getEncoded(), legacy ? "DESede" : "AES");
    }
}
