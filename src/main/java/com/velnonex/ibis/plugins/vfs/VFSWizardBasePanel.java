/*
 * Builds the first wizard page of a VFS connector, where the user picks a protocol, host details,
 * Samba options, authentication and a connection test. The outer panel listens to the protocol
 * combo box and switches which group panes are visible. BasicAuthPane listens to the same combo
 * box so it can offer the execution-user option only for "repository". Each group pane loads and
 * saves its own property keys through ModulePropertyHandler. The next page depends on whether the
 * model is an input or an output connector. The test case sends the model, serialized at the
 * moment the test runs, to the client's testConnection.
 */
package com.velnonex.ibis.plugins.vfs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.border.ComponentTitledBorder;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.panels.TopBarWarningPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

/**
 * this Panel allows to set the general
 * information for VFS Components like Host Adresses, Protocol Selection, UserName and Password
 *   
 */
public class VFSWizardBasePanel extends AbstractVFSWizardPanel implements ItemListener
{
	/**
	 * The group panes are created in initializePanel, not in the constructor, so they are null
	 * until the wizard initializes the panel.
	 */
	private ProtocolPane protocolPane;
	private BasicAuthPane authPane;
	private CIFSHostPane cifsHostPane;
	private FTPHostPane ftpHostPane;
	private SambaConfigPane sambaConfigPane;
	private TestConnectionPanel testPane;

	/**
	 * Only the localized title is set here; all child panes are built later in initializePanel.
	 */
	public VFSWizardBasePanel()
	{
		setTitle( getLangString( "vfs.base.title" ) );
	}

	@Override
	public String getDescription()
    {
		return getLangString( "vfs.base.description" );
    }

	@Override
	protected void initializePanel()
	{
		// The protocol pane is added first, and the outer panel subscribes to its combo box right
		// away so it can drive the visibility of the panes below.
		addGroupPane( protocolPane = new ProtocolPane() );
		protocolPane.addItemListener( this );
		addGroupPane( cifsHostPane = new CIFSHostPane() );
        sambaConfigPane = new SambaConfigPane();
		addGroupPane( sambaConfigPane );
        // The combo box starts on "cifs", which is its first item and the loadSettings default.
        // Loading "cifs" again fires no item event in Swing, so these initial visibilities must
        // already match the cifs layout.
        sambaConfigPane.setVisible( false );
		addGroupPane( authPane = new BasicAuthPane() );
		addGroupPane( ftpHostPane = new FTPHostPane() );
		ftpHostPane.setVisible( false );
		addGroupPane( testPane = new TestConnectionPanel( this ) );
		testPane.setVisible( false );


		// Aligns the label and field divider across the five settings panes; the test pane is left
		// out.
		DialogPanel.normalizeDividerPosition( protocolPane, authPane, cifsHostPane, ftpHostPane, sambaConfigPane );

		// The auth pane is registered separately so it can add or remove the execution-user auth
		// type as the protocol changes.
		protocolPane.addItemListener( authPane );
	}

	@Override
	public void itemStateChanged( ItemEvent e )
	{
		// Every pane is hidden first, and the branches below show only what the chosen protocol
		// needs. This handler runs for both the DESELECTED and the SELECTED event of one change.
		// Both read the current selection from the source, so they end in the same state.
		authPane.setVisible( false );
		cifsHostPane.setVisible( false );
		ftpHostPane.setVisible( false );
		testPane.setVisible( false );
        sambaConfigPane.setVisible( false );

        // The source is cast to JComboBox because only the protocol combo box registers this
        // listener. For example, "repository" shows authentication and the test pane but no host
        // pane.
        if ( "repository".equals( ((JComboBox<?>) e.getSource()).getSelectedItem() ) )
        {
            authPane.setVisible( true );
            testPane.setVisible( true );
        }
		else if ( "ftp".equals( ((JComboBox<?>) e.getSource()).getSelectedItem() ) )
		{
			authPane.setVisible( true );
			ftpHostPane.setVisible( true );
			testPane.setVisible( true );
		}
		else
                if ( "samba".equals( ((JComboBox<?>) e.getSource()).getSelectedItem() ))
        {
            authPane.setVisible( true );
            cifsHostPane.setVisible( true );
            sambaConfigPane.setVisible( true );
        }
        else
        {
            // This branch covers "cifs" and any other value: authentication plus the CIFS host
            // pane.
            authPane.setVisible( true );
            cifsHostPane.setVisible( true );
            sambaConfigPane.setVisible( false );
        }
	}

