/*
 * Removes a tag from a repository version supplied by a subclass. Only that version's own tag
 * names are offered, and the removal is applied to the path of the object the version belongs to.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;
import java.util.Vector;

public abstract class RepositoryUnTagVersionAction extends RepositoryUnTaggingAction {

  /**
   *
   * @see com.velnonex.ibis.configuration.repository.actions.RepositoryUnTaggingAction#getTagList()
   */
  @Override
  protected TagList getTagList() {
    TagList tagList = new TagList();
    // The names are copied into a new list, so the TagList does not share the version's list;
    // without a version the list stays empty, which makes the inherited tag check fail.
    List<String> tagNames = new Vector<String>();
    if (this.getSelectedRepositoryVersion() != null) {
      tagNames.addAll(this.getSelectedRepositoryVersion().getTagNames());
    }
    tagList.setTagNames(tagNames);
    return tagList;
  }

  /**
   *
   * @see com.velnonex.ibis.configuration.repository.actions.RepositoryUnTaggingAction#canPerform()
   */
  @Override
  public boolean canPerform() {
    return super.canPerform() && this.getSelectedRepositoryVersion() != null;
  }

  /**
   * Return the selected repository version.
   * @return the selected repository version.
   */
  protected abstract RepositoryVersion getSelectedRepositoryVersion();

  /**
   *
   * @see com.velnonex.ibis.configuration.repository.actions.RepositoryUnTaggingAction#doRemoveTag(java.lang.String)
   */
  @Override
  protected void doRemoveTag(String tagName) throws VelnonexException {
    // Needs a non-null version, which canPerform ensures before perform calls this.
    this.getRepositoryClient().removeTag(this.getSelectedRepositoryVersion().getObject().getPath(), tagName);
  }
}
