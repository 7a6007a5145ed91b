// Stand-in for l2fprod-common's BooleanAsCheckBoxPropertyEditor (the served l2fprod-common-shared 6.9.1 lacks it; no registry serves it):
// edits a Boolean with a check box and commits each click.
package com.l2fprod.common.beans.editor;

import javax.swing.JCheckBox;

public class BooleanAsCheckBoxPropertyEditor extends AbstractPropertyEditor {

    public BooleanAsCheckBoxPropertyEditor() {
        JCheckBox box = new JCheckBox();
        box.setOpaque(false);
        box.addActionListener(e -> firePropertyChange(box.isSelected() ? Boolean.FALSE : Boolean.TRUE,
                box.isSelected() ? Boolean.TRUE : Boolean.FALSE));
        editor = box;
    }

    @Override
    public Object getValue() {
        return ((JCheckBox) editor).isSelected() ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public void setValue(Object value) {
        ((JCheckBox) editor).setSelected(Boolean.TRUE.equals(value) || "true".equals(value));
    }
}
