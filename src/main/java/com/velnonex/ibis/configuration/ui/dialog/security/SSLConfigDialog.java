/*
 * Shows the SSL settings dialog in several layouts, each chosen by a factory method through a set
 * of show flags. The private constructor stores the flags, builds the dialog, prefills it from the
 * connection data and sets a fixed size. That size comes from the HSM flag or, failing that, from
 * getDialogSize. The inner panel does the real work: this class routes its focus, validation,
 * read-only mode and result retrieval to the panel. Its trust store loading can be overridden with
 * a strategy set after construction.
 */
package com.velnonex.ibis.configuration.ui.dialog.security;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.panels.security.ChooseSSLAuthenticationByServerOrClientPanel;
import com.velnonex.ibis.configuration.ui.panels.security.TrustStoreFileLoaderStrategy;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;
import com.velnonex.ibis.utils.ssl.readers.jks.JKSKeyStoreReader;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.security.KeyStore;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class SSLConfigDialog extends AbstractDialog {

	// ===========================================
	//
	// Factory methods, i.e. ways to create a usable instance of this class
	//
	// ===========================================

	public static SSLConfigDialog buildDialog(Component parent) {
		// Server and client panels with alias and no connection data to prefill, so the dialog
		// opens empty at 480x300.
		return buildDialog(parent, null, true);
	}

	public static SSLConfigDialog buildDialog(Component parent, ConnectionData connectionData, boolean showAlias) {
		SSLConfigDialog dialog = new SSLConfigDialog(parent, connectionData, showAlias);
		// the dialog is packed twice to get the correct size
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		return dialog;
	}
	
	public static SSLConfigDialog buildSSLDialogForLogin(Component parent, ConnectionData connectionData) {
		// Server, client and weaken-security panels, with no HSM and no alias; because the first
		// three flags are all true, the size is 640x420. The JKS-only strategy is installed after
		// construction, which still takes effect because the panel reads the field each time it
		// asks for a strategy.
		SSLConfigDialog dialog = new SSLConfigDialog(parent, connectionData, true, true, false, true, false);
		dialog.setTrustStoreLoaderStrategy(new OnlyLoadJKSTrustStoreStrategy());
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		return dialog;
	}

	public static SSLConfigDialog buildOnlyTrustStoreDialog(Component parent, ConnectionData connectionData) {
		// Only the server panel and alias are shown, so getDialogSize falls through to 480x300.
		SSLConfigDialog dialog = new SSLConfigDialog(parent, connectionData, true, false, false, false, true);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		return dialog;
	}

	public static SSLConfigDialog buildSSLDialogForHSM(Component parent, ConnectionData connectionData, boolean showAlias) {
		// The HSM flag is on, so the constructor fixes the size at 600x500 whatever the other
		// flags are.
		SSLConfigDialog dialog = new SSLConfigDialog(parent, connectionData, true, true, true, false, showAlias);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		return dialog;
	}
	
	/**
	 * Trust store loader that reads the chosen file only as a JKS store; an EmptyKeyStoreException
	 * from the reader passes straight to the caller.
	 */
	private static class OnlyLoadJKSTrustStoreStrategy extends TrustStoreFileLoaderStrategy {
		@SuppressWarnings("boxing")
		@Override
		public KeyStore loadKeyStoreFromFile(File keyStoreFile) throws EmptyKeyStoreException {
			JKSKeyStoreReader reader = new JKSKeyStoreReader();
			return reader.buildTrustStore(keyStoreFile);
		}
	}

	// ===========================================
	//
	// Construction stuff
	//
	// ===========================================
	
	// dialog size used when the HSM panel is shown
	private static final int DIALOG_WIDTH = 600;
	private static final int DIALOG_HEIGHT = 500;
	
	/**
	 * Assigned only in createInputPane; every method below that delegates to the panel
	 * dereferences it.
	 */
	private ChooseSSLAuthenticationByServerOrClientPanel panel;
	/**
	 * Optional override for the panel's trust store loading; while it is null, the panel's own
	 * default strategy is used.
	 */
	private transient TrustStoreFileLoaderStrategy trustStoreLoaderStrategy;

	private final boolean showServerAuthenticationPanel;
	private final boolean showClientAuthenticationPanel;
	private final boolean showClientHSMAuthenticationPanel;
	private final boolean showWeakenSecurity;
	private final boolean showAlias;
	
	private final transient ResourceManager resourceManager;

	/**
	 * Creates a dialog showing the server and client authentication panels.
	 * @param parent
	 * @param connectionData
	 * @param showAlias
	 */
	private SSLConfigDialog(Component parent, ConnectionData connectionData, boolean showAlias) {
		this(parent, connectionData, true, true, false, false, showAlias);
	}
	
	
	private SSLConfigDialog(Component parent, ConnectionData connectionData, boolean showServerAuthenticationPanel, boolean showClientAuthenticationPanel, boolean showClientHSMAuthenticationPanel, boolean showWeakenSecurity, boolean showAlias) {
		super(parent);
		// These flags are read by createSSLAuthenticationByServerOrClientPanel, so they are stored
		// before buildDialog() runs.
		this.showServerAuthenticationPanel = showServerAuthenticationPanel;
		this.showClientAuthenticationPanel = showClientAuthenticationPanel;
		this.showClientHSMAuthenticationPanel = showClientHSMAuthenticationPanel;
		this.showWeakenSecurity = showWeakenSecurity;
		this.showAlias = showAlias;
		//
		resourceManager = ResourceManager.getInstance(SSLConfigDialog.class, "ssldialog"); //$NON-NLS-1$
		//
		buildDialog();
		// Prefilling needs the panel to exist, so it comes after buildDialog().
		prepareComponents(connectionData);
		//
		// determine dialog size
		Dimension dialogSize = getDialogSize(showServerAuthenticationPanel, showClientAuthenticationPanel, showWeakenSecurity);
		// The HSM flag wins over getDialogSize: buildSSLDialogForHSM gets 600x500 even though its
		// server and client flags alone would give 480x300. Preferred size is set too because
		// pack() sizes the window from it.
		if (showClientHSMAuthenticationPanel) {
			setSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
			setPreferredSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
		} else {
			setSize(dialogSize);
			setPreferredSize(dialogSize);
		}
	}

	private Dimension getDialogSize(boolean showServerAuthenticationPanel, boolean showClientAuthenticationPanel, boolean showWeakenSecurity) {
		// The large 640x420 size is used only when server, client and weaken-security are all
		// shown; any other mix, such as server only, gives 480x300.
		if (showServerAuthenticationPanel && showClientAuthenticationPanel && showWeakenSecurity)
			return new Dimension(640, 420);
		else
			return new Dimension(480, 300);
	}
	
	// ===========================================
	//
	// Layout stuff, i.e. dialog title, flags and such
	//
	// ===========================================

	@Override protected String getDialogTitle() {
		return getLangString("login.dialog.ssl.title"); 
	}

	@Override protected String getDialogDescription() {
		return ""; //$NON-NLS-1$
	}

	@Override protected JComponent getFirstFocusComponent() {
		return panel.getFirstFocusComponent();
	}
	
	@Override protected JComponent createInputPane() {
		panel = createSSLAuthenticationByServerOrClientPanel();
		panel.setBorder(INPUT_PANE_BORDER);
		// A panel taller than the fixed dialog size scrolls vertically; a horizontal scrollbar is
		// never shown.
		return new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}
	
	private ChooseSSLAuthenticationByServerOrClientPanel createSSLAuthenticationByServerOrClientPanel() {
		return new ChooseSSLAuthenticationByServerOrClientPanel(showServerAuthenticationPanel, showClientAuthenticationPanel, showClientHSMAuthenticationPanel, showWeakenSecurity, showAlias) {
			@Override
			public TrustStoreFileLoaderStrategy getTrustStoreLoaderStrategy() {
				// The outer field is read at call time rather than copied at construction, so a
				// strategy set later is still used; null falls back to the panel's default.
				if (SSLConfigDialog.this.trustStoreLoaderStrategy != null)
					return SSLConfigDialog.this.trustStoreLoaderStrategy;
				return super.getTrustStoreLoaderStrategy();
			}
		};
	}
	
	protected void setTrustStoreLoaderStrategy(TrustStoreFileLoaderStrategy loaderStrategy) {
		this.trustStoreLoaderStrategy = loaderStrategy;
	}
	
	
	// ===========================================
	//
	// Handling and validation stuff, i.e. event handlers, result retriever
	//
	// ===========================================

	private void prepareComponents(ConnectionData connectionData) {
		// With null connection data the panel keeps its defaults, as in the one-argument
		// buildDialog.
		if (connectionData != null)
			panel.prepareComponents(connectionData);
	}

	/**
	 * Checks the entered data for consistency and correctness.
	 * @return true when the panel is valid
	 */
	@Override
	protected boolean validateDialog() {
		// Validity is decided wholly by the panel's own checks.
		return panel.validatePanel();
	}
	
	/**
	 * This returns the Connection Data
	 * @return the ConnectionData
	 */
	public ConnectionData getConnectionData() {
		// Reads the values currently in the panel.
		return panel.getConnectionData();
	}

	// ===========================================
	//
	// Help stuff, i.e. translation and component naming
	//
	// ===========================================

	@Override
	public String getComponentName() {
		return "SSLConfig"; //$NON-NLS-1$
	}
	
	/**
	 * This makes the dialog read only
	 */
	public void setReadOnly() {
		panel.setReadOnly();
	}

	@Override
	protected String getLangString(final String key) {
		// Every text lookup in this dialog, including the title key, goes through the resource
		// manager bound to the "ssldialog" resources, not the base class lookup.
		return resourceManager.getString(key);
	}
	
	@Override
	protected String getLangString(final String key, final Object[] params) {
		return resourceManager.getMessage(key, params);
	}
}
