package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;

/**
 * A Panel for use as the title to a Dialog.
 */
public class GradientTitlePanel extends GradientPanel
{

    /** Generated serial UID */
    private static final long serialVersionUID = 1L;

    /**
     * The label used to display the title
     */
    private final IBISJLabel titleComponent;

    /**
     * Constructs a new TitlePanel.
     *
     * @param title the title text
     */
    public GradientTitlePanel(String title)
    {
        super();
        setLayout(new BorderLayout());
        // Insets of 2 px top and bottom, 5 px left and right.
        setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        this.titleComponent = IBISComponentFactory.createLabel().withName("Title"); 
        // A zero minimum size lets the label shrink below its text width and be clipped.
        titleComponent.setMinimumSize(new Dimension(0,0));
        // Bold is derived from the panel's font once, at construction.
        titleComponent.setFont(getFont().deriveFont(Font.BOLD));
        titleComponent.setText(title);
        add(titleComponent, BorderLayout.CENTER);
    }

    /**
     * Sets the title for this label.
     *
     * @param title the label's text
     */
    public void setTitle(String title)
    {
        // The tooltip repeats the title so clipped text can still be read. The constructor sets no
        // tooltip.
        this.titleComponent.setText(title);
        this.titleComponent.setToolTipText(title);
    }

    public String getTitle()
    {
        return titleComponent.getText();
    }

    @Override
    public String getComponentName()
    {
        return "GradientTitle";
    }
}
