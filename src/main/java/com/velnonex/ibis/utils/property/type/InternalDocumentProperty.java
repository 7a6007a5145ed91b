/*
 * Stores a document's bytes GZIP-compressed in memory, along with its name, content type,
 * application profile and uncompressed size. Every write goes through getOutputStream, which drops
 * the old content and returns a counting wrapper around a GZIPOutputStream. As a result, docSize
 * tracks uncompressed bytes while docdata holds the compressed ones. Readers call getInputStream
 * for decompressed bytes or getZippedInputStream for the stored compressed form. For XML, the
 * metadata become attributes and the compressed bytes become Base64 element text; reading decodes
 * and decompresses that text and compresses it again through getOutputStream. A docSize of zero
 * makes both readers return a shared empty stream, whatever docdata holds.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.io.Base64OutputStream;
import com.velnonex.ibis.utils.mime.IBISContentType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

/**
 * The {@link InternalDocumentProperty} is meant for file (document) data.
 */
public class InternalDocumentProperty extends IBISProperty
{

    private static final IBISTracer TRACER = IBISTracer.getTracer(InternalDocumentProperty.class);

    /**
     * Name of the attribute which holds the original file name of the document/file.
     */
    public static final String DOCUMENT_NAME = "documentName";
    /**
     * Name of the attribute which holds the content type of the document/file.
     */
    public static final String DOCUMENT_CONTENT_TYPE = "documentContentType";
    /**
     * Name of the attribute which should hold the application profile for which this document/file was saved.
     */
    public static final String APPLICATION_PROFILE = "applicationProfile";
    /**
     * Name of the attribute which tells the number of bytes written to the stored content.
     */
    public static final String DOCUMENT_SIZE = "documentSize";
    /**
     * The metadata fields are set independently of the content; only setValue(null) and copying
     * another property set all four together.
     */
    private String docName;
    /**
     * Count of uncompressed bytes written since the last getOutputStream call; zero means empty
     * content to both readers.
     */
    private int docSize;
    private String docContentType;
    private String docAppProfile;
    /**
     * GZIP-compressed content, null before the first write and after setValue(null); it only holds
     * a complete GZIP stream once the stream from getOutputStream is closed, because the trailer
     * is written on close.
     */
    private FastByteArrayOutputStream docdata;
    /**
     * Zero-length stream returned for empty content; one instance is shared by every property of
     * this class.
     */
    private static final FastByteArrayInputStream emptyFis = new FastByteArrayInputStream(new byte[0]);

    public InternalDocumentProperty()
    {
        super();
        setType(InternalDocumentProperty.class);
        setCategory("InternalDocument");
    }

    public InternalDocumentProperty(String name)
    {
        this();
        setName(name);
    }

    /**
     * A null stream leaves the property empty, as the File constructor does for a null file.
     */
    public InternalDocumentProperty(String name, InputStream value)
    {
        this(name);
        if (value != null)
        {
            setValue(value);
        }
    }

    public InternalDocumentProperty(String name, File value)
    {
        this(name);
        if (value != null)
        {
            setValue(value);
        }
    }

