/*
 * Shows the entries of a KeyStore in a Swing table and lets the user change that store from a
 * right-click menu: import one DER certificate, import a PEM file, replace the whole store from a
 * file, or delete the selected aliases. All changes go through the single KeyStoreTableModel, and
 * most of them call resort afterwards. File bytes come from
 * SMIMEOutputConfigurationPanel.loadFile. PEM content is first staged in a temporary JKS store and
 * shown in a nested preview table. The user picks an entry there and then names it in an alias
 * dialog before it reaches the model. Every action catches Throwable and reports it through
 * IBISMessage instead of passing it on.
 */
package com.velnonex.ibis.configuration.utils.keystore;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.KeyStoreHelper;
import com.velnonex.ibis.configuration.utils.SMIMEOutputConfigurationPanel;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ssl.IBISKeyUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class KeyStoreTable extends BaseTable {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(KeyStoreTable.class);
	
	/**
	 * Holds all key store state for this table; every action below reads and writes through it.
	 */
	private final KeyStoreTableModel tm;
	private final KeyStoreEditorPanel keyStoreEditorPanel;

	public KeyStoreTable(KeyStoreEditorPanel keyStoreEditorPanel) {
		super(false);
		this.keyStoreEditorPanel = keyStoreEditorPanel;
		
		tm = new KeyStoreTableModel();
		setModel(tm);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Column 0 shows the alias with a type icon and a validity colour; column 1 shows the
		// expiry date.
		getColumnModel().getColumn(0).setCellRenderer(new KeyStoreAliasRenderer());
		getColumnModel().getColumn(1).setCellRenderer(new CertificateValidityRenderer());
	}
	
	/**
	 * Maps each selected row index, in ascending order as getSelectedRows returns them, to its
	 * entry in the model; returns an empty list when nothing is selected.
	 */
	public List<KeyStoreEntry> getSelectedKeyStoreEntries() {
		List<KeyStoreEntry> entries = new ArrayList<>();
		for (int row : getSelectedRows()) {
			entries.add(tm.getRow(row));
		}
		return entries;
	}
	
	@Override
	public MouseAdapter getMouseAdapter() {
		return new KeyStoreTableMouseAdapter();
	}
	
	@Override
	public AppendRowsAction getAppendRowAction() {
		return null;
	}
	
	@Override
	public EditRowAction getEditSelectedRowAction() {
		return null;
	}
	
	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		return new DeleteAliasAction();
	}
	
	public void setKeyStore(KeyStore ks) {
		// The model is sorted again after each store change, so rows stay ordered after a full
		// replacement.
		tm.setKeyStore(ks);
		tm.resort();
	}
	
	public KeyStore getKeyStore() {
		return tm.getKeyStore();
	}
	
	private static class KeyStoreAliasRenderer extends DefaultTableCellRenderer {
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The colour of an earlier invalid row must not carry over to this cell.
			setForeground(null);
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
		
		@Override
		public void setValue(Object value) {
			// Only KeyStoreEntry values are decorated; any other value leaves the label unchanged.
			if (value instanceof KeyStoreEntry) {
				KeyStoreEntry entry = (KeyStoreEntry)value;
				setText(entry.getAlias());
				if (entry.getCertificate() instanceof X509Certificate) {
					X509Certificate x509 = (X509Certificate)entry.getCertificate();
					setToolTipText(getCertificateInfo(x509));
					
					try {
						// checkValidity tests against the current time: an expired certificate
						// turns the alias red, one not yet valid turns it blue, and a valid one
						// keeps the default colour reset above.
						x509.checkValidity();
					} catch (CertificateExpiredException ex) {
						setForeground(Colors.VELNONEX_RED);
					} catch (CertificateNotYetValidException ex) {
						setForeground(Colors.VELNONEX_BLUE);
					}
				}
				// Key entries get the key icon; every other entry, including one with no X.509
				// certificate, gets the certificate icon.
				if (entry.isKey()) {
					setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/ssl-key_16.png"));
				} else {
					setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/ssl-certificate_16.png"));
				}
			}
		}
		
		/**
		 * Builds the HTML tooltip; dates use the default locale DateFormat, so their format
		 * follows the user's locale.
		 */
		private String getCertificateInfo(X509Certificate cert) {
			return "<html><h4>X.509 certificate data</h4>"
					+ "<b>Version: </b>" + cert.getVersion() + "<br>"
					+ "<b>Subject DN: </b>" + cert.getSubjectDN().toString() + "<br>"
					+ "<b>Issuer DN: </b>" + cert.getIssuerDN().toString() + "<br>"
					+ "<b>Serial: </b>" + cert.getSerialNumber() + "<br>"
					+ "<b>Not before: </b>" + DateFormat.getInstance().format(cert.getNotBefore()) + "<br>"
					+ "<b>Not after: </b>" + DateFormat.getInstance().format(cert.getNotAfter()) + "<br>"
					+ "<b>Public key algorithm: </b>" + cert.getPublicKey().getAlgorithm() + "<br>"
					+ "</html>";
		}

	}
	
	private static class CertificateValidityRenderer extends DefaultTableCellRenderer {
		
		@Override
		public void setValue(Object value) {
			if (value instanceof KeyStoreEntry) {
				KeyStoreEntry entry = (KeyStoreEntry)value;
				if (entry.getCertificate() instanceof X509Certificate) {
					X509Certificate x509 = (X509Certificate)entry.getCertificate();
					// Shows the certificate's notAfter date, so this column reads as the expiry
					// date; entries without an X.509 certificate get no text here.
					setText(DateFormat.getInstance().format(x509.getNotAfter()));
				}
			}
		}
		
	}
	
	public class KeyStoreTableMouseAdapter extends TableMouseAdapter {
		
		public KeyStoreTableMouseAdapter() {
			super();
		}

		@Override
		public void mouseClicked(MouseEvent evt) {
			if (!isEnabled()) {
				return;
			}
			// Only right clicks open the menu; clicks are also ignored while the table is
			// disabled.
			if (!SwingUtilities.isRightMouseButton(evt)) {
				return;
			}
			// Ends any running edit before the selection may change under it.
			stopCellEditing();
			int[] selectedRows = getSelectedRows();
			int row = rowAtPoint(evt.getPoint());
			// A click below the last row clears the selection; a click on an unselected row
			// selects only that row, and a click inside the selection keeps it.
			if (row == -1) {
				getSelectionModel().clearSelection();
			} else if (!contains(selectedRows, row)) {
				getSelectionModel().setSelectionInterval(row, row);
			}
			ISPopupMenu popupMenu = new ISPopupMenu();
			JMenu importMenu = new JMenu(BasePanel.getLangString("PropertyEditorKeyStoreImport"));
			importMenu.add(new IBISJMenuItem(new ImportDERAction()));
			importMenu.add(new IBISJMenuItem(new ImportPEMAction()));
			popupMenu.add(importMenu);
			popupMenu.addSeparator();
			// Replacing the whole store is enabled only with no selection, and deleting only with
			// at least one selected row.
			popupMenu.addActionMenuItem(new ReplaceJKSAction(), selectedRows.length == 0);
			popupMenu.addActionMenuItem(getDeleteSelectedRowsAction(), selectedRows.length > 0);
			popupMenu.show(evt);
		}
		
	}
	
	private class DeleteAliasAction extends DeleteRowsAction {

		public DeleteAliasAction() {
			super(BasePanel.getLangString("PropertyEditorKeyStoreDeleteAlias"));
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				List<KeyStoreEntry> entries = getSelectedKeyStoreEntries();
				// One entry gets a confirmation naming its alias, several get a generic one; a No
				// answer leaves the model untouched.
				if (entries.isEmpty()) {
					return;
				}
				if (entries.size() > 1) {
					if (IBISMessage.getInstance().showQuestion(keyStoreEditorPanel, BasePanel.getLangString("PropertyEditorKeyStoreConfirmDeletes"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
						return;
					}
				} else {
					if (IBISMessage.getInstance().showQuestion(keyStoreEditorPanel, BasePanel.getLangString("PropertyEditorKeyStoreConfirmDelete", entries.get(0).getAlias()), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
						return;
					}
				}
				// Deletes the rows selected now, not the entries list above, then sorts again.
				tm.deleteRows(getSelectedRows());
				tm.resort();
			} catch (Throwable t) {
				IBISMessage.getInstance().showError(keyStoreEditorPanel, t);
			}
		}

		@Override
		protected BaseTable getTable() {
			return KeyStoreTable.this;
		}

	}
	
	private class ReplaceJKSAction extends AbstractAction {

		public ReplaceJKSAction() {
			super(BasePanel.getLangString("PropertyEditorKeyStoreReplace"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				byte[] data = SMIMEOutputConfigurationPanel.loadFile(keyStoreEditorPanel);
				// A null result from loadFile ends the action without a message.
				if (data == null) {
					return;
				}
				KeyStoreHelper importer = new KeyStoreHelper(data);
				importer.startImport();
				KeyStore ks = importer.getKeyStore();
				// A file that KeyStoreHelper cannot turn into a store gives the generic
				// invalid-data error, and the current store stays as it is.
				if (ks == null) {
					IBISMessage.getInstance().showError(keyStoreEditorPanel, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
					return;
				}
				if (IBISMessage.getInstance().showQuestion(keyStoreEditorPanel, BasePanel.getLangString("PropertyEditorKeyStoreReplaceConfirm"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return;
				}
				// Replaces the whole store only after the user confirms, so a No answer keeps
				// every current entry.
				setKeyStore(ks);
			} catch (Throwable t) {
				IBISMessage.getInstance().showError(keyStoreEditorPanel, t);
			}
		}
	}
	
	private class ImportDERAction extends AbstractAction {
		
		public ImportDERAction() {
			super(BasePanel.getLangString("PropertyEditorKeyStoreImportDER"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				byte[] data = SMIMEOutputConfigurationPanel.loadFile(keyStoreEditorPanel);
				if (data == null) {
					return;
				}
				
				Certificate cert = null;
				try {
					Tracer.debug("Try to determine DER certificate.");
					// Parses the bytes as one X.509 certificate; any parsing failure is only
					// logged, leaving cert null so the user gets the invalid-data error below.
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					cert = cf.generateCertificate(new FastByteArrayInputStream(data));
				} catch (Throwable t) {
					Tracer.error(t);
				} 
				
				if (cert == null) {
					IBISMessage.getInstance().showError(keyStoreEditorPanel, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
					return;
				}
				
				// The chosen alias goes straight into the model, and AliasDialog asks before an
				// existing alias is overwritten.
				List<String> aliases = tm.getAliases();
				AliasDialog aliasDialog = new AliasDialog(keyStoreEditorPanel, aliases );
				aliasDialog.pack();
				aliasDialog.pack();
				aliasDialog.setLocationRelativeToOwner();
				aliasDialog.setVisible(true);
				if (aliasDialog.isCanceled()) {
					return;
				}
				String alias = aliasDialog.getAlias();
				tm.setEntry(alias, cert);
				tm.resort();
			} catch (Throwable t) {
				IBISMessage.getInstance().showError(keyStoreEditorPanel, t);
			}
		}
		
	}
	
	private class ImportPEMAction extends AbstractAction {
		
		public ImportPEMAction() {
			super(BasePanel.getLangString("PropertyEditorKeyStoreImportPEM"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				byte[] data = SMIMEOutputConfigurationPanel.loadFile(keyStoreEditorPanel);
				if (data == null) {
					return;
				}
				
				// A temporary in-memory JKS store holds the parsed PEM objects; load(null, null)
				// creates it empty, and a KeyStore must be loaded before entries can be set.
				KeyStore ks = KeyStore.getInstance("JKS");
				ks.load(null, null);
				
				try {
					Tracer.debug("Try to determine PEM.");
					// The bytes are read as US-ASCII text, the encoding of PEM files.
					PEMParser pemParser = new PEMParser(new StringReader(new String(data, StandardCharsets.US_ASCII)));
					Object o = null; 
					PrivateKey pk = null;
					List<Certificate> certs = new ArrayList<Certificate>();
					// Certificates are collected in file order. A key pair, in PEM or JCA form,
					// sets the private key, and a later key replaces an earlier one. Other object
					// types are skipped.
					while ((o = pemParser.readObject()) != null) {
						Tracer.debug("Inside PEM: " + o.getClass().getName());
						if (o instanceof X509CertificateHolder) {
							X509Certificate certificate = IBISKeyUtils.convertCertificateFromHolder((X509CertificateHolder)o);
							certs.add(certificate);
						} else if (o instanceof PEMKeyPair) {
							KeyPair keyPair = new JcaPEMKeyConverter().setProvider("BC").getKeyPair((PEMKeyPair) o);
							pk = keyPair.getPrivate();
						} else if (o instanceof KeyPair) {
							KeyPair pair = (KeyPair)o;
							pk = pair.getPrivate();
						}
					}
					pemParser.close();
					// With a private key, every certificate becomes its chain under one key entry
					// named "private key", protected by the literal "importpass" that is used
					// again below to read the key back. A private key needs a chain, so a key
					// without certificates makes setKeyEntry throw. That failure is logged, and
					// the store stays empty.
					if (pk != null) {
						Tracer.debug("Found private key");
						ks.setKeyEntry("private key", pk, "importpass".toCharArray(), certs.toArray(new Certificate[] {}));
					} else if (!certs.isEmpty()) {
						Tracer.debug("Found certificates.");
						for (int i = 0; i < certs.size(); i ++) {
							ks.setCertificateEntry("certificate " + i, certs.get(i));
						}
					}
				} catch (Throwable ex) {
					Tracer.error(ex);
				} 
				
				// Entries are added only after the whole file is parsed, so any parse failure
				// leaves the store empty and leads here.
				if (ks.size() == 0) {
					IBISMessage.getInstance().showError(keyStoreEditorPanel, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
					return;
				}
				
				ImportChooseDialog importDialog = new ImportChooseDialog(keyStoreEditorPanel);
				importDialog.setKeyStore(ks);
				importDialog.pack();
				importDialog.pack();
				importDialog.setLocationRelativeToOwner();
				importDialog.setVisible(true);
				if (importDialog.isCanceled()) {
					return;
				}
				// The preview table allows one selection, and only the first selected entry is
				// imported.
				List<KeyStoreEntry> imports = importDialog.getSelectedEntries();
				if (imports.isEmpty()) {
					return;
				}
				List<String> aliases = tm.getAliases();
				KeyStoreEntry importEntry = imports.get(0);
				// A key entry asks for an alias and a new password. The key is read back with the
				// same literal password used when it was stored above, then saved under the chosen
				// alias with the user's password and its certificate chain.
				if (ks.isKeyEntry(importEntry.getAlias())) {
					AliasPasswordDialog aliasDialog = new AliasPasswordDialog(keyStoreEditorPanel, aliases);
					aliasDialog.pack();
					aliasDialog.pack();
					aliasDialog.setLocationRelativeToOwner();
					aliasDialog.setVisible(true);
					if (aliasDialog.isCanceled()) {
						return;
					}
					Key key = ks.getKey(importEntry.getAlias(), "importpass".toCharArray());
					String alias = aliasDialog.getAlias();
					tm.setEntry(alias, key, aliasDialog.getPassword(), ks.getCertificateChain(importEntry.getAlias()));
				} else {
					AliasDialog aliasDialog = new AliasDialog(keyStoreEditorPanel, aliases );
					aliasDialog.pack();
					aliasDialog.pack();
					aliasDialog.setLocationRelativeToOwner();
					aliasDialog.setVisible(true);
					if (aliasDialog.isCanceled()) {
						return;
					}
					String alias = aliasDialog.getAlias();
					tm.setEntry(alias, ks.getCertificate(importEntry.getAlias()));
				}
			} catch (Throwable t) {
				IBISMessage.getInstance().showError(keyStoreEditorPanel, t);
			}
		}
		
	}
	
	private static class AliasDialog extends AbstractDialog {
		
		protected IBISJComboBox<String> aliasBox;
		/**
		 * Aliases already in the model; they fill the combo box and are used to detect an
		 * overwrite.
		 */
		protected final List<String> knownAliases;

		public AliasDialog(Component parent, List<String> knownAliases) {
			super(parent);
			this.knownAliases = knownAliases;
			buildDialog();
		}
		
		@Override
		protected String getDialogTitle() {
			return getLangString("PropertyEditorKeyStoreAliasTitle");
		}

		@Override
		protected String getDialogDescription() {
			return getLangString("PropertyEditorKeyStoreAliasInfo");
		}
		
		/**
		 * Returns the combo box's current selection, which includes a name typed into the editable
		 * field.
		 */
		public String getAlias() {
			return aliasBox.getSelectedItem();
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return aliasBox;
		}

		@Override
		protected boolean validateDialog() {
			String alias = aliasBox.getSelectedItemString();
			// An empty alias is rejected, and the dialog stays open.
			if ("".equals(alias)) {
				IBISMessage.getInstance().showError(this, getLangString("PropertyEditorKeyStoreAliasMissing"));
				return false;
			}
			// The lower-cased alias is looked up in the known list, so a match is found only when
			// the list holds the lower-case form. On a match, the user must confirm the overwrite
			// or the dialog stays open.
			if (knownAliases.contains(alias.toLowerCase())) {
				if (IBISMessage.getInstance().showQuestion(this, BasePanel.getLangString("PropertyEditorKeyStoreAliasOverwrite", alias), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected DialogPanel createInputPane() {
			aliasBox = IBISComponentFactory.createComboBox(knownAliases.toArray(new String[] {})).withName("Alias");
			aliasBox.setAutoCompleteWithHighlightWhenNotFound(true);
			// An extra empty item is added and selected so the editable box opens blank rather
			// than showing an existing alias.
			aliasBox.addItem("");
			aliasBox.setSelectedItem("");
			aliasBox.setEditable(true);
			
			DialogPanel panel = new DialogPanel();
			panel.setBorder(INPUT_PANE_BORDER);
			panel.addAsRow("PropertyEditorKeyStoreAlias", DialogPanel.createKeepPreferredSizePane(aliasBox));
			return panel;
		}

		@Override
		public String getComponentName() {
			return "Alias";
		}

	}
	
	private static class AliasPasswordDialog extends AliasDialog {

		protected IBISJPasswordField password;
		protected IBISJPasswordField password2;

		public AliasPasswordDialog(Component parent, List<String> knownAliases) {
			super(parent, knownAliases);
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("PropertyEditorKeyStoreAliasPasswordTitle");
		}

		@Override
		protected String getDialogDescription() {
			return getLangString("PropertyEditorKeyStoreAliasPasswordInfo");
		}

		/**
		 * Alias checks run first, including the overwrite question; then the password must be
		 * non-empty and equal to its repetition.
		 */
		@Override
		protected boolean validateDialog() {
			boolean res = super.validateDialog();
			if (!res) {
				return false;
			}
			if (password.getPassword().length == 0) {
				IBISMessage.getInstance().showError(this, getLangString("PropertyEditorKeyStoreAliasPasswordMissing"));
				return false;
			}
			if (!new String(password.getPassword()).equals(new String(password2.getPassword()))) {
				IBISMessage.getInstance().showError(this, getLangString("PropertyEditorKeyStoreAliasPasswordNotMatch"));
				return false;
			}
			return true;
		}

		@Override
		protected DialogPanel createInputPane() {
			// The password fields are created before super.createInputPane builds the alias row,
			// so the alias row comes first and the password rows follow it.
			password = IBISComponentFactory.createPasswordField(20).withName("Password1");
			password2 = IBISComponentFactory.createPasswordField(20).withName("Password2");
			DialogPanel panel = super.createInputPane();
			panel.addAsRow("PropertyEditorKeyStoreAliasPassword", DialogPanel.createKeepPreferredSizePane(password));
			panel.addAsRow("PropertyEditorKeyStoreAliasPassword2", DialogPanel.createKeepPreferredSizePane(password2));
			return panel;
		}
		
		/**
		 * Returns the field's characters, which the import action passes on as the key password.
		 */
		public char[] getPassword() {
			return password.getPassword();
		}

		@Override
		public String getComponentName() {
			return "AliasPassword";
		}
	}
	
	private static class ImportChooseDialog extends AbstractDialog {
		
		/**
		 * Assigned only in createInputPane, and the constructor reads it right after buildDialog.
		 */
		private KeyStoreEditorPanel keyStorePanel;
		
		public ImportChooseDialog(Component owner) {
			super(owner);
			buildDialog();
			// Restricts the preview table to single selection, matching the import action's use of
			// only the first selected entry.
			keyStorePanel.getKeyStoreTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}						
		
		@Override
		protected String getDialogTitle() {
			return getLangString("PropertyEditorKeyStoreSelectImportTitle");
		}
		@Override
		protected String getDialogDescription() {
			return getLangString("PropertyEditorKeyStoreSelectImportInfo");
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
		protected JComponent createInputPane() {
			// The preview uses a separate KeyStoreEditorPanel with its own table, so the staged
			// entries never reach the outer model until one is imported.
			keyStorePanel = new KeyStoreEditorPanel(new ImportKeyStoreTable());
			keyStorePanel.setBorder(INPUT_PANE_BORDER);
			return keyStorePanel;
		}
		
		public void setKeyStore(KeyStore ks) throws Exception {
			keyStorePanel.setKeyStore(ks);
		}
		
		public KeyStore getValue() {
			return keyStorePanel.getKeyStore();
		}
		
		/**
		 * Returns the entries selected in the preview table.
		 */
		public List<KeyStoreEntry> getSelectedEntries() {
			return keyStorePanel.getKeyStoreTable().getSelectedKeyStoreEntries();
		}
		
		private class ImportKeyStoreTable extends KeyStoreTable {

			public ImportKeyStoreTable() {
				super(keyStorePanel);
			}

			/**
			 * Returns null in place of KeyStoreTableMouseAdapter, so the preview does not get the
			 * import, replace and delete popup of the outer table.
			 */
			@Override
			public MouseAdapter getMouseAdapter() {
				return null;
			}
			
			/**
			 * Returns null as well, so the preview table supplies no key adapter.
			 */
			@Override
			public KeyAdapter getKeyAdapter() {
				return null;
			}

		}

		@Override
		public String getComponentName() {
			return "ImportKeystore";
		}
		
	}

	@Override
	public String getComponentName() {
		return "Keystore";
	}

}
