/*
 * Shows a file, identified by its path, in a read-only viewer built on FileViewer and plugged into
 * the XML panel framework through XmlPanelChild. The panel's data is the file name: setData loads
 * a path and getData returns the current one. Searching stores the text in fSearchValue and hands
 * it, with a direction, to a quick-find action; next, previous and searchFrom repeat that stored
 * text. Editing, clipboard, header and undo hooks do nothing, and the search methods always return
 * null.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.fileviewer.FileViewer;
import com.velnonex.ibis.configuration.utils.fileviewer.FileViewerQuickFindAction;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.text.Position;
import javax.swing.undo.UndoableEditSupport;

public class LargeTextFileXmlPanel extends FileViewer implements
    XmlPanelChild {

  public static Icon getIcon() {
    return ImageServer.getInstance().getImageIcon(
        "16x16/colored/fc_txt_16.png");
  }

  public static String getTooltipText() {
    return BasePanel.getLangString("XmlPanelText");
  }

  private static final IBISTracer Tracer = IBISTracer.getTracer(LargeTextFileXmlPanel.class);
  
  /**
   * One quick-find action is kept for the panel's lifetime so repeated searches go through the
   * same object.
   */
  private final FileViewerQuickFindAction findAction;
  
  /**
   * Last text passed to search; null until then, which makes next and previous do nothing.
   */
  private String fSearchValue;
  
  public LargeTextFileXmlPanel(File file) {
    super();
    findAction = new FileViewerQuickFindAction();
    try {
      // A failed load is only logged, so the panel is still built and shown.
      this.setFilename(file.getAbsolutePath());
    }
    catch (IOException e) {
      Tracer.error("LargeTextFileXmlPanel()", e);
    }
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#copy()
   */
  public void copy() {
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#cut()
   */
  public void cut() {
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#getComponent()
   */
  public Component getComponent() {
    return this;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#getData(java.lang.String)
   */
  public Object getData(String mimeType) {
    // Returns the current file name whatever mimeType is asked for, matching setData, which takes
    // a path.
    return getFilename();
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#getInitData(java.lang.String)
   */
  public Object getInitData(String mimeType) {
    return "";
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#getPreferredMimeType()
   */
  public String getPreferredMimeType() {
    return "text/plain";
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#getToolBarComponents()
   */
  public JComponent[] getToolBarComponents() {
    // No tool bar items here; the EDI subclass returns its delimiter boxes.
    return null;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#isEditable()
   */
  public boolean isEditable() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#isViewable(com.velnonex.ibis.configuration.utils.xmltree.MimeTypes)
   */
  public boolean isViewable(MimeTypes mimeTypes) {
    // True only when the offered types include "text/plain".
    return mimeTypes.containsMimeType(getPreferredMimeType());
  }

  
  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#next()
   */
  public Object next() {
    // Repeats the stored search text forward.
    searchForward();
    return null;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#paste()
   */
  public void paste() {
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#previous()
   */
  public Object previous() {
    searchBackward();
    return null;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#removeData()
   */
  public void removeData() {
    // Dispatches to the runtime setData, so in the EDI subclass the empty name also carries the
    // current delimiters.
    setData("", getPreferredMimeType());
  }

  public Object search(Object value, String mimeType) {
    // value must be a String; it is kept for later next, previous and searchFrom calls.
    fSearchValue = (String) value;
    searchForward();
    return null;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#isSearchCountAvailable()
   */
  public boolean isSearchCountAvailable() {
    return false;
  }

  private void searchForward() {
    search(Position.Bias.Forward);
  }
  
  private void searchBackward() {
    search(Position.Bias.Backward);
  }
  
  
  private void search(Position.Bias direction) {
    // Skips the find action when no search text has been set.
    if (StringUtil.isSet(fSearchValue)) {
      findAction.handleKeyPress(this, fSearchValue, direction);
    }
  }
  
  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#searchFrom(java.lang.Object, java.lang.Object, java.lang.String)
   */
  public Object searchFrom(Object from, Object value, String mimeType) {
    // Ignores from and value and searches forward with the text stored by the last search call.
    searchForward();
    return null;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#setData(java.lang.Object, java.lang.String)
   */
  public void setData(Object data, String mimeType) {
    try {
      // An IOException is logged, not thrown, so callers see no failure.
      setFilename(data.toString());
    } catch (IOException e) {
      Tracer.error("setData()", e);
    }
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#setEditable(boolean)
   */
  public void setEditable(boolean value) {
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#setHeader(javax.swing.JScrollPane)
   */
  public void setHeader(JScrollPane scrollpane) {
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#setUndoSupport(javax.swing.undo.UndoableEditSupport)
   */
  public void setUndoSupport(UndoableEditSupport undoableEditSupport) {
  }
}
