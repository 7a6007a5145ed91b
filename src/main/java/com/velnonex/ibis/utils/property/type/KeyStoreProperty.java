/*
 * Holds a Java KeyStore inside a KeyStoreContainer, which writes the store as JKS bytes when the
 * property goes through Java serialization. setValue takes a KeyStore or null directly and parses
 * a String as encoded JKS element text. Other objects go to setValueFromElement. getMinValidity
 * scans the store's X.509 certificates for the earliest expiry date.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

public class KeyStoreProperty extends IBISProperty
{
    private static final IBISTracer Tracer =
            IBISTracer.getTracer(KeyStoreProperty.class);

    private static final long serialVersionUID = 1L;

    /**
     * Sentinel that getMinValidity returns when no expiry date can be found.
     */
    private static final int ERROR_CODE = -1;

    private KeyStoreContainer keyStoreContainer;

    public KeyStoreProperty() {
        super();
        setType(KeyStoreProperty.class);
    }

    public KeyStoreProperty(String name) {
        this();
        setName(name);
    }

    public KeyStoreProperty(String name, KeyStore value) {
        this(name);
        // Sets the container directly, so unlike setValue this fires no property change.
        this.keyStoreContainer = new KeyStoreContainer(value);
    }

    @Override
    public void setValue(Object value) {
        // A null value still gets a container, one holding a null store, and both cases fire a
        // change carrying the old and new stores.
        if(value == null || value instanceof KeyStore){

            Object oldValue = (keyStoreContainer != null) ? keyStoreContainer.getKeyStore() : null;

            this.keyStoreContainer = new KeyStoreContainer((KeyStore) value);

            firePropertyChange(oldValue, getValue());
        }
        else if (value instanceof String) {
            // A String is treated as encoded JKS data, the same as XML element text.
            setValueFromElementText(value.toString());
        }
        else {
            setValueFromElement(value);
        }
    }

    @Override
    public Object getValue() {
        return (keyStoreContainer != null) ? keyStoreContainer.getKeyStore() : null;
    }

    public KeyStore getKeyStore(){
        return (KeyStore) getValue();
    }

    /**
     * Returns the earliest notAfter among X.509 certificates, in milliseconds since the epoch;
     * with certificates expiring at t1 and an earlier t2 it returns t2. It returns -1 when there
     * is no store, no X.509 certificate, or any error, and skips non-X.509 entries.
     */
    @SuppressWarnings("rawtypes")
    public long getMinValidity(){
        Date date = null;
        try{
            KeyStore keyStore = getKeyStore();
            if(keyStore != null){
                Enumeration en = keyStore.aliases();
                while(en.hasMoreElements()){
                    String alias = (String)en.nextElement();
                    Certificate cert = keyStore.getCertificate(alias);
                    if(cert instanceof X509Certificate){
                        Date d = ((X509Certificate) cert).getNotAfter();
                        // The first X.509 certificate seeds the date, and each later one replaces
                        // it only if it expires earlier.
                        if (date == null || d.before(date)){
                            date = d;
                        }
                    }
                }
            }
        }catch (Throwable ex) {
            return ERROR_CODE;
        }
        if(date!=null){
            return date.getTime();
        }
        else{
            return ERROR_CODE;
        }
    }

    @Override
    protected void setValueFromElementText(String elementText) throws IllegalValueException {

        try{
            // Unset text leaves the current store in place; set text is decoded and loaded as a
            // JKS store without a password.
            if(StringUtil.isSet(elementText)){
                KeyStore ks = KeyStore.getInstance("jks");
                ks.load(new FastByteArrayInputStream(Encoder.decode(elementText)), null);
                // Goes through setValue so a change event is fired.
                setValue(ks);
            }
        }catch(Exception e){
            // A failure is only logged, so the property keeps its previous store.
            Tracer.warn(e);
        }

    }

    /**
     * The key store is transient and is written by hand. writeExternal stores the JKS bytes with
     * an empty password, or writes nothing for a null store. readExternal treats an input with no
     * bytes as a null store.
     */
    private static class KeyStoreContainer implements Externalizable{
        private transient KeyStore keyStore;

        public KeyStoreContainer() {
            ;
        }//required for Externalizable

        public KeyStoreContainer(KeyStore keyStore) {
            this.keyStore = keyStore;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            if(keyStore == null){
                return;
            }

            FastByteArrayOutputStream fos = new FastByteArrayOutputStream();

            try{

                keyStore.store(fos, new char[0]);

            }catch (Exception ke) {
                throw new IOException(ke);
            }

            // Writes only the raw store bytes with no length prefix, so readExternal has to read
            // to the end of the stream.
            out.write(fos.toByteArray());
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException,
        ClassNotFoundException {
            // Reads to end of stream in 2048-byte chunks. The initial capacity is taken from
            // available(), and is at least one chunk.
            try (FastByteArrayOutputStream fos = new FastByteArrayOutputStream(Math.max(in.available(), 2048)) ){
                byte[] readBytes = new byte[2048];
                int numberOfReadBytes;
                int totalReadBytes = 0;
                while ((numberOfReadBytes = in.read(readBytes, 0, 2048)) != -1) {
                    fos.write(readBytes, 0, numberOfReadBytes);
                    totalReadBytes += numberOfReadBytes;
                }
                // Zero bytes means writeExternal had a null store, so keyStore stays null.
                if(totalReadBytes <= 0){
                    return;
                }
                this.keyStore = KeyStore.getInstance("jks");
                keyStore.load(fos.getInputStream(), null);
            } catch (Exception ex) {
                // Load errors, like any other failure here, surface as IOException.
                throw new IOException(ex);
            }
        }

        public void setKeyStore(KeyStore keyStore) {
            this.keyStore = keyStore;
        }

        public KeyStore getKeyStore() {
            return keyStore;
        }

    }

}
