/*
 * Lets the user edit the metadata map of a module on a technical workflow diagram, with undo
 * support. perform records the element's old values in an undoable edit, takes a copy of the
 * metadata, applies default metadata to it and shows MetadataDialog on that copy. Only after
 * confirmation is the element's metadata replaced by the edited map, the new values recorded and
 * the edit published for undo and redo, followed by a model update, a repaint and a save request.
 * The nested dialog is a thin AbstractDialog that shows the map in a MetadataPanel.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.dialogs.MetadataPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Edit metadata for a given module
 * 
 *
 * {@link EditModuleMetadataAction}
 */
public class EditModuleMetadataAction extends AbstractToolsetAction {

	private DrawPanelTechnicalWorkflowBase drawSurface;
	private TechnicalWorkflowModule drawElement;

	public EditModuleMetadataAction(final DrawPanelTechnicalWorkflowBase drawSurface, final TechnicalWorkflowModule drawElement) {
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;

		// The menu name is set through setName rather than through a super constructor argument.
		setName(getLangString("module.metadata.edit.menu"));
	}



	@Override
	public void perform(final ActionEvent e) throws VelnonexException {
		if ((this.drawSurface == null) || (this.drawElement == null)) {
			return;
		}
		final TechnicalWorkflowDrawElementValue drawElementValue =
				(TechnicalWorkflowDrawElementValue) this.drawElement.getDrawElementValue();

		// Old values are captured before anything changes, so undoing returns the element to its
		// state before the dialog.
		final UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(this.drawSurface);
		undoableEdit.keepOldDrawElementValues(new DrawElement[] { this.drawElement });
		// The dialog edits the map returned by copy(), and the element's metadata is replaced only
		// after the user confirms.
		final MapProperty metadata = drawElementValue.getMetadata().copy();
		// Defaults are applied to the working map, so they reach the element only when the dialog
		// is confirmed.
		MetadataManagerHelper.applyDefaultMetadata(this.drawElement, drawElementValue, metadata);



		final MetadataDialog dialog = new MetadataDialog(BasePanel.getWorkflowPanel(), metadata);
		dialog.pack();
		dialog.pack();
		// After packing, the size is fixed at 600 by 400 and the dialog is centered on its owner.
		dialog.setSize(new Dimension(600, 400));
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);

		if (dialog.isCanceled()) {
			return;
		}
		// Clearing before setProperties drops keys that are no longer in the edited map instead of
		// merging old and new entries.
		drawElementValue.getMetadata().clear();
		drawElementValue.getMetadata().setProperties(metadata);


		// New values are captured after the write-back, so the undoable edit holds both states
		// before it is sent to the undo/redo listener.
		undoableEdit.keepNewDrawElementValues(new DrawElement[] { this.drawElement });
		ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
		this.drawSurface.getModel().update(this.drawElement);
		this.drawSurface.repaintDrawElement(this.drawElement);
		ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
	}

	/**
	 * Minimal dialog around a MetadataPanel; validation always succeeds and no first-focus
	 * component is set.
	 */
	private static class MetadataDialog extends AbstractDialog {

		private MapProperty map;

		public MetadataDialog(final Component parent, final MapProperty metadata) {
			super(getTopParentFrame(parent));
			// The map is assigned before buildDialog so that it is available while the dialog
			// contents are built.
			this.map = metadata;
			buildDialog();
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("module.metadata.edit.dialog.title");
		}

		@Override
		protected String getDialogDescription() {
			return getLangString("module.metadata.edit.dialog.description");
		}

		@Override
		protected JComponent createInputPane() {
			final MetadataPanel sheet = new MetadataPanel("PropertyAllocationDiagramTechnicalModule");
			sheet.setBorder(INPUT_PANE_BORDER);
			// The panel is filled from the map's property array.
			sheet.setProperties(this.map.getPropertyArray());

			final JPanel panel = new JPanel(new BorderLayout());
			panel.add(sheet, BorderLayout.CENTER);

			return panel;
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return null;
		}

		@Override
		protected boolean validateDialog() {
			return true;
		}

		@Override
		public String getComponentName() {
			return "Metadata";
		}

	}
}
