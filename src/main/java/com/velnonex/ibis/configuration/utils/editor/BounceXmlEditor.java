/*
 * Editor pane that switches between an XML-highlighting kit from the Bounce library and the pane's
 * original plain editor kit. The constructor styles each XML token category, saves the default
 * kit, sets a 12-point monospaced font and starts in XML mode. setUseStyles switches modes through
 * the _isXmlKit flag, so calling it again for the current mode does nothing. setHeader attaches a
 * line-number margin to a caller's scroll pane, and getText reads the whole document.
 */
package com.velnonex.ibis.configuration.utils.editor;

import com.velnonex.ibis.configuration.utils.Colors;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;

import org.bounce.text.LineNumberMargin;
import org.bounce.text.xml.XMLEditorKit;

public class BounceXmlEditor extends JEditorPane {
  private JComponent _lineNumbers = null;
  private XMLEditorKit _xmlKit = null;
  private EditorKit _textKit = null;
  private boolean _isXmlKit = false;

  public BounceXmlEditor() {
    super();
    // The margin tracks this pane but only shows once setHeader puts it into a scroll pane's row
    // header.
    _lineNumbers = new LineNumberMargin(this);
    _xmlKit = new XMLEditorKit();
    _xmlKit.setStyle("attribute-name", Colors.VELNONEX_RED, Font.PLAIN);
    _xmlKit.setStyle("attribute-prefix", Colors.VELNONEX_RED, Font.PLAIN);
    _xmlKit.setStyle("attribute-value", Colors.VELNONEX_GREEN, Font.PLAIN);
    _xmlKit.setStyle("namespace-name", Colors.VELNONEX_RED, Font.ITALIC);
    _xmlKit.setStyle("namespace-prefix", Colors.VELNONEX_RED,
        Font.ITALIC);
    _xmlKit.setStyle("namespace-value", Colors.VELNONEX_GREEN,
        Font.ITALIC);
    _xmlKit.setStyle("element-name", Colors.VELNONEX_BLUE, Font.PLAIN);
    _xmlKit.setStyle("element-prefix", Colors.VELNONEX_BLUE, Font.PLAIN);
    _xmlKit.setStyle("element-value", Color.black, Font.PLAIN);
    _xmlKit.setStyle("Comment", Color.lightGray, Font.PLAIN);
    _xmlKit.setStyle("Declaration", Colors.VELNONEX_BEIGE,
        Font.PLAIN);
    _xmlKit.setStyle("Entity", Color.black, Font.PLAIN);
    _xmlKit.setStyle("Special", Color.black, Font.PLAIN);
    _xmlKit.setStyle("String", Color.black, Font.PLAIN);

    // Saved before setXmlKit runs, so setTextKit can restore the pane's default kit later.
    _textKit = getEditorKit();

    setFont(new Font("Monospaced", Font.PLAIN, 12));

    setXmlKit();
  }

  private void setXmlKit() {
    // The flag guard keeps a repeated call from replacing the kit and its document again.
    if (!_isXmlKit) {
      _isXmlKit = true;
      // setEditorKit gives the pane a fresh document, so the tab, indentation and tag-completion
      // properties are put on the new document afterwards. Each switch back to XML sets them
      // again.
      setEditorKit(_xmlKit);
      getDocument().putProperty("tabSize", new Integer(2));
      getDocument().putProperty("autoIndentation",
          new Boolean(true));
      getDocument().putProperty("tagCompletion",
          new Boolean(true));
    }
  }

  private void setTextKit() {
    if (_isXmlKit) {
      _isXmlKit = false;
      setEditorKit(_textKit);
    }
  }

  public void setUseStyles(boolean use) {
    if (use)
      setXmlKit();
    else
      setTextKit();
  }

  public void setHeader(JScrollPane scrollpane) {
    scrollpane.setRowHeaderView(_lineNumbers);
  }

  @Override
  public String getText() {
    Document document = getDocument();
    try {
      // Reads from offset 0 over the full length. On BadLocationException the exception's message
      // is returned in place of the text.
      return document.getText(0, document.getLength());
    } catch (BadLocationException e) {
      return e.getLocalizedMessage();
    }
  }
}// class BounceXmlEditor
