/*
 * Holds the string fields shared by every global search result; subclasses fill them only through
 * the setters, as the fields are private, and add their own.
 */
package com.velnonex.ibis.server.globalsearch.result;

/**
 * Base of all global search results: the name, type and owner shown in the result table.
 */
public abstract class GlobalSearchResult {

    private String name;

    private String type;

    private String owner;

    /**
     * Not among the values the class comment names; stays null unless a caller sets it.
     */
    private String diagramType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getDiagramType() {
        return diagramType;
    }

    public void setDiagramType(String diagramType) {
        this.diagramType = diagramType;
    }
}
