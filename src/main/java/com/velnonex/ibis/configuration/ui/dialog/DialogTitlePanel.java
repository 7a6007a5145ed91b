/*
 * Builds a dialog header on a gradient background: a title, an optional image on the right, an
 * optional description and an optional warning line, with a separator below. The constructor
 * creates each component once, places it in a GridBag grid, and then passes the initial values to
 * the setters. The setters only change text and visibility, and each ends with revalidate so the
 * layout is recomputed. GridBagLayout leaves out invisible components, so the header shrinks to
 * the parts that are set.
 */
package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.GradientPanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.UIManager;

public class DialogTitlePanel extends GradientPanel {

    private JLabel titleComponent;
    private JComponent descriptionComponent;
    private MultilineLabel warningComponent;
    private ImageComponent imageComponent;


    public DialogTitlePanel(String title, String description) {
        this(title, description, null);
    }


    public DialogTitlePanel(String title, String description, ImageIcon imageIcon) {
        setLayout(new BorderLayout());

        titleComponent = new JLabel();
        titleComponent.setFont(UIManager.getFont("TitledBorder.font")); // $NON-NLS
        titleComponent.setForeground(UIManager.getColor("TitledBorder.titleColor"));
        titleComponent.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));

        imageComponent = new ImageComponent();

        // The component type is fixed here: text starting with "<html>" gets a JLabel, anything
        // else a MultilineLabel. Later setDescription calls keep that type whatever text they
        // pass.
        descriptionComponent = isHTML(description)
            ? new JLabel(description)
            : new MultilineLabel(description);
        descriptionComponent.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));
        descriptionComponent.setBackground(Colors.CLEAR_COLOR);

        warningComponent = new MultilineLabel();
        warningComponent.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));
        warningComponent.setForeground(Colors.WARNING_COLOR);
        warningComponent.setBackground(Colors.CLEAR_COLOR);

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setOpaque(false);
        contentPanel.add(titleComponent, new GridBagConstraints(
            0, 0, 1, 1, 1, 1,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        // Column 1 spanning rows 0 and 1, so the image sits beside both the title and the
        // description, anchored at the top.
        contentPanel.add(imageComponent, new GridBagConstraints(
            1, 0, 1, 2, 0, 0,
            GridBagConstraints.NORTH, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 5), 0, 0));

        contentPanel.add(descriptionComponent, new GridBagConstraints(
            0, 1, 1, 1, 1, 1,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        contentPanel.add(warningComponent, new GridBagConstraints(
            0, 2, 1, 1, 1, 1,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        // The setters run only after all components are in place, so their visibility rules apply
        // from the start; passing null to setWarning hides the warning line at first.
        setTitle(title);
        setDescription(description);
        setImageIcon(imageIcon);
        setWarning(null);

        add(contentPanel, BorderLayout.CENTER);
        add(new JSeparator(), BorderLayout.SOUTH);
    }


    /**
     * Compares the first six characters case-insensitively, so "<HTML>Text" counts, while null or
     * shorter strings do not.
     */
    private static boolean isHTML(String text) {
        return (text != null) && (text.length() >= 6) && ("<html>".equalsIgnoreCase(text.substring(0, 6)));
    }


    public void setTitle(String title) {
        // An unset title becomes an empty string instead of hiding the label, so the title row
        // keeps its padding.
        titleComponent.setText(StringUtil.isNotSet(title) ? "" : title);
        revalidate();
    }


    public void setImageIcon(ImageIcon imageIcon) {
        if (imageIcon == null) {
            imageComponent.setVisible(false);
        } else {
            imageComponent.setVisible(true);
            imageComponent.setImageIcon(imageIcon);
        }
        revalidate();
    }


    public void setDescription(String description) {
        // An empty HTML wrapper is treated like no description and hidden. Otherwise the text goes
        // to whichever label type the constructor chose.
        if (StringUtil.isNotSet(description) || description.equalsIgnoreCase("<html></html>")) {
            descriptionComponent.setVisible(false);
        } else {
            descriptionComponent.setVisible(true);

            if (descriptionComponent instanceof MultilineLabel) {
                ((MultilineLabel) descriptionComponent).setText(description);
            } else if (descriptionComponent instanceof JLabel) {
                ((JLabel) descriptionComponent).setText(description);
            }
        }

        revalidate();
    }


    public void setWarning(String warning) {
        // An unset warning hides the line; otherwise the line shows in the warning color set in
        // the constructor.
        if (StringUtil.isNotSet(warning)) {
            warningComponent.setVisible(false);
        } else {
            warningComponent.setVisible(true);
            warningComponent.setText(warning);
        }
        revalidate();
    }


    /**
     * Puts the icon label at BorderLayout.NORTH so the icon stays at the top when the panel is
     * taller than the icon.
     */
    private static class ImageComponent extends JPanel {
        private JLabel imageLabel = null;


        public ImageComponent() {
            this(null);
        }


        public ImageComponent(ImageIcon imageIcon) {
            super(new BorderLayout());
            imageLabel = new JLabel(imageIcon);
            add(imageLabel, BorderLayout.NORTH);
        }


        public void setImageIcon(ImageIcon imageIcon) {
            imageLabel.setIcon(imageIcon);
        }
    }

    @Override
    public String getComponentName() {
        return "DialogTitle";
    }
}
