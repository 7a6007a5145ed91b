/*
 * Holds one monitor column definition (name, like pattern and optional type) and converts it to
 * and from a dom4j Column element. The element constructor reads the attributes, and asXml writes
 * them back.
 */
package com.velnonex.ibis.configuration.admin.monitor.data;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MonitorDataColumn {
    private String name;
    private String like;
    private String type;

    /**
     * Only the name is set here; like and type stay null until their setters are called.
     */
    public MonitorDataColumn(String name) {
        this.name = name;
    }

    public MonitorDataColumn(Element columnElement) {
        parse(columnElement);
    }

    private void parse(Element columnElement) {
        // A missing attribute becomes an empty string, so a column parsed from XML never holds
        // null fields.
        setName(columnElement.attributeValue("name", ""));
        setType(columnElement.attributeValue("type", ""));
        setLike(columnElement.attributeValue("like", ""));
    }

    public Element asXml() {
        Element columnElement = DocumentHelper.createElement("Column");
        columnElement.addAttribute("name", getName());
        columnElement.addAttribute("like", getLike());

        // Type is written only when it holds non-whitespace text, while name and like are always
        // written. A column parsed without a type attribute therefore comes back out without one.
        if (StringUtils.isNotBlank(getType())) {
            columnElement.addAttribute("type", getType());
        }

        return columnElement;
    }

    public String getName() {
        return name;
    }

    public String getLike() {
        return like;
    }

    public void setLike(String like) {
        this.like = like;
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
