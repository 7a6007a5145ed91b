/*
 * Swing wizard page for entering the TCP/IP connector's host, port and optional start and stop
 * byte sequences. initializePanel builds the fields. The prepare methods then fill them from
 * defaults for a new module, or from the module's property model for edit and view. validatePanel
 * checks the fields, and savePanel writes them back to the model under the Options keys. The
 * connection test serializes that model and sends it through the client to testConnection. The
 * field references are null until initializePanel has built them, so the other methods depend on
 * it having run first.
 */
package com.velnonex.ibis.plugins.tcpipsocketconnector;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.URLTextComponent;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.tcpipsocketconnector.TCPIPSocketConnector.Defaults;
import com.velnonex.ibis.plugins.tcpipsocketconnector.TCPIPSocketConnector.Options;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class TCPIPClientWizardPanel extends ConnectorWizardBasePanel {

	private static IBISTracer Tracer = IBISTracer
			.getTracer(TCPIPClientWizardPanel.class);

	/**
	 * Created in createServerInfoPane rather than in the constructor, like the three fields below.
	 */
	private URLTextComponent urlText;
	private IBISJCheckBox startStopBytes;
	private IBISJTextField startBytes;
	private IBISJTextField stopBytes;

	public TCPIPClientWizardPanel() {
		super();

		setTitle(getLangString("TCPIPConnectorTitle"));
		setDescription(getLangString("TCPIPConnectorDesc"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel
	 * #initializePanel()
	 */
	@Override
	public void initializePanel() {
		JPanel mainPanel = new JPanel(new RowLayout());
		mainPanel.add(createServerInfoPane());
		mainPanel.add(new TestConnectionPanel(this));
		addScrollable(mainPanel);
	}

	private JPanel createServerInfoPane() {
		Tracer.debug("createServerInfoPane()");
		urlText = new URLTextComponent("url", 60000, true);
		DialogGroupPanel serverInfo = new DialogGroupPanel(
				getLangString("TCPIPConnectorConfig"));
		serverInfo.addAsRow("TCPIPConnectorHost", urlText);
		startStopBytes = IBISComponentFactory
				.createCheckBox(
						getLangString("TCPIPConnectorServerStartStopbytes"))
				.withName("StartStopBytes");
		startBytes = IBISComponentFactory.createTextField(
				Defaults.START_BYTES).withName("StartBytes");
		stopBytes = IBISComponentFactory.createTextField(
				Defaults.STOP_BYTES).withName("StopBytes");
		serverInfo.addAsRow("StartStopBytesConfigured", startStopBytes);
		serverInfo.addAsRow("Start_Bytes", startBytes);
		serverInfo.addAsRow("Stop_Bytes", stopBytes);
		// Sets the enabled state once for the checkbox's initial selection; the listener below
		// handles later clicks.
		setStartStopBytes();
		startStopBytes.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent aE) {
				setStartStopBytes();
			}
		});
		return serverInfo;
	}

	/**
	 * Enables the two byte fields exactly when the checkbox is selected; their text is kept while
	 * they are disabled.
	 */
	private void setStartStopBytes() {
		if (startStopBytes.isSelected()) {
			startBytes.setEnabled(true);
			stopBytes.setEnabled(true);
		} else {
			startBytes.setEnabled(false);
			stopBytes.setEnabled(false);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel
	 * #prepareComponents()
	 */
	@Override
	public void prepareComponents() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel
	 * #prepareElementsForModeNew()
	 */
	@Override
	public void prepareElementsForModeNew() {
		Tracer.debug("prepareElementsForModeNew()");
		// prepare the components for a new element
		setDefaults();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel
	 * #prepareElementsForModeEdit()
	 */
	@Override
	public void prepareElementsForModeEdit() {
		Tracer.debug("prepareElementsForModeEdit()");
		// prepare the components for an old element
		setFields();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel
	 * #prepareElementsForModeView()
	 */
	@Override
	public void prepareElementsForModeView() {
		Tracer.debug("prepareElementsForModeView()");
		// prepare the components for viewing
		setFields();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel#
	 * validatePanel()
	 */
	@Override
	public WizardErrors validatePanel() {
		Tracer.debug("validatePanel()");
		WizardErrors wE = new WizardErrors(getLangString("MissingInput"));
		// check if the host is defined
		if (urlText.getHostName().trim().length() == 0) {
			wE.addError(getLangString("TCPIPConnectorMissingHost"), urlText);
		}
		// Byte fields are checked only while the checkbox is on. A text passes when its length is
		// a multiple of four, the width of one byte written like the default "0x0b". For example,
		// "0x1c0x0d" (8 characters) passes and "0x1c0xd" (7) is reported. A null text skips the
		// check.
		if (startStopBytes.isSelected()) {
			String startBytesStr = startBytes.getText();
			if (startBytesStr != null && startBytesStr.length() % 4 != 0)
				wE.addError(getLangString("TCPIPConnectorInvalidByteSequence"),
						startBytes);
			String stopBytesStr = stopBytes.getText();
			if (stopBytesStr != null && stopBytesStr.length() % 4 != 0)
				wE.addError(getLangString("TCPIPConnectorInvalidByteSequence"),
						stopBytes);

		}

		// Errors are collected in wE, so every failing field is reported together instead of
		// stopping at the first one.
		return wE;
	}

	/**
	 * Resets host, port and both byte texts, and leaves the start/stop checkbox untouched.
	 */
	public void setDefaults() {
		Tracer.debug("setDefaults()");
		urlText.setHostName(Defaults.HOST);
		urlText.setPort(Defaults.PORT);
		startBytes.setText(Defaults.START_BYTES);
		stopBytes.setText(Defaults.STOP_BYTES);
	}

	private void setFields() {
		Tracer.debug("setFields()");
		ModulePropertyHandler model = getModel();
		urlText.setHostName(model.getProperty(Options.HOST, Defaults.HOST));
		urlText.setPort(model.getIntProperty(Options.PORT, Defaults.PORT));
		// parseBoolean yields false for a missing value or any value other than "true", so modules
		// without this property open with the checkbox cleared.
		startStopBytes.setSelected(Boolean.parseBoolean(model
				.getProperty(Options.START_STOP_CONFIGURED)));
		// After the selection is set in code, the enabled state is synced explicitly here instead
		// of being left to the action listener.
		setStartStopBytes();
		startBytes.setText(model.getProperty(Options.START_BYTES,
				Defaults.START_BYTES));
		stopBytes.setText(model.getProperty(Options.STOP_BYTES,
				Defaults.STOP_BYTES));
	}

	/**
	 * private save panel method
	 * 
	 * @param pModel the model the panel values are written to
	 */
	private void savePanel(ModulePropertyHandler pModel) {
		// Byte texts are saved even when the checkbox is off, so switching it back on later
		// restores them through setFields.
		pModel.setProperty(Options.HOST, urlText.getHostName());
		pModel.setProperty(Options.PORT, urlText.getPort());
		pModel.setProperty(Options.START_STOP_CONFIGURED,
				startStopBytes.isSelected());
		pModel.setProperty(Options.START_BYTES, startBytes.getText());
		pModel.setProperty(Options.STOP_BYTES, stopBytes.getText());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel#
	 * savePanel()
	 */
	@Override
	public void savePanel() {
		Tracer.debug("savePanel()");
		// Writes into the model from getModel, the same model that setFields reads and the test
		// case serializes.
		savePanel(getModel());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel#getTestCase()
	 */
	@Override
	public TestCase getTestCase() {
		// Returns a new test case on each call, bound to this panel.
		return new MyTestCase(this);
	}

	private class MyTestCase extends TestCase {

		/**
		 * @param aPanel
		 */
		public MyTestCase(WizardBasePanel aPanel) {
			super(aPanel);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.velnonex.ibis.configuration.module.plugins.utils.TestCase#
		 * runTest()
		 */
		@Override
		public void runTest() throws Exception {
			// Gets the client instance that ignores connection errors, then passes the current
			// user, the plugin name and the whole model as a string to testConnection. The check
			// itself is carried out by testConnection.
			I_IBISClientInterface client = IBISClient
					.getInstanceIgnoreConnectionErrors();
			client.testConnection(CurrentUser.getName(),
					TCPIPClientWizardPanel.this.getPluginName(),
					TCPIPClientWizardPanel.this.getModel().saveToString());
		}

	}// end of class MyTestCase

	@Override
	public String getComponentName() {
		return "TCPIPConnectorSettings";
	}

}// end of class TCPIPClientWizardPanel
