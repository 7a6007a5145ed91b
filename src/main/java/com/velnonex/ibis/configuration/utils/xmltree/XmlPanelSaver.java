/*
 * Contract for targets that save an XmlPanel's content, given as a dom4j Document or a string,
 * together with its MIME type and encoding.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import java.awt.Component;

import javax.swing.Icon;

import org.dom4j.Document;

public interface XmlPanelSaver {

    String getMenuEntry();

    Icon getMenuIcon();

    void save(Component comp, Document doc, String mimeType, String encoding);
    
    void save(Component comp, String doc, String mimeType, String encoding);

    boolean isLicenced();

}
