/*
 * Stores editor content in the repository after the user picks a target in a browser dialog and
 * enters a check-in comment. Both document and string content are turned into an input stream plus
 * an encoding and passed to the stream-based save. That method runs both dialogs, names the
 * target, writes a new or existing object and reports success or error. A cancel in either dialog
 * ends the save without writing.
 */
package com.velnonex.ibis.configuration.repository.browser;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.RepositoryObjectCheckInDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelSaver;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.swing.Icon;

import org.dom4j.Document;

/**
 * File saver class storing content in the repository.
 */
public class RepositoryFileSaver implements XmlPanelSaver
{

  private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryFileSaver.class);

  /**
   * Parent for the browser, check-in and error dialogs; defaults to the main configuration suite
   * when the no-argument constructor is used.
   */
  private Component fParent = BasePanel.myIBISConfigurationSuite;

  public RepositoryFileSaver()
  {
    //Empty
  }

  public RepositoryFileSaver(Component pParent)
  {
    fParent = pParent;
  }

  /**
   * Gets the menu entry
   * 
   * @return the menu entry
   */
  @Override
  public String getMenuEntry()
  {
    return BasePanel.getLangString("Repository.Loader.menu");
  }

      /**
     * Gets entry menu's icon
     * 
     * @return the icon
     */
    @Override
    public Icon getMenuIcon() {
      return ImageServer.getInstance().getImageIcon(
          "16x16/colored/context-menu_repository-save_16.png");
    }

  /**
   * This Saver needs no valid Licence.
   */
  @Override
  public boolean isLicenced()
  {
    return true;
  }

  /**
   * Saves the given XML document on repository with user consent.
   * 
   * @param pPreviousComponent The previous component.
   * @param pDocument XML document to be saved.
   * @param pSuggestedRepositoryObjectName the suggested name of the repository object
   * @param pSuggestedMimeType
   */
  @Override
  public void save(
      Component pPreviousComponent,
      Document pDocument,
      String pSuggestedRepositoryObjectName,
      String pSuggestedMimeType)
  {
    if (pDocument == null)
    {
      IBISMessage.getInstance().showError(
          fParent,
          BasePanel.getLangString("RepositoryFileSaver.Error.SaveEmptyDocument"));
      return;
    }
    // The document's declared XML encoding becomes the content encoding, falling back to UTF-8
    // when none is declared.
    String encoding = pDocument.getXMLEncoding();
    if (StringUtil.isNotSet(encoding))
    {
      encoding = "UTF-8";
    }
    save(
        pPreviousComponent,
        XmlUtil.documentToInputStream(pDocument),
        pSuggestedRepositoryObjectName,
        pSuggestedMimeType,
        encoding);
  }

  /**
   * Saves the content to repository with user consent.
   * 
   * @param aPrevComp previous component for positioning
   * @param content input stream with the content
   * @param suggestedRepositoryObjectName the suggested name of the repository object
   * @param mimeType a mimetype
   * @param encoding the encoding
   */
  public RepositoryObject save(
      Component aPrevComp,
      InputStream content,
      String suggestedRepositoryObjectName,
      String mimeType,
      String encoding)
  {

    RepositoryFileBrowserDialog dialog = createSaveDialog();
    // Only the last path segment of the suggestion is prefilled, e.g. "a/b/c.xml" becomes "c.xml".
    if (StringUtil.isSet(suggestedRepositoryObjectName))
    {
      String fileName = suggestedRepositoryObjectName;
      if (suggestedRepositoryObjectName.contains("/"))
      {
        fileName =
            suggestedRepositoryObjectName.substring(suggestedRepositoryObjectName
                .lastIndexOf('/') + 1);
      }
      dialog.setFileName(fileName);
    }
    dialog.setVisible(true);
    if (dialog.isCanceled())
    {
      return null;
    }
    // Returns null both on cancel and when the dialog yields no object, so callers cannot tell
    // these apart.
    RepositoryObject repObj = dialog.getSelectedRepositoryObject();
    if (repObj == null)
    {
      return null;
    }
    // An extension is added only when the chosen name has no dot and the mime type has a slash.
    // The subtype is used directly, e.g. "text/xml" gives "xml", except for the four mapped cases,
    // e.g. "application/xslt+xml" gives "xsl". Name and path both get it so they stay consistent.
    if (mimeType != null && mimeType.contains("/")
        && (!repObj.getName().contains(".")))
    {
      String fileExtension = mimeType.split("/")[1];
      switch (fileExtension)
      {
        case "javascript": {
          fileExtension = "js";
          break;
        }

        case "x-xsd+xml": {
          fileExtension = "xsd";
          break;
        }

        case "xslt+xml": {
          fileExtension = "xsl";
          break;
        }

        case "wsdl+xml": {
          fileExtension = "wsdl";
          break;
        }
      }
      repObj.setName(repObj.getName() + "." + fileExtension);
      repObj.setPath(repObj.getPath() + "." + fileExtension);
    }
    // The comment entered here is stored with the check-in; canceling this dialog aborts the save
    // even though a target was already chosen.
    RepositoryObjectCheckInDialog checkInDialog =
        new RepositoryObjectCheckInDialog(fParent);
    checkInDialog.pack();
    checkInDialog.pack();
    checkInDialog.setLocationRelativeToOwner();
    checkInDialog.setVisible(true);
    if (checkInDialog.isCanceled())
    {
      return null;
    }
    String comment = checkInDialog.getComment();
    try
    {
      // An existing object is overwritten with the stream and comment only. A new one first gets
      // anonymous reading turned off plus the encoding and mime type, and is then created under
      // its parent path.
      if (dialog.existsRepositoryObject())
      {
        GenericRepositoryAccess.getInstance().saveRepositoryObject(repObj, content, comment);
      }
      else
      {
        repObj.setAnonymousReadable(false);
        repObj.setContentEncoding(encoding);
        repObj.setContentType(mimeType);
        GenericRepositoryAccess.getInstance().saveNewRepositoryObject(
            repObj,
            repObj.getParentPath(),
            content,
            comment);
      }
      // reload repository object information if uuid is empty
      if (repObj.getUUID() == null)
      {
        // The reloaded object is what gets reported and returned, so callers receive the stored
        // path and identifier.
        repObj =
            GenericRepositoryAccess.getInstance().getRepositoryObjectByPath(
                repObj.getPath(), null);
      }
      IBISMessage.getInstance().showSuccess(
          aPrevComp,
          BasePanel.getLangString("SaveRepoSuccessMessage"),
          repObj.getPath());
      return repObj;
    }
    catch (VelnonexException e)
    {
      // Repository errors are logged and shown on the parent, and the method then returns null
      // just as on cancel.
      Tracer.error("save()", e);
      IBISMessage.getInstance().showError(fParent, e);
    }
    return null;
  }

  /**
   * Subclass allows for overriding of the saving dialog
   */
  protected RepositoryFileBrowserDialog createSaveDialog()
  {
    return new RepositoryFileBrowserDialog(fParent, 2);
  }

  @Override
  public void save(
      Component pPreviousComponent,
      String pData,
      String pSuggestedRepositoryObjectName,
      String pSuggestedMimeType)
  {
    try
    {
      // String data is always encoded as UTF-8 and declared so; the catch is needed because
      // getBytes with a charset name declares this checked exception.
      save(
          pPreviousComponent,
          new ByteArrayInputStream(pData.getBytes(StandardCharsets.UTF_8.name())),
          pSuggestedRepositoryObjectName,
          pSuggestedMimeType,
          "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      Tracer.warn("save()", e);
      IBISMessage.getInstance().showError(fParent, e);
    }
  }
}