	@Override
	protected void setNextPanel()
	{
		// If the model is neither an input nor an output connector, no next panel is registered.
		if ( getModel().isInputConnector() )
		{
			getSequenceManager().setNext( getClass().getName(), VFSWizardInputPanel.class.getName() );
		}
		else if ( getModel().isOutputConnector() )
			getSequenceManager().setNext( getClass().getName(), VFSWizardOutputPanel.class.getName() );
	}

	@Override
	public TestCase getTestCase()
	{
		return new TestCase( this )
		{
			@Override
			public void runTest() throws Exception
			{
				// Connection errors are ignored when getting the client instance. The test gets
				// the current user name, the plugin name and the whole model saved as a string.
				I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
				client.testConnection( CurrentUser.getName(), VFSWizardBasePanel.this.getPluginName(),
						VFSWizardBasePanel.this.getModel().saveToString() );
			}
		};
	}


	/**
	 * Holds the protocol combo box, the DFS checkbox and a hint button. Its own listener adjusts
	 * these controls, while the outer panel's listener adjusts the sibling panes.
	 */
	private static class ProtocolPane extends AbstractVFSDialogGroupPanel
	{

		private IBISJComboBox protocol;
		private IBISJCheckBox isDFS;
		private IBISJLabel isDFSLabel;
		/**
		 * A single hint button serves both cifs and samba; its balloon text is swapped when the
		 * protocol changes.
		 */
		private InfoButtonWithBalloonTip cifstip = new InfoButtonWithBalloonTip( getLangString( "vfs.cifs.hint" ) );
		private TopBarWarningPanel deprecatedFtpPanel;

		ProtocolPane()
		{
			super( "vfs.base.protocol.title" );

			// The items are the protocol names as stored in the model. The one exception is
			// "samba", which is stored as "samba2" (see loadSettings and saveSettings).
			protocol = (IBISJComboBox) IBISComponentFactory.createComboBox( new String[] { "cifs", "repository", "ftp", "samba" } ).withName("Protocol");
			isDFSLabel = IBISComponentFactory.createLabel( getLangString( "vfs.base.dfs" ) ).withName("isDFSLabel");
			isDFS = IBISComponentFactory.createCheckBox().withName("isDFS");

			addAsRow( "vfs.base.protocol", new DlgCellFixed( createKeepPreferredSizePane( protocol ) ), new DlgCellFixed( createKeepPreferredSizePane( cifstip ) ) );

			// The warning panel is created here but only added to the layout when "ftp" is
			// selected.
			deprecatedFtpPanel = createWarningPanel();

			// The DFS label and checkbox are added directly rather than as a labelled row, so
			// showDFSCheckbox can hide both together.
			add( createKeepPreferredSizePane( isDFSLabel ) );
			add( createKeepPreferredSizePane( isDFS ) );

			protocol.addItemListener( new ItemListener()
			{

				@Override
                public void itemStateChanged( ItemEvent e )
				{
					// Compared case-insensitively against the selected item's string. cifs shows
					// the DFS controls and the cifs hint and hides the FTP warning.
					if ( protocol.getSelectedItemString().equalsIgnoreCase( "cifs" ) )
					{
						showDFSCheckbox( true );

						cifstip.setBalloonTipText( getLangString( "vfs.cifs.hint" ) );
						cifstip.setVisible( true );
						deprecatedFtpPanel.setVisible( false );

					}
					else if (protocol.getSelectedItemString().equalsIgnoreCase( "ftp" ))
					{
						// For ftp, the warning panel is added as a row at this point and then made
						// visible.
						showDFSCheckbox( false );
						cifstip.setVisible( false );

                        addAsRow( deprecatedFtpPanel );
                        deprecatedFtpPanel.setVisible( true );
					}
                    else
					{
                        // This branch covers "repository" and "samba", which both hide DFS, the
                        // hint and the warning. For samba, the hint is shown again with the samba
                        // text.
                        showDFSCheckbox( false );
                        cifstip.setVisible( false );
                        deprecatedFtpPanel.setVisible( false );

                        if (protocol.getSelectedItemString().equalsIgnoreCase( "samba" ))
                        {
                            cifstip.setBalloonTipText( getLangString("vfs.samba.hint") );
                            cifstip.setVisible( true );
                        }
					}
				}
			} );
		}

