/*
 * Renders a table cell for a repository version: the name as text, plus a tooltip and icon that
 * depend on its tags. The icon is "active tag" when one of the version's tags matches the active
 * tag of the tag list for the `VersionsTable`'s current tree node. Versions with other tags get
 * the tags icon, and untagged versions get the plain version icon. Null renders as empty text, and
 * other values use `toString`.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard;

import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNodeRenderer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collections;
import java.util.List;

import javax.swing.table.DefaultTableCellRenderer;

public class VersionNameTableCellRenderer extends DefaultTableCellRenderer
{

  /**
   * Supplies the current repository tree node whose tag list decides which tag is active.
   */
  private final VersionsTable fVersionTable;

  public VersionNameTableCellRenderer (VersionsTable versionsTable)
  {
    fVersionTable = versionsTable;
  }

  @Override
  public void setValue (Object value)
  {
    if (value instanceof RepositoryVersion)
    {
      RepositoryVersion version = (RepositoryVersion) value;
      setText (version.getName ());
      List<String> tags = version.getTagNames ();
      // Tags are sorted case-insensitively so the tooltip lists them in a stable order, one per
      // line.
      Collections.sort (tags, String.CASE_INSENSITIVE_ORDER);
      if (!version.getTagNames ().isEmpty ())
      {
        setToolTipText ("<html>" + BasePanel.getLangString ("Repository.table.tags.info") + "<br>" + StringUtil.implode ("<br>", tags.toArray ()) + "</html>");
        TagList tagList = RepositoryTreeUtil.getTaglist (fVersionTable.getCurrentRepositoryTreeNode ());
        // A null active tag name never matches, so versions then get the plain tags icon.
        if (tagList.getActiveTagName () != null && tags.contains (tagList.getActiveTagName ()))
        {
          setIcon (WorkflowTreeNodeRenderer.VERSION_ACTIVE_TAG_ICON);
        } else
        {
          setIcon (WorkflowTreeNodeRenderer.VERSION_TAGS_ICON);
        }
      } else
      {
        // The tooltip is cleared for untagged versions, because the renderer component is reused
        // across cells and would otherwise keep the previous cell's tag list.
        setToolTipText (null);
        setIcon (WorkflowTreeNodeRenderer.VERSION_ICON);
      }
    } else if (value == null)
    {
      setText ("");
    } else
    {
      setText (value.toString ());
    }
  }

}
