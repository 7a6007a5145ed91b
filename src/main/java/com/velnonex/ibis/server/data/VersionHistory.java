/*
 * Keeps the version entries of one versioned item in insertion order, together with the last
 * version number, and stores them as an IBISVersion XML document through dom4j. writeTo emits all
 * entries or only the newest few, and writeHeadTo emits only the entries matching the last
 * version. read parses such a document back, optionally limited to version numbers listed in a
 * map, and createCopy chains writeTo and read to produce an independent copy. Failures while
 * writing or reading are caught and logged, so callers get partial or empty output instead of an
 * exception.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class VersionHistory implements Serializable {

    private static final IBISTracer Tracer = IBISTracer.getTracer(VersionHistory.class);

    /**
     * Starts at "1". addVersion overwrites it with each added entry's number, and read finally
     * sets it from the stored LastVersion element.
     */
    private String lastVersion = "1";

    /**
     * Entries in the order they were added; getVersions hands out this same list.
     */
    private final List<Version> versions;

    /**
     * Element names used both by the writers and by read.
     */
    public static final String LAST_VERSION = "LastVersion";
    public static final String DATE_TIME = "DateTime";
    public static final String USER_COMMENT = "UserComment";
    public static final String VERSION = "Version";
    public static final String NUMBER = "Number";
    public static final String CHECKIN_USER = "CheckinUser";
    public static final String CHECKIN_COMMENT = "CheckinComment";


    public VersionHistory() {
        versions = new ArrayList<>(1);
    }

    /**
     * The last version follows the entry added most recently, not the highest number: adding "5"
     * then "3" leaves "3".
     */
    public void addVersion(Version newVersion){
        versions.add(newVersion);
        this.lastVersion = newVersion.getVersion();
    }

    /**
     * Replaces the entries. Since each entry goes through addVersion, the last version becomes the
     * number of the final list element, and an empty list leaves it unchanged.
     */
    public void setVersions(List<Version> mergedVersions) {
        versions.clear();
        for(Version version : mergedVersions) {
            addVersion(version);
        }
    }

    /**
     * Removes the first entry that is equal by Version.equals; the last version is not adjusted.
     */
    public void removeVersion(Version oldVersion){
        this.versions.remove(oldVersion);
    }

    /**
     * Changes made through this list bypass the last version update in addVersion.
     */
    public List<Version> getVersions(){
        return this.versions;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }

    /**
     * Writes every entry, since 0 means no trimming, and decodes the bytes with the server
     * encoding; any failure yields an empty string.
     */
    public String saveToString() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            writeTo(baos, 0);
            return new String(baos.toByteArray(), ServerConfiguration.getServerEncoding());
        } catch (Exception ex) {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("Exception ignored ...", ex);
            }
        }
        return "";
    }

    /**
     * A versionsToRetain of 0 writes everything; a positive value smaller than the entry count
     * writes only that many entries from the end of the list.
     */
    public void writeTo(OutputStream os, int versionsToRetain) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("writeTo(...)");
        }
        try {
            int noOfVersions = versions.size();
            Document document = DocumentHelper.createDocument();
            Element rootNode = document.addElement("IBISVersion").addAttribute("version", "5.3");

            // With 5 entries and versionsToRetain 2, 5 - 2 = 3 > 0, so list positions 3 and 4 are
            // written; with versionsToRetain 5 or more, the else branch writes all 5.
            if(versionsToRetain != 0 && noOfVersions - versionsToRetain > 0) {
                // In the trimmed case, LastVersion comes from the final list entry rather than
                // from the lastVersion field.
                Version ver = versions.get(versions.size()-1);
                rootNode.addElement(LAST_VERSION).addText(ver.getVersion());
                for(Version version : versions.subList(noOfVersions - versionsToRetain, versions.size())) {
                    createXmlElements(rootNode, version);
                }
            } else {
                rootNode.addElement(LAST_VERSION).addText(lastVersion);
                for(Version version : versions) {
                    createXmlElements(rootNode, version);
                }
            }
            // Exceptions in building or writing are only traced at debug level, so the stream may
            // receive nothing.
            IBISFileHandler.writeXMLToOutputStream(document, os, false);
        } catch (Exception ex) {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("writeTo -> exception ignored ...", ex);
            }
        }
    }

    /**
     * Writes LastVersion and only those entries whose number equals it as exact text. So "01"
     * would not match "1", and entries with a duplicate number are all written.
     */
    public void writeHeadTo(OutputStream os) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("writeTo(...)");
        }
        try {
            Document document = DocumentHelper.createDocument();
            Element rootNode = document.addElement("IBISVersion").addAttribute("version", "5.3");

            rootNode.addElement(LAST_VERSION).addText(lastVersion);
            for(Version version : versions) {
                if(version.getVersion().equals(lastVersion)) {
                    createXmlElements(rootNode, version);
                }
            }
            IBISFileHandler.writeXMLToOutputStream(document, os, false);
        } catch (Exception ex) {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("writeTo -> exception ignored ...", ex);
            }
        }
    }

    /**
     * Child order is Number, CheckinUser, CheckinComment, DateTime, UserComment, then Tags, which
     * is added only when the version has at least one tag.
     */
    private void createXmlElements(Element rootNode, Version version) {
        Element versionNode = rootNode.addElement(VERSION);
        versionNode.addElement(NUMBER).addText(version.getVersion());
        versionNode.addElement(CHECKIN_USER).addText(version.getCheckInUser());
        versionNode.addElement(CHECKIN_COMMENT).addText(version.getCheckInComment());
        versionNode.addElement(DATE_TIME).addText(version.getCheckInDateTime());
        versionNode.addElement(USER_COMMENT).addText(version.getUserComment());
        List<String> tags = version.getTags();
        if(tags != null && !tags.isEmpty()) {
            Element tagsNode = versionNode.addElement("Tags");
            for(String tagName : tags) {
                tagsNode.addElement("Tag").addText(tagName);
            }
        }
    }

    /**
     * A versionToRestrict of -1 reads every entry. Otherwise, unless LastVersion is 1,
     * versionUntil becomes LastVersion minus versionToRestrict. A non-zero result keeps only
     * entries whose number is a key of fileWithRestrictedVersions; only whether versionUntil is
     * zero matters.
     */
    public static VersionHistory read(InputStream is, int versionToRestrict, TreeMap<Integer, String> fileWithRestrictedVersions) {
        VersionHistory versionHistory = new VersionHistory();
        try {
            Document document = XmlUtil.getDocument(is);
            Element rootNode = document.getRootElement();
            Element lastVersionNode = rootNode.element(LAST_VERSION);
            String lastVersion = lastVersionNode.getText();
            int versionUntil = 0;

            // Example: LastVersion 10 and versionToRestrict 3 give versionUntil 7, so only the
            // listed versions are kept; versionToRestrict 10 gives 0 and keeps all entries.
            if(Integer.parseInt(lastVersion) != 1 && versionToRestrict != -1) {
                Tracer.debug("Reading restricted number of version from backup "+versionToRestrict);
                versionUntil = Integer.parseInt(lastVersion) - versionToRestrict;
            }
            // Children whose name matches Version, ignoring case, are entries; an entry without a
            // Number child is skipped.
            List<Element> nodeList = rootNode.elements();
            for(Element node: nodeList){
                if(node.getName().equalsIgnoreCase(VERSION)){
                    Element numberNode = node.element(NUMBER);
                    if(numberNode != null) {
                        String versionNr = numberNode.getText();

                        // A null map combined with a non-zero versionUntil keeps no entries.
                        if (versionUntil == 0 || (fileWithRestrictedVersions != null && fileWithRestrictedVersions.keySet().contains(Integer.parseInt(versionNr)))) {

                            // Missing optional children become empty strings, not null.
                            Element checkInCommentNode = node.element(CHECKIN_COMMENT);
                            String checkInComment = (checkInCommentNode != null) ? checkInCommentNode.getText() : "";
                            Element checkInUserNode = node.element(CHECKIN_USER);
                            String checkInUser = (checkInUserNode != null) ? checkInUserNode.getText() : "";
                            Element checkInDateTimeNode = node.element(DATE_TIME);
                            String checkInDateTime = (checkInDateTimeNode != null) ? checkInDateTimeNode.getText() : "";
                            Element userCommentNode = node.element(USER_COMMENT);
                            String userComment = (userCommentNode != null) ? userCommentNode.getText() : "";
                            Version version = new Version(versionNr, checkInComment, checkInUser, checkInDateTime, userComment);
                            Element tagsNode = node.element("Tags");
                            if (tagsNode != null) {
                                List<Element> tagList = tagsNode.elements();
                                for (Element tagNode : tagList) {
                                    version.addTag(tagNode.getText());
                                }
                            }
                            versionHistory.addVersion(version);
                        }
                    }
                }
            }
            // Set after the loop so that the stored LastVersion wins over the number left by the
            // last addVersion, even when entries were filtered out.
            versionHistory.setLastVersion(lastVersion);
        } catch (Exception ex) {
            // Errors are logged and the history parsed so far is returned. For example, a missing
            // LastVersion element leaves the history empty with last version "1".
            Tracer.error("error reading VersionHistory from inputStream", ex);
        }
        return versionHistory;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    /**
     * Parses the last version as a long and adds one, so "41" gives "42"; a non-numeric value
     * counts as 0 and so gives "1".
     */
    public String getNextVersion() {
        long lastVersionId;
        try {
            lastVersionId = Long.parseLong(lastVersion);
        } catch (Exception ex) {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("getNextVersion: invalid number format ...", ex);
            }
            lastVersionId = 0;
        }
        lastVersionId = lastVersionId + 1; // one higher than the last version
        // On reaching Long.MAX_VALUE, numbering restarts at 1.
        if(lastVersionId == Long.MAX_VALUE) {
            lastVersionId = 1; // upper end of long type reached -> start again
        }
        return String.valueOf(lastVersionId);
    }

    /**
     * Copies by writing all entries to bytes and reading them back without restriction, so the
     * copy shares no Version objects with this history.
     */
    public VersionHistory createCopy() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeTo(baos, 0);
        return VersionHistory.read(new ByteArrayInputStream(baos.toByteArray()), -1, null);
    }

    @Override
    public String toString() {
        return "VersionHistory{" +
                "lastVersion='" + lastVersion + '\'' +
                ", versions=" + versions +
                '}';
    }
}
