package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Class used to get data from an ibis password manager alias XML.
 * It contains functionality to serialize such a representation and
 * to create an instance from it.
 */
public class PasswordManagerData implements Serializable {

    private static final IBISTracer TRACER = IBISTracer.getTracer(PasswordManagerData.class);
    /**
     * Written as the version attribute of the IBISAlias root, both when serializing and when an
     * old-format alias is converted.
     */
    private static final String XML_VERSION = "3.2";
    // Attributes of the password manager data
    private static final String ATTRIB_USER_ID = "UserId";
    private static final String ATTRIB_ALIAS = "AliasName";
    private static final String ATTRIB_USER_NAME = "UserName";
    private static final String ATTRIB_PASSWORD = "Password";
    private static final String ATTRIB_EXPIRY_DATE = "Expiry";
    private static final String ATTRIB_TRUSTSTORE = "Truststore";
    private static final String ATTRIB_KEYSTORE = "Keystore";
    private static final String ATTRIB_CERTIFICATE = "Certificate";
    private static final String ATTRIB_KEYPAIR = "Keypair";
    private static final String ATTRIB_TYPE = "Type";
    private static final String ATTRIB_DESC = "Description";
    private static final String ATTRIB_TRUSTSTORE_FILE = "TruststoreFile";
    private static final String ATTRIB_KEYSTORE_FILE = "KeystoreFile";
    private static final String ATTRIB_TRUSTSTORE_PASSWORD = "TruststorePassword";
    private static final String ATTRIB_KEYSTORE_PASSWORD = "KeystorePassword";
    private static final String ATTRIB_CERTIFICATE_FILE = "CertificateFile";
    private static final String ATTRIB_KEYPAIR_FILE = "KeypairFile";
    /**
     * These names and ATTRIB and VALUE are public, while the other attribute names stay private.
     */
    public static final String ATTRIB_KEYPAIR_PASSWORD = "KeypairPassword";
    public static final String ATTRIB_KEYPAIR_ALIAS_NAME = "KeypairAliasName";
    public static final String ATTRIB_KEYPAIR_ALIAS_PASSWORD = "KeypairAliasPassword";
    public static final String ATTRIB_UPDATED_BY = "UpdatedBy";
    public static final String ATTRIB_UPDATED_ON = "UpdatedOn";
    public static final String ATTRIB = "Attrib";
    public static final String VALUE = "Value";

    /**
     * Contains the password manager data record
     */
    private final Map<String, Object> attributesMap = new HashMap<>();

    public String getAlias() {
        return getStdAttr(ATTRIB_ALIAS);
    }

    public void setAlias(String alias) {
        setAttr(ATTRIB_ALIAS, alias);
    }

    public String getType() {
        return getStdAttr(ATTRIB_TYPE);
    }

    public void setType(String type) {
        setAttr(ATTRIB_TYPE, type);
    }

    public String getUserName() {
        return getStdAttr(ATTRIB_USER_NAME);
    }

    public void setUserName(String userName) {
        setAttr(ATTRIB_USER_NAME, userName);
    }

    public String getPassword() {
        return getStdAttr(ATTRIB_PASSWORD);
    }

    public void setPassword(String encryptedPassword) {
        setAttr(ATTRIB_PASSWORD, encryptedPassword);
    }

    public String getExpiryDate() {
        final CredentialManagerDateUtil credentialManagerDateUtil = new CredentialManagerDateUtil();
        // The raw map entry is read directly instead of through getStdAttr, so a missing key
        // reaches the date utility as null rather than as an empty string.
        Object expiryDateObj = attributesMap.get(ATTRIB_EXPIRY_DATE);
        String expiryDateAsString = expiryDateObj != null ? expiryDateObj.toString() : null;
         // A null result from the formatter becomes "", so callers always get a non-null string.
         return Optional.ofNullable(credentialManagerDateUtil.parseAndFormatDate(expiryDateAsString)).orElse("");
    }

    public void setExpiryDate(String expiryDate) {
      setAttr(ATTRIB_EXPIRY_DATE, expiryDate);
    }

    public String getKeystore() {
        return getStdAttr(ATTRIB_KEYSTORE);
    }

    public void setKeystore(String keystore) {
        setAttr(ATTRIB_KEYSTORE, keystore);
    }

    public String getTruststore() {
        return getStdAttr(ATTRIB_TRUSTSTORE);
    }

