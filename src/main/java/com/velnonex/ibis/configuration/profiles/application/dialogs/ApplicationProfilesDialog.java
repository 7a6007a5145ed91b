package com.velnonex.ibis.configuration.profiles.application.dialogs;

import com.velnonex.ibis.configuration.profiles.application.ApplicationProfilePanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.options.ApplicationProfileOptions;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;

/**
 * Dialog hosting the ApplicationProfilePanel. Its bounds are persisted under
 * ApplicationProfileOptions.Bounds.
 */
public class ApplicationProfilesDialog extends AbstractDialog {
	/** Panel for editing, adding and deleting application profiles */
	private ApplicationProfilePanel applicationProfilePanel;

	/**
	 * Instantiates a new application profiles dialog.
	 *
	 * @param frmParent
	 *            the parent component
	 */
	public ApplicationProfilesDialog(Component frmParent) {
		super(frmParent);
		// applicationProfilePanel is assigned only in createInputPane, and validateDialog
		// dereferences it.
		buildDialog();
		prepareComponents();
	}

	/**
	 * Creates the input pane.
	 *
	 * @return the j component
	 */
	@Override
	protected JComponent createInputPane() {
		IBISJPanel panel = new IBISJPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);

		applicationProfilePanel = new ApplicationProfilePanel();
		panel.add(applicationProfilePanel, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Gets the dialog description.
	 *
	 * @return the dialog description
	 */
	@Override
	protected String getDialogDescription() {
		return "";
	}

	/**
	 * Gets the dialog title.
	 *
	 * @return the dialog title
	 */
	@Override
	protected String getDialogTitle() {
		return getLangString("ApplicationProfilesDialog.Title");
	}

	/**
	 * Gets the first focus component.
	 *
	 * @return the first focus component
	 */
	@Override
	protected JComponent getFirstFocusComponent() {
		// No component is named for first focus.
		return null;
	}

	/**
	 * Prepare components.
	 */
	private void prepareComponents() {
		setPersistableDialogBounds(ApplicationProfileOptions.Bounds);
	}

	/**
	 * Validate dialog.
	 *
	 * @return true, if successful
	 */
	@Override
	protected boolean validateDialog() {
		// Saving happens during validation. This method always returns true, so saving here never
		// keeps the dialog open.
		applicationProfilePanel.savePanel();
		return true;
	}

}
