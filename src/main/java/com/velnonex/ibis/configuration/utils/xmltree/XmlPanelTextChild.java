/*
 * Adds text-editor operations to XmlPanelChild: line wrap, syntax style, highlights by start and
 * length, and access to the Swing document and text component.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public interface XmlPanelTextChild extends XmlPanelChild{

    void setLineWrap(boolean wrap);

    void setType(String syntax);

    void clearHighlights();

    void setSyntaxEditingStyle(String syntax);

    String getSyntaxEditingStyle();

    void addHighlight(int start, int length);

    Document getDocument();

    void setText(String text);

    JTextComponent getTextComponent();

}
