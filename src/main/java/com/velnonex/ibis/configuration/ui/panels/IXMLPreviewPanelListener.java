/*
 * Callback that supplies a dom4j Document to show as an XML preview.
 */
package com.velnonex.ibis.configuration.ui.panels;

import org.dom4j.Document;

public interface IXMLPreviewPanelListener {

    Document generatePreview();

}
