/*
 * Holds one AS4 message as a body stream plus a string header map, as passed to and returned from
 * the gateway executors. The body stream can be read only once by callers, so equals() buffers it
 * and swaps in a fresh in-memory stream to keep comparison from consuming it. EBMS errors are
 * parsed from a header on first request and cached only when parsing succeeds.
 */
package com.velnonex.ibis.plugins.as4.mediator;

import com.velnonex.ibis.utils.IBISTracer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jentrata.ebms.EbmsError;

/**
 * This {@link AS4Message} class is a POJO for any AS4 message instance, holding
 * a body and its headers.
 *
 * <p>
 * EBMS errors contained in the headers are parsed lazily and kept in an internal list.
 */
public class AS4Message {

    private static final IBISTracer Tracer = IBISTracer.getTracer(AS4Message.class);

    private InputStream body;
    private Map<String, String> headerMap;

    /** deserialized lazily from the EBMS error header */
    private List<EbmsError> errorList = null;


    public AS4Message(final String body, final Map<String, String> headerMap) {
        // Converts the text with the platform default charset, so the same string can give
        // different bytes on differently configured hosts.
        this(body.getBytes(), headerMap);
    }

    public AS4Message(final byte[] body, final Map<String, String> headerMap) {
        this(new ByteArrayInputStream(body), headerMap);
    }

    public AS4Message(final InputStream body, final Map<String, String> headerMap) {
        this.body = body;
        this.headerMap = headerMap;
    }

    /**
     * <p>it is highly recommend, to use the IOUtils classes, to convert {@link InputStream} into expected formats
     */
    public InputStream getBody() {
        return body;
    }

    /**
     * Returns null when the name is absent or mapped to null.
     */
    public String getHeader(final String name) {
        final Object header = headerMap.get(name);
        if (header != null) {
            return header.toString();
        }
        return null;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    /**
     * Parse error message
     *
     * @return parsed errors or empty list
     */
    public List<EbmsError> getEbmsErrors() {
        // Only a successful parse is cached; when the header is missing or parsing fails, an empty
        // list is returned and the next call tries again.
        if (errorList != null) {
            return errorList;
        }
        try {
            final String ebmsErrors = headerMap.get("JentrataAS4EbmsErrors");
            if (ebmsErrors != null) {
                final XStream xStream = new XStream(new Dom4JDriver());
                // XStream is told to allow the types under org.jentrata.ebms, the package of the
                // expected error entries.
                xStream.allowTypesByWildcard(new String[]{"org.jentrata.ebms.**"});
                errorList = (List<EbmsError>) xStream.fromXML(ebmsErrors);
                return errorList;
            }
        } catch (Exception e) {
            Tracer.error("Error while parsing Ebms errors!", e);
        }
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "AS4Message{" +
                "body=" + body +
                ", header=" + headerMap + '}';
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AS4Message that = (AS4Message) o;

        try {
            // Compares bodies as decoded text; reading drains both streams, so readBody replaces
            // each with an in-memory copy to keep the messages readable afterwards. A read failure
            // counts as not equal.
            if (body != null ? !readBody().equals(that.readBody()) : that.body != null)
                return false;
        } catch (IOException e) {
            return false;
        }

        if (headerMap != null ? !headerMap.equals(that.headerMap) : that.headerMap != null) return false;
        return errorList != null ? errorList.equals(that.errorList) : that.errorList == null;
    }

    /**
     * Reads only the remaining bytes, e.g. a 10-byte stream of which 4 were already read yields
     * the last 6, and stores them as a new ByteArrayInputStream in place of the drained one.
     */
    private String readBody() throws IOException {
        final byte[] bytes = IOUtils.toByteArray(body);
        body = new ByteArrayInputStream(bytes);
        return new String(bytes, Charset.defaultCharset());
    }

    @Override
    public int hashCode() {
        int result = body != null ? body.hashCode() : 0;
        result = 31 * result + (headerMap != null ? headerMap.hashCode() : 0);
        result = 31 * result + (errorList != null ? errorList.hashCode() : 0);
        return result;
    }
}
