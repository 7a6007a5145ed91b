/*
 * Maps an element with a text value as its content and a lang attribute that names the language of
 * that text.
 */
package com.velnonex.ibis.external.systems.systemConfiguration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A text (e.g. a name) in one language.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "I18nType", namespace = "velnonex.com/ibis/external/base", propOrder = { "value" })
public class I18NType {

    // Holds the element's text content; null until set or read.
    @XmlValue
    protected String value;
    // Declared required in the schema; setLang still takes null without checking.
    @XmlAttribute(name = "lang", required = true)
    protected String lang;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setLang(String value) {
        this.lang = value;
    }
}
