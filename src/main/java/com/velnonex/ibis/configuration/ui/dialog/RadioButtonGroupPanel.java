/*
 * Builds a dialog section whose title is a radio button drawn into the border. Selection, item
 * listeners and enablement calls are forwarded to that button. setContentEnabled enables or
 * disables the panel's contents through ComponentUtils, and setContentEnabledOrDisabled ties that
 * to the button's selection. isEnabled reports the button's state rather than the panel's own.
 */
package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;

import java.awt.LayoutManager;
import java.awt.event.ItemListener;

import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A DialogPanel to structure a dialog containing toggle buttons. The panel has a titled border.
 */
public class RadioButtonGroupPanel extends AbstractTitledDialogPanel {

    protected JToggleButton toggleButton;


    public RadioButtonGroupPanel(String radioButtonTitle) {
        this(radioButtonTitle, new PropertyLayout());
    }


    public RadioButtonGroupPanel(String checkBoxTitle, boolean borderLineVisible) {
        this(checkBoxTitle, new PropertyLayout(), borderLineVisible);
    }


    public RadioButtonGroupPanel(String checkBoxTitle, LayoutManager layoutManager) {
        this(checkBoxTitle, layoutManager, true);
    }


    public RadioButtonGroupPanel(String checkBoxTitle, LayoutManager layoutManager, boolean borderLineVisible) {
        super(layoutManager);
        // The anonymous subclass reports this panel's component name as the button's name.
        toggleButton = new IBISJRadioButton(checkBoxTitle) {
            @Override
            public String getComponentName() {
                return RadioButtonGroupPanel.this.getComponentName();
            };
        };
        toggleButton.setFont(UIManager.getFont("TitledBorder.font"));
        // Uses the two-argument setTitle, so when borderLineVisible is false no border is set
        // during construction.
        setTitle(checkBoxTitle, borderLineVisible);
    }


    /**
     * Always reapplies the border through the single-argument setBorderWithComponent, even when
     * construction chose no border line.
     */
    public void setTitle(String title) {
        toggleButton.setText(title);
        setBorderWithComponent(toggleButton);
    }


    public void setTitle(String title, boolean borderLineVisible) {
        toggleButton.setText(title);
        if (borderLineVisible) {
            setBorderWithComponent(toggleButton, borderLineVisible);
        }
    }


    public void addItemListener(ItemListener l) {
        toggleButton.addItemListener(l);
    }


    public void removeItemListener(ItemListener l) {
        toggleButton.removeItemListener(l);
    }


    public void setSelected(boolean selected) {
        toggleButton.setSelected(selected);
    }


    public boolean isSelected() {
        return toggleButton.isSelected();
    }


    /**
     * en- or disable the radio button group content
     * 
     * @param enabled
     */
    public void setContentEnabled(boolean enabled) {
        ComponentUtils.setEnableComponents(this, enabled);
    }


    /**
     * en- or disable the radio button group content depending on the selection state of the title-switch
     */
    public void setContentEnabledOrDisabled() {
        setContentEnabled(isSelected());
    }


    public JToggleButton getButton() {
        return toggleButton;
    }


    /**
     * The cast holds for the button created in the constructor; the protected field must still
     * hold an IBISJRadioButton when this is called.
     */
    public IBISJRadioButton getRadioButton() {
        return (IBISJRadioButton) getButton();
    }


    /**
     * Replaces the panel's own enabled state with the button's, so after setButtonEnabled(false)
     * the panel reports itself disabled.
     */
    @Override
    public boolean isEnabled() {
        return toggleButton.isEnabled();
    }


    /**
     * en- or disable the toggle button
     * 
     * @param enabled
     */
    public void setButtonEnabled(boolean enabled) {
        toggleButton.setEnabled(enabled);
    }
}
