/*
 * Holds one version entry of a versioned item (number, checkin comment, user comment, checkin
 * user, date/time text and tags) and turns its stored checkin comment into display text.
 * getTranslatedCheckinComment cuts off any "@@@" part and looks the rest up through
 * BasePanel.getLangString. When the text contains "###", the part after the first "###" is turned
 * into the lookup's argument by parseDefaultSystemComment. Tags live in a list that is created on
 * the first add and never holds the same name twice. Entries are ordered by comparing their
 * version strings with VersionComparator.
 */
package com.velnonex.ibis.configuration.versioning;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;

public class VersionData implements Comparable
{
  public static final String DEFAULT_COMMIT_COMMENT_DEPLOY = "DefaultCommitCommentDeploy";
  public static final String DEFAULT_COMMIT_COMMENT_IMPORT = "DefaultCommitCommentImport";

  private String version;
  private String checkinComment;
  private String userComment;
  private String checkinUser;
  private String checkinDateTime;
  /**
   * Stays null until the constructor supplies a list or addTag creates one.
   */
  private ArrayList<String> tags;

  private static final String USER_COMMENT_SEPARATOR = "@@@";
  private static final String COMMENT_SEPARATOR = "###";


  public VersionData(){}


  public VersionData(String version, String checkinComment, String checkinUser, String checkinDateTime, String userComment, ArrayList<String> tags)
  {
    this.version = version;
    this.checkinComment = checkinComment;
    this.checkinUser = checkinUser;
    this.checkinDateTime = checkinDateTime;
    this.userComment = userComment;
    this.tags = tags;
  }

  public String getVersion()
  {
    return version;
  }


  public void setVersion(String version)
  {
    this.version = version;
  }


  /**
   * Returns false whenever StringUtil.isSet rejects the argument, without comparing it to this
   * entry's version.
   */
  public boolean isVersion(String version)
  {
    return StringUtil.isSet(version) && version.equals(this.version);
  }


  public String getCheckinComment()
  {
    return checkinComment;
  }

  public String getTranslatedCheckinComment()
  {
    String result = checkinComment;
    // An unset comment skips translation and is returned exactly as stored.
    if(StringUtil.isSet(result))
    {
      // remove the user comment part --> containing only the checkin comment
      if (result.contains(USER_COMMENT_SEPARATOR)) {
        // Keeps only the text before the first "@@@", e.g. "Key###arg@@@note" becomes "Key###arg".
        result = result.substring(0, result.indexOf(USER_COMMENT_SEPARATOR));
      }

      // if there are default system messages they need to be translated
      String translated;
      if (result.contains(COMMENT_SEPARATOR)) {
        // comment[0] is the lookup key before the first "###"; nextCommentIndex skips that key and
        // the separator, so for "Key###DefaultCommitCommentDeploy" the string
        // "DefaultCommitCommentDeploy" is parsed into the single argument passed with "Key".
        String[] comment = StringUtil.convertStringArray(StringUtil.explode(COMMENT_SEPARATOR, result));
        int nextCommentIndex = comment[0].length() + COMMENT_SEPARATOR.length();
        String[] nextComment = parseDefaultSystemComment(result.substring(nextCommentIndex));
        translated = BasePanel.getLangString(comment[0], nextComment);
      }
      else if (result.equals(DEFAULT_COMMIT_COMMENT_DEPLOY) || result.equals(DEFAULT_COMMIT_COMMENT_IMPORT)) {
        // The two default keys are looked up with one empty argument.
        translated = BasePanel.getLangString(result, new String[] { "" });
      }
      else {
        translated = BasePanel.getLangString(result);
      }

      // Keeps the untranslated text when the lookup gives nothing usable, then appends a non-empty
      // user comment after ": " unless "###" followed by that comment is already present.
      if (StringUtil.isSet(translated)) result = translated;

      // if there is a user comment -> append it
      if (null != getUserComment() && !getUserComment().isEmpty() && !result.contains(COMMENT_SEPARATOR + getUserComment()))
        result = result + ": " + getUserComment();
    }
    return result;
  }


