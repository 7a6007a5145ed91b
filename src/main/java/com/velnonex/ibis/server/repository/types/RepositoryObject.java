/*
 * Base repository entry that keeps its metadata as string attributes of the inherited property:
 * path, version, UUID, flags, dates, content details and the lock user. The description and tag
 * names are held in fields instead. Typed getters convert the stored strings back and fall back to
 * defaults when a value is missing or cannot be parsed. The description and tags travel as
 * Description and Tag child elements: setValueFromElement (dom4j) and readValue (StAX) read them,
 * and toElement and writeStartElementAndAttributes write them. Identity in equals and hashCode
 * rests on path and version only.
 */
package com.velnonex.ibis.server.repository.types;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

/**
 *         superclass for all IBISPropertys in the repository
 */
public class RepositoryObject extends IBISProperty {

    private static final long serialVersionUID = 1L;

    public static final String DESCRIPTION = "Description";

    /**
     * Kept as a field rather than an attribute, so it is written as a Description child element
     * instead of an attribute.
     */
    private String desc;

    /**
     * Null until set or read. getTagNames turns null into an empty array, while toElement and the
     * StAX writer skip tags when it is null.
     */
    private String[] tagNames;

    /**
     * Combines only path and version with the multiplier 31, so objects that are equal by path and
     * version hash alike; a null value contributes 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((this.getPath() == null) ? 0 : this.getPath().hashCode());
        result = prime
                * result
                + ((this.getVersion() == null) ? 0 : this.getVersion()
                        .hashCode());
        return result;
    }

    /**
     * Anything that is not a RepositoryObject is left to the inherited equals. Paths must be equal
     * or both null. The version is compared only when this object has one, so an object without a
     * version matches the same path at any version.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RepositoryObject)) {
            return super.equals(obj);
        }

        RepositoryObject ro = (RepositoryObject) obj;

        boolean match = true;

        if (this.getPath() != null) {
            match &= this.getPath().equals(ro.getPath());
        } else {
            match &= ro.getPath() == null;
        }

        if (this.getVersion() != null) {
            match &= this.getVersion().equals(ro.getVersion());
        }

        return match;
    }

    /**
     * Routes the name through setRawName instead of the inherited setName.
     */
    @Override
    public void setName(String name) {
        this.setRawName(name);
    }

    public void setPath(String path) {
        this.setAttribute("path", path);
    }

    public String getPath() {
        return this.getAttribute("path");
    }

    /**
     * Returns everything before the last slash of the path: /Global/docs/a.xml gives /Global/docs,
     * and /a.xml gives an empty string. An unset path also gives an empty string.
     */
    public String getParentPath() {
        String path = this.getPath();
        if (StringUtil.isSet(path)) {
            return path.substring(0, path.lastIndexOf('/'));
        } else {
            return "";
        }
    }

    public void setUUID(String uuid) {
        this.setAttribute("uuid", uuid);
    }

    public String getUUID() {
        return this.getAttribute("uuid");
    }

    /**
     * The attribute key is spelled writeable. Boolean.valueOf yields false when the value is
     * missing or is anything other than true, ignoring case.
     */
    public void setWritable(boolean writable) {
        this.setAttribute("writeable", String.valueOf(writable));
    }

    public boolean isWritable() {
        return Boolean.valueOf(this.getAttribute("writeable"))
                .booleanValue();
    }

    public void setSystemElement(boolean isSystemElement) {
        this.setAttribute("systemElement", String.valueOf(isSystemElement));
    }

    /**
     * An unset value, or any value other than a case-insensitive true, reads as false.
     */
    public boolean isSystemElement() {
        return Boolean.valueOf(this.getAttribute("systemElement"))
                .booleanValue();
    }

    /**
     * @return <code>true</code>, if this RepositoryObject is inside the
     *         Global/Attic folder
     */
    public boolean insideAttic() {
        String path = this.getPath();

        if (StringUtil.isNotSet(path)) {
            return false;
        }

        // handle /Global/Attic
        if (path.startsWith("/Global/Attic")) {
            return true;
        }

        // handle /user/process/Attic
        List<String> parts = StringUtil.explode("/", path);
        // For paths of the form /user/process/Attic, the element at index 3 of the split path must
        // be exactly Attic; shorter paths never count.
        if (parts.size() >= 4 && "Attic".equals(parts.get(3))) {
            return true;
        }

        return false;
    }

