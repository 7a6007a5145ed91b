/*
 * Builds a dialog section whose title is a label drawn into the border by the inherited
 * setBorderWithComponent. Each constructor leads to the four-argument one, which defaults to a
 * PropertyLayout and a visible border line. setTitle changes the label text and then reapplies the
 * border, so the label has to exist before setTitle runs.
 */
package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;

import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Panel to structure a dialog. The panel has a titled border.
 */
public class DialogGroupPanel extends AbstractTitledDialogPanel {

    /**
     * Stored so that every later setTitle reapplies the border with the line visibility chosen at
     * construction.
     */
    private final boolean borderLineVisible;
    private final JLabel titleComponent;


    public DialogGroupPanel(String title) {
        this(title, true);
    }


    public DialogGroupPanel(String title, boolean borderLineVisible) {
        this(title, new PropertyLayout(), borderLineVisible);
    }


    public DialogGroupPanel(String title, LayoutManager layoutManager) {
        this(title, layoutManager, true);
    }


    public DialogGroupPanel(String title, LayoutManager layoutManager, boolean borderLineVisible) {
        super(layoutManager);
        this.borderLineVisible = borderLineVisible;

        titleComponent = createTitleComponent(title);
        titleComponent.setFont(UIManager.getFont("TitledBorder.font"));
        setTitle(title);
    }


    /**
     * Subclasses can return a different label here, but the method runs inside this constructor,
     * before any subclass field initializers.
     */
    protected JLabel createTitleComponent(String title) {
        return new JLabel(title);
    }


    public void setTitle(String title) {
        titleComponent.setText(title);
        setBorderWithComponent(titleComponent, borderLineVisible);
    }

}