    @Override
    public void setValue(Object value)
    {
        // Null clears both the content and all four metadata fields.
        if (value == null)
        {
            docName = null;
            docSize = 0;
            docContentType = null;
            docAppProfile = null;
            docdata = null;
            return;
        }
        if (value instanceof File)
        {
            // The file's bytes are copied into compressed storage first, then its name and a
            // content type derived from the file by IBISContentType are set; any failure, such as
            // a missing file, is rethrown as a RuntimeException.
            try
            {
                setValue(new FileInputStream((File) value));
                setDocName(((File) value).getName());
                setDocContentType(IBISContentType.newInstance((File) value).toString());
            }
            catch (Throwable t)
            {
                throw new RuntimeException(t);
            }
        }
        else if (value instanceof byte[])
        {
            try
            {
                // The array is written in one call, so docSize ends equal to its length, for
                // example 4 for a 4-byte array.
                OutputStream os = getOutputStream();
                os.write((byte[]) value);
                os.close();
            }
            catch (Exception t)
            {
                throw new RuntimeException(t);
            }
        }
        else if (value instanceof InputStream)
        {
            try
            {
                OutputStream os = getOutputStream();


                // readStream copies the stream into the counting wrapper; the close that follows
                // is needed to finish the GZIP data.
                IBISPluginStreamUtils.readStream((InputStream) value, os);

                os.close();
            }
            catch (Throwable t)
            {
                throw new RuntimeException(t);
            }
        }
        else if (value instanceof InternalDocumentProperty)
        {
            // getValue returns the property itself, so passing a property's own value back lands
            // here; the copy is skipped when equals reports the same property.
            if (!this.equals(value))
            {
                InternalDocumentProperty idp = (InternalDocumentProperty) value;
                docName = idp.getDocName();
                // The copied size is overwritten by the stream copy below, which recounts the
                // uncompressed bytes through getOutputStream.
                docSize = idp.getDocSize();
                docContentType = idp.getDocContentType();
                docAppProfile = idp.getDocAppProfile();
                // Copies the other property's decompressed bytes, which are then compressed again
                // into a new buffer owned by this property.
                setValue(idp.getInputStream());
            }
        }
        else if (value instanceof String)
        {
            String stringValue = (String)value;
            // An empty string only zeroes docSize, so readers see empty content while docdata
            // stays as it was.
            if (stringValue.isEmpty()) {
                docSize = 0;
            } else {

                OutputStream os = getOutputStream();
                try
                {
                    // Non-empty text is stored as its bytes in the platform default charset.
                    IBISPluginStreamUtils.readStream(new FastByteArrayInputStream(stringValue.getBytes()), os);
                    os.close();
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
        else
        {
            // Any other object is handed to setValueFromElement.
            setValueFromElement(value);
        }
    }

    @Override
    protected void setAttributesFromElement(Element propertyElement) {
        super.setAttributesFromElement(propertyElement);
        // Only name, content type and profile are read; the size is recounted when the element
        // text is decoded.
        setDocName(propertyElement.attributeValue(DOCUMENT_NAME));
        setDocContentType(propertyElement.attributeValue(DOCUMENT_CONTENT_TYPE));
        setDocAppProfile(propertyElement.attributeValue(APPLICATION_PROFILE));
    }

    @Override
    protected void readAttributeValues(XMLStreamReader xmlStreamReader) {
        super.readAttributeValues(xmlStreamReader);
        // Reads the same three attributes as the dom4j path, looked up with no namespace.
        setDocName(xmlStreamReader.getAttributeValue(null, DOCUMENT_NAME));
        setDocContentType(xmlStreamReader.getAttributeValue(null, DOCUMENT_CONTENT_TYPE));
        setDocAppProfile(xmlStreamReader.getAttributeValue(null, APPLICATION_PROFILE));
    }

    @Override
    protected void setValueFromElementText(String elementText) throws IllegalValueException {
        // Empty text leaves the current content untouched.
        if (!elementText.isEmpty()) {
            OutputStream os = getOutputStream();
            try {
                // decode the BASE64 encoded bytes and parse the contained binary data as GZIP compressed streams
                IBISPluginStreamUtils.readStream(
                        new GZIPInputStream(new ByteArrayInputStream(Encoder.decode(elementText.getBytes()))), os, true);

                os.close();
            } catch (IOException e) {
                // Any IOException, including decoded bytes that are not valid GZIP data, is logged
                // and reported as IllegalValueException.
                TRACER.warn(e);
                throw new IllegalValueException("[propertyElement]", this);
            }
        }
    }

    @Override
    protected void addSerializationElementAttributes(Element serializedPropertyElement) {
        super.addSerializationElementAttributes(serializedPropertyElement);
        // Each attribute is written only when set, and documentSize only for non-empty content.
        if (getDocName() != null) {
            serializedPropertyElement.addAttribute(DOCUMENT_NAME, getDocName());
        }
        if (getDocContentType() != null) {
            serializedPropertyElement.addAttribute(DOCUMENT_CONTENT_TYPE, getDocContentType());
        }
        if (getDocAppProfile() != null) {
            serializedPropertyElement.addAttribute(APPLICATION_PROFILE, getDocAppProfile());
        }
        if (getDocSize() > 0) {
            serializedPropertyElement.addAttribute(DOCUMENT_SIZE, String.valueOf(getDocSize()));
        }
    }

    @Override
    protected void writeSerializationElementAttributes(XMLStreamWriter xmlStreamWriter) throws XMLStreamException{
        super.writeSerializationElementAttributes(xmlStreamWriter);
        // Writes the same attributes as the dom4j version above through the StAX writer, with the
        // same null and zero checks.
        if (getDocName() != null) {
            xmlStreamWriter.writeAttribute(DOCUMENT_NAME, getDocName());
        }
        if (getDocContentType() != null) {
            xmlStreamWriter.writeAttribute(DOCUMENT_CONTENT_TYPE, getDocContentType());
        }
        if (getDocAppProfile() != null) {
            xmlStreamWriter.writeAttribute(APPLICATION_PROFILE, getDocAppProfile());
        }
        if (getDocSize() > 0) {
            xmlStreamWriter.writeAttribute(DOCUMENT_SIZE, String.valueOf(getDocSize()));
        }
    }

    @Override
    protected boolean isPropertySpecificAttribute(String attributeName) {
        // Names every attribute this class writes, including documentSize, which is written but
        // not read back.
        return DOCUMENT_NAME.equals(attributeName) || DOCUMENT_CONTENT_TYPE.equals(attributeName) ||
                APPLICATION_PROFILE.equals(attributeName) || DOCUMENT_SIZE.equals(attributeName);
    }

    @Override
    protected String getStringForSerializationElementContent() {
        try {
            // The stored bytes are already compressed, so they are Base64-encoded directly without
            // another GZIP pass; empty content yields an empty string.
            FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
            Base64OutputStream base64OutputStream = new Base64OutputStream(bos);
            IBISPluginStreamUtils.readStream(getZippedInputStream(), base64OutputStream);
            // The Base64 stream is closed before bos is read so that any output it still holds
            // reaches bos.
            base64OutputStream.close();
            return new String(bos.toByteArray(), Charset.defaultCharset());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Object getValue()
    {
        // Returns the property itself rather than the bytes, so callers read content through
        // getInputStream or getZippedInputStream.
        return this;
    }

    /**
     * returns an application profile for which this {@link InternalDocumentProperty} was saved.
     *
     * @return the application profile for which this {@link InternalDocumentProperty} was saved.
     */
    public String getDocAppProfile()
    {
        return docAppProfile;
    }

    public void setDocAppProfile(String docAppProfile)
    {
        this.docAppProfile = docAppProfile;
    }

    public String getDocContentType()
    {
        return docContentType;
    }

    public void setDocContentType(String docContentType)
    {
        this.docContentType = docContentType;
    }

    public String getDocName()
    {
        return docName;
    }

    public void setDocName(String docName)
    {
        this.docName = docName;
    }

    public int getDocSize()
    {
        return docSize;
    }

    public InputStream getInputStream()
    {
        try
        {
            // With content present, a new GZIPInputStream is built on each call; its constructor
            // reads the GZIP header, and a failure there becomes a RuntimeException.
            if (docSize == 0)
            {
                return emptyFis;
            }
            return new GZIPInputStream(docdata.getInputStream());
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public InputStream getZippedInputStream()
    {
        // Returns the compressed bytes undecoded; getStringForSerializationElementContent uses
        // this form.
        if (docSize == 0)
        {
            return emptyFis;
        }
        return docdata.getInputStream();
    }

    public OutputStream getOutputStream()
    {
        try
        {
            // Resets the size and replaces the buffer, so the previous content is gone as soon as
            // this is called, before anything is written.
            docSize = 0;
            docdata = new FastByteArrayOutputStream();
            // The wrapper counts bytes before compression: writing 1000 bytes that compress to 60
            // leaves docSize at 1000 while docdata holds the 60.
            return new WrappedOutputStream(new GZIPOutputStream(docdata));
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the uncompressed content of this {@link InternalDocumentProperty} as an encoded string.
     *
     * @return an encoded string of all the data of this {@link InternalDocumentProperty}.
     */
    @Override
    public String getStringValue()
    {
        // Encodes the decompressed content, unlike the serialized element text, which holds the
        // compressed bytes.
        return new String(Encoder.encode(getInputStream()), Charset.defaultCharset());
    }

    @Override
    public String getStringValueForTrace()
    {
        try
        {
            // The trace line shows docSize, available() of a decompressing stream, and the encoded
            // contents of a fixed 200-byte buffer; read errors are logged and yield null.
            byte[] b = new byte[200];
            int available;
            InputStream in;
            in = getInputStream();
            available = in.available();

            getInputStream().read(b);
            return "docsize = " + docSize + ", length=" + available + ", " + new String(Encoder.encode(b), Charset.defaultCharset());
        }
        catch (IOException ex)
        {
            TRACER.error("getStringValueForTrace:", ex);
            return null;
        }
    }

    @Override
    public String toString() {
        return "InternalDocumentProperty{" +
                "docName='" + docName + '\'' +
                ", docSize=" + docSize +
                ", docContentType='" + docContentType + '\'' +
                ", docAppProfile='" + docAppProfile + '\'' +
                '}';
    }

    /**
     * Non-static inner class, so each write adds to the enclosing property's docSize.
     */
    private class WrappedOutputStream extends OutputStream
    {

        private final OutputStream os;

        public WrappedOutputStream(OutputStream os)
        {
            this.os = os;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            os.write(b, off, len);
            // Counts len, the bytes handed in, not the compressed bytes that reach docdata.
            docSize += len;
        }

        @Override
        public void write(byte[] b) throws IOException
        {
            os.write(b);
            docSize += b.length;
        }

        @Override
        public void write(int b) throws IOException
        {
            os.write(b);
            docSize++;
        }

        @Override
        public void close() throws IOException
        {
            // Closing the GZIPOutputStream writes its trailer into docdata and leaves docSize
            // unchanged.
            os.close();
        }

        @Override
        public void flush() throws IOException
        {
            os.flush();
        }
    }
}
