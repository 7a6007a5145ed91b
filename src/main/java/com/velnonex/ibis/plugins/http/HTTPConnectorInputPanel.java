/*
 * Wizard page for the input side of the HTTP connector, made of a listener group and an
 * authentication group. Each group copies its widgets from the ModulePropertyHandler in
 * loadSettings and back in saveSettings, using the option keys from HTTPConnectorStatics.
 * AuthPanel is a static nested class, so the medium page builds its own instance with a longer
 * scheme list.
 */
package com.velnonex.ibis.plugins.http;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.compressor.AbstractWizardPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class HTTPConnectorInputPanel
	extends AbstractWizardPanel implements HTTPConnectorStatics {

	private static final IBISTracer Tracer = IBISTracer.getTracer(HTTPConnectorInputPanel.class);

	private ListenerPanel listenerPanel;
	private AuthPanel authPanel;

	public HTTPConnectorInputPanel() {
		setTitle(getLangString("InputPanelTitle"));
		setDescription(getLangString("InputPanelInfo"));
	}

	public ResourceManager getResourceManager() {
		return RES;
	}

	protected void initializePanel() {
		addGroupPane(listenerPanel = new ListenerPanel());
		// The input side offers only Off and Basic; the medium page also passes Digest.
		addGroupPane(authPanel = new AuthPanel(AUTH_OFF, AUTH_BASIC));
		DialogPanel.normalizeDividerPosition(authPanel);
	}

	private class ListenerPanel extends HTTPAbstractDialogGroupPanel {

		private IBISJTextField url;
		private IBISJCheckBox sync;

		ListenerPanel() {
			super("InputPanelListener");
			// The default URL ends with the module name. loadSettings later overwrites it with the
			// stored ServerName value, or with an empty text when that property is unset.
			url = IBISComponentFactory.createTextField(
					"http://localhost:8000/ibis/servlet/IBISHTTPUploadServlet/" + HTTPConnectorInputPanel.this.getModuleName())
					.withName("Url");
			sync = 
			       IBISComponentFactory.createCheckBox(getLangString("InputPanelListenerSync"))
			                           .withName("Sync");

			addAsRow("InputPanelListenerURL", url);
			addAsRow(sync);
		}

		public void loadSettings(ModulePropertyHandler ph) {
			url.setText(ph.getProperty(OPTION_SERVERNAME, ""));
			sync.setSelected(ph.getBoolProperty(OPTION_SYNCHRON_MODE));
		}

		public void validateSettings(WizardErrors errors) {
		}

		public void saveSettings(ModulePropertyHandler ph) {
			// ServerName is the same key the medium page parses as a full URL, so this text is
			// saved trimmed.
			ph.setProperty(OPTION_SERVERNAME, url.getText().trim());
			ph.setProperty(OPTION_SYNCHRON_MODE, sync.isSelected());
		}

	}

	/**
	 * The scheme names are passed in as varargs and become the combo entries in the order given.
	 */
	static class AuthPanel extends HTTPAbstractDialogGroupPanel {

		private IBISJComboBox authScheme;
		private IBISJTextField login;
		private IBISJPasswordField password;

		AuthPanel(String... supportedSchemes) {
			super("InputPanelAuth");
			authScheme = (IBISJComboBox) IBISComponentFactory.createComboBox(supportedSchemes)
			                                                 .withName("AuthScheme");
			authScheme.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
				    if(AUTH_BASIC.equals(authScheme.getSelectedItem())) {
				        login.setEnabled(true);
				        password.setEnabled(true);
				    }
				    else {
				        login.setEnabled(true);
				        password.setEnabled(true);
				    }
				}
			});
			authScheme.setRenderer(new ListCellRenderer());
			login = IBISComponentFactory.createTextField()
			                                             .withName("Login");
			login.setEnabled(false);
			password = IBISComponentFactory.createPasswordField()
			                                                    .withName("Password");
			password.setDefaultHint();
			password.setEnabled(false);

			addAsRow("InputPanelScheme", new DlgCellFixed(authScheme));
			addAsRow("InputPanelLogin", login);
			addAsRow("InputPanelPassword", password);
		}

		public void loadSettings(ModulePropertyHandler ph) {
			// The scheme is restored only when the Auth flag is true; otherwise the combo keeps
			// its initial entry. Login and password are loaded in either case.
			if (ph.getBoolProperty(OPTION_AUTH)) {
				authScheme.setSelectedItem(ph.getProperty(OPTION_AUTH_SCHEME));
			}
			login.setText(ph.getProperty(OPTION_LOGIN, ""));
			password.setText(ph.getProperty(OPTION_PASSWORD, ""));
		}

		public void validateSettings(WizardErrors errors) {
		}

		public void saveSettings(ModulePropertyHandler ph) {
		    // Any scheme other than Off sets Auth to true and stores the scheme name. Off writes
		    // only Auth=false and leaves any earlier AuthScheme value in place.
		    if(!AUTH_OFF.equals(authScheme.getSelectedItem())){
                    ph.setProperty(OPTION_AUTH, true);
                    ph.setProperty(OPTION_AUTH_SCHEME, (String) authScheme.getSelectedItem());
		    }
		    else {
                    ph.setProperty(OPTION_AUTH, false);
		    }

			// Login and password are saved whatever scheme is chosen, including Off.
			ph.setProperty(OPTION_LOGIN, login.getText().trim());
			ph.setProperty(new PasswordProperty(OPTION_PASSWORD, password.getPassword()));
		}

		private class ListCellRenderer extends DefaultListCellRenderer {

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The item stays the raw value, which matches AUTH_OFF, so saveSettings still
				// compares correctly. Only the displayed label is swapped for its localized text.
				if ("Off".equals(value)) {
					setText(AuthPanel.this.getLangString("InputPanelSchemeOff"));
				}
				return this;
			}

		}

	}

}
