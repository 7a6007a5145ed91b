/*
 * Asks before a user export whether the repository should be included. show() displays a ticked
 * checkbox inside an OK/Cancel information message owned by the main suite window.
 * includeRepository() reads that checkbox afterwards.
 */
package com.velnonex.ibis.configuration.user.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class UserAndUserGroupExportDialog {

	/**
	 * Null until show() runs.
	 */
	private IBISJCheckBox includeRepository;

	public UserAndUserGroupExportDialog() {

	}

	/**
	 * shows a dialog
	 *
	 * @return true if the button "ok" is clicked, otherwise false
	 */
	public boolean show() {
		includeRepository = IBISComponentFactory.createCheckBox(BasePanel.getLangString("UserExportIncludeRepository")).withName("IncludeRepository");
		// Ticked by default.
		includeRepository.setSelected(true);

		JPanel cbPanel = new JPanel(new BorderLayout());
		cbPanel.add(includeRepository, BorderLayout.NORTH);

		// True only for OK_OPTION; Cancel or closing the message returns false.
		return IBISMessage.getInstance().showInformation(BasePanel.myIBISConfigurationSuite, null, BasePanel.getLangString("UserExportAdditionalText"), null, JOptionPane.OK_CANCEL_OPTION,
				cbPanel) == JOptionPane.OK_OPTION;
	}

	public boolean includeRepository() {
		// False before show() has run; afterwards it reflects the checkbox, which can still be
		// read once the message has closed.
		return includeRepository != null && includeRepository.isSelected();
	}
}