  /**
   * Builds a one-element argument array from the text after a key's first "###". When the text
   * itself contains "###", the part before its first "###" is looked up and the part after its
   * last "###" is appended after ": ". Any middle parts are dropped. Example:
   * "DefaultCommitCommentImport###note" gives [": " + translated import text + ": note"].
   */
  public static String[] parseDefaultSystemComment(String newCheckInComment) {
    String commentPrefix = ": ";
    String additionalComment = "";
    // Empty input yields [""] with no ": " prefix.
    if (newCheckInComment.isEmpty()) return new String[] {""};
    if (newCheckInComment.contains(COMMENT_SEPARATOR)) {
      int cIndex = newCheckInComment.indexOf(COMMENT_SEPARATOR);
      int aIndex = newCheckInComment.lastIndexOf(COMMENT_SEPARATOR) + COMMENT_SEPARATOR.length();
      additionalComment = newCheckInComment.substring(aIndex);
      newCheckInComment = newCheckInComment.substring(0, cIndex);
      additionalComment = additionalComment.isEmpty() ? "" : commentPrefix + additionalComment;
    }

    if (newCheckInComment.equals(DEFAULT_COMMIT_COMMENT_DEPLOY)) {
      return new String[] {commentPrefix + BasePanel.getLangString("DefaultCommitCommentDeploy", new String[] { "" }) + additionalComment};
    }
    else if (newCheckInComment.equals(DEFAULT_COMMIT_COMMENT_IMPORT)) {
      return new String[] {commentPrefix + BasePanel.getLangString("DefaultCommitCommentImport", new String[] { "" }) + additionalComment};
    }
    else if (BasePanel.getLangString(newCheckInComment).equalsIgnoreCase(" ")) {
      return new String[] {commentPrefix + newCheckInComment + additionalComment};
    }
    else {
      return new String[] {commentPrefix + BasePanel.getLangString(newCheckInComment) + additionalComment};
    }
  }


  public void setCheckinComment(String checkinComment)
  {
    this.checkinComment = checkinComment;
  }


  public String getCheckinUser()
  {
    return checkinUser;
  }


  public void setCheckinUser(String checkinUser)
  {
    this.checkinUser = checkinUser;
  }


  public String getCheckinDateTime()
  {
    return checkinDateTime;
  }


  public void setCheckinDateTime(String checkinDateTime)
  {
    this.checkinDateTime = checkinDateTime;
  }


  /**
   * Returns the entry's own list, which may be null, so changes to it alter this entry.
   */
  public ArrayList<String> getTags()
  {
    return tags;
  }


  public boolean hasTags()
  {
    return tags != null && !tags.isEmpty();
  }


  public boolean removeTag(String tagName)
  {
    // Returns false when there are no tags or the name is absent, and removes only the first
    // match.
    return (hasTags() && tags.remove(tagName));
  }


  public boolean addTag(String tagName)
  {
    // Creates the list on first use. The method returns true only when the name was not already
    // present.
    if (tags == null) {
      tags = new ArrayList<>(1);
    }
    if (!tags.contains(tagName)) {
      tags.add(tagName);
      return true;
    } else {
      return false;
    }
  }


  public String getUserComment()
  {
    return userComment;
  }


  public void setUserComment(String userComment)
  {
    this.userComment = userComment;
  }


  @Override
  public int compareTo(Object o)
  {
    // Casts the argument to VersionData, so comparing with any other type throws
    // ClassCastException.
    return VersionComparator.INSTANCE.compare(getVersion(), ((VersionData) o).getVersion());
  }


  @Override
  public String toString()
  {
    return "[version=" + version + ", checkinComment=" + checkinComment + ", checkinUser=" + checkinUser + ", checkinDateTime=" + checkinDateTime + ", userComment=" + userComment + ", tags=...]";
  }

}
