package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This property is intended to be used on (HTTP)-Connectors, which need to hold a truststore.
 * <p>
 * This property gets a base64-encoded String with the keystore as value. but when getValue is called, this property returns a
 * keystore-object instead.
 * </p>
 * <p>
 * When setValue is called with a keystore as input, it is stored as base64-encoded String.
 * </p>
 * 
 */
public class HTTPConnectorTrustStoreProperty extends IBISProperty {
    private static final IBISTracer Tracer = IBISTracer.getTracer(HTTPConnectorTrustStoreProperty.class);
    private static final long serialVersionUID = 1L;

    public HTTPConnectorTrustStoreProperty() {
        super();
        super.setType(HTTPConnectorTrustStoreProperty.class);
    }

    /*
     * Convert keystore to base64 encoded string and set this as value
     */
    @Override
    public void setValue(Object newValue) {
        // The order matters: Strings are stored as base64 text without checking; Document and
        // Element count as XML only if isValidXmlRepresentation accepts them. Anything else must
        // be a KeyStore, and a failed cast ends as IllegalValueException.
        if (newValue == null) {
            super.setValue(null);
        } else if (newValue instanceof String) {
            super.setValue(newValue);
        } else if (newValue instanceof Document && isValidXmlRepresentation(((Document) newValue).getRootElement())) {
            setValueFromElement(((Document) newValue).getRootElement());
        } else if (newValue instanceof Element && isValidXmlRepresentation((Element) newValue)) {
            setValueFromElement((Element) newValue);
        } else {
            try (FastByteArrayOutputStream baos = new FastByteArrayOutputStream()) {
                KeyStore ks = (KeyStore) newValue;
                // The store is written with an empty password.
                ks.store(baos, "".toCharArray());
                baos.flush();
                baos.close();
                super.setValue(new String(Encoder.encode(baos.getInputStream())));
            } catch (Exception ex) {
                Tracer.log(ex);
                throw new IllegalValueException(newValue, this);
            }
        }
    }

    /*
     * get keystore from the base64 encoded string or return null, if the value is null
     */
    @Override
    public Object getValue() {
        // Every call decodes the stored text into a new KeyStore, so changes to a returned store
        // are lost unless it is passed back to setValue.
        if (super.getValue() == null) {
            return null;
        }
        try {
            String base64 = (String) super.getValue();
            KeyStore ks = KeyStore.getInstance("jks");
            // A null password makes KeyStore.load skip the integrity check. Decode or load errors
            // are logged and give null, not an exception.
            ks.load(new FastByteArrayInputStream(Encoder.decode(base64)), null);
            return ks;
        } catch (Exception ex) {
            Tracer.error(ex);
            return null;
        }
    }

    @Override
    protected void setValueFromElementText(String elementText) throws IllegalValueException {
        try {
            // Blank text leaves the current value as it is, and load errors are logged and
            // ignored, so bad XML content never fails deserialization.
            if (!elementText.trim().isEmpty()) {
                KeyStore ks = KeyStore.getInstance("jks");
                ks.load(new FastByteArrayInputStream(Encoder.decode(elementText.getBytes("US-ASCII"))), null);
                setValue(ks);
            }
        } catch (Exception ex) {
            Tracer.error("Ignoring exception during keystore load");
            Tracer.log(ex);
        }
    }

    @Override
    protected String getStringForSerializationElementContent() {
        // The store is loaded from the stored text and then encoded again, so the result can
        // differ from the text held in the superclass.
        if (getValue() instanceof KeyStore) {
            try (FastByteArrayOutputStream baos = new FastByteArrayOutputStream()) {
                KeyStore ks = (KeyStore) getValue();
                ks.store(baos, "".toCharArray());
                return new String(Encoder.encode(baos.getInputStream()));
            } catch (Exception ex) {
                Tracer.error("Error at storing keystore. (HTTPConnectorTrustStoreProperty)");
                Tracer.debug(ex);
                return null;
            }
        }
        return null;
    }

    @Override
    protected boolean isWillBeSerialized() {
        return true;
    }

    /**
     * get the base64-encoded string of the keystore
     * 
     * @return base64-encoded string of the keystore
     */
    @Override
    public String getStringValue() {
        // Returns the stored base64 text without loading it, so it is not null even when
        // getValue() fails to decode it.
        return (String) super.getValue();
    }

    /**
     * Returns the keystore from this property
     * 
     * @return the keystore, or null if none can be loaded
     */
    public KeyStore getKeyStore() {
        // getValue() runs twice here, so the keystore is decoded twice.
        if (getValue() instanceof KeyStore) {
            return (KeyStore) getValue();
        }
        return null;
    }

    /**
     * Returns the earliest expiration time of the X.509 certificates in this store
     * 
     * @return the earliest expiration time in milliseconds, or -1 if there is none or it can't be determined
     */
    public long getMinValidity() {
        Date date = null;
        try {
            KeyStore keyStore = getKeyStore();
            if (keyStore != null) {
                Enumeration en = keyStore.aliases();
                while (en.hasMoreElements()) {

                    String alias = (String) en.nextElement();
                    Certificate cert = keyStore.getCertificate(alias);
                    // Certificates that are not X.509, and aliases that have no certificate, are
                    // skipped.
                    if (cert instanceof X509Certificate) {
                        Date d = ((X509Certificate) cert).getNotAfter();
                        if ((date == null) || (d.before(date))) {
                            date = d;
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            // Any failure, Errors included, gives -1, the same as an empty store.
            return -1;
        }
        if (date != null) {
            return date.getTime();
        } else {
            return -1;
        }
    }
}