    /**
     * @return <code>true</code>, if this RepositoryObject is inside the
     *         Global folder
     */
    public boolean insideGlobal() {
        String path = this.getPath();
        if (StringUtil.isNotSet(path)) {
            return false;
        }

        // Any path starting with /Global counts as inside Global, including paths under
        // /Global/Attic.
        return path.startsWith("/Global");
    }

    public void setVersion(String version) {
        this.setAttribute("version", version);
    }

    public String getVersion() {
        return this.getAttribute("version");
    }

    public void setVersionComment(String comment) {
        this.setAttribute("versionComment", comment);
    }

    public String getVersionComment() {
        return this.getAttribute("versionComment");
    }

    public void setTagName(String tagName) {
        this.setAttribute("tagName", tagName);
    }

    public String getTagName() {
        return this.getAttribute("tagName");
    }

    public void setAnonymousReadable(boolean anonymousReadable) {
        this.setAttribute("anonymousRead",
                String.valueOf(anonymousReadable));
    }

    /**
     * A missing attribute reads as false; otherwise only a case-insensitive true gives true.
     */
    public boolean isAnonymousReadable() {
        String anonymousRead = this.getAttribute("anonymousRead");
        if (StringUtil.isNotSet(anonymousRead)) {
            return false;
        } else {
            return Boolean.parseBoolean(anonymousRead);
        }
    }

    /**
     * Stored in ISO 8601 form so that getModified can parse it regardless of the system date
     * format.
     */
    public void setModified(Date date) {
        this.setAttribute("modified",
                (new ISO8601DateTimeFormat()).format(date));
    }

    public Date getModified() {
        // parse date of ISO8601 format and not the system format!
        String modifiedDate = this.getAttribute("modified");
        // A missing or unparseable value yields the epoch, new Date(0), so this getter never
        // returns null, unlike getInUseSince.
        if (StringUtil.isNotSet(modifiedDate)) {
            return new Date(0);
        } else {
            try {
                return (new ISO8601DateTimeFormat()).parse(modifiedDate);
            } catch (Exception e) {
                return new Date(0);
            }
        }
    }

    public void setModificator(String user) {
        this.setAttribute("modificator", user);
    }

    public String getModificator() {
        return this.getAttribute("modificator");
    }

    public void setDescription(String description) {
        this.desc = description;
    }

    public String getDescription() {
        return this.desc;
    }

    public void setContentType(String mimeType) {
        this.setAttribute("contentType", mimeType);
    }

    public String getContentType() {
        return this.getAttribute("contentType");
    }

    public void setInUseBy(String user) {
        this.setAttribute("inUseBy", user);
    }

    public String getInUseBy() {
        return this.getAttribute("inUseBy");
    }

    /**
     * Only a null inUseBy value counts as not in use.
     */
    public boolean isInUse() {
        return this.getInUseBy() != null;
    }

    public void setInUseSince(Date date) {
        // save the date of ISO8601 format and not the system format!
        this.setAttribute("inUseSince", (new ISO8601DateTimeFormat()).format(date));
    }

    public Date getInUseSince() {
        // parse date of ISO8601 format and not the system format!
        String inUseSinceDate = this.getAttribute("inUseSince");
        // Unlike getModified, a missing or unparseable date gives null here.
        if (StringUtil.isNotSet(inUseSinceDate)) {
            return null;
        } else {
            try {
                return (new ISO8601DateTimeFormat()).parse(inUseSinceDate);
            } catch (Exception e) {
                return null;
            }
        }
    }

    public void setContentEncoding(String encoding) {
        this.setAttribute("contentEncoding", encoding);
    }

    public String getContentEncoding() {
        return this.getAttribute("contentEncoding");
    }

    public void setContentSize(long size) {
        this.setAttribute("contentSize", String.valueOf(size));
    }

    public long getContentSize() {
        String contentSize = this.getAttribute("contentSize");
        // Missing or non-numeric sizes read as 0.
        if (StringUtil.isNotSet(contentSize)) {
            return 0;
        } else {
            try {
                return Long.parseLong(contentSize);
            } catch (Exception e) {
                return 0;
            }
        }
    }

    public String getContentMD5() {
        return this.getAttribute("contentMD5");
    }

    public void setContentMD5(String md5) {
        this.setAttribute("contentMD5", md5);
    }

    public String getContent() {
        return this.getAttribute("content");
    }

    public void setContent(String content) {
        this.setAttribute("content", content);
    }

