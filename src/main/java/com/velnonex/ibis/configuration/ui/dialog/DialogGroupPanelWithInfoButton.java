/*
 * Builds a dialog section whose title is a label followed by an info button that shows a balloon
 * tip. The constructor only creates the two components. getTitleComponent packs them into a
 * horizontal box with a five-pixel gap. setTitle and setInfoText change those existing components
 * in place and do not reapply any border.
 */
package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.UIManager;

public class DialogGroupPanelWithInfoButton extends AbstractComplexTitledDialogPanel {

    private static final long serialVersionUID = 1L;

    protected JLabel titleLabel;
    private InfoButtonWithBalloonTip infoButton;


    public DialogGroupPanelWithInfoButton(String title, String infoText) {
        this(title, infoText, new PropertyLayout());
    }


    public DialogGroupPanelWithInfoButton(String title, String infoText, LayoutManager layoutManager) {
        super(layoutManager);

        titleLabel = new JLabel(title);
        titleLabel.setFont(UIManager.getFont("TitledBorder.font"));

        // The button is named "InfoButton." followed by this panel's component name.
        infoButton = IBISComponentFactory.createInfoButtonWithBalloonTip(infoText)
            .withName("InfoButton." + getComponentName());
    }


    @Override
    protected Component getTitleComponent() {
        // Each call builds a new box panel that holds the same label and button instances.
        return DialogPanel.createBoxLayoutPanel(5, new Component[] { titleLabel, infoButton });
    }


    public void setInfoText(String infoText) {
        infoButton.setBalloonTipText(infoText);
    }


    public InfoButtonWithBalloonTip getInfoButton() {
        return infoButton;
    }


    public void setTitle(String title) {
        titleLabel.setText(title);
    }

}
