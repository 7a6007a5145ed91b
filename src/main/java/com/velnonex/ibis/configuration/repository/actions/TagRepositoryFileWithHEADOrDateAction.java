/*
 * Tags each selected repository object, rather than tree nodes, at HEAD or at a given date, then
 * registers the same tag with the versioning server. For every object a new client carries the tag
 * description as its comment and adds the tag to the object's path. createTagOnServer then passes
 * the object's name together with fixed type and kind constants. Events are fetched once, after
 * all objects are done.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Date;

public abstract class TagRepositoryFileWithHEADOrDateAction extends TagRepositoryFolderWithHEADOrDateAction {

  /**
   * Constant for repository tagging.
   */
  private static final String REPOSITORY_TAGGING_TYPE = "tag_repository";

  /**
   * Constant for tagging HEAD or date.
   */
  private static final String VERSION_KIND_OF_TAGGING = "HEAD";

  /**
   *
   * @see com.velnonex.ibis.configuration.repository.actions.TagRepositoryFolderWithHEADOrDateAction#doTagResource(java.lang.String,
   *      java.util.Date)
   */
  @Override
  protected void doTagResource(final String tagName, final Date taggingDate) throws VelnonexException {
    for (RepositoryObject object: this.getSelectedRepositoryObjects()) {
      RepositoryClient client = this.getClient();
      // The comment is set before addTag so it goes with this tag; a null date arrives here from
      // the HEAD entry point.
      client.setTagcomment(getTagNameDescription());
      client.addTag(object.getPath(), tagName, taggingDate);

      this.createTagOnServer(object.getName(), REPOSITORY_TAGGING_TYPE, tagName, VERSION_KIND_OF_TAGGING);
    }
    IBISEventWorkerThread.getInstance().getEventsImmediately();
  }

  /**
   *
   * @param taggingElements
   * @param taggingType
   * @param tagName
   * @param kindOfTagging
   * @throws VelnonexException
   */
  private void createTagOnServer(
      final String taggingElements, final String taggingType, final String tagName,
      final String kindOfTagging)
      throws VelnonexException {
    // When no description is set, the overload without a description is used.
    if (StringUtil.isSet(getTagNameDescription())) {
      VersioningClient.createTag(taggingElements, taggingType, tagName, getTagNameDescription(),
          kindOfTagging, false);
    } else {
      VersioningClient.createTag(taggingElements, taggingType, tagName, kindOfTagging, false);
    }
  }
}
