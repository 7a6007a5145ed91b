/*
 * Holds the mixed content of an HtmlContent element of the base namespace and its optional lang
 * attribute, which JAXB writes straight into the fields.
 */
package com.velnonex.ibis.external.systems.portalCapabilities;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * Text with HTML markup in one language (a comment).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HtmlContent", namespace = "velnonex.com/ibis/external/base", propOrder = { "content" })
public class HtmlContent {

    // Text nodes become String entries and child elements DOM elements, in the order they appear
    // in the document.
    @XmlMixed
    @XmlAnyElement
    protected List<Object> content;
    @XmlAttribute(name = "lang")
    protected String lang;

    // Never returns null because the list is created on first call; it is live, so changes to it
    // are marshalled.
    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }

    public void setLang(String value) {
        this.lang = value;
    }
}
