/*
 * Lays out the login dialog's buttons in one bar below a separator, with one group at the west
 * edge and one at the east edge. Each group is a horizontal box with 5-pixel padding. Only the
 * right-side buttons go through ComponentUtils.setPreferredMaximumSize; the left ones keep their
 * own sizes.
 */
package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Button panel for the login dialog
 */
public class LoginDialogButtonsPanel extends DialogButtonsPanel {

    public LoginDialogButtonsPanel(List<AbstractButton> leftSideButtons, List<AbstractButton> rightSideButtons) {
        super(new BorderLayout());
        ComponentUtils.setPreferredMaximumSize(rightSideButtons.toArray(AbstractButton[]::new));
        add(new JSeparator(), BorderLayout.NORTH);
        add(createButtonsPanel(leftSideButtons), BorderLayout.WEST);
        add(createButtonsPanel(rightSideButtons), BorderLayout.EAST);
    }


    protected JPanel createButtonsPanel(List<AbstractButton> buttons) {
        IBISJPanel buttonsPanel = new IBISJPanel() {
            @Override
            public String getComponentName() {
                return "Buttons";
            }
        };
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.LINE_AXIS));
        // Leading glue takes the leftover width so the buttons sit at the box's end. A 5-pixel gap
        // comes before every button, including the first.
        buttonsPanel.add(Box.createHorizontalGlue());
        for (AbstractButton button : buttons) {
            buttonsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            buttonsPanel.add(button);
        }
        return buttonsPanel;
    }

}
