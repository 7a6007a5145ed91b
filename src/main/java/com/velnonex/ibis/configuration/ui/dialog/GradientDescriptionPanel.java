/*
 * Shows a description in a reduced font on a gradient background with a line border. It can also
 * show a close icon that hides the whole panel when clicked. The close icon is loaded from a
 * classpath resource, recolored, and cached in a static field shared by all instances. The
 * one-argument constructor uses 3-pixel padding and includes the close icon.
 */
package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.GradientPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class GradientDescriptionPanel extends GradientPanel {

    /**
     * Scale factor for applySmallFont; for example, a 12-point font becomes 10.8 points.
     */
    private static final float REDUCE_FONT_SIZE = 0.9f;

    protected MultilineLabel descriptionComponent;
    /**
     * Shared by all instances and filled on the first construction with closeable set to true.
     */
    private static ImageIcon closeIcon;

    public GradientDescriptionPanel(String description, int border, boolean closeable) {
        super(new BorderLayout());
        descriptionComponent = new MultilineLabel(description);

        applySmallFont(descriptionComponent);
        descriptionComponent.setBorder(BorderFactory.createEmptyBorder(border, border, border, border));
        add(descriptionComponent, BorderLayout.CENTER);

        setBorder(BorderFactory.createLineBorder(toGradientColor));

        if (closeable) {
            if (closeIcon == null) {
                closeIcon = GfxUtil.changeColorARGB(new ImageIcon(getClass().getResource("/org/noos/xing/mydoggy/plaf/ui/icons/close.png")), 255, 255, 255);
            }
            JLabel closeButton = new JLabel(closeIcon);
            closeButton.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Resolves to the enclosing panel's setVisible, because MouseAdapter has none,
                    // so the click hides the whole panel and not just the icon.
                    setVisible(false);
                }
            });
            closeButton.setVerticalAlignment(JLabel.TOP);   //set CloseButton on top
            // Fixing the preferred, minimum and maximum size to the icon keeps the EAST slot
            // exactly as wide as the icon.
            Dimension iconSize = new Dimension(closeIcon.getIconWidth(), closeIcon.getIconHeight());
            closeButton.setPreferredSize(iconSize);
            closeButton.setMinimumSize(iconSize);
            closeButton.setMaximumSize(iconSize);
            add(closeButton, BorderLayout.EAST);
        }
    }

    public GradientDescriptionPanel(String description) {
        this(description, 3, true);
    }

    public static void applySmallFont(JComponent component) {
        // Keeps the font family but forces plain style and multiplies the size by
        // REDUCE_FONT_SIZE.
        component.setFont(component.getFont().deriveFont(Font.PLAIN, component.getFont().getSize2D() * REDUCE_FONT_SIZE));
    }

    public void setStyle(float fontSize, Color color) {
        // fontSize is an absolute size that replaces the reduced size set in the constructor.
        descriptionComponent.setFont(descriptionComponent.getFont().deriveFont(fontSize));
        descriptionComponent.setForeground(color);
    }

    public void setDescription(String description) {
        descriptionComponent.setText(description);
        revalidate();
    }

    @Override
    public String getComponentName() {
        return "GradientDescription";
    }

}
