package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.configuration.versioning.Revision;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.versioning.RevisionUtil;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Set the state of a {@link Revision} to the give TagName. All revisions with the given name and
 * user or user group will get the new revision state.
 */
public class SetTagReleaseStateProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_SET_TAG_RELEASE_STATE = "setTagReleaseState";

  @Override
  protected void doProcess() throws Exception {
    // ReleaseTag is validated first, so an invalid value aborts before the other fields are read
    // and before any server call.
    boolean releaseTag = getReleaseTag();
    String tagName = getTagName();
    String tagUserOrUserGroup = getTagUserOrGroup();
    String tagReleaseComment = getComment();
    String tagRevisor = getTagRevisor();
    String tagReleaseState = getTagReleaseState(releaseTag);

    // The call passes null and the undefined client UID for the last two arguments.
    RevisionUtil.setTagReleaseState(tagName, tagUserOrUserGroup, tagReleaseState, tagReleaseComment,
                                    tagRevisor, null, ClientUID.undefinedClientUID());
  }

  @Override
  protected String getOperationName() {
    return OPERATION_SET_TAG_RELEASE_STATE;
  }

  /**
   * The enum state is sent as text through String.valueOf.
   */
  String getTagReleaseState(boolean releaseTag) {
    return releaseTag ? String.valueOf(Revision.TagReleaseState.TAG_RELEASE_ABLE)
        : String.valueOf(Revision.TagReleaseState.TAG_NOT_RELEASE_ABLE);
  }

  String getTagRevisor() {
    // Request values are trimmed, so surrounding whitespace in the request does not become part of
    // the tag data.
    return getTextFromChildElement("TagRevisor").trim();
  }

  String getComment() {
    return getTextFromChildElement("Comment").trim();
  }

  String getTagUserOrGroup() {
    return getTextFromChildElement("TagUserOrUserGroup").trim();
  }

  String getTagName() {
    return getTextFromChildElement("TagName").trim();
  }

  /**
   * Parses the boolean from the request String; if it could not be parsed, an
   * {@link VelnonexException} is thrown.
   * 
   * @throws VelnonexException
   */
  boolean getReleaseTag() throws VelnonexException {

    String releaseTag = getTextFromChildElement("ReleaseTag").trim();

    // After trimming, only "true" or "false" in any case is accepted, e.g. " TRUE " gives true.
    // Empty or any other text throws.
    if (StringUtils.isNotBlank(releaseTag) && isOneOf(releaseTag, new String[] { "true", "false" })) {
      return Boolean.parseBoolean(releaseTag);
    }

    throw new VelnonexException("Invalid value for ReleaseTag parameter. Use true or false.",
                              OPERATION_SET_TAG_RELEASE_STATE);

  }

  /**
   * Checks whether the given String <code>key</code> is one of the given <code>list</code> of String's,
   * ignoring case.
   */
  private boolean isOneOf(String key, String[] list) {
    // The key must be non-null. The first case-insensitive match returns true.
    for (String item : list) {
      if (key.equalsIgnoreCase(item)) {
        return true;
      }
    }
    return false;
  }
}
