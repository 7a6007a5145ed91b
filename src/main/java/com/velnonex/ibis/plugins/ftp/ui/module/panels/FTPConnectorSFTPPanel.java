/*
 * Builds the SFTP settings group of the FTP connector module dialog. It holds checkboxes for SSH
 * logging, SHA-1, DNSSEC, and server and client authentication, upload buttons for a known-hosts
 * file and a private key, and a property sheet of JSCH options. loadSettings copies module
 * properties from a ModulePropertyHandler into the widgets and fields, and saveSettings writes
 * them back. Uploaded files are held as encoded strings in knownHostsData and privateKey until a
 * save. JSCH options live in the handler as flat JSCH_-prefixed strings; the sheet shows them as a
 * typed map, and only entries edited in the sheet, gathered by a change listener, are written
 * back.
 */
package com.velnonex.ibis.plugins.ftp.ui.module.panels;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.panels.security.SSLClientAuthenticationPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.I18nPropertyNameRenderer;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.plugins.ftp.FTPConnectorClient;
import com.velnonex.ibis.plugins.ftp.ui.module.dialogs.FTPConnectorPasswordDialog;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class FTPConnectorSFTPPanel extends FTPAbstractDialogGroupPanel {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(FTPConnectorSFTPPanel.class);
	/**
	 * Edited JSCH sheet entries keyed by property name. Insertion order is kept, and a second edit
	 * of the same name replaces the first. Entries are only ever added, so every edit made since
	 * construction is written again on each save.
	 */
	private final Map<String, IBISProperty> changedProperties = new LinkedHashMap<>();
	// Prefix of the module properties holding JSCH types
	private static final String JSCH = "JSCH_";
	
	private final IBISJCheckBox disableSHA1 = IBISComponentFactory.createCheckBox(FTPConnectorClient.getLangString("FtpConnectorDialogDisableSHA1"))
            .withName("DisableSHA1");
	private final IBISJCheckBox enableJschLogger = IBISComponentFactory.createCheckBox(FTPConnectorClient.getLangString("FTPConnectorSFTPJschLogger"))
            .withName("EnableSSHLogger");
	
	/**
	 * Its item listener enables both the known-hosts button and the editable path field together.
	 */
	private final IBISJCheckBox serverAuthBox;
	private final IBISJButton knownHostsButton;
	private final IBISJTextField knownHostsPath;
	
	private final IBISJCheckBox clientAuthBox;
	private final IBISJButton privateKeyButton;
	
	private final IBISJCheckBox dnssec = IBISComponentFactory.createCheckBox(FTPConnectorClient.getLangString("FTPConnectorSFTPDnssec"))
            .withName("EnableDNSSEC");
	
	/**
	 * Encoded content of the chosen known-hosts file, or null. saveSettings writes it only when
	 * non-null, so a null here leaves the stored value untouched.
	 */
	private String knownHostsData;
	/**
	 * Encoded private key file content. loadSettings passes the current value as the default, so
	 * it survives a load when the handler has no SSHPrivateKey.
	 */
	private String privateKey;
	/**
	 * Password typed for the last accepted key file; saveSettings stores it only when it is
	 * non-empty.
	 */
	private char[] privateKeyPassword;
	private IBISPropertySheetPanel propertyPanel;
	/**
	 * Governs whether the JSCH sheet table can be edited.
	 */
	private final IBISJCheckBox moduleJschEnabled;

	public FTPConnectorSFTPPanel() {
        super("FTPConnectorSSHConfig");
        
        // The two item listeners read knownHostsButton and privateKeyButton, which are assigned
        // only below; they fire on state changes, which cannot happen before the constructor
        // finishes.
        serverAuthBox = IBISComponentFactory.createCheckBox(FTPConnectorClient.getLangString("ServerAuth"))
                .withName("ServerAuth");
        serverAuthBox.addItemListener(new ItemListener() {			
			public void itemStateChanged(ItemEvent e) {
				knownHostsButton.setEnabled(serverAuthBox.isSelected());
				knownHostsPath.setEditable(serverAuthBox.isSelected());
			}
		});
        knownHostsButton = IBISComponentFactory.createButton(FTPConnectorClient.getLangString("FtpConnectorDialogUploadKnownHosts"))
                .withName("KnownHosts");
        knownHostsButton.setEnabled(false);
        // The result is assigned unconditionally, so cancelling a later upload sets knownHostsData
        // back to null.
        knownHostsButton.addActionListener( e -> knownHostsData = showKnownHostsUpload() );
        
        knownHostsPath = IBISComponentFactory.createTextField().withName("KnownHostPath");
        knownHostsPath.setEditable(false);
        
        clientAuthBox = IBISComponentFactory.createCheckBox(FTPConnectorClient.getLangString("ClientAuth"))
                .withName("ClientAuth");
        clientAuthBox.addItemListener(new ItemListener() {			
			public void itemStateChanged(ItemEvent e) {
				privateKeyButton.setEnabled(clientAuthBox.isSelected());
			}
		});
        privateKeyButton = IBISComponentFactory.createButton(FTPConnectorClient.getLangString("FtpConnectorDialogUploadPrivateKey"))
                .withName("PrivateKey");
        privateKeyButton.setEnabled(false);
        privateKeyButton.addActionListener( e -> showPrivateKeyUpload() );
        
        // Button, label and path field share one row, with the filled cell taking the spare width.
        IBISJPanel knownHostPanel = createRow(
        		new DlgCellFixed(knownHostsButton),
        		new DlgCellFixed(new JLabel(FTPConnectorClient.getLangString("FtpConnectorDialogKnownHostFile"))),
        		new DlgCellFilled(knownHostsPath)
        );	
        
        // The order of these calls fixes the order of rows on screen; the sheet is added last,
        // below its enabling checkbox.
        addAsRow(enableJschLogger);
        addAsRow(disableSHA1);
        addAsRow(dnssec);
        addAsRow(serverAuthBox);
        ComponentUtils.addComponentRelative(this, knownHostPanel);
        addAsRow(clientAuthBox);
        ComponentUtils.addComponentRelative(this, privateKeyButton);
		
        // -- Enables/disables the module specific JSCH types
        
        moduleJschEnabled = IBISComponentFactory.createCheckBox(FTPConnectorClient.getLangString("FTPConnectorSFTPJsch"))
                               .withName("EnableModuleJsch");
        addAsRow(moduleJschEnabled);
        

        // -- Provides the option to change JSCH properties
        createPropertyPanel();
    }

	
	// -- To Create the JSCHPropertyPanel
 	private void createPropertyPanel() {
        // Seeds the sheet with the server-wide JschTypesMap property until loadSettings supplies
        // module values.
        IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
        this.propertyPanel = createPropertySheetPanel();
        // The checkbox is still unchecked here, so the table starts disabled; the listener added
        // below keeps the two in step afterwards.
        this.propertyPanel.getTable().setEnabled(moduleJschEnabled.isSelected());
        panel.add(this.propertyPanel, BorderLayout.CENTER);
        IBISProperty[] properties = new IBISProperty[]{ ServerConfiguration.getProperty(ServerConfiguration.JschTypesMap).copy()};
        propertyPanel.setProperties(properties);
        propertyPanel.addPropertySheetChangeListener(new SFTPCipAlgModelPropertyChangeListener());
        // Drops the scroll pane border and sets a small 50 by 50 preferred size so the sheet asks
        // for little room in its row.
        for (Component component : propertyPanel.getComponents()) {
            if (component instanceof JScrollPane) {
                JScrollPane jScrollPane = (JScrollPane) component;
                jScrollPane.setBorder(BorderFactory.createEmptyBorder());
                jScrollPane.setPreferredSize(new Dimension(50, 50));
            }
        }
        // The header is removed after preparePropertyTable set the column titles, so those titles
        // are not shown in this panel.
        propertyPanel.getTable().setTableHeader(null);
        propertyPanel.setDescriptionVisible(false);
        moduleJschEnabled.addItemListener(e -> this.propertyPanel.getTable().setEnabled(moduleJschEnabled.isSelected()));
        addAsRow(propertyPanel);
    }

    private IBISPropertySheetPanel createPropertySheetPanel() {
        // Sorting is off so categories and properties keep the order in which they are set.
        IBISPropertySheetPanel panel = new  IBISPropertySheetPanel();
        panel.setName("Panel:ServerSettings");
        panel.setSortingCategories(false);
        panel.setSortingProperties(false);
        panel.setToolBarVisible(false);
        panel.setDescriptionVisible(true);
        preparePropertyTable(panel.getTable());
        return panel;
    }

    private void preparePropertyTable(IBISPropertySheetTable table) {
        table.setName("Table:ServerSettings");
        table.setPropertyNameRenderer(new I18nPropertyNameRenderer());
        table.setHeaderEnabled(true);

        // Column 0 shows property names and column 1 their values, both titled from language
        // strings.
        table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(getLangString("ServerConfigurationColumnName"));  
        table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(getLangString("ServerConfigurationColumnValue"));
    }

	@Override
	public void loadSettings(ModulePropertyHandler ph) {
		
		serverAuthBox.setSelected(ph.getBoolProperty("SSLAuthServer"));
		
		// The client auth box is checked when either the SSL or the SSH client flag is set;
		// saveSettings writes it back only as SSHAuthClient.
		boolean isSSLSelected = ph.getBoolProperty("SSLAuthClient");
		boolean isSSHSelected = ph.getBoolProperty("SSHAuthClient");
		if (!isSSLSelected && !isSSHSelected) {
			clientAuthBox.setSelected(false);
		}else {
			clientAuthBox.setSelected(true);
		}
		
		knownHostsPath.setText(ph.getProperty("SSHKnownHostsFile", ""));
		// Null when the module has no stored known-hosts data.
		knownHostsData = ph.getProperty("SSHKnownHosts");

        enableJschLogger.setSelected(ph.getBoolProperty("EnableSSHLogger"));        
		disableSHA1.setSelected(ph.getBoolProperty("SSHDisableSHA1"));
		dnssec.setSelected(ph.getBoolProperty("EnableDnssec"));	
		
		privateKey = ph.getProperty("SSHPrivateKey",privateKey);

		moduleJschEnabled.setSelected(ph.getBoolProperty("EnableModuleJsch"));
		// Relies on propertyPanel, which the constructor always creates first.
		reloadUIForSFTPCipAlg (ph);	
	}
	
	/**
	 * Rebuilds the sheet from module properties whose names start with JSCH_, stripping the prefix
	 * and choosing a type from the text value; properties with empty values are skipped. When none
	 * qualify, the sheet falls back to the server-wide JschTypesMap.
	 */
	private void reloadUIForSFTPCipAlg(ModulePropertyHandler ph) {
	    IBISProperty[] properties = new IBISProperty[]{ ServerConfiguration.getProperty(ServerConfiguration.JschTypesMap).copy()};
	    MapProperty map = new MapProperty("JschConfigurationType","AdminServerJschtypesFile", "AdminServerJschtypesFileDesc");
	    for (String propertyName : ph.getPropertyNames()) {
	        if (propertyName.startsWith(JSCH)) {
	            if (!ph.getProperty(propertyName).isEmpty()) {
	                String propertyValue = ph.getProperty(propertyName);
	                // Any comma makes a string list: "aes128,aes256," splits into two entries,
	                // because split drops trailing empty strings.
	                if (propertyValue.contains(",")) {
	                    map.setProperty(new StringListProperty(returnPropertyName(propertyName), propertyValue.split(",")));
	                } else if (propertyValue.equalsIgnoreCase("true") || propertyValue.equalsIgnoreCase("false")) {
	                    map.setProperty(new BooleanProperty(returnPropertyName(propertyName), Boolean.valueOf(Boolean.parseBoolean(propertyValue))));
	                }else if (propertyValue.matches("^\\d*$") && propertyValue.length()>2){
	                    map.setProperty(new IntegerProperty(returnPropertyName(propertyName),((Integer) Integer.parseInt(propertyValue))));
	                }else{
	                    map.setProperty(new  StringProperty(returnPropertyName(propertyName),propertyValue));
	                }
	            }
	        } 
	    }        
	    if (map.size() > 0) {
	        properties = new IBISProperty[]{map};
	        propertyPanel.setProperties(properties);
	    }	else {
	        propertyPanel.setProperties(properties);
	    }     
	}


    /**
     * String.replace removes every occurrence of JSCH_, not only the leading one.
     */
    private String returnPropertyName(String propertyName) {
        return propertyName.replace("JSCH_", "");
    }
	
	@Override
	public void validateSettings(WizardErrors errors) {
		
	}

	@Override
	public void saveSettings(ModulePropertyHandler ph) {
		// The auth flags are written only while the panel is showing; otherwise the handler keeps
		// its earlier values.
		if (isVisible()) {
			ph.setProperty("SSLAuthServer", serverAuthBox.isSelected());
			ph.setProperty("SSHAuthClient", clientAuthBox.isSelected());
		}
		
		// A blank or whitespace-only path removes the property rather than storing an empty
		// string.
		if (!knownHostsPath.getText().trim().isEmpty()) {
			ph.setProperty("SSHKnownHostsFile", knownHostsPath.getText().trim());
		}else {
			ph.removeProperty("SSHKnownHostsFile");
		}
		
		if (knownHostsData != null) {
			ph.setProperty("SSHKnownHosts", knownHostsData);
		}
		
		ph.setProperty(new BooleanProperty("EnableSSHLogger", enableJschLogger.isSelected()));
		ph.setProperty(new BooleanProperty("EnableDnssec", dnssec.isSelected()));
		ph.setProperty(new BooleanProperty("SSHDisableSHA1", disableSHA1.isSelected()));
		// Reads the flag back from the handler, so it is the value just written when the panel is
		// visible, or the stored value when it is hidden.
		if (ph.getBoolProperty("SSHAuthClient")) {
			// An absent or empty password leaves any stored password in place.
			if (privateKeyPassword != null && privateKeyPassword.length > 0) {
				ph.setProperty(new PasswordProperty("SSHPrivateKeyPassword", privateKeyPassword));
			}
			
			if (StringUtil.isSet(privateKey)) {
				ph.setProperty(new PasswordProperty("SSHPrivateKey", privateKey));
			}

		}else {
			// Without client authentication the key and its password are dropped from the module.
			ph.removeProperty("SSHPrivateKeyPassword");
			ph.removeProperty("SSHPrivateKey");
		}
		ph.setProperty(new BooleanProperty("EnableModuleJsch", moduleJschEnabled.isSelected()));
		// Runs last, so JSCH entries are written after the flags above.
		savePropsForSFTPCipAlg(ph);

	}

    /**
     * Writes each edited sheet entry back as JSCH_ plus its name, turning typed values into the
     * flat text form that reloadUIForSFTPCipAlg reads. Entries of any other property type are
     * skipped.
     */
    private void savePropsForSFTPCipAlg(ModulePropertyHandler ph) {
        for (Map.Entry<String, IBISProperty> entry : changedProperties.entrySet()) {
            String key = entry.getKey();
            IBISProperty value = entry.getValue();

            if (value instanceof StringProperty) {
                ph.setProperty(JSCH + key,String.valueOf(value.getStringValue()));
            } else if (value instanceof IntegerProperty) {
                ph.setProperty(JSCH + key,String.valueOf(value.integerValue()));
            } else if (value instanceof BooleanProperty) {
                BooleanProperty booleanProperty = (BooleanProperty) value;
                ph.setProperty(JSCH + key, booleanProperty.getBoolean().booleanValue());
            } else if (value instanceof StringListProperty) {
                // Elements are joined with a comma after each one: a and b give "a,b,". The
                // trailing comma makes even a single entry such as "aes" save as "aes,", which
                // reloads as a one-element list rather than a plain string.
                List<Object> jschValues = (List)value;
                Object jschValue="";
                Iterator<Object> it = jschValues.iterator();
                while(it.hasNext()) {
                    jschValue = jschValue.toString()+it.next()+",";
                }     
                // An empty list writes nothing, leaving any stored value for that key.
                if (StringUtil.isSet(jschValue.toString())) {                    
                    ph.setProperty(JSCH + key,jschValue.toString().substring(0,jschValue.toString().length()-1)+",");
                }                
            }
        }
    }
	
	
    /**
     * Records each sheet edit whose new value is an IBISProperty, keyed by the event's property
     * name, for savePropsForSFTPCipAlg to write on save.
     */
    private class SFTPCipAlgModelPropertyChangeListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {

            if (TRACER.isDebugEnabled()) {
                TRACER.debug("Property change: " + evt.getPropertyName());
            }
            // Puts into the map are synchronized on the map itself.
            synchronized (changedProperties) {
                if (evt.getNewValue() instanceof IBISProperty) {
                    changedProperties.put(evt.getPropertyName(), (IBISProperty)evt.getNewValue());
                }
            }
        }
    }

	/**
	 * Lets the user pick a known-hosts file and returns its encoded content. It returns null on
	 * cancel, or on any read or encoding error after logging the error and showing a message.
	 */
	private String showKnownHostsUpload() {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("showKnownHostsUpload");
		}

		IBISFileChooser fileChooser = new IBISFileChooser(
				FTPConnectorClient.getLangString("FtpConnectorDialogUploadKnownHosts"));

		if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
			return null;
		}
		File knownHostsFile = new File(fileChooser.getSelectedFile().getAbsolutePath());
		try {
			return new String(Encoder.encode(new FileInputStream(knownHostsFile)));
		} catch (Exception ex) {
			TRACER.warn("showKnownHostsUpload()", ex);
			IBISMessage.getInstance().showErrorByKey("", ex);
		}
		return null;
	}
	
	/**
	 * Picks a key file, then asks for its password through FTPConnectorPasswordDialog before
	 * reading, since .pem and .jks files must be opened with that password.
	 */
	private void showPrivateKeyUpload() {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("showPrivateKeyUpload");
		}

		IBISFileChooser fileChooser = new IBISFileChooser(
				FTPConnectorClient.getLangString("FtpConnectorDialogUploadPrivateKey"));

		if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
			return;
		}
		File privateKeyFile = new File(fileChooser.getSelectedFile().getAbsolutePath());

		FTPConnectorPasswordDialog dialog = new FTPConnectorPasswordDialog(this);
		dialog.setVisible(true);
		
		try {
            // The extension test ignores case, so KEY.PEM matches. Key store files are loaded
            // first, and key and password are kept only when a store comes back, so a failed load
            // keeps the earlier key. Any other file is stored without a check.
            if (privateKeyFile.getPath().toLowerCase().endsWith(".pem") || privateKeyFile.getPath().toLowerCase().endsWith(".jks")) {
				SSLClientAuthenticationPanel sslClientAuthenticationPanel = new SSLClientAuthenticationPanel(true);
				KeyStore store = sslClientAuthenticationPanel.loadKeyStore(privateKeyFile,dialog.getPassword());
				if (store != null) {
					privateKey = new String(Encoder.encode(new FileInputStream(privateKeyFile)));
					privateKeyPassword = dialog.getPassword();
				}
			} else {
				privateKey = new String(Encoder.encode(new FileInputStream(privateKeyFile)));
				privateKeyPassword = dialog.getPassword();
			}		
		} catch (Exception ex) {
			// The exception is logged and shown against this panel; since privateKey is assigned
			// only after encoding finishes, a failed read leaves the earlier key in place.
			TRACER.warn("showPrivateKeyUpload()", ex);
			IBISMessage.getInstance().showError(this, ex);
		}
	}
	
}
