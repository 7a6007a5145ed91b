/*
 * Shows repository objects as rows of a table and previews the selected object's content in a
 * details tab. `addAdditionalDetailTabContent` builds `contentTab`, a `CardLayout` panel with four
 * cards: XML/text viewer, image viewer, watch-point viewer with a variables table, and an empty
 * card with a message label. It must run before any refresh, because the content methods use the
 * viewers it creates. `refresh` and the tab's `reloadTab` both go through `refreshContent`, which
 * checks the object's type, MIME type and size, then shows a card and loads content into it. New
 * repository files are also created here with plain-text defaults.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.RepositoryObjectData;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.browser.RepositoryObjectComponent;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTable;
import com.velnonex.ibis.configuration.repository.content.views.AbstractTabPanel;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.ruleeditor.LicenseUtil;
import com.velnonex.ibis.configuration.ui.labels.IBISWrappingLabel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.configuration.utils.options.XMLEditorDialogOptions;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.EDIXmlPanel;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableInstanceTable;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.restlet.data.MediaType;

public class StandardRepositoryObjectsPanel extends AbstractRepositoryFilterPanel
{
  private static final IBISTracer Tracer = IBISTracer.getTracer ( StandardRepositoryObjectsPanel.class );

  /**
   * Index of the content tab in `fDetailsTabbedPane`; `refreshContent` does nothing unless this
   * tab is the selected one, so content is only loaded while it is visible.
   */
  private static final int TAB_INDEX_CONTENT = 2;

  private static final String CARD_XML_WPF_VIEWER = "card_xml_wpf_viewer";
  private static final String CARD_XMLVIEWER = "card_xmlviewer";
  private static final String CARD_IMAGEVIEWER = "card_imageviewer";
  private static final String CARD_EMPTYVIEWER = "card_emptyviewer";
  private static final String CARD_ZIPVIEWER = "card_zipviewer";

  /**
   * Shared by the XML and text cards: both show `CARD_XMLVIEWER` and only reconfigure this panel's
   * title, MIME type and content.
   */
  private XmlPanel xmlViewerPanel;
  private RepositoryObjectComponent imageViewerPanel;
  private IBISWrappingLabel lblEmptyPanel;

  private AbstractTabPanel contentTab;


  public StandardRepositoryObjectsPanel ()
  {
    super ();
  }

  public StandardRepositoryObjectsPanel (boolean detailPanelVisible)
  {
    super (detailPanelVisible);
  }


  @Override
  protected void addAdditionalDetailTabContent ()
  {
    AbstractTabPanel contentTabPanel = createContentTabPanel ();
    contentTabPanel.setBackground (Colors.backgroundColor);
    addDetailPanelTab (BasePanel.getLangString ("RepositoryViewContentTabTitle"), contentTabPanel);
  }

  /**
   * Card for watch-point files; `xmlPanel` and `variablesInstanceTable` are taken from the same
   * `XmlPanelWithVariables` so `showWpfViewer` can fill both.
   */
  private JPanel xmlPanelWithVariable;
  private XmlPanel xmlPanel;
  private VariableInstanceTable variablesInstanceTable;
  public static final String VARIABLE = "Variable";
  public static final String TYPE = "Type";
  public static final String VALUE = "Value";
  /**
   * Data stream content of the last watch-point file shown, kept after `showWpfViewer` returns.
   */
  private String dataContent = "";
  private JPanel panel;

  /**
   * Builds a read-only view: the toolbar, dropdown menu, text editing and variable definition
   * editing are all switched off.
   */
  private JPanel createXmlPanelWithVariable ()
  {
    panel = new JPanel (new BorderLayout (5, 5));
    XmlPanelWithVariables xmlPanelWithVariables = new XmlPanelWithVariables ("", true, 0);
    xmlPanelWithVariables.getToolBar ().setVisible (false);
      
    xmlPanel = xmlPanelWithVariables.getXmlPanel ();
    xmlPanel.getDropDownMenuButton ().setVisible (false);
    xmlPanel.setEditable (false);
    variablesInstanceTable = xmlPanelWithVariables.getVariableInstanceTable ();
    variablesInstanceTable.setEditable (false);
    variablesInstanceTable.setAllowEditOfVariableDefinitions (false);
    panel.add (xmlPanelWithVariables, BorderLayout.CENTER);
    return panel;
  }

  /**
   * The anonymous tab routes `reloadTab` to `refreshContent`, so reloading the tab follows the
   * same checks as a table refresh; each card is registered under the name that `showCard` and
   * `hideContent` use.
   */
  private AbstractTabPanel createContentTabPanel ()
  {
    contentTab = new AbstractTabPanel (new CardLayout ())
    {
      @Override
      public void reloadTab (RepositoryObject repositoryObject)
      {
        refreshContent (repositoryObject);
      }
    };

    xmlPanelWithVariable = createXmlPanelWithVariable ();
    imageViewerPanel = createPicturePanel ();
    xmlViewerPanel = createXMLPanel ();

    contentTab.add (xmlViewerPanel, CARD_XMLVIEWER);
    contentTab.add (imageViewerPanel, CARD_IMAGEVIEWER);
    contentTab.add (createEmptyPanel (), CARD_EMPTYVIEWER);
    contentTab.add (xmlPanelWithVariable, CARD_XML_WPF_VIEWER);

    return contentTab;
  }

  private ZipContentPanel createZipPanel ()
  {
    return new ZipContentPanel ();
  }

  private JPanel createEmptyPanel ()
  {
    JPanel panel = new JPanel (new BorderLayout ());
    lblEmptyPanel = new IBISWrappingLabel ("");
    lblEmptyPanel.setFont (lblEmptyPanel.getFont ().deriveFont (16F));
    lblEmptyPanel.setForeground (Color.gray);
    lblEmptyPanel.setAlignmentX (JLabel.CENTER_ALIGNMENT);
    this.setBackground (Color.white);
    panel.add (lblEmptyPanel, BorderLayout.CENTER);
    panel.setBorder (BorderFactory.createEmptyBorder (0, 30, 0, 0));
    return panel;
  }

  private RepositoryObjectComponent createPicturePanel ()
  {
    return new RepositoryObjectComponent ();
  }

  /**
   * The anonymous subclass ties the EDI view to edit mode. Going read-only adds an EDI view and
   * prefers the plain-text view, but only if at least one EDI format is licensed. Going editable
   * removes any EDI view.
   */
  private XmlPanel createXMLPanel ()
  {
    XmlPanel xmlPreview = new XmlPanel ("")
    {
      private static final String EDI_VIEW = "EDI";

      @Override
      public void setEditable (boolean flag)
      {
        super.setEditable (flag);
        if (flag)
        {
          if (getComponent (EDI_VIEW) != null)
          {
            removeView (EDI_VIEW);
          }
        }
        else
        {
          if (LicenseUtil.getLicensedEDIFormats ().isEmpty ())
          {
            return;
          }
          EDIXmlPanel ediXmlPanel = new EDIXmlPanel ();
          ediXmlPanel.setForeground (_foreground);
          addView (EDI_VIEW, ediXmlPanel, EDIXmlPanel.getIcon (), EDIXmlPanel.getTooltipText ());
          setPreferredView ("text/plain", "text");
        }
      }
    };

    // New, open, save and toggle-editable menu items are all disabled, so the preview stays
    // read-only; the `setEditable(false)` call below also runs the override above and adds the EDI
    // view when licensed.
    xmlPreview.setNeuItemEnable (false);
    xmlPreview.setOpenItemEnable (false);
    xmlPreview.setSaveItemEnable (false);
    xmlPreview.setEditableItemEnable (false);
    xmlPreview.setEditable (false);
    return xmlPreview;
  }

  @Override
  protected AbstractRepositoryFilterTable createOverviewTable ()
  {
    return new StandardFileListTable ();
  }

  @Override
  public String getTitle ()
  {
    return BasePanel.getLangString ("Repository.View.All");
  }

  @Override
  public RepositoryFilter getTreeFilter ()
  {
    return null;
  }


  /**
   * A null object is ignored; otherwise one row is appended to the end of the table model, with no
   * duplicate check.
   */
  @Override
  public void insertRepositoryObject (RepositoryObject repositoryObject)
  {
    if (repositoryObject == null)
    {
      return;
    }
    getOverviewTable ().getTM ().appendRow (new StandardRepositoryFileListRow (repositoryObject));
  }

  /**
   * Content is only shown for exactly one selected row; with zero or several rows,
   * `refreshContent(null)` switches to the empty card with blank text.
   */
  @Override
  public void refresh (RepositoryObject repositoryObject)
  {
    super.refresh (repositoryObject);
    if (isDetailPanelVisible ())
    {
      if (getOverviewTable ().getSelectedRowCount () == 1)
      {
        refreshContent (repositoryObject);
      } else
      {
        refreshContent (null);
      }
    }
  }

  private boolean isContentTabSelected ()
  {
    return fDetailsTabbedPane.getSelectedIndex () == TAB_INDEX_CONTENT;
  }

  /**
   * Checks run in order and the first match decides: no object, business rule, non-viewable MIME
   * type, then a size limit and MIME-based viewer choice. Content with no content type ends on the
   * "not displayable" message.
   */
  private void refreshContent (RepositoryObject repositoryObject)
  {
    if (!isContentTabSelected ())
    {
      return;
    }

    if (repositoryObject == null)
    {
      hideContent ("");
    } else if (repositoryObject instanceof RepositoryRule)
    {
      hideContent (BasePanel.getLangString ("RepositoryViewContent.Error.BRNotDisplayable"));
    } else if (!isViewableMimeType (repositoryObject.getContentType ()))
    {
      hideContent (BasePanel.getLangString ("RepositoryViewContent.Error.ContentNotDisplayable"));
    } else if (repositoryObject.getContentType () != null)
    {
      try
      {
        long fileSize = repositoryObject.getContentSize ();
        // The limit is strict: with a maximum of 1000, a 999-byte object is shown and a 1000-byte
        // object gets the "too large" message.
        if (fileSize < WorkSpace.getProperty (XMLEditorDialogOptions.MaxFileSize).longValue ())
        {
          MediaType mimeType = new MediaType (repositoryObject.getContentType ());
          // XML is tested before text, and image before the watch-point name check. Watch-point
          // files are recognised by their name's extension, not their MIME type, and anything left
          // over falls back to the text viewer.
          if (RepositoryUtils.isXMLMimeType (mimeType))
          {
            showXmlViewer (repositoryObject);
          } else if (RepositoryUtils.isTextMimeType (mimeType))
          {
            showTextViewer (repositoryObject);
          } else if (RepositoryUtils.isImageMimeType (mimeType))
          {
            showImageViewer (repositoryObject);
          } else if (WatchPointRepositoryUtil.isWatchPointFileExtension (repositoryObject.getName ()))
          {
            showWpfViewer (repositoryObject);
          } else
          {
            showTextViewer (repositoryObject);
          }
        } else
        {
          hideContent (BasePanel.getLangString ("RepositoryViewContent.Error.ContentTooLarge"));
        }
      } catch (VelnonexException e)
      {
        Tracer.error ("refreshContent()", e);
        hideContent (BasePanel.getLangString ("RepositoryViewContent.Error.ContentNotDisplayable"));
        IBISMessage.getInstance ().showError (this, e);
      }
    } else
    {
      hideContent (BasePanel.getLangString ("RepositoryViewContent.Error.ContentNotDisplayable"));
    }
  }

  /**
   * An object counts as viewable if it is editable, an image, or compressed; the other checks
   * apply only after this passes.
   */
  private boolean isViewableMimeType (String mimeType)
  {
    return RepositoryUtils.isEditableMimeType (mimeType) || RepositoryUtils.isImageMimeType (new MediaType (mimeType)) || RepositoryUtils.isCompressedFileMimeType (new MediaType (mimeType));
  }

  /**
   * The empty card is used both to clear the preview (empty text) and to explain why content is
   * not shown.
   */
  private void hideContent (String _infoText)
  {
    ((CardLayout) contentTab.getLayout ()).show (contentTab, CARD_EMPTYVIEWER);
    lblEmptyPanel.setText (_infoText);
  }

  /**
   * Downloads the object for the current user into the user temp directory under the object's
   * name. `start` followed by `join` blocks the caller until the download ends. An exception
   * stored by the thread is rethrown so the catch handles it. On any failure the error is logged
   * and null is returned. On success the file is marked for deletion when the JVM exits.
   */
  public static File downloadFromRepository (RepositoryObject repositoryObject)
  {
    RepositoryClient repositoryClient = new RepositoryClient (IBISClient.getNonBlockingInstance (), CurrentUser.getName (),
        CurrentUser.getClientUID (), CurrentUser.getUsedAdditionalUserGroup ());
    try
    {
      File tempFile = new File (WorkSpace.getDirectoryUserTmp (), repositoryObject.getName ());
      MultipartDownloadThread dlThread = repositoryClient.downloadData (tempFile, repositoryObject.getPath (), null);
      dlThread.start ();
      dlThread.join ();
      if (dlThread.exceptionOccured ())
      {
        throw dlThread.getException ();
      }
      tempFile.deleteOnExit ();
      return tempFile;
    } catch (Exception ex)
    {
      Tracer.error ("Could not download the repository object:" + repositoryObject.getName (), ex);
      return null;
    }
  }

  private void showXmlViewer (RepositoryObject repositoryObject)
  {
    showCard (CARD_XMLVIEWER);
    // Title and document are reset before `prepareXmlPanel` loads the new object, so nothing from
    // the previously shown object is left in the panel.
    xmlViewerPanel.setTitle ("");
    xmlViewerPanel.setDataMimeType (MimeTypes.xmlMimeType);
    xmlViewerPanel.setDocument (null);
    RepositoryObjectData.prepareXmlPanel (repositoryObject, xmlViewerPanel);
  }

  /**
   * The syntax highlighting style is chosen from the file name and MIME type. `cleanup` runs in
   * `finally`, so it happens even when reading the string content throws.
   */
  private void showTextViewer (RepositoryObject repositoryObject) throws VelnonexException
  {
    showCard (CARD_XMLVIEWER);
    RepositoryObjectData data = new RepositoryObjectData (repositoryObject);
    try
    {
      xmlViewerPanel.setTitle ("inubitrepository:" + repositoryObject.getPath ());
      xmlViewerPanel.setDataMimeType (MimeTypes.textMimeType);
      xmlViewerPanel.setSyntaxEditingStyle (data.getFilename (), data.getMimeTypeAsString ());
      xmlViewerPanel.setText (data.getStringContent ());
    } finally
    {
      data.cleanup ();
    }
  }

  private void showWpfViewer (RepositoryObject repositoryObject) throws VelnonexException
  {
    showCard (CARD_XML_WPF_VIEWER);

    RepositoryObjectData data = new RepositoryObjectData (repositoryObject);
    try
    {
      // The watch-point file is read as a zip stream from the object's repository path. Its data
      // stream text goes into the XML panel, and its filtered variable values are copied into the
      // read-only variables table.
      InputStream watchPointZipStream = GenericRepositoryAccess.getInstance ().getInputStream (repositoryObject.getPath (), null);
      WatchPointFile watchPointFile = new WatchPointFile (watchPointZipStream);
      dataContent = watchPointFile.getDataStreamFileContent ();
      IBISPropertyHandler pHandler = VariableUtil.getFilteredVariableValues (watchPointFile.getVariables ()).copy ();
      variablesInstanceTable.initialize (pHandler);
      xmlPanel.setText (dataContent);
    } catch (IOException e)
    {
      Tracer.error ("Could not get the Watch Point file data", e);
      return;
    } finally
    {
      data.cleanup ();
    }
  }

  /**
   * The image is downloaded to a temp file before loading; if the download fails, `loadImage`
   * receives null.
   */
  private void showImageViewer (RepositoryObject repositoryObject)
  {
    showCard (CARD_IMAGEVIEWER);
    File imageFile = downloadFromRepository (repositoryObject);
    imageViewerPanel.loadImage (imageFile);
  }

  private void showCard (String cardName)
  {
    CardLayout layout = (CardLayout) contentTab.getLayout ();
    layout.show (contentTab, cardName);
  }

  @Override
  protected long countFilteredEntries (RepositoryTreeNode repositoryTreeNode)
  {
    return 0;
  }

  /**
   * Defaults for a new file: plain text, UTF-8, and not anonymously readable.
   */
  @Override
  public RepositoryFile createNewRepositoryObject (String fileName)
  {
    RepositoryFile file = new RepositoryFile (fileName);
    file.setContentType ("text/plain");
    file.setContentEncoding ("UTF-8");
    file.setDescription ("New repository file");
    file.setAnonymousReadable (false);
    return file;
  }
}
