/*
 * Wraps a LibraryManagerPanel in an info dialog whose title and description come from language
 * strings. Pressing OK first checks validateDialog. If the panel's table reports that libraries
 * were added or deleted, the user is warned that a restart is needed, and the dialog then closes
 * as not canceled.
 */
package com.velnonex.ibis.configuration.wizards.imports.library;

import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class LibraryManagerDialog extends AbstractInfoDialog{

	private LibraryManagerPanel libraryManagerPanel;


	public LibraryManagerDialog(Component pParent) {
		super(pParent);
		buildDialog();
		setPreferredSize(new Dimension(600, 700));
	}



	@Override
	protected void closeDialog() {
		super.closeDialog();
	}

	@Override
	protected JComponent createInputPane() {
		JPanel panel = new JPanel(new BorderLayout());
		
		Border panelBorder = BorderFactory.createEmptyBorder( 0, 0, 15, 0); //top, left, bottom, right
		panel.setBorder(panelBorder); 

		// Kept in a field so doOkAction can read the restart flag from the panel's table.
		libraryManagerPanel = new LibraryManagerPanel();

		panel.add(libraryManagerPanel, BorderLayout.CENTER);

		return panel;
	}

	@Override
	protected void doOkAction() {

		if (validateDialog()) {
			// The warning only informs the user. The dialog closes after it just as it does
			// without it.
			if(libraryManagerPanel.getLibraryTableComponent().isRestartNeeded()){
				IBISMessage.getInstance().showWarning(this, getLangString("LibraryManager.Panel.RestartWarning"));
			}

			setCanceled(false);
			closeDialog();
		} else {
			// When validation fails, the dialog stays open and is brought to the front.
			toFront();
		}
	}


	@Override
	protected String getDialogDescription() {
		return getLangString("LibraryManager.Panel.Description");
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("LibraryManager.Panel.Title");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}

	@Override
	public String getComponentName() {
		// Fixed component name for this dialog.
		return "LibraryManager";
	}

}
