/*
 * Hosts an editable XSLT document in an XML panel and adds a mapper table view that is preferred
 * for the XSLT MIME type. The constructor reworks the inherited popup menu: it removes the
 * editable check box and the inherited "new" menu, and adds repository and clipboard loaders, a
 * clipboard create-params action and a single "new" item that calls neu. A new document is built
 * from a template file downloaded from the repository, then shown in the mapper view. Text that
 * fails to parse as XML is still shown, as plain text, with the XML-only actions turned off.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.XslFileFilter;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboardCreateParamsAction;
import com.velnonex.ibis.configuration.utils.istreetable.ISXslTreeTable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;

import javax.swing.AbstractAction;

import javax.swing.JOptionPane;
import org.dom4j.Document;

public class XsltPanel extends XmlPanel {
  private static final IBISTracer TRACER = IBISTracer.getTracer(XsltPanel.class);

  /** The Constant MAPPER_VIEW. */
  public static final String MAPPER_VIEW = "mapper";

  /** The Constant REPOSITORY_FILE_PATH. */
  private static final String REPOSITORY_FILE_PATH = "/Global/System/Mapping Templates/empty.xsl";

  /** The Constant CMD_START_PROCESSOR. */
  public static final String CMD_START_PROCESSOR = "XsltRun";

  /** The xslt mapper table. */
  protected ISXslTreeTable xsltMapperTable;

  /** The new menu item. */
  private final IBISJMenuItem newMenuItem;

  /** The clipboard create params menu item. */
  private final IBISJMenuItem clipboardCreateParamsMenuItem;

  /**
   * Instantiates a new xslt panel.
   */
  public XsltPanel() {
    this("", true);
  }

  /**
   * Instantiates a new xslt panel.
   * 
   * @param title
   *          the title
   * @param editable
   *          the editable
   */
  public XsltPanel(final String title, final boolean editable) {
    super(title);
    // The editable check box is taken out of the popup menu, so editability is driven by
    // setEditable rather than by the user.
    popupMenu.remove(editableCheckBox);

    // add local loaders
    XmlPanelUtil.addRepositoryLoader(this);
    XmlPanelUtil.addClipboardLoader(this, "application/xslt+xml");

    clipboardCreateParamsMenuItem =
        addPopup(new TestResultsClipboardCreateParamsAction(this));
    clipboardCreateParamsMenuItem.setVisible(editable);

    // A chooser with the XSL file filter is created only when the superclass has not already
    // supplied one; in either case it opens in the last directory used.
    if (fileChooser == null) {
      fileChooser =
          new XmlFileChooser(IBISFileChooser.getLastDirectory()
              .getAbsolutePath(), this, new XslFileFilter());
    }
    getFileChooser().setCurrentDirectory(IBISFileChooser.getLastDirectory());

    // replace "new" menu item
    popupMenu.remove(newMenu);

    newMenuItem =
        popupMenu.addActionMenuItem(new AbstractAction(BasePanel
            .getLangString("XmlPanelNew"), _newIcon) {
          @Override
          public void actionPerformed(final ActionEvent e) {
            neu();
          }
        });
    // The item is moved to index 0, so "new" is the first entry of the popup menu.
    popupMenu.add(newMenuItem, 0);

    newMenuItem.setVisible(editable);
    setRefreshViewItemEnable(false);
  }

  @Override
  public void setNeuItemEnable(final boolean flag) {
    // The null check lets this run without effect if it is called before the constructor has
    // assigned the item, for example during superclass construction.
    if (newMenuItem != null) {
      newMenuItem.setVisible(flag);
    }
  }

  @Override
  public boolean isNeuItemEnable() {
    return newMenuItem != null && newMenuItem.isVisible();
  }

  /**
   * Sets the clipboard create params item enable.
   * 
   * @param flag
   *          the new clipboard create params item enable
   */
  public void setClipboardCreateParamsItemEnable(final boolean flag) {
    if (clipboardCreateParamsMenuItem != null) {
      clipboardCreateParamsMenuItem.setVisible(flag);
    }
  }

  /**
   * Create a neu clear panel with xslt file.
   * 
   */
  public void neu() {
    // The document is replaced only when the user answers YES; any other answer, including closing
    // the dialog, leaves it unchanged.
    if (IBISMessage.getInstance().showQuestion(
        ComponentUtils.getTopParentFrame(this),
        BasePanel.getLangString("XsltPanelRealyNew")) == JOptionPane.YES_OPTION) {
      neuforce();
    }
  }

  /**
   * Neu force.
   * 
   */
  public void neuforce() {
    // If the template cannot be loaded, getEmptyXslDocument has already shown an error and returns
    // null, which is passed to setData unchanged.
    setData(XsltPanel.getEmptyXslDocument(namespaceAware, this),
        MimeTypes.xsltMimeType);
    setView(MAPPER_VIEW);
  }

  @Override
  public void setEditable(final boolean editable) {
    // Besides the base behaviour, the open, new and clipboard create-params items are shown or
    // hidden to match the editable state.
    super.setEditable(editable);
    setOpenItemEnable(editable);
    setNeuItemEnable(editable);
    setClipboardCreateParamsItemEnable(editable);
  }

  @Override
  public void setDocument(final Document document) {
    super.setDocument(document);
    setData(document, MimeTypes.xsltMimeType);
  }

  /**
   * Gets the empty xsl document.
   * 
   * @param namespaceAware
   *          the namespace aware
   * @param parentComponent
   *          the parent component
   * 
   * @return the empty xsl document
   */
  public static Document getEmptyXslDocument(final NamespaceAware namespaceAware,
      final Component parentComponent) {
    // Stays null, and is returned as null, when the template is missing or empty or when any step
    // throws.
    Document newDoc = null;

    try {
      // The repository is accessed through the blocking client with the current user's name,
      // client id and additional user group.
      RepositoryClient rc =
          new RepositoryClient(IBISClient.getBlockingInstance(),
              CurrentUser.getName(), CurrentUser.getClientUID(),
              CurrentUser.getUsedAdditionalUserGroup());

      byte[] data = rc.downloadData(REPOSITORY_FILE_PATH);

      if (data != null && data.length > 0) {
        if (namespaceAware != null) {
          // Parsing through the caller's NamespaceAware leaves that object holding the template's
          // document and namespace state, which is why it is preferred over plain XmlUtil parsing.
          namespaceAware.parse(new ByteArrayInputStream(data));
          newDoc = namespaceAware.getDocument();
        } else {
          newDoc = XmlUtil.getDocument(data);
        }

      } else {
        // A null or zero-length download is reported as a missing mandatory file, naming the
        // repository path.
        IBISMessage.getInstance().showError(
            parentComponent,
            BasePanel.getLangString(
                "Repository.Error.MandatoryFileNotFound",
                REPOSITORY_FILE_PATH));
      }
    } catch (Exception ex) {

      IBISMessage.getInstance().showError(ex);
    }

    return newDoc;
  }

  /**
   * Defaults.
   * 
   */
  @Override
  protected void defaults() {
    super.defaults();

    // add mapper table view
    xsltMapperTable = new ISXslTreeTable((Document) null);
    // The mapper table starts with no document; the setData call below fills the panel with an
    // empty XSLT document and the mapper view is then selected.
    addView(MAPPER_VIEW, xsltMapperTable,
        ImageServer
            .getInstance()
            .getImageIcon(
                "16x16/colored/taskgenerator-toolbar_mapping-table_16.png"),
        BasePanel.getLangString("XsltPanelExtended"));
    setPreferredView("application/xslt+xml", MAPPER_VIEW);
    setEditable(true);

    setData((Document) null, MimeTypes.xsltMimeType);
    setView(MAPPER_VIEW);
  }

  /**
   * Gets the mapper component.
   * 
   * @return the mapper component
   */
  public ISXslTreeTable getMapperComponent() {
    return xsltMapperTable;
  }

  @Override
  public void setText(final String text) {
    try {
      // Parsing goes through the shared namespaceAware, so the resulting document uses its
      // namespace handling.
      namespaceAware.parseText(text);
      Document document = namespaceAware.getDocument();
      setData(document, MimeTypes.xsltMimeType);
    } catch (Throwable ex) {
      TRACER
          .debug(
              "setText: parsing of given text failed",
              ex);
      // Diff and XPath search are turned off here because the content is now plain text; a later
      // successful parse in this method does not turn them back on.
      setXmlDiffItemEnable(false);
      setXPathSearchItemEnable(false);
      setData(text, MimeTypes.textMimeType);
    }
  }

}
