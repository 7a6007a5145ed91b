package com.velnonex.ibis.plugins.utils;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;

/**
 * Util class adjusted encoding (the encoding of the ibis server is used)
 *
 */
public final class IBISPluginXMLUtils {

    /**
     * Private constructor prevents the class instantiation
     */
    private IBISPluginXMLUtils() {
        // class should not be instantiated by default
    }

    /**
     * Read once at class initialisation; later changes to the server encoding are not picked up
     * here.
     */
    public static final String ENCODING = ServerConfiguration.getServerEncoding();

    public static OutputFormat getOutputFormat() {
        return XmlUtil.createPrettyPrintFormatServerEncoding();
    }

    public static Document getDocument(InputStream is) throws VelnonexException {
        return XmlUtil.getDocument(is);
    }
}
