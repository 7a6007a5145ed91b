/*
 * Extends the JavaMail ContentType with factories that pick a MIME type from a header string, a
 * file name, raw bytes or a stream. Whenever parsing or detection gives nothing usable, they fall
 * back to application/octet-stream. Header strings are parsed by setContentType. File names go
 * first to the configured FileTypeMap and then to an extension detector. Bytes and streams go to a
 * magic-number detector. Charset helpers and a text check work on the resulting instance.
 */
package com.velnonex.ibis.utils.mime;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;

import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.detector.ExtensionMimeDetector;
import eu.medsea.mimeutil.detector.MagicMimeMimeDetector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Enumeration;

import javax.activation.FileTypeMap;
import javax.mail.internet.ContentType;
import javax.mail.internet.HeaderTokenizer;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

public class IBISContentType extends ContentType {

	private static final IBISTracer TRACER = IBISTracer.getTracer(IBISContentType.class);

    /**
     * The * subtype makes match accept any text subtype, e.g. text/html or text/csv.
     */
    private static final ContentType TEXT_TYPE = new ContentType("text", "*", null);

    private static final ContentType APPLICATION_XML = new ContentType("application", "xml", null);

	private static final String DEFAULT_PRIMARY = "application";

	private final static String DEFAULT_SUB = "octet-stream";

	private static final ExtensionMimeDetector extensionMimeDetector = new ExtensionMimeDetector();

    private static final MagicMimeMimeDetector magicMimeDetector = new MagicMimeMimeDetector();

    /**
     * Every fallback path uses this application/octet-stream default.
     */
    private IBISContentType() {
        setPrimaryType(DEFAULT_PRIMARY);
        setSubType(DEFAULT_SUB);
    }

    private IBISContentType(String s) throws ParseException {
        setContentType(s);
    }

    private IBISContentType(String prim, String sub, ParameterList list) {
        super(prim, sub, list);
    }

    public boolean isTextType() {
        return match(TEXT_TYPE) || match(APPLICATION_XML);
    }

    public void setCharset(String charset) {
        setParameter("charset", charset);
    }

    public String getCharset() {
        // Returns the charset parameter if one is set, otherwise the JVM default charset name, so
        // the result is never null.
        if (getParameter("charset") != null)
            return getParameter("charset");
        return Charset.defaultCharset().name();
    }

    /**
     * Sets the content type
     * @param contentTypeString the content type in the form "primary/sub; parameters"
     * @throws ParseException if the content type cannot be parsed
     */
    public void setContentType(String contentTypeString)
            throws ParseException {
        // Example: "text/plain; charset=UTF-8" gives primary type text and subtype plain, and the
        // remainder "; charset=UTF-8" is parsed into the parameter list.
        HeaderTokenizer h = new HeaderTokenizer(contentTypeString, HeaderTokenizer.MIME);

        // Expect a TOKEN
        HeaderTokenizer.Token tk = h.next();
        if (tk.getType() != HeaderTokenizer.Token.ATOM)
            throw new ParseException();
        setPrimaryType(tk.getValue());

        // chew the '/'
        tk = h.next();
        if ((char) tk.getType() != '/')
            throw new ParseException();

        // expect another TOKEN
        tk = h.next();
        if (tk.getType() != HeaderTokenizer.Token.ATOM)
            throw new ParseException();
        setSubType(tk.getValue());

        String rem = h.getRemainder();
        // Without a remainder the list is replaced by an empty one, so parameters from an earlier
        // type are dropped.
        if (rem != null)
            setParameterList(new ParameterList(rem));
        else
            setParameterList(new ParameterList());
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public static IBISContentType valueOf(String contentType) {
        // A null or unparsable string, e.g. "text", yields the application/octet-stream default
        // instead of an exception.
        if (contentType != null) {
            try {
                return new IBISContentType(contentType);
			} catch (ParseException e) {
				TRACER.debug(String.format("Parsing content type '%s' failed. DEfault content type will be used.", contentType), e);
			}
        }
        return newInstance();
    }

    public static IBISContentType newInstance() {
        return new IBISContentType();
    }

    public static IBISContentType newInstance(String primaryType, String subType) {
        return new IBISContentType(primaryType, subType, null);
    }

    public static IBISContentType newInstance(ContentType contentType) {
		// Parameters are copied one by one through setParameter, so the result builds its own list
		// from the source's names and values.
		IBISContentType ibisContentType = new IBISContentType();
		ibisContentType.setPrimaryType(contentType.getPrimaryType());
		ibisContentType.setSubType(contentType.getSubType());
		ParameterList oldList =  contentType.getParameterList();
		if(oldList != null){
			Enumeration<String> names = oldList.getNames();
			while(names.hasMoreElements()){
				String name = names.nextElement();
				ibisContentType.setParameter(name, oldList.get(name));
			}
		}
		return ibisContentType;
    }

	/**
     * @see IBISContentType#newInstance(String)
     */
    public static IBISContentType newInstance(File file){
        return newInstance(file.getName());
    }

    public static IBISContentType newInstance(String fileName) {
        FileTypeMap map = ServerConfiguration.getFileTypeMap();
        String ct = map.getContentType(fileName);
        // match parses ct and compares it with application/octet-stream. A map answer such as
        // application/pdf is used directly, and an unparsable answer goes to valueOf and ends as
        // the default. Only an application/octet-stream answer lets the extension detector decide.
        if (!newInstance().match(ct)) {
			return valueOf(ct);
		}
        return createIBISContentTypeFrom(extensionMimeDetector.getMimeTypesFileName(fileName));
    }

    public static IBISContentType newInstance(byte[] data) {
        // A ByteArrayInputStream supports mark, so byte arrays always reach the magic detector.
        return newInstance(new ByteArrayInputStream(data));
    }


    /**
     * Returns the contentType based on the first marker found in the given InputStream.
     * IBIS contentTypes follow the MimeTypes described by the Internet Assigned Numbers Authority (IANA)
     */
    public static IBISContentType newInstance(InputStream stream) {
		// Detection reads the leading bytes, which requires mark support, so a stream without it
		// gets the default and is not read.
		if(!stream.markSupported()){
			TRACER.debug("Mark is unsupported by stream, so default content type is used.");
			return newInstance();
		}
        return createIBISContentTypeFrom(magicMimeDetector.getMimeTypesInputStream(stream));
    }

	private static IBISContentType createIBISContentTypeFrom(Collection<MimeType> mimeTypes) {
		if(mimeTypes.isEmpty()){
			return newInstance();
		}
		// Only the first detected type is used, and its parameters are not carried over; an empty
		// collection gives the default.
		MimeType mimeType = mimeTypes.iterator().next();
		return new IBISContentType(mimeType.getMediaType(), mimeType.getSubType(), null);
	}

}