    public void setTrustStore(String trustStore) {
        setAttr(ATTRIB_TRUSTSTORE, trustStore);
    }

    public String getCertificate() {
        return getStdAttr(ATTRIB_CERTIFICATE);
    }

    public void setCertificate(String certificate) {
        setAttr(ATTRIB_CERTIFICATE, certificate);
    }

    public String getKeypair() {
        return getStdAttr(ATTRIB_KEYPAIR);
    }

    public void setKeypair(String keypair) {
        setAttr(ATTRIB_KEYPAIR, keypair);
    }

    public String getDescription() {
        return getStdAttr(ATTRIB_DESC);
    }

    public void setDescription(String description) {
        setAttr(ATTRIB_DESC, description);
    }

    public String getTruststoreFile() {
        return getStdAttr(ATTRIB_TRUSTSTORE_FILE);
    }

    public void setTruststoreFile(String truststoreFile) {
        setAttr(ATTRIB_TRUSTSTORE_FILE, truststoreFile);
    }

    public String getKeystoreFile() {
        return getStdAttr(ATTRIB_KEYSTORE_FILE);
    }

    public void setKeystoreFile(String keystoreFile) {
        setAttr(ATTRIB_KEYSTORE_FILE, keystoreFile);
    }

    public String getTruststorePassword() {
        return getStdAttr(ATTRIB_TRUSTSTORE_PASSWORD);
    }

    public void setTruststorePassword(String truststorePassword) {
        setAttr(ATTRIB_TRUSTSTORE_PASSWORD, truststorePassword);
    }

    public String getKeystorePassword() {
        return getStdAttr(ATTRIB_KEYSTORE_PASSWORD);
    }

    public void setKeystorePassword(String keystorePassword) {
        setAttr(ATTRIB_KEYSTORE_PASSWORD, keystorePassword);
    }

    public String getCertificateFile() {
        return getStdAttr(ATTRIB_CERTIFICATE_FILE);
    }

    public void setCertificateFile(String certificateFile) {
        setAttr(ATTRIB_CERTIFICATE_FILE, certificateFile);
    }

    public String getKeypairFile() {
        return getStdAttr(ATTRIB_KEYPAIR_FILE);
    }

    public void setKeypairFile(String keypairFile) {
        setAttr(ATTRIB_KEYPAIR_FILE, keypairFile);
    }

    public String getKeypairPassword() {
        return getStdAttr(ATTRIB_KEYPAIR_PASSWORD);
    }

    public void setKeypairPassword(String keypairPassword) {
        setAttr(ATTRIB_KEYPAIR_PASSWORD, keypairPassword);
    }

    public String getKeypairAliasName() {
        return getStdAttr(ATTRIB_KEYPAIR_ALIAS_NAME);
    }

    public void setKeypairAliasName(String keypairAliasName) {
        setAttr(ATTRIB_KEYPAIR_ALIAS_NAME, keypairAliasName);
    }

    public String getKeypairAliasPassword() {
        return getStdAttr(ATTRIB_KEYPAIR_ALIAS_PASSWORD);
    }

    public void setKeypairAliasPassword(String keypairAliasPassword) {
        setAttr(ATTRIB_KEYPAIR_ALIAS_PASSWORD, keypairAliasPassword);
    }

  public String getUpdatedBy() {
        return getStdAttr(ATTRIB_UPDATED_BY);
    }

    public void setUpdatedBy(String updatedBy) {
        setAttr(ATTRIB_UPDATED_BY, updatedBy);
    }

  public String getUpdatedOn() {
       return getStdAttr(ATTRIB_UPDATED_ON);
    }

    public void setUpdatedOn(String updatedOn) {
        setAttr(ATTRIB_UPDATED_ON, updatedOn);
    }

    /**
     * Returns the object as an xml string.
     * @return xml string of the object
     */
    public String toXMLString() {
        TRACER.debug("toXMLString");
        // The document built here holds only the entries that asXMLElement writes.
        return XmlUtil.serializeServerEncoding(toDocument());
    }

    private Document toDocument() {
        return DocumentHelper.createDocument(asXMLElement());
    }

