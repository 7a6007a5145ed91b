/*
 * Narrows the chooser to directories and .xml files, labelled by the looked-up description plus "
 * (*.xml)".
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class XmlFileFilter extends IBISFileFilter {

    public static final String FILE_EXTENSION_XML = ".xml";

    public XmlFileFilter() {
        super(new String[] {FILE_EXTENSION_XML}, BasePanel.getLangString("XMLFilesDescription"));
    }
}