    public String[] getTagNames() {
        // Never returns null. When tags are set, the stored array itself is returned, so changes
        // made to it show up in this object.
        if (this.tagNames == null) {
            return new String[0];
        }
        return tagNames;
    }

    public void setTagNames(String[] tagNames) {
        this.tagNames = tagNames;
    }

    /**
     * Reads the attributes, then the Description child text, falling back to a description
     * attribute when the child is absent. Tag names are replaced only when at least one Tag child
     * exists; otherwise the earlier tags stay. The unchecked suppression covers the raw list
     * returned by elements().
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setValueFromElement(Element propertyElement) {

        // attributes
        this.setAttributesFromElement(propertyElement);

        // description
        this.desc = propertyElement.elementText(DESCRIPTION);
        if (desc == null) {
            this.desc = this.getAttribute("description");
        }

        // tags
        List<Element> tags = propertyElement.elements("Tag");
        if (!tags.isEmpty()) {
            this.tagNames = new String[tags.size()];
            for (int i = 0, size = tags.size(); i < size; i++) {
                this.tagNames[i] = tags.get(i).attributeValue("name");
            }
        }
    }

    /**
     * Streaming counterpart of setValueFromElement. After the attributes it walks the children
     * until the first end element. That end element is the object's own end tag only as long as
     * readElementText and skipElement consume each child completely. Unlike the dom4j path,
     * tagNames is always replaced, with an empty array when no Tag child appears.
     */
    @Override
    public void readValue(XMLStreamReader xmlStreamReader) throws XMLStreamException {
        validateReaderPositionForReadValue(xmlStreamReader);

        // attributes
        this.readAttributeValues(xmlStreamReader);

        // description and tags
        List<String> tagNamesList = new ArrayList<String>();
        while (xmlStreamReader.hasNext()) {
            xmlStreamReader.next();
            if (xmlStreamReader.isStartElement()) {
                if (DESCRIPTION.equals(xmlStreamReader.getLocalName())) {
                    this.desc = StAXUtils.readElementText(xmlStreamReader);
                    if (desc == null) {
                        this.desc = this.getAttribute("description");
                    }
                } else if ("Tag".equals(xmlStreamReader.getLocalName())) {
                    tagNamesList.add(xmlStreamReader.getAttributeValue(null, "name"));
                    // Skips past the Tag element so that its end tag does not stop the loop.
                    StAXUtils.skipElement(xmlStreamReader);
                } else {
                    // Unknown children are skipped whole so the loop does not stop at their end
                    // tags.
                    StAXUtils.skipElement(xmlStreamReader);
                }
            } else if (xmlStreamReader.isEndElement()) {
                break;
            }
        }
        this.tagNames = new String[tagNamesList.size()];
        for (int i = 0; i < tagNamesList.size(); i++) {
            this.tagNames[i] = tagNamesList.get(i);
        }
    }

    /**
     * Builds on the attribute element from the superclass and passes a null result there straight
     * through. The Description child is added first, then one Tag child per tag name.
     */
    @Override
    public Element toElement() {

        // attributes
        Element el = super.toElement();
        if (el == null) {
            return null;
        }

        // description
        if (this.getDescription() != null) {
            el.addElement(DESCRIPTION).setText(this.getDescription());
        }

        // tags
        if (this.tagNames != null) {
            for (String tagName : this.tagNames) {
                el.addElement("Tag").addAttribute("name", tagName);
            }
        }

        return el;
    }

    /**
     * Children are written only after the superclass has written the start element and its
     * attributes, because StAX accepts attributes only before any child content of an element.
     */
    @Override
    protected void writeStartElementAndAttributes(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
        // Write attributes
        super.writeStartElementAndAttributes(xmlStreamWriter);

        // Write description
        if (this.getDescription() != null) {
            xmlStreamWriter.writeStartElement(DESCRIPTION);
            xmlStreamWriter.writeCharacters(this.getDescription());
            xmlStreamWriter.writeEndElement();
        }

        // Write tags
        if (this.tagNames != null) {
            for (String tagName : this.tagNames) {
                xmlStreamWriter.writeStartElement("Tag");
                xmlStreamWriter.writeAttribute("name", tagName);
                xmlStreamWriter.writeEndElement();
            }
        }
    }

    @Override
    protected boolean isWillBeSerialized() {
        return true;
    }

    @Override
    protected String getStringForSerializationElementContent() {
        return null;
    }
}
