/*
 * Holds one organigram rule: an id, a name, an XPath expression and a comment, with change
 * notification for the three text fields. The name, XPath and comment setters compare the new
 * value with the old one. Only when they differ do they store it and send a PropertyChangeEvent to
 * listeners registered through addPropertyChangeListener.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.dialogs;

import com.velnonex.ibis.xsltext.Misc;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class RuleData implements OrganigramRuleData {

    private String id;
    private String name;
    private String xpath;
    private String comment;

    /**
     * Listeners registered here receive events named "name", "xpath" and "comment"; changing the
     * id fires no event.
     */
    private PropertyChangeSupport changes = new PropertyChangeSupport(this);

    /**
     * Gives a new rule a fresh id from Misc.guid and empty strings, so the equals calls in the
     * setters have a non-null value to compare against.
     */
    public RuleData() {
        id = Misc.guid();
        name = "";
        xpath = "";
        comment = "";
    }

    public RuleData(String id, String name, String xpath, String comment) {
        this.id = id;
        this.name = name;
        this.xpath = xpath;
        this.comment = comment;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String newName) {
        if (!name.equals(newName)) {
            String oldName = name;
            name = newName;
            changes.firePropertyChange("name", oldName, newName);
        }
    }

    public String getXpath() {
        return xpath;
    }

    public void setXpath(String newXPath) {
        if (!xpath.equals(newXPath)) {
            String oldXPath = xpath;
            xpath = newXPath;
            changes.firePropertyChange("xpath", oldXPath, newXPath);
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String newComment) {
        if (!comment.equals(newComment)) {
            String oldComment = comment;
            comment = newComment;
            changes.firePropertyChange("comment", oldComment, newComment);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }
}
