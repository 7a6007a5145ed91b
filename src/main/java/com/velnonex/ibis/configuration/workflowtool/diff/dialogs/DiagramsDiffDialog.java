/*
 * Frame that shows a ready-made diff panel, either XML or diagram. It sizes itself to most of the
 * screen and calls the panel's destruct method when it closes.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.dialogs;

import com.velnonex.ibis.configuration.ui.frame.AbstractInfoFrame;
import com.velnonex.ibis.configuration.utils.options.DiagramsDiffDialogOptions;
import com.velnonex.ibis.configuration.utils.xmltree.XmlDiffPanel;
import com.velnonex.ibis.configuration.workflowtool.diff.DiagramDiffPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JComponent;

public class DiagramsDiffDialog extends AbstractInfoFrame {

	private static final long serialVersionUID = 1L;
	private JComponent diffPanel;

	public DiagramsDiffDialog(Component theParent, JComponent theDiffPanel) {
		super(theParent);
		// Assigned before buildDialog so that createInputPane and getFirstFocusComponent return
		// the panel.
		diffPanel = theDiffPanel;
		buildDialog();
	}

	@Override
	protected final JComponent createInputPane() {
		return diffPanel;
	}

	@Override
	protected final String getDialogDescription() {
		return getLangString("diff.diagram.dialog.description");
	}

	@Override
	protected final String getDialogTitle() {
		return getLangString("diff.diagram.dialog.title");
	}

	@Override
	protected final JComponent getFirstFocusComponent() {
		return diffPanel;
	}

	@Override
	protected final boolean validateDialog() {
		// There is nothing to check, because the dialog only displays results.
		return true;
	}

	@Override
	protected final void buildDialog() {
		super.buildDialog();
		Dimension screen = getToolkit().getScreenSize();
		// For example, on a 1920x1080 screen the frame starts at (288, 20) with a preferred size
		// of 1344x980.
		setLocation(new Point((int) (screen.width * 0.15), 20));
		setPreferredSize(new Dimension((int) (screen.width * 0.7),
				screen.height - 100));
		setPersistableDialogBounds(DiagramsDiffDialogOptions.Bounds);
	}

	@Override
	protected final void closeDialog() {
		// Only the two known panel types are destructed; any other component is simply dropped.
		if (diffPanel instanceof XmlDiffPanel) {
			((XmlDiffPanel) diffPanel).destruct();		
		} else if (diffPanel instanceof DiagramDiffPanel){
			((DiagramDiffPanel)diffPanel).destruct();
		}
		// Clears the reference so that the closed frame no longer holds the panel.
		diffPanel = null;
		super.closeDialog();
	}
	
	@Override
	public String getComponentName() {
		return "DiagramDiff";
	}			
}
