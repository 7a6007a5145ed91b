/*
 * Passes only directories and .wsdl files through the single-extension constructor, labelled with
 * a " (*.wsdl)" suffix.
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class WsdlFileFilter extends IBISFileFilter {

    public static final String FILE_EXTENSION_WSDL = ".wsdl";

    public WsdlFileFilter() {
        super(FILE_EXTENSION_WSDL, BasePanel.getLangString("FileChooser.wdslFiles"));
    }
}