    /**
     * Builds an IBISAlias element with one Attrib child per map entry, each holding a Name and a
     * Value child. The Attrib children follow HashMap iteration order, so their order is not
     * fixed.
     */
    public Element asXMLElement() {
        final Element aliasElement = DocumentHelper.createElement("IBISAlias");
        aliasElement.addAttribute("version", XML_VERSION);
        for (Map.Entry<String, Object> entry : attributesMap.entrySet()) {
            // Only values that pass StringUtil.isSet are written, so an entry may be held in the
            // map but left out of the XML.
            if ( StringUtil.isSet( (String) entry.getValue() )) {
              Element attribElement = aliasElement.addElement(ATTRIB);
              attribElement.addElement("Name").addText(entry.getKey());
              final String value = (String) entry.getValue();
              attribElement.addElement(VALUE).addText(value);
            }
        }
        return aliasElement;
    }

    /**
     * parse the xml string into this object.
     * @param pXmlString
     */
    public void fromXMLString(String pXmlString) {
        // Parse errors of any kind are caught and logged as a warning. The map is cleared only
        // inside setAttributesFrom, so when parsing fails the previous contents stay unchanged.
        try {
            setAttributesFrom(convertOldAliasXML(XmlUtil.getDocument(new StringReader(pXmlString)).getRootElement()));
        } catch (Exception ex) {
             TRACER.warn("fromXMLString()", ex);
        }
    }

   /**
    * Converts the old layout, in which each attribute is its own child element such as <UserId>,
    * into the IBISAlias/Attrib/Name/Value layout. The old layout is recognized only by a UserId
    * child, so a root without one is returned unchanged.
    */
   private Element convertOldAliasXML(Element root) {
        if (root.element("UserId") == null) {
           return root; // nothing to do
        }
        TRACER.debug("convertOldAliasXML: converting old alias xml");
        Element newRoot = DocumentHelper.createDocument().addElement("IBISAlias").addAttribute("version", XML_VERSION);
        @SuppressWarnings("unchecked")
        Iterator<Element> iit = root.elementIterator();
        while (iit.hasNext()) {
             Element pElem = iit.next();
             // Looks for an Attrib already added for this element name. When none is found, a new
             // Attrib is built from the element's name and text.
             Element checkElem = (Element) newRoot.selectSingleNode(ATTRIB + "[Name=" + pElem.getName() + "]" );
             if ( checkElem == null) {
                 checkElem = newRoot.addElement(ATTRIB);
                 checkElem.addElement("Name").addText(pElem.getName());
                 checkElem.addElement(VALUE).addText(pElem.getText());
             } else {
                 Element checkValueElem = (Element) checkElem.selectSingleNode(VALUE);
                 // When an Attrib was found but has no Value yet, the text is added to it; when it
                 // already has one, the later element is ignored.
                 if( checkValueElem == null ) {
                     checkElem.addElement(VALUE).addText(pElem.getText());
                 }
             }
        }
        return newRoot;
    }

    /**
     * Replaces the whole map with the Attrib children of root. An Attrib with no Name is skipped,
     * and one with no Value is stored as "" by setAttr. When two Attribs share a Name, the later
     * one wins.
     */
    private void setAttributesFrom(Element root) {
        attributesMap.clear();
        @SuppressWarnings("unchecked")
        Iterator<Element> iit = root.elementIterator(ATTRIB);
        while (iit.hasNext()) {
            Element attribElem = iit.next();
            Element nameElem = attribElem.element("Name");
            if (nameElem != null) {
                Element valueElement = attribElem.element(VALUE);
                setAttr(nameElem.getText(), getString(valueElement));
            }
        }
    }

    /**
     * Returns null for a missing element so that setAttr can turn it into "".
     */
    private String getString(Element pElement) {
        String pVal;
        if (pElement == null) {
            pVal = null;
        } else {
            pVal = pElement.getText();
        }
        return pVal;
    }

    /**
     * Stores null as "", so every value placed through setAttr is a non-null String. This is what
     * lets getAttr return null only for a key that is absent.
     */
    public void setAttr(String attrName , String attrVal ){
        attributesMap.put(attrName, (attrVal == null ? "" : attrVal));
    }

    public void setAttr(String attrName , char[] attrVal ){
      // Overload for character-array secrets. The array is copied into a new String and the array
      // itself is not kept.
      attributesMap.put(attrName, (attrVal == null ? "" : new String(attrVal)));
    }

