/*
 * Wraps one watchpoint repository object as a table row. The displayed name drops the .wpf
 * extension and setName puts it back, while the message data and variables are loaded together on
 * first request by reading the object into a WatchPointFile that is closed right after reading.
 */
package com.velnonex.ibis.configuration.repository.content.views.watchpoint;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.content.views.I_RepositoryFilterTableRow;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 *
 */
public class WatchPointOverviewTableRow implements I_RepositoryFilterTableRow {

  private RepositoryObject repositoryObject = null;
  private String dataContent;
  private IBISPropertyHandler variablesContent;

  public WatchPointOverviewTableRow(RepositoryObject repositoryObject) {
    setRepositoryObject(repositoryObject);
  }

  /**
   * @see com.velnonex.ibis.configuration.repository.content.views.I_RepositoryFilterTableRow#getRepositoryObject()
   */
  @Override
  public RepositoryObject getRepositoryObject() {
    return repositoryObject;
  }

  /**
   * @see com.velnonex.ibis.configuration.repository.content.views.I_RepositoryFilterTableRow#setRepositoryObject(com.velnonex.ibis.server.repository.types.RepositoryObject)
   */
  @Override
  public void setRepositoryObject(RepositoryObject repositoryObject) {
    this.repositoryObject = repositoryObject;
  }

  /**
   * Gets the name without the watchpoint extension
   *
   * @see com.velnonex.ibis.configuration.repository.content.views.I_RepositoryFilterTableRow#getName()
   */
  @Override
  public String getName() {
    // Without a repository object the name is empty; otherwise "flow.wpf" is shown as "flow" and
    // other names stay unchanged.
    if (getRepositoryObject() == null)
      return "";
    String name = getRepositoryObject().getName();
    if (name.endsWith(".wpf"))
      return name.substring(0, name.length() - ".wpf".length());
    return name;
  }

  /**
   * @see com.velnonex.ibis.configuration.repository.content.views.I_RepositoryFilterTableRow#getIcon()
   */
  @Override
  public String getIcon() {
    // nothing to do here
    return "";
  }

  public void setName(String newName) {
    if (getRepositoryObject() == null)
      return;
    // Stripping first keeps exactly one extension: "flow" and "flow.wpf" both become "flow.wpf".
    String name = newName;
    if (name.endsWith(".wpf"))
      name = name.substring(0, name.length() - ".wpf".length());
    getRepositoryObject().setName(name + ".wpf");
  }

  public Object getDataStream() {
    // Both getters trigger the same load, so a missing value refetches both; if loading fails the
    // getter returns null and a later call tries again.
    if (dataContent == null)
      initializeWatchPointFileContent();
    return dataContent;
  }

  public IBISPropertyHandler getVariablesContent() {
    if (variablesContent == null)
      initializeWatchPointFileContent();
    return variablesContent;
  }

  /**
   * Gets the data from the Watchpoint file
   */
  private void initializeWatchPointFileContent() {
    WatchPointFile watchPointFile = null;
    try {
      InputStream watchPointZipStream = GenericRepositoryAccess.getInstance().getInputStream(getRepositoryObject().getPath(), null);
      watchPointFile = new WatchPointFile(watchPointZipStream);
      // The content is read into a string before close runs in the finally block, since close
      // deletes the temporary directory holding the unzipped files.
      this.dataContent = watchPointFile.getDataStreamFileContent();
      this.variablesContent = watchPointFile.getVariables();
    } catch (IOException e) {
      return;
    } catch (VelnonexException e) {
      return;
    } finally {
      if (watchPointFile != null)
        watchPointFile.close();
    }
  }

}
