/*
 * Wraps a repository filter panel as a combo box item, so the box shows the text built by toString
 * while callers get the panel back through getFilterPanel. The label is rebuilt from the panel's
 * current tree filter each time it is asked for.
 */
package com.velnonex.ibis.configuration.repository.browser;

import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

/**
 * Container Element for the extensions combobox in the file repository browser
 *
 */
public class FileTypeComboboxEntry
{

  private AbstractRepositoryFilterPanel fFilterPanel;

  public FileTypeComboboxEntry(AbstractRepositoryFilterPanel pFilterPanel)
  {
    fFilterPanel = pFilterPanel;
  }

  public AbstractRepositoryFilterPanel getFilterPanel()
  {
    return fFilterPanel;
  }

  @Override
  public String toString()
  {
    // With no tree filter the entry reads as the accept-all label. With a filter that has a type
    // set, only the panel title is shown. Otherwise each extension is listed: a title X with xml
    // and xsd gives "X (*.xml, *.xsd)".
    RepositoryFilter filter = fFilterPanel.getTreeFilter();
    if (filter == null)
    {
      return BasePanel.getLangString("AcceptAllFileFilter");
    }
    StringBuilder result = new StringBuilder(fFilterPanel.getTitle());
    String type = filter.getType();
    if (StringUtil.isSet(type))
    {
      return result.toString();
    }
    result.append(" (");
    List<String> fileExts = filter.getFileExtensions();
    for (String fileExt : fileExts)
    {
      result.append("*.");
      result.append(fileExt);
      result.append(", ");
    }
    // drop the trailing separator
    result.delete(result.length() - 2, result.length());
    result.append(")");
    return result.toString();
  }
}