    public void writeTo(OutputStream pStream) throws IOException {
        // Writes the same document as toXMLString, but with the pretty-print format. An
        // IOException is passed through as it is, and any other exception is wrapped in one, so
        // callers only have to handle IOException.
        try {
            Document pDoc = toDocument();
            XmlUtil.documentToOutputStream(pDoc, pStream, XmlUtil.createPrettyPrintFormat( pDoc ));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public void fromXMLStream(InputStream inputStream){
        try {
            // Same pipeline as fromXMLString, but a failure is logged at error level instead of
            // warn. Here too the map keeps its old contents when parsing fails.
            setAttributesFrom( convertOldAliasXML( XmlUtil.getDocument(inputStream).getRootElement() ) );
        } catch (Exception e) {
            TRACER.error("fromXMLStream()", e);
        }
    }

    /**
     * Never returns null, because a missing key is reported as "". All typed getters except
     * getExpiryDate use this method.
     */
    public String getStdAttr(String pKey) {
        String pAttr = getAttr(pKey);
        if (pAttr == null) {
            return "";
        } else {
            return pAttr;
        }
    }

    public String getAttr(String pAttribName) {
        // Returns null only when the key is absent, since every write path stores non-null
        // strings.
        if ( attributesMap.containsKey(pAttribName)) {
            return (String) attributesMap.get(pAttribName);
        }
        return null;
    }

    /**
     * Parses xmlString and then normalizes the keys. Each key that equals a standard attribute
     * name ignoring case is removed and stored again through its setter under the canonical
     * spelling; for example "username" becomes "UserName". Keys that match none of them, including
     * UserId, are put back unchanged.
     */
    public static PasswordManagerData createFromXMLString(String xmlString) {
        final PasswordManagerData aliasEntity = new PasswordManagerData();
        aliasEntity.fromXMLString( xmlString );

        // Iterating over a copy lets the loop remove and add keys in attributesMap without a
        // ConcurrentModificationException. When two keys differ only in case, both map to the same
        // canonical key and the one processed last, in HashMap order, wins.
        for (Map.Entry<String, Object> entry : new HashMap<>(aliasEntity.attributesMap).entrySet()) {
            aliasEntity.attributesMap.remove(entry.getKey());
            if( entry.getKey().equalsIgnoreCase(ATTRIB_ALIAS) ) {
                aliasEntity.setAlias( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_TYPE) ) {
                aliasEntity.setType( (String) entry.getValue() );
            } else if (entry.getKey().equalsIgnoreCase(ATTRIB_EXPIRY_DATE)) {
                // The raw expiry string is stored as it is here; formatting only happens when
                // getExpiryDate is called.
                aliasEntity.setExpiryDate( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_USER_NAME) ) {
                aliasEntity.setUserName( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_PASSWORD) ) {
                aliasEntity.setPassword( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_TRUSTSTORE) ) {
                aliasEntity.setTrustStore( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_KEYSTORE) ) {
                aliasEntity.setKeystore( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_KEYPAIR) ) {
                aliasEntity.setKeypair( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_DESC) ) {
                aliasEntity.setDescription( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_TRUSTSTORE_FILE) ) {
                aliasEntity.setTruststoreFile( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_KEYSTORE_FILE) ) {
                aliasEntity.setKeystoreFile( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_TRUSTSTORE_PASSWORD) ) {
                aliasEntity.setTruststorePassword( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_KEYSTORE_PASSWORD) ) {
                aliasEntity.setKeystorePassword( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_CERTIFICATE) ) {
                aliasEntity.setCertificate( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_CERTIFICATE_FILE) ) {
                aliasEntity.setCertificateFile( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_KEYPAIR_FILE) ) {
                aliasEntity.setKeypairFile( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_KEYPAIR_PASSWORD) ) {
                aliasEntity.setKeypairPassword( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_KEYPAIR_ALIAS_NAME) ) {
                aliasEntity.setKeypairAliasName( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_KEYPAIR_ALIAS_PASSWORD) ) {
                aliasEntity.setKeypairAliasPassword( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_UPDATED_BY) ) {
                aliasEntity.setUpdatedBy( (String) entry.getValue() );
            } else if( entry.getKey().equalsIgnoreCase(ATTRIB_UPDATED_ON) ) {
                aliasEntity.setUpdatedOn( (String) entry.getValue() );
            } else {
                // Put straight into the map rather than through setAttr, which keeps the key's
                // original spelling. The value is already non-null because it came from the map.
                aliasEntity.attributesMap.put(entry.getKey(), entry.getValue());
            }
        }
        return aliasEntity;
    }

    /**
     * Makes sure every standard attribute key exists in the map, filling missing ones with ""
     * through getStdAttr. Other keys are left untouched.
     */
    public void setAttributes() {
      String aliasValue = getAlias();
      attributesMap.put(ATTRIB_ALIAS, aliasValue == null ? "" : aliasValue );

      String typeValue = getType();
      attributesMap.put(ATTRIB_TYPE, typeValue == null ? "" : typeValue );

      String userNameValue = getUserName();
      attributesMap.put(ATTRIB_USER_NAME, userNameValue == null ? "" : userNameValue );

      String passwordValue = getPassword();
      attributesMap.put(ATTRIB_PASSWORD, passwordValue == null ? "" : passwordValue );

      String truststoreValue = getTruststore();
      attributesMap.put(ATTRIB_TRUSTSTORE, truststoreValue == null ? "" : truststoreValue );

      String keystoreValue = getKeystore();
      attributesMap.put(ATTRIB_KEYSTORE, keystoreValue == null ? "" : keystoreValue );

      // Unlike the other attributes, Expiry is replaced by the output of getExpiryDate, so its raw
      // value is rewritten into the formatted form, or "" when that formatter returns null.
      String expiryDateValue = getExpiryDate();
      attributesMap.put(ATTRIB_EXPIRY_DATE, expiryDateValue == null ? "" : expiryDateValue );

      String descriptionValue = getDescription();
      attributesMap.put(ATTRIB_DESC, descriptionValue == null ? "" : descriptionValue );

      String truststorefileValue = getTruststoreFile();
      attributesMap.put(ATTRIB_TRUSTSTORE_FILE, truststorefileValue == null ? "" : truststorefileValue );

      String keystorefileValue = getKeystoreFile();
      attributesMap.put(ATTRIB_KEYSTORE_FILE, keystorefileValue == null ? "" : keystorefileValue );

      String truststorePasswordValue = getTruststorePassword();
      attributesMap.put(ATTRIB_TRUSTSTORE_PASSWORD, truststorePasswordValue == null ? "" : truststorePasswordValue );

      String keystorePasswordValue = getKeystorePassword();
      attributesMap.put(ATTRIB_KEYSTORE_PASSWORD, keystorePasswordValue == null ? "" : keystorePasswordValue );

      String certificateValue = getCertificate();
      attributesMap.put(ATTRIB_CERTIFICATE, certificateValue == null ? "" : certificateValue );

      String certificateFileValue = getCertificateFile();
      attributesMap.put(ATTRIB_CERTIFICATE_FILE, certificateFileValue == null ? "" : certificateFileValue );

      String keypairValue = getKeypair();
      attributesMap.put(ATTRIB_KEYPAIR, keypairValue == null ? "" : keypairValue );

      String keypairFileValue = getKeypairFile();
      attributesMap.put(ATTRIB_KEYPAIR_FILE, keypairFileValue == null ? "" : keypairFileValue );

      String keypairPasswordValue = getKeypairPassword();
      attributesMap.put(ATTRIB_KEYPAIR_PASSWORD, keypairPasswordValue == null ? "" : keypairPasswordValue );

      String keypairAliasNameValue = getKeypairAliasName();
      attributesMap.put(ATTRIB_KEYPAIR_ALIAS_NAME, keypairAliasNameValue == null ? "" : keypairAliasNameValue );

      String keypairAliasPasswordValue = getKeypairAliasPassword();
      attributesMap.put(ATTRIB_KEYPAIR_ALIAS_PASSWORD, keypairAliasPasswordValue == null ? "" : keypairAliasPasswordValue );

      String updatedByValue = getUpdatedBy();
      attributesMap.put(ATTRIB_UPDATED_BY, updatedByValue == null ? "" : updatedByValue );

        String updatedOnValue = getUpdatedOn();
      attributesMap.put(ATTRIB_UPDATED_ON, updatedOnValue == null ? "" : updatedOnValue );
    }

    public boolean isUsernamePassword() {
        // getType returns "" when no type is set, so this check and the others below return false
        // then instead of throwing. The comparison ignores case.
        return getType().equalsIgnoreCase( "Username/Password" );
    }

    public boolean isTruststore() {
        return getType().equalsIgnoreCase( "Truststore" );
    }

    public boolean isKeystore() {
        return getType().equalsIgnoreCase( "Keystore" );
    }

    public boolean isCertificate() {
        return getType().equalsIgnoreCase( "Certificate" );
    }

    public boolean isKeypair() {
        return getType().equalsIgnoreCase( "Keypair" );
    }

}
