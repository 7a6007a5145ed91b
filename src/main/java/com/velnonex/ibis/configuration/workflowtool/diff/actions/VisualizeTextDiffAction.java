/*
 * Shows two objects in a text diff dialog when the action is performed. perform only writes a
 * debug trace if either object is null. Otherwise it builds an anonymous info dialog whose input
 * pane is a TextDiffPanel given both objects, sizes it to the screen, then packs and shows it.
 * Closing the dialog destructs that panel before the base close runs.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xmltree.TextDiffPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * Diff action to show a text diff of a master document and a compare document.
 */
public class VisualizeTextDiffAction extends AbstractToolsetAction {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer TRACER = IBISTracer.getTracer(VisualizeXMLDiffAction.class);

	/**
	 * Both fields are transient, so they are not serialized with the action and are null after
	 * deserialization, which perform treats as nothing to show.
	 */
	private transient Object masterDocument;

	private transient Object compareDocument;

	/**
	 * Creates a new action to show a diff between a master document and a compare document.
	 */
	public VisualizeTextDiffAction(Object theMasterDocument, Object theCompareDocument) {
		masterDocument = theMasterDocument;
		compareDocument = theCompareDocument;
	}

	@Override
	public final void perform(final ActionEvent event) throws VelnonexException {
		if (masterDocument == null || compareDocument == null) {
			TRACER.debug("perform: Either the master or the compare document is null.");
		} else {
			final JDialog detailsDialog = new AbstractInfoDialog(BasePanel.myIBISConfigurationSuite) {
				private static final long serialVersionUID = 1L;

					{
						// Runs once the superclass constructor has finished and calls the
						// overridden buildDialog, which adds screen-relative placement and sizing.
						buildDialog();
					}

					@Override
					protected void buildDialog() {
						super.buildDialog();

						Dimension screen = this.getToolkit().getScreenSize();
						// On a 1920x1080 screen the dialog goes to x 288, y 30 with a preferred
						// size of 1344x980; the int casts drop any fractional pixels.
						this.setLocation(new Point((int) (screen.width * .15), 30));
						this.setPreferredSize(new Dimension((int) (screen.width * .7), screen.height - 100));
					}

					@Override
					protected void closeDialog() {
						// The cast expects the input pane to be the TextDiffPanel built in
						// createInputPane; it is destructed before the base close runs.
						TextDiffPanel diffPanel = ((TextDiffPanel) getInputPane());
						diffPanel.destruct();
						super.closeDialog();
					}

					@Override
					protected JComponent createInputPane() {
						TextDiffPanel diffPanel = new TextDiffPanel();
						diffPanel.setDocuments(masterDocument, compareDocument);
						return diffPanel;
					}

					@Override
					protected String getDialogDescription() {
						String elementName = "";
						return getLangString("diff.diagram.dialog.details.description") + " " + elementName;
					}

					@Override
					protected String getDialogTitle() {
						return getLangString("diff.diagram.dialog.details.title");
					}

					@Override
					public String getComponentName() {
						return "Details";
					}
				};
			// pack takes the preferred size set in buildDialog, so the dialog opens at that size
			// rather than at its content size.
			detailsDialog.pack();
			detailsDialog.setVisible(true);
		}
	}
}
