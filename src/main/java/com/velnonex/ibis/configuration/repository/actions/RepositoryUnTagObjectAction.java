/*
 * Removes a chosen tag from each repository object that a subclass supplies as selected.
 * canPerform, doRemoveTag and getTagList all read that selection from
 * getSelectedRepositoryObjects. The inherited checks also need a selected tree node and a
 * non-empty tag list. The tags offered are gathered from the version history of the first selected
 * object only.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

public abstract class RepositoryUnTagObjectAction extends RepositoryUnTaggingAction {

  private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryUnTagObjectAction.class);

  /**
   * Checks, if a repository object and a tag name are set.
   *
   * @see com.velnonex.ibis.configuration.repository.actions.RepositoryUnTaggingAction#canPerform()
   */
  @Override
  public boolean canPerform() {
    // The selection is checked only after the base checks pass, and those checks include a
    // non-empty tag list from getTagList.
    if (super.canPerform()) {
      return isSetRepositoryObject();
    }
    return false;
  }

  /**
   *
   * @return true if a repository object is set, else false.
   */
  private boolean isSetRepositoryObject() {
    return this.getSelectedRepositoryObjects() != null && !this.getSelectedRepositoryObjects().isEmpty();
  }

  /**
   *
   * @see com.velnonex.ibis.configuration.repository.actions.RepositoryUnTaggingAction#doRemoveTag(java.lang.String)
   */
  @Override
  protected void doRemoveTag(String tagName) throws VelnonexException {
    // A new client is built for every object, so one failing removal throws and leaves the
    // remaining objects untouched.
    for (RepositoryObject repObject: this.getSelectedRepositoryObjects()) {
      RepositoryClient client = this.getRepositoryClient();
      client.removeTag(repObject.getPath(), tagName);
    }
  }

  /**
   * Return the selected repository objects.
   * @return the selected repository objects.
   */
  protected abstract List<RepositoryObject> getSelectedRepositoryObjects();

  /**
   *
   * @see com.velnonex.ibis.configuration.repository.actions.RepositoryUnTaggingAction#getTagList()
   */
  @Override
  protected TagList getTagList() {
    try {
      TagList tagList = new TagList();
      // With no selection an empty list is returned, which makes the inherited canPerform fail.
      if (isSetRepositoryObject()) {
        List<RepositoryVersion> versions =
            this.getRepositoryClient().getObjectVersions(getSelectedRepositoryObjects().get(0).getPath());
        // Tags from every version of the first object are merged, and the other selected objects
        // contribute nothing.
        for (RepositoryVersion ver: versions) {
          tagList.addTagNames(ver.getTagNames());
        }
      }
      return tagList;
    } catch (VelnonexException e) {
      // A repository failure is logged and an empty list is returned instead, so the action simply
      // becomes unavailable.
      Tracer.error("getTagList()", e);
    }
    return new TagList();
  }
}
