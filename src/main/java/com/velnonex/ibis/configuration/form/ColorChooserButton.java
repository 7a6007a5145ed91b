/*
 * Button whose text is a colour code in # hex form. A label starting with # also sets the
 * background when the button is constructed. A click opens a colour chooser and, unless it is
 * cancelled, shows the chosen colour as the background and its hex code as the text, which
 * toString returns.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.ui.components.RolloverButton;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.plaf.basic.BasicButtonUI;

public class ColorChooserButton extends RolloverButton {

    public ColorChooserButton(String label) {
        super();
        // The basic button UI together with setOpaque(true) lets the background colour fill the
        // button.
        setUI(new BasicButtonUI());
        setText(label);
        setOpaque(true);
        if (label.startsWith("#")) {
           // Color.decode throws NumberFormatException when the text after # is not a number.
           setBackground(Color.decode(label));
        }
        addMouseListener(new MouseAdapter() {
           public void mouseClicked(MouseEvent me) {
               // The chooser always opens at white, not at the current colour.
               Color color = JColorChooser.showDialog(ColorChooserButton.this, "", Color.white);
               // the dialog returns null when it is cancelled
               if (color == null) {
                   return;
               }
               ColorChooserButton.this.setBackground(color);
               // Only the low 24 RGB bits, lower-case and without zero padding: 0x00007F gives
               // "#7f", which Color.decode reads back as the same colour.
               ColorChooserButton.this.setText("#" + Integer.toHexString(color.getRGB() & 0xFFFFFF));
           }
        });
    }

    public String toString() { return getText(); }
    
    @Override
    public String getComponentName() {
        return "ColorChooser";
    }
}
