/*
 * Shows an IBISTimeAndMemoryInfoPanel in a non-modal info window of preferred size 425 by 175.
 * createInputPane reads three WorkbenchOptions flags from WorkSpace to choose what the panel
 * shows. setVisible passes visibility on to that panel, and OK only hides the window.
 */
package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.components.IBISTimeAndMemoryInfoPanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchOptions;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;

public class TimeAndMemoryDialog extends AbstractInfoDialog {

	public static final Dimension PREFERRED_SIZE = new Dimension(425, 175);
	
    private IBISTimeAndMemoryInfoPanel panel;
    
	public TimeAndMemoryDialog(Component owner) {
		super(owner);
		setPreferredSize(PREFERRED_SIZE);
		// Modality and size are set before buildDialog, which is called last.
		setModal(false);
		 buildDialog();
	}
	
    @Override
	protected String getDialogTitle() {
        return getLangString("MessageDialogInformation");
    }

    @Override
	protected String getDialogDescription() {
        return "";
    }

    @Override
	protected JComponent getFirstFocusComponent() {
        return inputPane;
    }
    
    @Override
    public void setVisible(boolean show) {
    	// The panel is shown and hidden together with the window; panel is assigned only in
    	// createInputPane.
    	panel.setVisible(show);
    	super.setVisible(show);
    }
    
    @Override
	protected boolean validateDialog() {
        return true;
    }

    @Override
	protected JComponent createInputPane() {
    	panel = new IBISTimeAndMemoryInfoPanel(WorkSpace.getBooleanProperty(WorkbenchOptions.ShowToolsetInfoInStatusLine),
                WorkSpace.getBooleanProperty(WorkbenchOptions.ShowServerInfoInStatusLine),
                WorkSpace.getBooleanProperty(WorkbenchOptions.ShowMemoryBarInStatusLine));
        panel.setBorder(INPUT_PANE_BORDER);
        return panel;
    }
    
    @Override
    protected void doOkAction() {
    	// This replaces the base OK action, so the window is hidden rather than disposed and can
    	// be shown again.
    	setVisible(false);
    }
}
