/*
 * Loads a repository object's content into a data container for an XML panel. The object to load
 * is either preset through setRepositoryObject or setRepositoryURL, or chosen by userInteraction
 * in a repository browser dialog, which opens only when nothing is preset. load then reads the
 * content, remembers the object as the last one, and clears the pending one, so the next
 * interaction asks again. Location and document name are derived from that last object.
 */
package com.velnonex.ibis.configuration.repository.browser;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryObjectData;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.DataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.DefaultDataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoader;
import com.velnonex.ibis.protocols.VelnonexURLHandler;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.Component;
import java.net.URI;

import javax.swing.Icon;

public class RepositoryFileLoader implements
    XmlPanelLoader {


	/**
	 * Handed to every browser dialog this loader opens so the dialog can keep its tree state;
	 * stays null with the no-argument constructor.
	 */
	private StringProperty selectedNodePersistProperty = null;

  public RepositoryFileLoader() {

  }

  /**
   * Constructor.
   * 
   * @param selectedNodePersistProperty 
   * 				the property to persist the tree state.
   */
  public RepositoryFileLoader(StringProperty selectedNodePersistProperty) {
  
  	this.selectedNodePersistProperty = selectedNodePersistProperty;
  }

  /**
   * Object waiting to be loaded; while null, userInteraction prompts and load returns an empty
   * container.
   */
  private RepositoryObject repositoryObject = null;

  /**
   * Set by load and kept afterwards, so getLocationURI and getDocumentName still describe the
   * loaded object after the pending one is cleared.
   */
  private RepositoryObject lastRepositoryObject = null;

  public void setRepositoryObject(RepositoryObject repositoryObject) {
    this.repositoryObject = repositoryObject;
  }

  @Override
  public RepositoryObject getLastRepositoryObject() {
    return lastRepositoryObject;
  }

  /**
   * Selects the repository object of the given repository URL.
   * URLs without repository scheme are ignored.
   * 
   * @param repUrl a repository URI
   * @throws VelnonexException on error looking up the file 
   */
  public void setRepositoryURL(String repUrl) throws VelnonexException {
    // A non-repository URL returns here and leaves any pending object unchanged.
    if (!VelnonexURLHandler.isRepositoryScheme(repUrl)) {
      return;
    }
    String path = RepositoryUtils.getRepositoryFilePath(repUrl);
    setRepositoryObject(GenericRepositoryAccess
        .getInstance(CurrentUser.getName())
        .getRepositoryObjectByPath(path, null));
  }

  @Override
  public String getMenuEntry() {
    return BasePanel.getLangString("Repository.Loader.menu");
  }

  /**
   * Gets the menu entry's icon
   * 
   * @return the icon
   */
  @Override
  public Icon getMenuIcon() {
    return ImageServer.getInstance().getImageIcon(
        "16x16/colored/context-menu_repository-open_16.png");
  }

  @Override
  public void userInteraction() {
    if (repositoryObject == null) {
      // The two userInteraction variants differ only in the dialog's parent; a canceled dialog
      // leaves repositoryObject null, so a later load returns an empty container.
      RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(BasePanel.myIBISConfigurationSuite, selectedNodePersistProperty);
      dialog.setVisible(true);
      if (!dialog.isCanceled()) {
        repositoryObject = dialog.getSelectedRepositoryObject();
      }
    }
  }

  /**
   * Starts the interaction with the parent component.
   * 
   * @param parentComponent
   */
  @Override
  public void userInteraction(Component parentComponent) {
    if (repositoryObject == null) {
      RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(parentComponent, selectedNodePersistProperty);
      dialog.setVisible(true);
      if (!dialog.isCanceled()) {
        repositoryObject = dialog.getSelectedRepositoryObject();
      }
    }
  }

  @Override
  public DataContainer load() throws VelnonexException {
    DefaultDataContainer result = new DefaultDataContainer();
    if (repositoryObject == null) {
      return result;
    }
    // Recorded before reading because the location and document name set below are computed from
    // the last object.
    lastRepositoryObject = repositoryObject;
    RepositoryObjectData data = 
          new RepositoryObjectData(repositoryObject);
    try {
      // XML content is stored as a namespace-aware document, anything else as plain text; cleanup
      // runs in finally so it happens even when reading throws.
      if (data.isXMLContent()) {
        result.setDataAsDocument(data.getNamespaceAwareContent());
      } else {
        result.setDataAsString(data.getStringContent());
      }
      result.setWatchPointVariables(data.getWatchPointVariables());
    } finally {
      data.cleanup();
    }
    result.setActiveMimeType(getMimeType());
    result.setLocation(getLocationURI());
    result.setDocumentName(getDocumentName());
    // Clearing the pending object means a repeated load without a new selection yields an empty
    // container.
    repositoryObject = null;
    return result;
  }

  /**
   * Requires the repository use right.
   */
  @Override
  public boolean isLicenced() {
    return CurrentUser.hasUseRight("Repository");
  }

  /**
   * Gets the mime type
   * 
   * @return the mime type, currently always null
   */
  private String getMimeType() {
    if (lastRepositoryObject == null) {
      return null;
    }
    return null;
  }

  /**
   * Get Repository path form the repository object.
   * 
   * @return the repository path.
   */
  private String getRepositoryPath() {
    if (lastRepositoryObject == null) {
      return "";
    }
    return lastRepositoryObject.getPath();
  }

  @Override
  public URI getLocationURI() {
    return UrlUtil.createURIFromRepositoryObject(lastRepositoryObject);
  }

  /**
   * @return document name (full uri by default, repository path as fallback).
   */
  @Override
  public String getDocumentName() {
    // Returns the full URI when one can be built, otherwise the repository path, which is empty if
    // nothing was loaded yet.
    URI uri = getLocationURI();
    if (uri != null) {
      return uri.toString();
    }
    return getRepositoryPath();
  }
}