        /**
         * Assigns the field and also returns it, so the constructor's assignment stores the same
         * object. The fixed preferred size of 400 by 60 keeps the warning text area stable.
         */
        private TopBarWarningPanel createWarningPanel()
        {
			deprecatedFtpPanel  = new TopBarWarningPanel();
			deprecatedFtpPanel.setText( BasePanel.getLangString("vfs.base.protocol.ftpwarn" ) );
			deprecatedFtpPanel.setPreferredSize(new Dimension(400, 60));
			deprecatedFtpPanel.setVisible(true);


	        return deprecatedFtpPanel;
        }

        private void showDFSCheckbox( boolean showFlag ){
			isDFSLabel.setVisible( showFlag );
			isDFS.setVisible( showFlag );
		}

		/**
		 * Lets the outer panel and the auth pane subscribe to protocol changes without reaching
		 * the combo box itself.
		 */
		void addItemListener( ItemListener listener )
		{
			protocol.addItemListener( listener );
		}


		@Override
		public void loadSettings( ModulePropertyHandler ph )
		{
			// A missing protocol defaults to "cifs". A stored "samba2" is mapped to the combo item
			// "samba", and any other value is selected as stored.
			String protocolStr = ph.getProperty( "vfs.protocol", "cifs" );

    		if ("samba2".equals( protocolStr ))
    		{
    			protocol.setSelectedItem( "samba" );
    		}
    		else
    		{
    			protocol.setSelectedItem( protocolStr );
    		}

			// The stored "vfs.dfs" flag is read only for cifs. For other protocols the checkbox is
			// hidden and keeps its current state.
			if (protocolStr.equalsIgnoreCase( "cifs" ))
			{
				showDFSCheckbox( true );
				isDFS.setSelected( ph.getBoolProperty( "vfs.dfs" ) );
			}
			else
			{
				showDFSCheckbox( false );
			}
		}

		@Override
		public void saveSettings( ModulePropertyHandler ph )
		{
			// Maps the combo item "samba" back to "samba2" so it matches loadSettings. "vfs.dfs"
			// is written for every protocol, even when the checkbox is hidden.
			ph.setProperty( "vfs.protocol",
    				   "samba".equalsIgnoreCase( (String) protocol.getSelectedItem() ) ? "samba2" : (String) protocol.getSelectedItem() );
			ph.setProperty( "vfs.dfs", isDFS.isSelected() );

		}

		@Override
		public void clearSettings( ModulePropertyHandler ph )
		{
		}

		@Override
		public void validateSettings(WizardErrors errors)
		{
		}

		@Override
		public String getComponentName()
		{
			return "VFSProtocolSettings";
		}
	}

	/**
	 * Holds Samba-only options. The empty title and the border without a line let it read as an
	 * extension of the CIFS host pane.
	 */
	private class SambaConfigPane extends AbstractVFSDialogGroupPanel
	{
		private IBISJComboBox<String> accessMask;
		private InfoButtonWithBalloonTip accessMaskTip;

        private IBISJCheckBox isEncryptionEnabled;

		SambaConfigPane()
		{
			super ("");

			accessMaskTip = new InfoButtonWithBalloonTip( getLangString("vfs.samba.accessmask.hint") );
			// The two access mask choices are stored by name; the first one, "MAXIMUM_ALLOWED", is
			// also the load default.
			accessMask = IBISComponentFactory.createComboBox( new String[] {"MAXIMUM_ALLOWED", "GENERIC_WRITE"} ).withName("AccessMask");

			addAsRow( "vfs.base.accessMask", new DlgCellFixed( createKeepPreferredSizePane( accessMask ) ),
		                             new DlgCellFixed( createKeepPreferredSizePane( accessMaskTip ) ) );

            isEncryptionEnabled  =  IBISComponentFactory.createCheckBox().withName("enableEncryption");
            addAsRow( "vfs.base.encryption", new DlgCellFixed( isEncryptionEnabled ) );
		}

