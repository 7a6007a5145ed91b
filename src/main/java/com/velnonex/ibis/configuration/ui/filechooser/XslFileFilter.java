/*
 * Accepts directories and .xsl or .xslt files under a fixed English label, "eXtensible Style
 * Language (*.xsl, *.xslt)".
 */
package com.velnonex.ibis.configuration.ui.filechooser;

public class XslFileFilter extends IBISFileFilter {

    public static final String FILE_EXTENSION_XSL = ".xsl";
    public static final String FILE_EXTENSION_XSLT = ".xslt";

    public XslFileFilter() {
        super(new String[] {FILE_EXTENSION_XSL, FILE_EXTENSION_XSLT}, "eXtensible Style Language");
    }
}
