/*
 * One entry for AutoMnenomic: either a button, or a label together with the component it labels,
 * given directly or by name, plus the text captured when the entry is made. Entries sort by text
 * length, shortest first.
 */
package com.velnonex.ibis.configuration.form;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

class AutoMnenomicComponent implements Comparable {
    AbstractButton _button;
    JLabel _label;
    String _boundedComponentName;
    Component _boundedComponent;
    /**
     * Text is captured in the constructor, so changing the component's text later does not change
     * the sort order.
     */
    String _text;

    public AutoMnenomicComponent(AbstractButton button) {
        _button = button;
        _text = button.getText();
    }
    
    public AutoMnenomicComponent(JLabel label, String boundedComponentName) {
        _label = label;
        _boundedComponentName = boundedComponentName;
        _text = label.getText();
    }
    
    public AutoMnenomicComponent(JLabel label, Component boundedComponent) {
        _label = label;
        _boundedComponent = boundedComponent;
        _text = label.getText();
    }
        
    public boolean isButton() {
        return _button != null;
    }
    
    public AbstractButton getButton() {
        return _button;
    }
    
    /**
     * Only the name-taking constructor sets the name, so buttons and labels bound to a Component
     * give false.
     */
    public boolean isBoundByName() {
        return _boundedComponentName != null;
    }
    
    public JLabel getLabel() {
        return _label;
    }
    
    public String getBoundedComponentName() {
        return _boundedComponentName;
    }
    
    public Component getBoundedComponent() {
        return _boundedComponent;
    }
    
    public String toString() {
        return _text;
    }
    
    public int compareTo(Object o) {
        // Length difference: "OK" against "Cancel" gives -4. Equal lengths compare as 0, and since
        // Collections.sort is stable such entries keep the order in which they were added.
        return toString().length() - o.toString().length();
    }
}
