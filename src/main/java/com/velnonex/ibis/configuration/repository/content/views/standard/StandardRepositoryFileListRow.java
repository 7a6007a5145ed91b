/*
 * Wraps one RepositoryObject as a table row and derives each cell value from it on demand. The
 * icon, anonymous-readable, size and type getters return defaults for a null object (plain icon,
 * false, 0, empty string), but getName calls the object directly.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard;

import com.velnonex.ibis.configuration.repository.content.views.I_RepositoryFilterTableRow;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;

public class StandardRepositoryFileListRow
    implements I_RepositoryFilterTableRow {

  private RepositoryObject fRepositoryObject = null;

  public static final String SYSTEM_OBJECT_ICON =
      "14x14/colored/repository_resource_system_14.png";

  public static final String READONLY_OBJECT_ICON =
      "14x14/colored/repository_resource_readonly_14.png";

  public static final String OBJECT_ICON =
        "14x14/colored/repository_resource_14.png";

  /**
   * Constructor. Stores the given repository object.
   * @param repositoryObject
   */
  public StandardRepositoryFileListRow(RepositoryObject repositoryObject) {
    setRepositoryObject(repositoryObject);
  }

  /**
   * The icon for a file row, depending on whether the object is
   * read-only or a system element.
   */
  @Override
  public String getIcon() {
    // Read-only takes precedence over system: a system element that is not writable still gets the
    // read-only icon.
    if (getRepositoryObject() == null) {
        return OBJECT_ICON;
    }
    if (!getRepositoryObject().isWritable()) {
      return READONLY_OBJECT_ICON;
    }
    if (getRepositoryObject().isSystemElement()) {
      return SYSTEM_OBJECT_ICON;
    }
      return OBJECT_ICON;
  }
    
    public Boolean getIsAnonymousReadable() {
        // A row without an object is reported as not anonymously readable.
        if (getRepositoryObject() == null) {
            return Boolean.FALSE;
        }
	return getRepositoryObject().isAnonymousReadable();
    }


  @Override
  public String getName() {
    return getRepositoryObject().getName();
  }

  @Override
  public RepositoryObject getRepositoryObject() {
    return fRepositoryObject;
  }

  public Long getSize() {
    // A row without an object shows a size of 0.
    if (getRepositoryObject() == null) {
      return Long.valueOf(0);
    }
    return getRepositoryObject().getContentSize();
  }

  public String getType() {
    if (getRepositoryObject() == null) {
      return "";
    }
    String name = getRepositoryObject().getName();
    // The type is the text after the last dot, uppercased, followed by a localized suffix;
    // "report.xml" with a suffix of "file" gives "XML file", and a name with no dot gives an empty
    // string.
    int idx = name.lastIndexOf(".");
    if (idx == -1) {
      return "";
    }
    String type =
      BasePanel
        .getLangString("Repository.table.objects.col.typeending");
    // A space is inserted unless the suffix begins with "-", so "-file" yields "XML-file".
    if (!type.startsWith("-")) {
      type = " " + type;
    }
    return name.substring(idx + 1).toUpperCase() + type;
  }

  @Override
  public void setRepositoryObject(RepositoryObject repositoryObject) {
    fRepositoryObject = repositoryObject;
  }
}
