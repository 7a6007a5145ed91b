package com.velnonex.ibis.external.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "versions" })
@XmlRootElement(name = "Versions")
public class Versions {

    // namespace = "" overrides the qualified package default. Version elements therefore carry no
    // namespace while Versions itself does, and a namespaced Version element is not read into this
    // list.
    @XmlElement(name = "Version", namespace = "")
    protected List<Versions.Version> versions;
    // lastVersion is a free string; nothing here checks that it matches the version of any listed
    // entry.
    @XmlAttribute(name = "lastVersion")
    protected String lastVersion;

    /**
     * Gets the value of the versions property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the versions property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getVersions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Versions.Version }
     * 
     * 
     */
    public List<Versions.Version> getVersions() {
        // With no Version children the field stays null until this call creates the list.
        if (versions == null) {
            versions = new ArrayList<Versions.Version>();
        }
        return this.versions;
    }

    /**
     * Gets the value of the lastVersion property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getLastVersion() {
        return lastVersion;
    }

    /**
     * Sets the value of the lastVersion property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setLastVersion(String value) {
        this.lastVersion = value;
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "comment" })
    public static class Version {

        // Version has no XmlRootElement, so it cannot be marshalled on its own. Comment is also
        // unqualified; a null comment writes no element.
        @XmlElement(name = "Comment", namespace = "")
        protected String comment;
        // Only this attribute is qualified, with the base namespace. user and dateTime stay
        // unqualified, so the namespace prefix belongs on version alone.
        @XmlAttribute(name = "version", namespace = "velnonex.com/ibis/external/base")
        protected String version;
        @XmlAttribute(name = "user")
        protected String user;
        // Mapped as xs:dateTime, so the attribute text must be in lexical dateTime form: date,
        // time and an optional zone. A zone is kept only when the text has one.
        @XmlAttribute(name = "dateTime")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar dateTime;

        /**
         * Gets the value of the comment property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getComment() {
            return comment;
        }

        /**
         * Sets the value of the comment property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setComment(String value) {
            this.comment = value;
        }

        /**
         * Gets the value of the version property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getVersion() {
            return version;
        }

        /**
         * Sets the value of the version property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setVersion(String value) {
            this.version = value;
        }

        /**
         * Gets the value of the user property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getUser() {
            return user;
        }

        /**
         * Sets the value of the user property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setUser(String value) {
            this.user = value;
        }

        /**
         * Gets the value of the dateTime property.
         * 
         * @return possible object is {@link XMLGregorianCalendar }
         * 
         */
        public XMLGregorianCalendar getDateTime() {
            return dateTime;
        }

        /**
         * Sets the value of the dateTime property.
         * 
         * @param value
         *            allowed object is {@link XMLGregorianCalendar }
         * 
         */
        public void setDateTime(XMLGregorianCalendar value) {
            this.dateTime = value;
        }

    }

}
