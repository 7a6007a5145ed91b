package com.velnonex.ibis.configuration.module.plugins.utils;

import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;

import java.awt.Component;
import java.io.InputStream;

import org.dom4j.Document;

/**
 *
 * This class holds utility methods which can be used in the plugins.
 *
 */
public final class IBISPluginUtils {

    private IBISPluginUtils() {
    //dummy constructor
    }

    /**
     * Each helper delegates to the shared IBISMessage instance. The int-returning helpers pass its
     * result through unchanged.
     */
    public static void showError( Component parent, String message ) {
        IBISMessage.getInstance().showError( parent, message );
    }

    public static void showError( Component parent, Throwable ex ) {
        IBISMessage.getInstance().showError( parent, ex );
    }

    public static int showInformation( Component component, String message ) {
        return IBISMessage.getInstance().showInformation( component, message );
    }

    public static int showWarning( Component component, String message ) {
        return IBISMessage.getInstance().showWarning( component, message );
    }

    /**
     * Static, like the message helpers, and delegates parsing of the stream to XmlUtilUI.
     */
    public static Document getDocumentUI( InputStream is ) {
        return XmlUtilUI.getDocumentUI( is );
    }
}
