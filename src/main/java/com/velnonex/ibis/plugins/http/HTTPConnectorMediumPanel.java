/*
 * Wizard page for the medium and output side of the HTTP connector: a host group plus the shared
 * authentication group with Basic and Digest. HostPanel splits the stored ServerName URL into
 * protocol, host and port, and rebuilds it on save. It also keeps SSL trust and key stores in
 * fields. Those are filled from model properties in loadSettings, edited through SSLConfigDialog,
 * and written back as Encoder text only when https is selected.
 */
package com.velnonex.ibis.plugins.http;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.plugins.compressor.AbstractWizardPanel;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;

import javax.swing.JLabel;

public class HTTPConnectorMediumPanel
	extends AbstractWizardPanel implements HTTPConnectorStatics {

	private static final IBISTracer Tracer = IBISTracer.getTracer(HTTPConnectorMediumPanel.class);

	private HostPanel hostPanel;
	private HTTPConnectorInputPanel.AuthPanel authPanel;

	public HTTPConnectorMediumPanel() {
		setTitle(getLangString("MediumPanelTitle"));
		setDescription(getLangString("MediumPanelInfo"));
	}

	public ResourceManager getResourceManager() {
		return RES;
	}

	protected void initializePanel() {
        addGroupPane(hostPanel = new HostPanel());
        // Same group as on the input page, built with one more scheme, Digest.
        addGroupPane(authPanel = new HTTPConnectorInputPanel.AuthPanel(AUTH_OFF, AUTH_BASIC, AUTH_DIGEST));
	    DialogPanel.normalizeDividerPosition(hostPanel, authPanel);
	}

	private class HostPanel extends HTTPAbstractDialogGroupPanel {

		private IBISJComboBox protocol;
		private IBISJTextField host;
		private IBISJTextField port;
		/**
		 * These SSL fields carry state between loadSettings, the SSL dialog and saveSettings. No
		 * widget shows them.
		 */
		private boolean serverAuth;
		private KeyStore trustStore;
		private boolean clientAuth;
		private KeyStore keyStore;
		private String keyStorePassword;

		HostPanel() {
			super("MediumPanelBase");
			final IBISJButton ssl = IBISComponentFactory.createButton("SSL")
			                                                          .withName("SSL");
			// The SSL button starts disabled; the protocol listener below enables it only while
			// https is selected.
			ssl.setEnabled(false);
			ssl.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The dialog is seeded from the current fields. When it is canceled the fields
					// are left unchanged.
					SSLConnectionData connectionData = new SSLConnectionData();
					connectionData.setServerAuth(serverAuth);
					connectionData.setServerTrustStore(trustStore);
					connectionData.setClientAuth(clientAuth);
					connectionData.setClientKeyStore(keyStore);
					connectionData.setClientKeyStorePassword(keyStorePassword);
					SSLConfigDialog configDialog = SSLConfigDialog.buildDialog(
							HostPanel.this, connectionData, true);
					if (isModeView()) {
						configDialog.setReadOnly();
					}
					configDialog.setVisible(true);
					if (!configDialog.isCanceled()) {
						ConnectionData newConnectionData = configDialog.getConnectionData();
						serverAuth = newConnectionData.isServerAuth();
						clientAuth = newConnectionData.isClientAuth();
						keyStorePassword = newConnectionData.getClientKeyStorePassword();
						// The flags and password are taken from any returned ConnectionData. The
						// stores are replaced only when the result is an SSLConnectionData;
						// otherwise the previous stores are kept.
						if(newConnectionData instanceof SSLConnectionData)
						{
						    trustStore = ((SSLConnectionData)newConnectionData).getServerTrustStore();
						    keyStore = ((SSLConnectionData)newConnectionData).getClientKeyStore();
						}
					}
				}
			});
			protocol = (IBISJComboBox) IBISComponentFactory.createComboBox(
					new String[] {PROTOCOL_HTTP, PROTOCOL_HTTPS})
					.withName("Protocol");
			protocol.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					ssl.setEnabled(PROTOCOL_HTTPS.equals(protocol.getSelectedItem()));
				}
			});
			host = IBISComponentFactory.createTextField()
			                                            .withName("Host");
			port = IBISComponentFactory.createTextField(5)
			                                            .withName("Port");
			// The initial port matches the first protocol entry, http.
			port.setText("80");
			IBISJButton defaultPort = 
			                          IBISComponentFactory.createButton(getLangString("MediumPanelDefault"))
			                                              .withName("DefaultPort");
			defaultPort.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The Default button resets the port for the current protocol: 443 for https,
					// 80 for anything else.
					if (PROTOCOL_HTTPS.equals(protocol.getSelectedItem())) {
						port.setText("443");
					} else {
						port.setText("80");
					}
				}
			});

			addAsRow("MediumPanelProtocol", new DlgCellFixed(protocol), new DlgCellFixed(ssl));
			addAsRow("MediumPanelHost", new DlgCellFilled(host),
			         new DlgCellFixed(new JLabel(getLangString("MediumPanelPort"))),
					 new DlgCellFixed(port), new DlgCellSmallButton(defaultPort));
		}

		public void loadSettings(ModulePropertyHandler ph) {
			try {
				// A stored URL with scheme https, some host and port 8443 selects https, fills the
				// host and sets the port to 8443. An unset or unparsable value raises
				// MalformedURLException, which is reported, and the fields keep their defaults.
				URL url = new URL(ph.getProperty(OPTION_SERVERNAME, ""));
				protocol.setSelectedItem(url.getProtocol());
				host.setText(url.getHost());
				// URL.getPort returns -1 when the URL names no port. The field then keeps its
				// current text, 80 initially, even for https.
				if (url.getPort() != -1) {
					port.setText(String.valueOf(url.getPort()));
				}
			} catch (MalformedURLException e) {
				IBISMessage.getInstance().showError(e);
			}
			// The presence of the SSLKeyStore property alone turns server authentication on. Its
			// text is decoded with Encoder and loaded as a JKS store with a null password, so no
			// integrity check is made on load.
			String trustStorePropertyValue = getModel().getProperty("SSLKeyStore");
			if (trustStorePropertyValue != null) {
				try {
					serverAuth = true;
  					trustStore = KeyStore.getInstance("jks");
					trustStore.load(new FastByteArrayInputStream(Encoder.decode(trustStorePropertyValue)), null);
				} catch (Throwable t) {
					Tracer.error(t);
					IBISMessage.getInstance().showWarning(this, t);
				}
			}
			// The client key store follows the same pattern. Its password comes from
			// SSLKeyStoreClientAuthPassword and defaults to empty.
			String keyStorePropertyValue = getModel().getProperty("SSLKeyStoreClientAuth");
			if (keyStorePropertyValue != null) {
				try {
					clientAuth = true;
  					keyStore = KeyStore.getInstance("jks");
					keyStore.load(new FastByteArrayInputStream(Encoder.decode(keyStorePropertyValue)), null);
	  				keyStorePassword = getModel().getProperty("SSLKeyStoreClientAuthPassword", "");
				} catch (Throwable t) {
					Tracer.error(t);
					IBISMessage.getInstance().showWarning(this, t);
				}
			}
		}

		public void validateSettings(WizardErrors errors) {
		}

		public void saveSettings(ModulePropertyHandler ph) {
			try {
				URL url = new URL(
						(String) protocol.getSelectedItem(), host.getText().trim(),
						Integer.parseInt(port.getText().trim()), "");
				ph.setProperty(OPTION_SERVERNAME, url.toString());
			} catch (MalformedURLException e) {
				IBISMessage.getInstance().showError(e);
			} catch (NumberFormatException e) {
				IBISMessage.getInstance().showError(this, e);
			}
            // SSL properties are written or removed only for https. With http, any existing SSL
            // properties stay in the model untouched.
            if(PROTOCOL_HTTPS.equals(protocol.getSelectedItem())) {
                if (serverAuth && trustStore != null) {
                	// The store is serialized into an in-memory stream and saved as Encoder text
                	// under SSLKeyStore. Try-with-resources closes the stream.
                	try(FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
						trustStore.store(os, "<truststore-password>".toCharArray());
						getModel().setProperty("SSLKeyStore", new String(Encoder.encode(os.getInputStream())));
					} catch (Throwable t) {
						Tracer.error(t);
						IBISMessage.getInstance().showError(this, t);
					}
				} else {
					// Removing the property keeps the next loadSettings from switching server
					// authentication back on.
					getModel().removeProperty("SSLKeyStore");
				}
                if (clientAuth && keyStore != null) {
					getModel().setProperty(new PasswordProperty("SSLKeyStoreClientAuthPassword", keyStorePassword));
                	try(FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
						// The key store is serialized under keyStorePassword, the same value saved
						// just above for the next load.
						keyStore.store(os, keyStorePassword.toCharArray());
						getModel().setProperty("SSLKeyStoreClientAuth", new String(Encoder.encode(os.getInputStream())));
					} catch (Throwable t) {
						Tracer.error(t);
						IBISMessage.getInstance().showError(this, t);
					}
				} else {
					// Both client properties are removed together, so the store is never left
					// without its password or the reverse.
					getModel().removeProperty("SSLKeyStoreClientAuth");
					getModel().removeProperty("SSLKeyStoreClientAuthPassword");
				}
            }
		}

	}

}
