/*
 * Holds the attribute names used to record a tag's release state, requestor, revisor and revision
 * date, an action name, a separator string and the four states a tag can have in the release
 * process.
 */
package com.velnonex.ibis.configuration.versioning;

public class Revision {
  public static final String TagReleaseStateAttributeName = "revision_state";
  public static final String TagReleaseRequestorAttributeName = "revision_requestor";
  public static final String TagReleaseRevisorAttributeName = "revision_revisor";
  public static final String TagRevisionDateAttributeName = "revision_date";
  
  public static final String RevisionTagReleaseAction= "RevisionTagReleaseAction";
  public static final String SEPARATOR = "@@@";

  public static enum TagReleaseState {
    TAG_APPLY_FOR_RELEASE_ERROR,
    TAG_APPLY_FOR_RELEASE,
    TAG_RELEASE_ABLE,
    TAG_NOT_RELEASE_ABLE,
  }
}