		/**
		 * The borderLineVisible argument is ignored, and the line is always hidden.
		 */
		@Override
        public void setBorderWithComponent( Component component, boolean borderLineVisible )
		{
			ComponentTitledBorder border = new ComponentTitledBorder( component, this );
			border.setBorderLineVisible( false );
			setBorder( new CompoundBorder( border, CONTENT_BORDER ) );
		}

		@Override
		public void loadSettings( ModulePropertyHandler ph )
		{

    		// The stored values are read only when the protocol is "samba2". Otherwise the
    		// controls keep their defaults: the first access mask item and an unchecked encryption
    		// box.
    		String protocolStr = ph.getProperty( "vfs.protocol", "cifs" );
    		if ("samba2".equals( protocolStr ))
    		{
            	String samba_AccMask = ph.getProperty( "AccessMask", "MAXIMUM_ALLOWED" );
        		accessMask.setSelectedItem( samba_AccMask );

                boolean isEncryptionEnabledFlag = ph.getBoolProperty( "vfs.encryption", false );
                isEncryptionEnabled.setSelected( isEncryptionEnabledFlag );
    		}
		}

		@Override
		public void saveSettings( ModulePropertyHandler ph )
		{
			// Both keys are written whatever the protocol is, so non-Samba connectors also store
			// "AccessMask" and "vfs.encryption".
			ph.setProperty( "AccessMask", accessMask.getSelectedItemString() );
            ph.setProperty( "vfs.encryption", isEncryptionEnabled.isSelected() );
		}

        @Override
		public void clearSettings( ModulePropertyHandler ph )
		{
		}

		@Override
		public void validateSettings(WizardErrors errors)
		{
		}

	}


	/**
	 * The auth type chooses between standard, anonymous and execution user. Only standard enables
	 * the choice between a static login and password or an alias.
	 */
	private class BasicAuthPane extends AbstractVFSDialogGroupPanel implements ItemListener
	{

		private DefaultComboBoxModel<String> authTypeModel;
		private IBISJComboBox authType;
		/**
		 * These are localized labels indexed 0 standard, 1 anonymous, 2 execution user. All
		 * comparisons and selections use these strings, so the indexes must stay in this order.
		 */
		private final String[] AUTH_TYPES = {getLangString( "vfs.base.auth.standard" ),
				                             getLangString( "vfs.base.auth.anonymous" ),
				                             getLangString( "vfs.base.auth.executionUser" ) };
		private IBISJTextField login;
		private IBISJPasswordField password;
		private IBISJRadioButton requireStaticLoginDataRB;
		private IBISJRadioButton requireAliasAuthenticationRB;
		private IBISJTextField aliasTextbox;
		private BrowsableTextComponent aliasBrowsableTextComponent;
		private IBISJTextField domain;



