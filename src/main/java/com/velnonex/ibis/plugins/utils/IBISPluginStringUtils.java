package com.velnonex.ibis.plugins.utils;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.UnsupportedEncodingException;

/**
 * util function
 *
 * implemented to use the functions from the server
 *
 */
public final class IBISPluginStringUtils {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISPluginStringUtils.class);

    /**
     * Private constructor prevents the class instantiation
     */
    private IBISPluginStringUtils() {
        // class should not be instantiated by default
    }

    /**
     * wrapper function from server BASE64 encode
     *
     * @return base64 encoded string
     * @param string input string
     */
    public static String base64Encode(String string) {
        // Encodes the bytes in the platform default charset, while base64Decode reads bytes in the
        // server encoding; a round trip matches only where both agree for the text.
        return new String(Encoder.encode(string.getBytes()));
    }

    /**
     * wrapper function from server BASE64 decode
     *
     * @return base64 decoded string
     * @param string input string
     */
    public static String base64Decode(String string) {
        try {
            return new String(Encoder.decode(string), ServerConfiguration.getServerEncoding());
        } catch (UnsupportedEncodingException ex) {
            Tracer.debug(ex);
        }
        // An unsupported server encoding yields an empty string.
        return "";
    }
}
