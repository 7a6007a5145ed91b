/*
 * Holds one entry of a version history: the version number as a string, the check-in comment, user
 * and date time, a user comment and an optional list of tags. Equality and hashing cover every
 * field including the tags, while ordering looks only at the version number read as an integer.
 */
package com.velnonex.ibis.server.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Version implements Serializable, Comparable<Version> {

    private final String version;
    private final String checkInComment;
    private final String userComment;
    private final String checkInUser;
    private final String checkInDateTime;
    /**
     * Created lazily by the first addTag, so it stays null for untagged versions.
     */
    private List<String> tags;

    public Version(String version, String checkInComment, String checkInUser, String checkInDateTime, String userComment) {
        this.version = version;
        this.checkInComment = checkInComment;
        this.checkInUser = checkInUser;
        this.checkInDateTime = checkInDateTime;
        this.userComment = userComment;
    }

    public String getVersion() {
        return version;
    }

    public String getCheckInComment() {
        return checkInComment;
    }

    public String getCheckInUser() {
        return checkInUser;
    }

    public String getUserComment() {
        return userComment;
    }

    public String getCheckInDateTime() {
        return checkInDateTime;
    }

    /**
     * Returns a new list on each call, empty when no tag was added, so callers may change it
     * without touching this version.
     */
    public List<String> getTags() {
        List<String> returnList = new ArrayList<>();
        if(tags != null) {
            for(String aTagName : tags) {
                returnList.add(aTagName);
            }
        }
        return returnList;
    }

    /**
     * Duplicates are kept; adding "beta" twice stores it twice.
     */
    public void addTag(String aTagName) {
        if(tags == null) {
            tags = new ArrayList<>(1);
        }
        tags.add(aTagName);
    }

    /**
     * Removes only the first matching tag, and does nothing before any tag was added.
     */
    public void removeTag(String aTagName) {
        if(tags != null) {
            tags.remove(aTagName);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Version version1 = (Version) o;
        return Objects.equals(version, version1.version) && Objects.equals(checkInComment, version1.checkInComment) && Objects.equals(userComment, version1.userComment) && Objects.equals(checkInUser, version1.checkInUser) && Objects.equals(checkInDateTime, version1.checkInDateTime) && Objects.equals(tags, version1.tags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, checkInComment, userComment, checkInUser, checkInDateTime, tags);
    }

    @Override
    public int compareTo(Version obj) {
        // Both numbers are parsed as int, so "9" sorts before "10" even though it would come after
        // it as text. A non-numeric version makes parseInt throw NumberFormatException.
        int version = Integer.parseInt(this.version);
        int objVer = Integer.parseInt(obj.getVersion());
        if(version > objVer){ return 1;}
        if(version < objVer){ return -1;}
        return 0;
    }
}