		BasicAuthPane()
		{
			super( "vfs.base.auth.title" );

			// The model starts with only standard and anonymous; execution user is added by
			// itemStateChanged when the protocol is "repository".
			authTypeModel = new DefaultComboBoxModel<String>( new String[] { AUTH_TYPES[0], AUTH_TYPES[1] } );
			authType = (IBISJComboBox) IBISComponentFactory.createComboBox( authTypeModel ).withName("AuthenticationType");
			// The listener uses fields that are assigned later in this constructor, so it must not
			// fire before construction finishes.
			this.authType.addItemListener( new ItemListener()
			{
				@Override
                public void itemStateChanged(ItemEvent e) {
					// Standard enables the radio buttons, the login, password and alias fields and
					// the browse button. Any other type disables all of them.
					if(AUTH_TYPES[0].equals(BasicAuthPane.this.authType.getSelectedItem())){
						requireStaticLoginDataRB.setEnabled(true);
						requireAliasAuthenticationRB.setEnabled(true);
						login.setEnabled(true);
						login.setEditable(true);
						password.setEnabled(true);
						password.setEditable(true);
						aliasTextbox.setEnabled(true);
						aliasBrowsableTextComponent.getBrowseButton().setEnabled(true);
					}else{
						requireStaticLoginDataRB.setEnabled(false);
						requireAliasAuthenticationRB.setEnabled(false);
						login.setEnabled(false);
						login.setEditable(false);
						password.setEnabled(false);
						password.setEditable(false);
						aliasTextbox.setEnabled(false);
						aliasBrowsableTextComponent.getBrowseButton().setEnabled(false);
					}

				}
			} );

			ButtonGroup radioButtonGroup = new ButtonGroup();
			requireStaticLoginDataRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseStaticLogin")).withName("RequireStaticLoginData");
			requireAliasAuthenticationRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias")).withName("requireAliasAuthentication");

			radioButtonGroup.add(requireStaticLoginDataRB);
			radioButtonGroup.add(requireAliasAuthenticationRB);

			// Static login is selected before the radio listener is attached, so the listener does
			// not run here. The matching mandatory flag is set in buildStaticLoginDataPanel.
			requireStaticLoginDataRB.setSelected(true);

			// Selecting alias disables the login and password fields and makes them optional, and
			// enables the alias field and makes it mandatory; static login does the reverse. Each
			// toggle fires for both buttons, but the current state is read each time, so the
			// result is the same.
			ItemListener radioButtonListener = new ItemListener() {
				@Override
				public void itemStateChanged( ItemEvent e ) {
					login.setEnabled( !requireAliasAuthenticationRB.isSelected() );
					password.setEnabled( !requireAliasAuthenticationRB.isSelected() );

					login.setMandatory( !requireAliasAuthenticationRB.isSelected() );
					password.setMandatory( !requireAliasAuthenticationRB.isSelected() );

					aliasTextbox.setEnabled( requireAliasAuthenticationRB.isSelected() );
					aliasBrowsableTextComponent.getBrowseButton().setEnabled( requireAliasAuthenticationRB.isSelected() );

					aliasTextbox.setMandatory( requireAliasAuthenticationRB.isSelected() );
				}
			};

			requireStaticLoginDataRB.addItemListener( radioButtonListener);
			requireAliasAuthenticationRB.addItemListener( radioButtonListener);


			JPanel staticLoginDataContainerPanel = new JPanel( new BorderLayout() );
			staticLoginDataContainerPanel.setBorder( null );
			staticLoginDataContainerPanel.add( buildStaticLoginDataPanel(), BorderLayout.CENTER );

			JPanel aliasAuthenticationContainerPanel = new JPanel( new BorderLayout() );
			aliasAuthenticationContainerPanel.setBorder( null );
			aliasAuthenticationContainerPanel.add( buildAliasAuthenticationPanel(), BorderLayout.CENTER );

			domain = IBISComponentFactory.createTextField().withName("Domain");
			domain.setHint(BasePanel.getLangString("HintDomainNameNotset"));


			// Row order: domain, auth type, static-login radio with its fields, alias radio with
			// its chooser.
			addAsRow("vfs.base.domain", domain);

			addAsRow( "vfs.base.auth.type", new DlgCellFixed( authType ) );
			addAsRow(requireStaticLoginDataRB);
			addAsRow(staticLoginDataContainerPanel);
			addAsRow(requireAliasAuthenticationRB);
			addAsRow(aliasAuthenticationContainerPanel);
		}

		/**
		 * Also assigns aliasTextbox and aliasBrowsableTextComponent, which both listeners and the
		 * load and save methods use.
		 */
		private JPanel buildAliasAuthenticationPanel() {
			ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
			aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
			aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
			return aliasAuthenticationPanel;
		}

		private JPanel buildStaticLoginDataPanel() {
			DialogPanel staticLoginDataPanel = new DialogPanel();
			login = IBISComponentFactory.createTextField().withName("UserName");
			login.setHint(BasePanel.getLangString("HintUserNameNotSet"));
			// Login starts as mandatory, which matches the static-login radio selected by default.
			login.setMandatory(true);
			password = IBISComponentFactory.createPasswordField().withName("Password");
			password.setDefaultHint();

			staticLoginDataPanel.addAsRow( new JLabel(getLangString( "vfs.base.auth.login" )), login );
			staticLoginDataPanel.addAsRow( new JLabel(getLangString( "vfs.base.auth.password" )), password );
			return staticLoginDataPanel;
		}

		@Override
		public void itemStateChanged( ItemEvent e )
		{
			// Execution user is added once for "repository", and getIndexOf prevents duplicates.
			// For any other protocol it is removed, which does nothing if it is absent. If it was
			// selected when removed, DefaultComboBoxModel selects the element before it, index 1,
			// which is anonymous.
			if ( "repository".equals( ((JComboBox<?>) e.getSource()).getSelectedItem() ) )
			{
				if (authTypeModel.getIndexOf( AUTH_TYPES[2] ) < 0)
				{
					authTypeModel.addElement( AUTH_TYPES[2] );
				}
			}
			else
			{
				authTypeModel.removeElement( AUTH_TYPES[2] );
			}
		}

