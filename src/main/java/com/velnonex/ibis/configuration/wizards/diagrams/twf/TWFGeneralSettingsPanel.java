/*
 * Extends the general settings panel for technical workflows with a generation group holding a
 * protected-area checkbox and an info button with a tooltip. The group starts hidden and is shown
 * only when setProtectedArea receives true. isProtectedArea reports the checkbox only while the
 * checkbox itself is visible.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.twf;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.DiagramGeneralSettingsPanel;

public class TWFGeneralSettingsPanel extends DiagramGeneralSettingsPanel {

    private IBISJCheckBox fCkbProtectedArea;
    
    private DialogGroupPanel fGenerationPanel;

    public TWFGeneralSettingsPanel() {
        // Uses the workflow type "technical" by default.
        super("technical");
    }

    /**
     * @param WorkflowType
     */
    public TWFGeneralSettingsPanel(String WorkflowType) {
        super(WorkflowType);
    }

    @Override
    public void addAdditionalToNorthPanel(DialogPanel northPanel) {
        super.addAdditionalToNorthPanel(northPanel);
        
        fGenerationPanel = new DialogGroupPanel(getLangString("TWFGenerationSettings"));
        
        fCkbProtectedArea = IBISComponentFactory.createCheckBox(getLangString("WFProtectedAreaUse")).withName("ProtectedArea");
        final String tip = getLangString("WFProtectedAreaUse.Tooltip") ;
        final InfoButtonWithBalloonTip btn = new InfoButtonWithBalloonTip(tip);
        fGenerationPanel.addAsRow(fCkbProtectedArea, btn); 
        // Hidden by default. setProtectedArea and isProtectedArea must run only after this method,
        // because both fields are null until then.
        fGenerationPanel.setVisible(false);
        northPanel.addAsRow(fGenerationPanel);
    }

    /**
     * @param isProtectedArea
     */
    public void setProtectedArea(boolean isProtectedArea) {
        fCkbProtectedArea.setSelected(isProtectedArea);
        // The group's visibility follows the passed value, so a workflow without protected areas
        // never shows the option.
        fGenerationPanel.setVisible(fCkbProtectedArea.isSelected());
    }
    
    public boolean isProtectedArea() {
        // Checks the checkbox's own visibility, not the group's, and returns false whenever the
        // checkbox is hidden.
        return fCkbProtectedArea.isVisible() ? fCkbProtectedArea.isSelected() : false;
    }

}
