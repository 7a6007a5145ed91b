/*
 * Edits the connector's connection settings (protocol, host, port, domain, user, password) as one
 * wizard page backed by the module model. initializePanel creates the Swing components and lays
 * them out. Edit mode and view mode both call setFields to load the components from the model,
 * validatePanel checks them, and savePanel writes them back under the same OPTION_* keys that
 * PDMSServerPlugin reads. These later methods all use the component fields, so initializePanel
 * must run first. The port spinner and the default-port button share state: the button is enabled
 * only while the port differs from DEFAULT_PORT.
 */
package com.velnonex.ibis.plugins.pdms;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

/**
 * Panel to configure PDMS connector
 *
 */
@SuppressWarnings({"unchecked"})
public class PDMSPanel extends ModuleEditorWizardBasePanel implements PDMSStatics {
	// The two protocol choices offered in the combo box; http is also the fallback when the model
	// holds no protocol.
	private static final String PROTOCOL_HTTP = "http";
	private static final String PROTOCOL_HTTPS= "https";
	private IBISJTextField host;
	private IBISJTextField domain;
	private IBISJTextField user;
	private IBISJComboBox protocol;
	private IBISJSpinner port;
	private IBISJPasswordField password;
	// Resets the port to DEFAULT_PORT; the port change listener keeps it enabled only while the
	// current port differs from that default.
	private IBISJButton fBtnDefault;

	public PDMSPanel() {
		super();
		setTitle(RES.getString("PDMSDialogTitle"));
	}

	@Override
	public String getDescription(){
		return RES.getString("PDMSDialogInfoText");
	}

	@Override
	protected void initializePanel(){


		DialogGroupPanel panel = new DialogGroupPanel(RES.getString("PDMSSettings"));

		protocol = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[]{PROTOCOL_HTTP,PROTOCOL_HTTPS}).withName("Protocol");
		host = IBISComponentFactory.createTextField().withName("Host");
		host.setMandatory(true);
		host.setHint(getLangString("HintHostNameMissing"));

		port = IBISComponentFactory.createPortSpinner(DEFAULT_PORT).withName("Port");

		// The spinner editor's first child is its text field. With commitsOnValidEdit set, every
		// valid keystroke commits the value, so the change listener below updates the button while
		// the user types rather than only on Enter or focus loss.
		JComponent comp = port.getEditor();
		JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
		DefaultFormatter formatter = (DefaultFormatter)field.getFormatter();
		formatter.setCommitsOnValidEdit(true);
		port.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				// Typing 8080 enables the reset button; typing 18080 disables it again.
				fBtnDefault.setEnabled(((Integer) port.getValue()).intValue() != DEFAULT_PORT);
			}
		});

		domain = IBISComponentFactory.createTextField().withName("Domain");
		domain.setMandatory(true);
		domain.setHint(getLangString("HintDomainNameNotset"));

		user = IBISComponentFactory.createTextField().withName("User");
		user.setHint(BasePanel.getLangString("HintUserNameNotSet"));

		password = IBISComponentFactory.createPasswordField().withName("Password");
		password.setDefaultHint();

		fBtnDefault = IBISComponentFactory.createButton(
				RES.getString("PDMSPortDefault")).withName("DefaultPort");

		fBtnDefault.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// setValue also fires the port change listener, which arrives at the same disabled
				// state.
				port.setValue(Integer.valueOf(DEFAULT_PORT));
				fBtnDefault.setEnabled(false);
			}
		});

		panel.addAsRow(new JLabel(RES.getString("PDMSProtocol")), new DlgCellFixed(protocol), new DlgCellFixed(new JLabel(RES.getString("PDMSHost"))), new DlgCellFilled(host), new DlgCellFixed(new JLabel(getLangString("PDMSPort"))), new DlgCellFixed(port), new DlgCellSmallButton(fBtnDefault));

		panel.addAsRow(new JLabel(RES.getString("PDMSDomain")), domain);
		panel.addAsRow(new JLabel(RES.getString("PDMSUser")), user);
		panel.addAsRow(new JLabel(RES.getString("PDMSPassword")), password);

		addScrollable(panel);
	}


	@Override
	protected void prepareComponents() {
	}

	@Override
	public void prepareElementsForModeEdit() {
		super.prepareElementsForModeEdit();
		setFields();
	}

	@Override
	public void prepareElementsForModeView() {
		super.prepareElementsForModeView();
		setFields();
	}

	private void setFields(){
		// Missing keys fall back to http, DEFAULT_PORT and empty strings, so a new module opens
		// with a usable protocol and port already filled in.
		this.protocol.setSelectedItem(getModel().getProperty(OPTION_PROTOCOL, PROTOCOL_HTTP));
		host.setText(getModel().getProperty(OPTION_SERVER, ""));
		port.setValue(Integer.valueOf(getModel().getIntProperty(OPTION_PORT, DEFAULT_PORT)));
		domain.setText(getModel().getProperty(OPTION_DOMAIN, ""));
		user.setText(getModel().getProperty(OPTION_USER, ""));
		password.setText(getModel().getProperty(OPTION_PASSWORD, ""));
	}

	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors();
		// The host is trimmed before the check, so an entry of only spaces counts as missing; each
		// error is attached to its component.
		if (StringUtil.isNotSet(host.getText().trim())){
			errors.addError(RES.getString("PDMSPanel.Error.ServerNameMissing"), host);
		}
		if (StringUtil.isNotSet(domain.getText())){
			errors.addError(RES.getString("PDMSPanel.Error.DomainMissing"), domain);

		}
		return errors;
	}

	@Override
	public void savePanel() {
		getModel().setProperty(PDMSStatics.OPTION_PROTOCOL, (String) protocol.getSelectedItem());
		getModel().setProperty(PDMSStatics.OPTION_SERVER, host.getText());
		// The port is stored as decimal text, for example "18080", and read back as an int by
		// setFields and by PDMSServerPlugin.makeConfig.
		getModel().setProperty(PDMSStatics.OPTION_PORT, String.valueOf(port.getValue()));
		getModel().setProperty(PDMSStatics.OPTION_DOMAIN, domain.getText());
		getModel().setProperty(PDMSStatics.OPTION_USER, user.getText());
		// Unlike the other options, the password is stored through a PasswordProperty instead of
		// as a plain string value.
		getModel().setProperty(new PasswordProperty(PDMSStatics.OPTION_PASSWORD, password.getPassword()));
	}

}
