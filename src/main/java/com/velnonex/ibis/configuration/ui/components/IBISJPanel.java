/*
 * Background panel that applies the shared background colour in each constructor and reports a
 * generated name when none was set with setName.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel that should be used mainly as a background panel
 */
public class IBISJPanel extends JPanel implements I_IBISComponent {

    /**
     * Defaults to "Background", so an unnamed panel inside a frame named "Main" reports
     * "Main.Background.Panel".
     */
    private String componentName = "Background";

    public IBISJPanel() {
        super();
        this.init();
    }

    public IBISJPanel(boolean isDoubleBuffered) {
        super(isDoubleBuffered);
        this.init();
    }

    public IBISJPanel(LayoutManager layout) {
        super(layout);
        this.init();
    }

    public IBISJPanel(LayoutManager layout, boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
        this.init();
    }

    private void init() {
        this.setBackground(Colors.backgroundColor);

    }

    @Override
    public String getComponentName() {
        return componentName;
    }

    @Override
    public String getName() {
        if(StringUtil.isSet(super.getName()))
            return super.getName();
        // The parent's getName is used as it stands; if the parent is another of these panels it
        // composes its own dotted name, so names chain up the hierarchy.
        String parentName = "null";
        if(this.getParent() != null) {
            parentName = this.getParent().getName();
        }
        return parentName + "." + getComponentName() + ".Panel";
    }

    @Override
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }
}
