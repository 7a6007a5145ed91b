/*
 * Holds the settings of an XML signing plugin: whether signing and verifying are enabled, the
 * signature and hashing algorithms, the key texts and the signature and digest method URIs. The
 * property-handler constructor reads every setting from an IBISPropertyHandler and decodes key
 * properties with Encoder.decode. It then derives any unset flag, mode or method URI from the
 * values read before it, so the order of its steps matters. Two package-private constructors build
 * a signing-only or verify-only model directly, and getPropertyHandler writes a model back into a
 * fresh handler under the same property names.
 */
package com.velnonex.ibis.plugins.xmlsigner;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Most values live in final fields; the key texts and their encoded forms are mutable so the first
 * constructor can set them only when the matching property decodes to a non-null result.
 */
public class XMLSignerPluginModel {
    /**
     * Property names read by the property-handler constructor and written back under the same
     * names by getPropertyHandler.
     */
    private static final String XML_SIGNER_PLUGIN_TYPE = "xmlSignerPluginType";
    /**
     * Key properties hold encoded text, and the constructor keeps both that text and its decoded
     * form. The public and X509 properties each feed both a signing field and a verifying field,
     * chosen by the sign and verify flags.
     */
    public static final String XML_OPTION_PRIVATE_KEY = "xml.private.key";
    public static final String XML_OPTION_PUBLIC_KEY = "xml.public.key";
    public static final String XML_OPTION_X509_KEY = "xml.x509.key";
    private static final String XML_OPTION_SIGN = "xml.sign";
    private static final String XML_OPTION_VERIFY = "xml.verify";
    private static final String XML_SIGNATURE_ALGO = "xml.signature.algo";
    private static final String XML_HASHING_ALGO = "xml.hashing.algo";
    private static final String XML_PRIVATE_KEY_ENCRYPTION = "encryption.key";
    private static final String XML_SIGNATURE_KEY_TYPE = "xml.sign.key.type";
    private static final String XML_SIGNATURE_VERIFY_KEY_TYPE = "xml.sign.verify.key.type";
    private static final String XML_X509_CERTIFICATE_VALIDITY = "xml.x509.key.validity";
    /**
     * Labels of the three key types; the private-and-public label is the default for
     * xml.sign.key.type and the public-key label the default for xml.sign.verify.key.type.
     */
    private static final String X_509_CERTIFICATE_CONST = "X509 Certificate";
    private static final String XML_PRIVATE_PUBLIC_KEY_CONST = "Private and Public Key";
    private static final String XML_PUBLIC_KEY_CONST = "Public Key";
    /**
     * Optional overrides for the key-kind flags; when absent, the constructor derives each flag
     * from which key texts are non-blank.
     */
    private static final String IS_X509_CERTIFICATE_KEY_TYPE = "isX509CertificateKey";
    private static final String IS_PRIVATE_PUBLIC_KEY_TYPE = "isPrivatePublicKey";
    private static final String IS_PUBLIC_KEY_TYPE = "isPublicKey";
    /**
     * Optional explicit signature and digest method URIs; when absent, the constructor looks them
     * up from the algorithm and hash names.
     */
    private static final String XML_SIGNATURE_METHOD = "xmlSignatureMethod";
    private static final String XML_SIGNATURE_ALGO_METHOD = "xmlSignatureAlgoMethod";
    /**
     * Filled by a field initializer, so it is ready before any constructor body runs, the
     * no-argument one included; the order is public key, private and public key, X509.
     */
    private final List<String> xmlSignatureKeyTypeList = List.of(getXmlPublicKeyConst(),
                    getXmlPrivatePublicKeyConst(),
                    getXmlX509CertificateConst());
    /**
     * Maps a hash name to its digest method URI; the constructor uses getRsaHashAlgoType() as the
     * key, so a name missing here gives a null default.
     */
    private final Map<String, String> xmlHashingAlgorithmMethodMap = Map.ofEntries(
            Map.entry("SHA1", "http://www.w3.org/2000/09/xmldsig#sha1"),
            Map.entry("SHA224", "http://www.w3.org/2001/04/xmldsig-more#sha224"),
            Map.entry("SHA256", "http://www.w3.org/2001/04/xmlenc#sha256"),
            Map.entry("SHA384", "http://www.w3.org/2001/04/xmldsig-more#sha384"),
            Map.entry("SHA512", "http://www.w3.org/2001/04/xmlenc#sha512")
    );
    /**
     * Keys are the signature algorithm name and hash name joined by an underscore; a pair not
     * listed, such as DSA_SHA512, makes get return null.
     */
    private final Map<String, String> xmlSignatureMethodMap = Map.ofEntries(
            Map.entry("RSA_SHA1", "http://www.w3.org/2000/09/xmldsig#rsa-sha1"),
            Map.entry("RSA_SHA224", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224"),
            Map.entry("RSA_SHA256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),
            Map.entry("RSA_SHA384", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384"),
            Map.entry("RSA_SHA512", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512"),
            Map.entry("DSA_SHA1", "http://www.w3.org/2000/09/xmldsig#dsa-sha1"),
            Map.entry("DSA_SHA256", "http://www.w3.org/2009/xmldsig11#dsa-sha256")
    );
    private final XMLSignerPluginMode xmlSignerPluginMode;
    private final String xmlSignKeyType;
    private final String xmlSignVerifyKeyType;
    private final XMLSignerSignatureAlgo xmlSignatureAlgo;
    private final XMLSignerRSADSAHashAlgo xmlHashingAlgo;
    private final String encryptionKey;
    private final String xmlX509KeyValidity;
    private final boolean isSignXML;
    private final boolean isSignVerifyXML;
    private final boolean isX509CertificateKey;
    private final boolean isPrivatePublicKey;
    private final boolean isPublicKey;
    private final String xmlSignatureMethod;
    private final String xmlSignatureAlgoMethod;
    /**
     * Decoded key text, null when the property is absent or Encoder.decode returns null; the
     * matching Encode field keeps the undecoded property text.
     */
    private String xmlPrivateKey;
    private String xmlPrivateKeyEncode;
    private String xmlPublicKey;
    /**
     * Verify-side counterpart read from the same xml.public.key property, but only when verifying
     * is enabled.
     */
    private String xmlVerifyPublicKey;
    private String xmlPublicKeyEncode;
    private String xmlVerifyPublicKeyEncode;
    private String xmlX509Key;
    private String xmlVerifyX509Key;
    private String xmlX509KeyEncode;
    private String xmlVerifyX509KeyEncode;


    public XMLSignerPluginModel(IBISPropertyHandler propertyHandler) {
        // The verify flag is read first because it sets the sign flag's default: with neither
        // property present, signing is on and verifying off; with only xml.verify=true, signing
        // defaults to off.
        this.isSignVerifyXML = propertyHandler.getBoolProperty(XML_OPTION_VERIFY, false);
        this.isSignXML = propertyHandler.getBoolProperty(XML_OPTION_SIGN, !this.isSignVerifyXML);
        // Falls back to RSA when the property is missing, its value is null or the enum lookup
        // returns null, since Optional.map turns a null result into an empty Optional.
        this.xmlSignatureAlgo = Optional.ofNullable(propertyHandler.get(XML_SIGNATURE_ALGO))
                .map(IBISProperty::getValue)
                .map(type -> XMLSignerSignatureAlgo.valueOfSignerAlgoType(type.toString()))
                .orElse(XMLSignerSignatureAlgo.RSA);
        // Same fallback rule, with SHA512 as the default hash.
        this.xmlHashingAlgo = Optional.ofNullable(propertyHandler.get(XML_HASHING_ALGO))
                .map(IBISProperty::getValue)
                .map(type -> XMLSignerRSADSAHashAlgo.valueOfRSAAlgoType(type.toString()))
                .orElse(XMLSignerRSADSAHashAlgo.SHA512);
        this.xmlSignKeyType = propertyHandler.getProperty(XML_SIGNATURE_KEY_TYPE, getXmlPrivatePublicKeyConst());
        this.xmlSignVerifyKeyType = propertyHandler.getProperty(XML_SIGNATURE_VERIFY_KEY_TYPE, getXmlPublicKeyConst());

        // The private key is read whatever the sign and verify flags are.
        if (propertyHandler.containsProperty(XML_OPTION_PRIVATE_KEY)) {
            // The property text becomes US-ASCII bytes before decoding, and the decoded bytes
            // become a String in the platform default charset, while the X509 branches decode back
            // as US-ASCII.
            final var decodedPrivateKey = Encoder.decode(propertyHandler.getProperty(XML_OPTION_PRIVATE_KEY)
                    .getBytes(StandardCharsets.US_ASCII));
            if (!Optional.ofNullable(decodedPrivateKey).isEmpty()) {
                this.xmlPrivateKeyEncode = propertyHandler.getProperty(XML_OPTION_PRIVATE_KEY);
                this.xmlPrivateKey = new String(decodedPrivateKey);
            }
        }

        // Signing and verifying read the same xml.public.key property into separate fields, so
        // when both flags are true both fields get the same key.
        if (this.isSignXML && propertyHandler.containsProperty(XML_OPTION_PUBLIC_KEY)) {
            final var decodedPublicKey = Encoder.decode(propertyHandler.getProperty(XML_OPTION_PUBLIC_KEY)
                    .getBytes(StandardCharsets.US_ASCII));
            if (!Optional.ofNullable(decodedPublicKey).isEmpty()) {
                this.xmlPublicKeyEncode = propertyHandler.getProperty(XML_OPTION_PUBLIC_KEY);
                this.xmlPublicKey = new String(decodedPublicKey);
            }
        }

        if (this.isSignVerifyXML && propertyHandler.containsProperty(XML_OPTION_PUBLIC_KEY)) {
            final var decodedPublicKey = Encoder.decode(propertyHandler.getProperty(XML_OPTION_PUBLIC_KEY)
                    .getBytes(StandardCharsets.US_ASCII));
            if (Optional.ofNullable(decodedPublicKey).isPresent()) {
                this.xmlVerifyPublicKeyEncode = propertyHandler.getProperty(XML_OPTION_PUBLIC_KEY);
                this.xmlVerifyPublicKey = new String(decodedPublicKey);
            }
        }

        // The X509 property follows the same sign and verify split as the public key.
        if (this.isSignXML && propertyHandler.containsProperty(XML_OPTION_X509_KEY)) {
            final var encodedX509CertKey = Encoder.decode(propertyHandler.getProperty(XML_OPTION_X509_KEY)
                    .getBytes(StandardCharsets.US_ASCII));
            if (!Optional.ofNullable(encodedX509CertKey).isEmpty()) {
                this.xmlX509KeyEncode = propertyHandler.getProperty(XML_OPTION_X509_KEY);
                this.xmlX509Key = new String(encodedX509CertKey, StandardCharsets.US_ASCII);
            }
        }

        if (this.isSignVerifyXML && propertyHandler.containsProperty(XML_OPTION_X509_KEY)) {
            final var encodedX509CertKey = Encoder.decode(propertyHandler.getProperty(XML_OPTION_X509_KEY)
                    .getBytes(StandardCharsets.US_ASCII));
            if (Optional.ofNullable(encodedX509CertKey).isPresent()) {
                this.xmlVerifyX509KeyEncode = propertyHandler.getProperty(XML_OPTION_X509_KEY);
                this.xmlVerifyX509Key = new String(encodedX509CertKey, StandardCharsets.US_ASCII);
            }
        }

        this.xmlX509KeyValidity = propertyHandler.getProperty(XML_X509_CERTIFICATE_VALIDITY, "");
        this.encryptionKey = propertyHandler.getProperty(XML_PRIVATE_KEY_ENCRYPTION, "");
        // Each key-kind flag can be set explicitly; otherwise it comes from the key texts decoded
        // above, so these lines must stay after those steps. For example, with signing on and only
        // a private and a public key present, isPrivatePublicKey and isPublicKey default to true
        // and isX509CertificateKey to false.
        this.isX509CertificateKey = propertyHandler.getBoolProperty(IS_X509_CERTIFICATE_KEY_TYPE,
                StringUtils.isNotBlank(this.xmlX509Key) || StringUtils.isNotBlank(this.xmlVerifyX509Key));
        // Only the signing public key counts here, so a verify-only configuration defaults this
        // flag to false.
        this.isPrivatePublicKey = propertyHandler.getBoolProperty(IS_PRIVATE_PUBLIC_KEY_TYPE,
                StringUtils.isNotBlank(this.xmlPublicKey) && StringUtils.isNotBlank(this.xmlPrivateKey));
        this.isPublicKey = propertyHandler.getBoolProperty(IS_PUBLIC_KEY_TYPE,
                StringUtils.isNotBlank(this.xmlPublicKey) || StringUtils.isNotBlank(this.xmlVerifyPublicKey));
        // Sign mode is the default only when a private key and either a signing public key or a
        // signing X509 key were decoded; any other mix defaults to verify mode, which
        // xmlSignerPluginType can still override.
        final var defaultXMLSignerPluginMode =
                StringUtils.isNotBlank(this.xmlPrivateKey) && (StringUtils.isNotBlank(this.xmlPublicKey) || StringUtils.isNotBlank(this.xmlX509Key))
                        ? XMLSignerPluginMode.SIGN_XML.getSignerMode()
                        : XMLSignerPluginMode.VERIFY_XML.getSignerMode();

        this.xmlSignerPluginMode = XMLSignerPluginMode.valueOfSignerMode(propertyHandler.getProperty(XML_SIGNER_PLUGIN_TYPE, defaultXMLSignerPluginMode));

        // With no explicit method and both enum names non-empty, the default is the map entry for
        // the joined names: RSA and SHA256 give key RSA_SHA256 and the rsa-sha256 URI. Otherwise
        // the rsa-sha512 URI is the fallback.
        String defaultSignMethod;
        if (propertyHandler.getProperty(XML_SIGNATURE_METHOD) == null && !"".equals(this.xmlSignatureAlgo.getSignatureAlgo()) && !"".equals(this.xmlHashingAlgo.getRsaHashAlgoType())) {
            defaultSignMethod = this.xmlSignatureMethodMap.get(this.xmlSignatureAlgo.getSignatureAlgo() + "_" + this.xmlHashingAlgo.getRsaHashAlgoType());
        } else {
            defaultSignMethod = propertyHandler.getProperty(XML_SIGNATURE_METHOD, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
        }

        // Reading the property again lets an explicit value win; without one, the default computed
        // above is used, and that default is null when the joined name has no map entry.
        this.xmlSignatureMethod = propertyHandler.getProperty(XML_SIGNATURE_METHOD, defaultSignMethod);
        String defaultSIgnAlgoMethod;
        // The digest method follows the same rule, keyed by the hash name alone: SHA384 gives the
        // xmldsig-more sha384 URI, and the fallback is the xmlenc sha512 URI.
        if (propertyHandler.getProperty(XML_SIGNATURE_ALGO_METHOD) == null && !"".equals(this.xmlSignatureAlgo.getSignatureAlgo()) && !"".equals(this.xmlHashingAlgo.getRsaHashAlgoType())) {
            defaultSIgnAlgoMethod = this.xmlHashingAlgorithmMethodMap.get(this.xmlHashingAlgo.getRsaHashAlgoType());
        } else {
            defaultSIgnAlgoMethod = propertyHandler.getProperty(XML_SIGNATURE_ALGO_METHOD, "http://www.w3.org/2001/04/xmlenc#sha512");
        }
        this.xmlSignatureAlgoMethod = propertyHandler.getProperty(XML_SIGNATURE_ALGO_METHOD, defaultSIgnAlgoMethod);
    }

    /**
     * Creates a model for signing from the given values; the verify keys are left empty.
     */
    XMLSignerPluginModel (XMLSignerSignatureAlgo xmlSignatureAlgo,
                          XMLSignerRSADSAHashAlgo xmlHashingAlgo,
                          String xmlSignKeyType,
                          String xmlSignVerifyKeyType,
                          String xmlPrivateKey,
                          String xmlPublicKey,
                          String xmlX509Key,
                          String xmlX509KeyValidity,
                          String encryptionKey,
                          boolean isSignXML,
                          boolean isSignVerifyXML,
                          boolean isX509CertificateKey,
                          boolean isPrivatePublicKey,
                          String xmlSignatureMethod,
                          String xmlSignatureAlgoMethod,
                          XMLSignerPluginMode xmlSignerPluginMode) {
        // Only the values passed in are stored. The encoded forms of the signing keys are never
        // assigned, so their getters return null, while the verify keys and their encoded forms
        // become empty strings and isPublicKey becomes false.
        this.xmlSignatureAlgo = xmlSignatureAlgo;
        this.xmlHashingAlgo = xmlHashingAlgo;
        this.xmlSignKeyType = xmlSignKeyType;
        this.xmlSignVerifyKeyType = xmlSignVerifyKeyType;
        this.xmlPrivateKey = xmlPrivateKey;
        this.xmlPublicKey = xmlPublicKey;
        this.xmlX509Key = xmlX509Key;
        this.xmlX509KeyValidity = xmlX509KeyValidity;
        this.encryptionKey = encryptionKey;
        this.isSignXML = isSignXML;
        this.isSignVerifyXML = isSignVerifyXML;
        this.isX509CertificateKey = isX509CertificateKey;
        this.isPrivatePublicKey = isPrivatePublicKey;
        this.xmlSignatureMethod = xmlSignatureMethod;
        this.xmlSignatureAlgoMethod = xmlSignatureAlgoMethod;
        this.xmlSignerPluginMode = xmlSignerPluginMode;
        this.xmlVerifyPublicKey = "";
        this.xmlVerifyPublicKeyEncode = "";
        this.xmlVerifyX509Key = "";
        this.xmlVerifyX509KeyEncode = "";
        this.isPublicKey = false;
    }

    /**
     * Creates a model for verifying from the given values; the signing keys and algorithms are left empty.
     */
    XMLSignerPluginModel (String xmlSignVerifyKeyType,
                          String xmlVerifyPublicKey,
                          String xmlVerifyX509Key,
                          String xmlX509KeyValidity,
                          boolean isSignXML,
                          boolean isSignVerifyXML,
                          boolean isX509CertificateKey,
                          boolean isPublicKey, XMLSignerPluginMode xmlSignerPluginMode) {
        // The signing keys and method URIs become empty strings. The encryption key, both
        // algorithm enums and xmlSignKeyType become null, so getSignerAlgo, getSignerHashAlgo and
        // their enum getters throw NullPointerException on this model.
        this.xmlSignVerifyKeyType = xmlSignVerifyKeyType;
        this.xmlVerifyPublicKey = xmlVerifyPublicKey;
        this.xmlVerifyX509Key = xmlVerifyX509Key;
        this.xmlX509KeyValidity = xmlX509KeyValidity;
        this.isSignXML = isSignXML;
        this.isSignVerifyXML = isSignVerifyXML;
        this.isX509CertificateKey = isX509CertificateKey;
        this.isPublicKey = isPublicKey;
        this.xmlSignerPluginMode = xmlSignerPluginMode;
        this.xmlPrivateKey = "";
        this.xmlPrivateKeyEncode = "";
        this.xmlPublicKey = "";
        this.xmlPublicKeyEncode = "";
        this.xmlX509Key = "";
        this.xmlX509KeyEncode = "";
        this.xmlSignatureAlgoMethod = "";
        this.xmlSignatureMethod = "";
        this.isPrivatePublicKey = false;
        this.encryptionKey = null;
        this.xmlHashingAlgo = null;
        this.xmlSignatureAlgo = null;
        this.xmlSignKeyType = null;
        // xmlVerifyPublicKeyEncode is never assigned, so both encoded verify forms read as null on
        // this model.
        this.xmlVerifyX509KeyEncode = null;
    }

    /**
     * Creates an empty model; all values keep their defaults (null or false).
     */
    public XMLSignerPluginModel() {
        // Each getter reads its field before the assignment below it, so it returns the Java
        // default. The key-type list and both method maps are still filled by their initializers,
        // and getMode throws NullPointerException here because the mode stays null.
        this.xmlSignatureAlgoMethod = getXmlSignatureAlgoMethod();
        this.xmlSignatureMethod = getXmlSignatureMethod();
        this.isPublicKey = isPublicKey();
        this.isPrivatePublicKey = isPrivatePublicKey();
        this.isX509CertificateKey = isX509CertificateKey();
        this.isSignVerifyXML = isSignVerifyXML();
        this.isSignXML = isSignXML();
        this.xmlX509KeyValidity = getXmlX509KeyValidity();
        this.encryptionKey = null;
        this.xmlHashingAlgo = null;
        this.xmlSignatureAlgo = null;
        this.xmlSignerPluginMode = null;
        this.xmlPrivateKey = null;
        this.xmlSignVerifyKeyType = null;
        this.xmlSignKeyType = null;
        this.xmlVerifyX509KeyEncode = null;
    }


    /**
     * Returns the map built with Map.ofEntries itself, which is immutable, so a caller's put
     * throws UnsupportedOperationException; the key-type list from List.of behaves the same.
     */
    public Map<String, String> getXmlSignatureMethodMap() {
        return xmlSignatureMethodMap;
    }

    public Map<String, String> getXmlHashingAlgorithmMethodMap() {
        return xmlHashingAlgorithmMethodMap;
    }

    public List<String> getXmlSignatureKeyTypeList() {
        return xmlSignatureKeyTypeList;
    }

    public String getXmlPublicKeyConst() {
        return XML_PUBLIC_KEY_CONST;
    }

    public String getXmlPrivatePublicKeyConst() {
        return XML_PRIVATE_PUBLIC_KEY_CONST;
    }

    public String getXmlX509CertificateConst() {
        return X_509_CERTIFICATE_CONST;
    }

    public String getXmlPrivateKeyEncode() {
        return xmlPrivateKeyEncode;
    }

    public String getXmlPublicKeyEncode() {
        return xmlPublicKeyEncode;
    }

    public String getXmlVerifyPublicKeyEncode() {
        return xmlVerifyPublicKeyEncode;
    }

    public String getXmlX509KeyEncode() {
        return xmlX509KeyEncode;
    }

    public String getXmlVerifyX509KeyEncode() {
        return xmlVerifyX509KeyEncode;
    }

    /**
     * Throws NullPointerException when the mode field is null, as on a model from the no-argument
     * constructor.
     */
    public String getMode() {
        return xmlSignerPluginMode.getSignerMode();
    }
    /**
     * Rebuilds the enum from its mode string through valueOfSignerMode instead of returning the
     * field.
     */
    XMLSignerPluginMode getXMLSignerPluginMode() {
        return XMLSignerPluginMode.valueOfSignerMode(getMode());
    }

    public String getXmlPrivateKey() {
        return xmlPrivateKey;
    }

    public String getXmlPublicKey() {
        return xmlPublicKey;
    }

    public String getXmlVerifyPublicKey() {
        return xmlVerifyPublicKey;
    }
    
    public String getXmlX509Key() {
        return xmlX509Key;
    }

    public String getXmlVerifyX509Key() {
        return xmlVerifyX509Key;
    }

    public String getXmlSignVerifyKeyType() {
        return xmlSignVerifyKeyType;
    }

    /**
     * Dereferences xmlSignatureAlgo, which is null on verify-only and empty models.
     */
    public String getSignerAlgo() {
        return xmlSignatureAlgo.getSignatureAlgo();
    }

    /**
     * Round-trips through the algorithm name via valueOfSignerAlgoType, so the result depends on
     * that lookup mapping the name back.
     */
    public XMLSignerSignatureAlgo getXmlSignatureAlgo() {
        return XMLSignerSignatureAlgo.valueOfSignerAlgoType(getSignerAlgo());
    }

    /**
     * Dereferences xmlHashingAlgo, which is null on verify-only and empty models.
     */
    public String getSignerHashAlgo() {
        return xmlHashingAlgo.getRsaHashAlgoType();
    }

    public XMLSignerRSADSAHashAlgo getXmlHashingAlgo() {
        return XMLSignerRSADSAHashAlgo.valueOfRSAAlgoType(getSignerHashAlgo());
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public String getXmlSignKeyType() {
        return xmlSignKeyType;
    }

    public String getXmlX509KeyValidity() {
        return xmlX509KeyValidity;
    }

    public boolean isSignXML() {
        return isSignXML;
    }

    public boolean isSignVerifyXML() {
        return isSignVerifyXML;
    }

    public boolean isX509CertificateKey() {
        return isX509CertificateKey;
    }

    public boolean isPrivatePublicKey() {
        return isPrivatePublicKey;
    }

    public boolean isPublicKey() {
        return isPublicKey;
    }


    public String getXmlSignatureMethod() {
        return xmlSignatureMethod;
    }

    public String getXmlSignatureAlgoMethod() {
        return xmlSignatureAlgoMethod;
    }

    /**
     * Builds a new handler under the property names the first constructor reads. The algorithm and
     * hash names are written only when signing is on and verifying off, so no other model runs
     * those getters, whose enum fields may be null.
     */
    protected IBISPropertyHandler getPropertyHandler() {
        final var propertyHandler = new IBISPropertyHandler();
        if(this.isSignXML() && !this.isSignVerifyXML()) {
            propertyHandler.setProperty(XML_SIGNATURE_ALGO, this.getSignerAlgo());
            propertyHandler.setProperty(XML_HASHING_ALGO, this.getSignerHashAlgo());
        }
        propertyHandler.setProperty(XML_OPTION_SIGN, this.isSignXML());
        propertyHandler.setProperty(XML_OPTION_VERIFY, this.isSignVerifyXML());
        propertyHandler.setProperty(XML_SIGNATURE_KEY_TYPE, this.getXmlSignKeyType());
        propertyHandler.setProperty(XML_SIGNATURE_VERIFY_KEY_TYPE, this.getXmlSignVerifyKeyType());
        // The key properties receive the decoded texts held here, not the stored Encode forms.
        propertyHandler.setProperty(XML_OPTION_PRIVATE_KEY, this.getXmlPrivateKey());

        // Both branches write the same two property names, so with both flags true the verify
        // keys, written second, replace the signing keys.
        if (isSignXML) {
            propertyHandler.setProperty(XML_OPTION_PUBLIC_KEY, this.getXmlPublicKey());
            propertyHandler.setProperty(XML_OPTION_X509_KEY, this.getXmlX509Key());
        }

        if (isSignVerifyXML) {
            propertyHandler.setProperty(XML_OPTION_PUBLIC_KEY, this.getXmlVerifyPublicKey());
            propertyHandler.setProperty(XML_OPTION_X509_KEY, this.getXmlVerifyX509Key());
        }

        propertyHandler.setProperty(XML_X509_CERTIFICATE_VALIDITY, this.getXmlX509KeyValidity());
        propertyHandler.setProperty(XML_PRIVATE_KEY_ENCRYPTION, this.getEncryptionKey());
        // getMode is called whatever the flags are, so this method needs a model whose mode is not
        // null.
        propertyHandler.setProperty(XML_SIGNER_PLUGIN_TYPE, this.getMode());
        propertyHandler.setProperty(IS_X509_CERTIFICATE_KEY_TYPE, this.isX509CertificateKey());
        propertyHandler.setProperty(IS_PRIVATE_PUBLIC_KEY_TYPE, this.isPrivatePublicKey());
        propertyHandler.setProperty(IS_PUBLIC_KEY_TYPE, this.isPublicKey());
        propertyHandler.setProperty(XML_SIGNATURE_METHOD, this.getXmlSignatureMethod());
        propertyHandler.setProperty(XML_SIGNATURE_ALGO_METHOD, this.getXmlSignatureAlgoMethod());

        return propertyHandler;
    }


}
