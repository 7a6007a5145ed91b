/*
 * Action that opens a window showing a label's icon at full size inside a scroll pane, placed at
 * the label's position on screen. The window is built on the first call and only shown again on
 * later calls, so it keeps the icon the label had at that first call.
 */
package com.velnonex.ibis.configuration.form;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class FormImageButtonAction extends AbstractAction {
    JLabel _image;
    JFrame _frame;

    public FormImageButtonAction(JLabel button) {
        _image = button;
    }

    public void actionPerformed(ActionEvent e) {
        if (_frame == null) {
            _frame = new JFrame();
            JLabel viewFull = new JLabel();
            // Disabled label whose disabled icon is set to the same image, so the image is shown
            // as it is rather than greyed.
            viewFull.setEnabled(false);
            Icon icon = _image.getIcon();
            viewFull.setIcon(icon);
            viewFull.setDisabledIcon(icon);
            _frame.getContentPane().add(new JScrollPane(viewFull));
            _frame.pack();
            java.awt.Point position = _image.getLocation();
            // getLocation is relative to the parent, so converting from the parent gives the
            // label's top-left corner on screen.
            SwingUtilities.convertPointToScreen(position,_image.getParent());
            _frame.setLocation(position);
        }
        _frame.setVisible(true);
    }
}
