/*
 * Accepts directories, .wsdl and .soap files; .wsdl is written inline, so only .soap is exposed as
 * a constant.
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class WebServiceFileFilter extends IBISFileFilter {

    public static final String FILE_EXTENSION_SOAP = ".soap";

    public WebServiceFileFilter() {
        super(new String[] {".wsdl", FILE_EXTENSION_SOAP}, BasePanel.getLangString("FileChooser.webServiceFiles"));
    }
}
