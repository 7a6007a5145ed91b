/*
 * Creates dom4j XMLWriter instances for a given output stream, all using this factory's character
 * encoding, which is UTF-8 unless one is passed to the constructor.
 */
package com.velnonex.ibis.utils.xml;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XMLWriterFactory {

    private String encoding = "UTF-8";

    public XMLWriterFactory() {
        super();
    }

    public XMLWriterFactory(String encoding) {
        this.encoding = encoding;
    }

    public XMLWriter getWriter(OutputStream os) throws UnsupportedEncodingException {
        OutputFormat format = new OutputFormat();
        format.setEncoding(this.encoding);
        return new XMLWriter(os, format);
    }
}
