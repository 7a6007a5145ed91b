/*
 * Wraps a table in a panel framed by a gradient title border, with a 1-pixel empty inset above the
 * table, and lets the title be changed later.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.ui.border.GradientTitledBorder;
import com.velnonex.ibis.configuration.utils.Colors;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;

public class PortletCapabilitiesTableDecorator extends JPanel {

    private GradientTitledBorder titledBorder;

    public PortletCapabilitiesTableDecorator(String title, JTable table) {
        super(new BorderLayout());

        //set colors
        setBackground(Colors.backgroundColor);

        // The titled border is kept in a field during construction so that setTitle can reach it.
        CompoundBorder compBorder =
                new CompoundBorder(titledBorder = new GradientTitledBorder(title),
                        BorderFactory.createEmptyBorder(1, 0, 0, 0));
        setBorder(compBorder);

        add(table, BorderLayout.CENTER);
    }


    public void setTitle(String title) {
        titledBorder.setTitle(title);
        // Changing a border's title does not by itself trigger layout or painting, so both are
        // requested here.
        this.revalidate();
        this.repaint();
    }

}
