/*
 * Button that shows a given icon the same way whether enabled or disabled, and separately holds an
 * original icon for callers to read back.
 */
package com.velnonex.ibis.configuration.form;

import javax.swing.Icon;
import javax.swing.JButton;

public class FormImageButton extends JButton {
    Icon _original;

    public void setDisplay(Icon icon) {
        setIcon(icon);
        setDisabledIcon(icon);
    }

    public void setOrignal(Icon icon) {
        _original = icon;
    }

    public Icon getOriginalIcon() {
        return _original;
    }
}