		@Override
		public void loadSettings( ModulePropertyHandler ph )
		{
			domain.setText( ph.getProperty( "vfs.domain", "" ) );

			// Anonymous takes priority over execution user. If neither flag is set, the auth type
			// is left unchanged, which is standard on a fresh pane.
			if (ph.getBoolProperty( "vfs.anonymous" ))
			{
				authType.setSelectedItem( AUTH_TYPES[1] );
			}
			else if (ph.getBoolProperty( "vfs.executionUser" ))
			{
				authType.setSelectedItem( AUTH_TYPES[2] );
			}

			// Selecting a radio button here triggers the radio listener, which sets the enabled
			// and mandatory states. With an alias, the stored alias is shown as read-only and the
			// login and password are not loaded.
			if(ph.getBoolProperty( "IsAliasSelected" )){
				login.setEnabled(false);
				password.setEnabled(false);
				requireAliasAuthenticationRB.setSelected( true );
				requireStaticLoginDataRB.setSelected( false );

				aliasTextbox.setText( ph.getProperty( "Alias", "" ) );
				aliasTextbox.setEditable( false );
			}else{
				requireAliasAuthenticationRB.setSelected( false );
				requireStaticLoginDataRB.setSelected( true );

				login.setText( ph.getProperty( "vfs.login", "" ) );
				password.setText( ph.getProperty( "vfs.password", "" ) );
			}

		}

		@Override
		public void saveSettings( ModulePropertyHandler ph ){
			ph.setProperty( "vfs.domain", domain.getText() );

			// Each of the two flags is true only for its own label. For example, standard saves
			// both flags as false.
			ph.setProperty( "vfs.anonymous", AUTH_TYPES[1].equals( authType.getSelectedItem() ) );
			ph.setProperty( "vfs.executionUser", AUTH_TYPES[2].equals( authType.getSelectedItem() ) );
			// Non-standard types save an empty login and password, and the alias keys are left as
			// they were.
			if ( !AUTH_TYPES[0].equals( authType.getSelectedItem() ) )
			{
				ph.setProperty( "vfs.login", "" );
				ph.setProperty( "vfs.password", "" );
			}
			else
			{
				// The login is trimmed before it is saved. The login and password are written even
				// when the alias radio is selected, together with the alias flag and text.
				ph.setProperty( "vfs.login", login.getText().trim() );
				ph.setProperty( new PasswordProperty( "vfs.password", password.getPassword() ) );
				
				ph.setProperty( "IsAliasSelected", requireAliasAuthenticationRB.isSelected());
				ph.setProperty( new TextProperty( "Alias", aliasTextbox.getText() ) );
				
			}
		}

		@Override
		public void clearSettings( ModulePropertyHandler ph )
		{
			// Only the domain key is removed; the auth keys stay.
			ph.removeProperty( "vfs.domain" );
		}

		@Override
		public void validateSettings(WizardErrors errors)
		{
			// Only standard authentication is validated, because anonymous and execution user need
			// no credentials.
			if (!AUTH_TYPES[0].equals( authType.getSelectedItem() ))
			{
				return;
			}

			// StringUtil.isSet decides whether the login counts as entered when static login is
			// selected.
			if (requireStaticLoginDataRB.isSelected() && !StringUtil.isSet( login.getText() )) {
				errors.addError( getLangString( "vfs.base.auth.missingLogin" ), login );	
			}

			if (requireAliasAuthenticationRB.isSelected() && !StringUtil.isSet( String.valueOf( aliasTextbox.getText() ) )) {
				errors.addError( getLangString( "vfs.base.auth.missingLogin" ), login );	
			}

			
		}
		@Override
		public String getComponentName()
		{
			return "VFSAuthenticationSettings";
		}
	}

	/**
	 * The outer panel, the protocol pane and the auth pane each return their own name.
	 * SambaConfigPane does not override this method.
	 */
	@Override
	public String getComponentName()
	{
		return "VFSConnectorSettings";
	}

}
