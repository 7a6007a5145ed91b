/*
 * A Swing dialog that either registers a new user on the server or edits an existing one. The
 * constructor chooses the mode: update when the given entity has a user name, otherwise new. It
 * then loads the configured user and LDAP attribute maps and calls buildDialog. createInputPane
 * builds the inputs from those defaults and attribute maps, and the getters read the inputs back.
 * validateDialog checks the inputs in a fixed order and, as its last step, sends the user to the
 * server through isValidUser (create) or isEditUser (modify), so a true result means the server
 * call succeeded.
 */
package com.velnonex.ibis.configuration.user.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.user.UsersPanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Component;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Dialog in which the user can register a new user at the server or modify an existing one.
 */
public class UserDialog extends AbstractDialog {



  /** Dialog is used to create a new user */
  private static final int MODE_NEW = 1;

  /** Dialog is used to modify an existing user */
  private static final int MODE_UPDATE = 2;

  /** Number of columns for text fields in dialog */
  private static final int TEXTFIELD_COLUMNS = 30;

  /** Mode of this dialog instance */
  private int mode;

  /** All available user groups */
  private final List<String> availableUserGroups;

  /** All available user roles */
  private final List<String> availableUserRoles;

  /** All available process roles */
  private final List<String> availableProcessRoles;

  /** Name of the role of the user that shall be changed. */
  private String defaultUserRole;

  /** Name of the group of the user that shall be changed. */
  private String defaultUserGroup;

  /** Name of the user that shall be changed. */
  private String defaultUserName = "";

  /** Address of the user that shall be changed. */
  private String defaultEmailAddress = "";

  /** Defines whether LDAP synchronization is used */
  private final boolean ldapSync;

  /** Configured user dependent attributes */
  private final MapProperty userAttributes;

  /** Configured user dependent ldap attributes */
  private final MapProperty ldapAttributes;

  /** Combo box with available user groups */
  private IBISJComboBox<String> cbUserGroup;

  /** Combo box with user roles */
  private IBISJComboBox<String> cbRole;

  /** Combo box with a process roles */
  private IBISJComboBox<String> cbProcessRole;

  /** Text field with the username */
  private IBISJTextField textUserName;

  /** Password field with new password */
  private IBISJPasswordField txtPassword1;

  /** Password field with repeated new password */
  private IBISJPasswordField txtPassword2;

  /** EMail address of the user */
  private IBISJTextField textEMail;

  /**
   * Maps each non-default attribute name to its text field. It is null until createInputPane runs,
   * so getAdditionalFields must not be called before then.
   */
  private Map<String, JTextField> additionalInputFields = null;

  /**
   * In update mode, isEditUser changes this same object in place and sends it to the server. It
   * can be null for a new user.
   */
  private IBISUserEntity userEntity = null;

  /**
   * Constructor for creating a new user.
   *
   * @param parent
   * @param availableUserGroups
   * @param availableUserRoles
   * @param availableProcessRoles
   * @param ldapSync <code>true</code> if LDAP synchronization shall be used
   * @param defaultUserGroup The user group preselected for the new user
   */
  public UserDialog( final Component parent, final List<String> availableUserGroups, final List<String> availableUserRoles,
                     final List<String> availableProcessRoles, final boolean ldapSync, String defaultUserGroup ) {
    // Passes an entity that has an empty user name and only the preselected group. The other
    // constructor switches to update mode only when the name is set, so this stays in new mode
    // with the group preselected.
    this( parent, availableUserGroups, availableUserRoles, availableProcessRoles, ldapSync,
          new IBISUserEntity("", "", "",
                             "", "", defaultUserGroup, ""));

  }

  /**
   * This constructor allows to show the UserDetails of an existing or a new User.
   * If used to show details of an existing User, please pass the User's userdata in userEntity. Otherwise ist is assumed, that a new user will be created
   * @param parent
   * @param availableUserGroups
   * @param availableUserRoles
   * @param availableProcessRoles
   * @param ldapSync
   * @param userEntity the selected UserEntity in UserManagement or null if there isn't any
   */
  public UserDialog( final Component parent, final List<String> availableUserGroups, final List<String> availableUserRoles,
                     final List<String> availableProcessRoles, final boolean ldapSync, IBISUserEntity userEntity ) {
    super( parent );
    this.availableUserGroups = availableUserGroups;
    this.availableUserRoles = availableUserRoles;
    this.availableProcessRoles = availableProcessRoles;
    this.ldapSync = ldapSync;
    // Resets the defaults for new mode. The block below overwrites them only when an entity with a
    // user name is given.
    this.userEntity = null;
    defaultUserName = "";
    defaultEmailAddress = "";
    defaultUserRole = null;
    mode = MODE_NEW;

    this.userEntity = userEntity;
    if (userEntity != null){
      // This assigns the field, since this constructor has no group parameter. A group is
      // therefore preselected even for a new user whose entity carries only a group, and a null
      // entity leaves no group preselected.
      defaultUserGroup = userEntity.getUserGroup();
      if (StringUtil.isSet(userEntity.getUserName())) {

        mode = MODE_UPDATE;
        defaultUserName = userEntity.getUserName();
        defaultEmailAddress = userEntity.getEmail();
        defaultUserRole = userEntity.getRole();
      }
    }

    // Read through protected methods so that a subclass can supply other maps. Both maps are
    // assigned before buildDialog is called.
    this.userAttributes = getUserAttributes();
    this.ldapAttributes = getLdapAttributes();

    buildDialog();
  }




  protected MapProperty getLdapAttributes() {
    return ServerConfiguration.getLDAPAttributes();
  }




  protected MapProperty getUserAttributes() {
    return ServerConfiguration.getUserAttributes();
  }




  /**
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
   */
  @Override
  protected String getDialogTitle() {
    return mode == MODE_NEW ? getLangString( "UserRegistrationTitle" ) : getLangString( "UserModificationTitle" );
  }




  /**
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
   */
  @Override
  protected String getDialogDescription() {
    return "";
  }




  public String getUserGroup() {
    // Like the other getters, this reads a component that createInputPane creates, so it is valid
    // only after the dialog is built.
    return cbUserGroup.getSelectedItem();
  }

  public String getUserRole() {
    return cbRole.getSelectedItem();
  }




  public String getProcessRole() {
    // cbProcessRole is created only in new mode and stays null in update mode. That is why only
    // isValidUser (new mode) calls this.
    return cbProcessRole.getSelectedItem();
  }




  public String getUserName() {
    // Trimmed, so " bob " becomes "bob". The same value is checked in validateDialog and sent to
    // the server.
    return textUserName.getText().trim();
  }




  public String getPassword1() {
    // The password fields exist only in new mode. Every call to these two getters in this class
    // sits behind a MODE_NEW check.
    return new String( txtPassword1.getPassword() );
  }




  public String getPassword2() {
    return new String( txtPassword2.getPassword() );
  }




  public String getEmail() {
    return textEMail.getText().trim();
  }




  public Map<String, String> getAdditionalFields() {
    final HashMap<String, String> result = new HashMap<>();
    for ( Map.Entry<String, JTextField> entry : additionalInputFields.entrySet() ) {
      // Keys are attribute names and values are trimmed text. UsersPanel.setDynamicUserAttributes
      // applies them to the entity.
      final String value = entry.getValue().getText().trim();
      result.put( entry.getKey(), value );
    }

    return result;
  }




  /**
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
   */
  @Override
  protected JComponent getFirstFocusComponent() {
    return textUserName;
  }




  /**
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
   */
  @Override
  protected boolean validateDialog() {
    // The title of any warning shown below depends on the mode.
    String errorWindowTitle = getLangString( "UserModifyFailed" );
    if ( mode == MODE_NEW ) {
      errorWindowTitle = getLangString( "UserCreationFailed" );
    }

    // The password rule runs first and only for new users when the limit is enabled. With the
    // negative flag set, a match rejects the password: if the pattern matches and the flag is
    // true, match becomes false and the error is shown.
    if ( mode == MODE_NEW && ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimit).booleanValue()) {
      String regExp = ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimitPattern).getStringValue();
      try {
        boolean match = IBISRegExp.match(regExp, getPassword1());
        if (ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimitNegative).booleanValue()) {
          match = !match;
        }
        if (!match) {
          IBISMessage.getInstance().showErrorByKey("UserPasswordPatternInvalid");
          requestFocus(txtPassword1);
          return false;
        }
      } catch (Exception ex) {
        IBISMessage.getInstance().showErrorByKey("UserPasswordPatternConfigInvalid", ex);
        return false;
      }
    }

    // The checks run in this order: name, both passwords present, passwords equal, email present,
    // email format, then the server call. The first failure shows a warning, focuses the field and
    // returns false.
    if ( StringUtil.isNotSet( getUserName() ) ) {
      IBISMessage.getInstance().showWarning( this, getLangString( "MissingUserName" ), errorWindowTitle );
      requestFocus( textUserName );
      return false;
    } else if ( mode == MODE_NEW && ( StringUtil.isNotSet( getPassword1() ) || StringUtil.isNotSet( getPassword2() ) ) ) {
      IBISMessage.getInstance().showWarning( this, getLangString( "NewPwdInvalid" ), errorWindowTitle );
      requestFocus( txtPassword1 );
      return false;
    } else if ( mode == MODE_NEW && ( StringUtil.isNotSet( getPassword1() ) || !getPassword1().equals( getPassword2() ) ) ) {
      IBISMessage.getInstance().showWarning( this, getLangString( "NewPwdsDifferent" ), errorWindowTitle );
      // Focuses the empty first field, or else the repeat field that does not match.
      requestFocus( StringUtil.isNotSet( getPassword1() ) ? txtPassword1 : txtPassword2 );
      return false;
    } else if ( StringUtil.isNotSet( getEmail() ) ) {
      IBISMessage.getInstance().showWarning( this, getLangString( "MissingEMail" ), errorWindowTitle );
      requestFocus( textEMail );
      return false;
    } else if ( !UsersPanel.validateEmail( getEmail() ) ) {
      // A badly formatted email is not fatal. If the user confirms with Yes, the server call still
      // runs.
      final int result = IBISMessage.getInstance().showQuestion( this, getLangString( "UserPanelWarningWrongEmailFormatWithQuestion" ) );

      // isValidUser shows its own server error, so only focus is set here. If the server call
      // succeeds, control falls through to return true.
      if ( result == JOptionPane.YES_OPTION && mode == MODE_NEW && !isValidUser() ) {
        //Validate!
        requestFocus( textUserName );
        return false;
      } else if ( result == JOptionPane.YES_OPTION && mode == MODE_UPDATE && !isEditUser() ) {
        IBISMessage.getInstance().showWarning( this, getLangString( "EditingUserFailed" ), errorWindowTitle );
        requestFocus( textUserName );
        return false;
      } else if ( result != JOptionPane.YES_OPTION ) {
        // Any answer other than Yes returns to the email field without contacting the server.
        requestFocus( textEMail );
        return false;
      }
    } else {
      // The normal path: the create or modify request is sent to the server, and its result
      // decides whether the dialog may close.
      if ( mode == MODE_NEW && !isValidUser() ) {
        //Validate!
        requestFocus( textUserName );
        return false;
      }
      if ( mode == MODE_UPDATE && !isEditUser() ) {
        // isEditUser shows no message of its own, so the generic failure warning is shown here.
        IBISMessage.getInstance().showWarning( this, getLangString( "EditingUserFailed" ), errorWindowTitle );
        requestFocus( textUserName );
        return false;
      }
    }
    return true;
  }




  /**
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
   */
  @Override
  protected JComponent createInputPane() {


    DialogPanel panel = new DialogPanel();
    panel.setBorder( INPUT_PANE_BORDER );

    //User Group
    Collections.sort(availableUserGroups, String.CASE_INSENSITIVE_ORDER);
    cbUserGroup = IBISComponentFactory.createComboBox( availableUserGroups.toArray( String[]::new ) ).withName("UserGroup");
    panel.addAsRow( "UserGroup", cbUserGroup );

    if ( !availableUserGroups.isEmpty() && defaultUserGroup != null ) {
      cbUserGroup.setSelectedItem( defaultUserGroup );
    }
    // && binds tighter than ||. The group is locked either when an existing root user is edited,
    // or when LDAP sync is on, the dialog is in update mode and LDAP supplies UserGroup.
    if ( mode != MODE_NEW && defaultUserName.equals( "root" ) || ( ldapSync && mode == MODE_UPDATE && ldapAttributes.containsProperty( "UserGroup" ) ) ) {
      cbUserGroup.setEnabled( false );
    }

    //Role
    Collections.sort(availableUserRoles, String.CASE_INSENSITIVE_ORDER);
    String[] items = availableUserRoles.toArray(new String[availableUserRoles.size()]);
    cbRole = IBISComponentFactory.createComboBox( items ).withName("UserRole");
    panel.addAsRow("Role", cbRole);
    if (mode == MODE_NEW) {
      // For a new user, the default role comes from the configured Role attribute and is used only
      // when it is non-empty and roles exist.
      final String defaultRole = userAttributes.get( "Role" ).getStringValue();

      if ( !defaultRole.isEmpty() && !availableUserRoles.isEmpty() ) {
        cbRole.setSelectedItem( defaultRole );
      }
    } else {
      cbRole.setSelectedItem( defaultUserRole );
    }

    // Only system administrators may assign the System Administrator role. The item is removed
    // after the selection has been set.
    if ( !CurrentUser.isSystemAdministrator() ) {
      cbRole.removeItem( "System Administrator" ); //restrict administrate privileges to system administrators
    }
    // The role is locked by the same rule as the group: an existing root user, or a Role value
    // supplied by LDAP during sync.
    if ( mode != MODE_NEW && defaultUserName.equals( "root" ) || ( ldapSync && mode == MODE_UPDATE && ldapAttributes.containsProperty( "Role" ) ) ) {
        cbRole.setEnabled(false);
    }

    //Process Role
    if (mode == MODE_NEW) {
      IBISJLabel processRolesLabel = new IBISJLabel(getLangString("ProcessRole") + ":");
      Collections.sort(availableProcessRoles, String.CASE_INSENSITIVE_ORDER);
      // An empty first entry allows choosing no process role. The list passed in gets this entry
      // too.
      availableProcessRoles.add(0, "");
      cbProcessRole = IBISComponentFactory.createComboBox(availableProcessRoles.toArray(String[]::new)).withName("ProcessRole");
      panel.addAsRow( processRolesLabel, cbProcessRole );
      // The combo is only hidden, not omitted, so getProcessRole still returns its selection,
      // which is the empty first entry unless a default is set.
      if ( !CurrentUser.canUsePlugin( "Task Generator" ) || IBISConfigurationSuite.isIsExternalIdentityProvider()) {
        processRolesLabel.setVisible(false);
        cbProcessRole.setVisible(false);
      }

      final String defaultProRo = userAttributes.get( "ProcessRole" ).getStringValue();
      if(defaultProRo != null && !defaultProRo.isEmpty()) {
        cbProcessRole.setSelectedItem( defaultProRo );
      }

    }




    //UserName
    textUserName = IBISComponentFactory.createTextField( TEXTFIELD_COLUMNS ).withName("UserName");
    textUserName.setHint(getLangString("MissingUserName" ));
    textUserName.setEditable( true );
    textUserName.setMandatory(true);
    // The pattern matches a leading dot or any run of characters other than letters, digits,
    // hyphen, underscore, dot and space. The limited-identifier message is passed along with it.
    textUserName.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", getLangString("LimitedIdentifierString"));
    textUserName.setAllowWhitespaces(false);
    textUserName.setMaxChars(200);
    panel.addAsRow("UserName", textUserName);
    textUserName.setText( defaultUserName );
    // The name is locked in update mode when editing one's own account, the root user, or a name
    // supplied by LDAP.
    if ( mode == MODE_UPDATE && ( defaultUserName.equals( CurrentUser.getName() ) || defaultUserName.equals( "root" ) || ( ldapSync && mode == MODE_UPDATE && ldapAttributes.containsProperty( "UserName" ) ) ) ) {
      textUserName.setEditable( false );
    }

    // Passwort Fields
    if ( mode == MODE_NEW ) {
      // Password fields exist only for a new user. An existing user's password is not changed in
      // this dialog.
      JLabel password1Label = new JLabel( getLangString( "Password" ) );
      txtPassword1 = IBISComponentFactory.createPasswordField( "", getLangString( "NewPwd" ) ).withName( "Password" );
      txtPassword1.setMandatory(true);
      txtPassword1.setDefaultHint();
      panel.addAsRow( password1Label, txtPassword1 );

      JLabel password2Label = new JLabel( getLangString( "RetryPwd" ) + ":" );
      txtPassword2 = IBISComponentFactory.createPasswordField( "", getLangString( "RetryNewPwd" ) ).withName( "RepeatPassword" );
      txtPassword2.setMandatory(true);
      txtPassword2.setDefaultHint();
      panel.addAsRow( password2Label, txtPassword2 );
      password1Label.setVisible(true);
      txtPassword1.setVisible(true);
      txtPassword1.setText( "" );

      password2Label.setVisible(true);
      txtPassword2.setVisible(true);
      txtPassword2.setText( "" );
    }

    textEMail = IBISComponentFactory.createTextField( TEXTFIELD_COLUMNS ).withName( "EMail" );
    // The email is read-only only when LDAP sync is on, the dialog is in update mode and LDAP
    // supplies Email.
    if ( ( ldapSync && mode == MODE_UPDATE && ldapAttributes.containsProperty( "Email" ) ) ) {
      textEMail.setEditable( false );
    } else {
      textEMail.setEditable( true );
    }
    textEMail.setMandatory(true);
    textEMail.setHint(getLangString("MissingEMail"));
    textEMail.setAllowWhitespaces(false);
    textEMail.setText( defaultEmailAddress );
    panel.addAsRow("Email", textEMail);

    //here are the additional user attributes (dynamical)
    final Map<String, String> existingAdditionalInputFieldValues = getAdditionalFieldValues( userEntity ); //variables can be null here
    additionalInputFields = new Hashtable<>();
    for ( String attrName : userAttributes.getPropertyNames() ) {
      // Default attributes already have their own fields above. Only the remaining configured
      // attributes get a generated field.
      if ( !IBISUserEntity.isDefaultAttr( attrName ) ) {
        final IBISProperty prop = userAttributes.get( attrName );
        String lblText = prop.getDisplayName();
        // Adds a colon to a non-empty label, so "Department" becomes "Department:". An empty label
        // is left as it is.
        if(StringUtil.isSet(lblText) && !lblText.endsWith(":")) {
          lblText += ":";
        }
        final JLabel label = new JLabel(lblText);
        final IBISJTextField textField = IBISComponentFactory.createTextField( 25 ).withName( attrName );
        panel.addAsRow( label, textField );
        additionalInputFields.put( attrName, textField );

        if ( mode == MODE_NEW ) {
          // A new user starts with the configured value of the attribute. An existing user shows
          // its stored value, which is locked when LDAP sync supplies that attribute.
          textField.setText( prop.getStringValue() );
        } else {
          textField.setText( existingAdditionalInputFieldValues.get( attrName ) );
          if ( ldapSync && ldapAttributes.containsProperty( attrName ) ){
            textField.setEditable(false);
          } else {
            textField.setEditable(true);
          }
        }
      }
    }

    return panel;
  }

  protected String getInitialPasswordValue() {
    // Returns the configured initial password text from the server configuration.
    return ServerConfiguration.getProperty(ServerConfiguration.UserInitialPasswordValue).getStringValue();
  }

  protected boolean userInitialPassword() {
    return ServerConfiguration.getProperty(ServerConfiguration.UserInitialPassword).booleanValue();
  }

  private Map<String, String> getAdditionalFieldValues( IBISUserEntity userEntity ) {

    // A null entity yields an empty map, so every lookup in createInputPane returns null.
    if ( userEntity == null ) {
      return new HashMap<>();
    }

    final Map<String, String> values = new HashMap<>();


    // Re-reads the attribute map through getUserAttributes rather than the field. It collects the
    // entity's stored value for each non-default attribute.
    MapProperty userAttributes = getUserAttributes();
    for (String attrName : userAttributes.getPropertyNames()) {
      if (!IBISUserEntity.isDefaultAttr(attrName)) {
        final String userAttr = userEntity.getStdAttr(attrName);
        values.put(attrName, userAttr);
      }
    }
    return values;
  }




  private boolean isValidUser() {
    // Builds a fresh entity from the dialog inputs, with user type "admin", and asks the server to
    // create it. The server's error decides success.
    I_IBISClientInterface client = IBISClient.getBlockingInstance();

    IBISUserEntity ibisUserEntity = new IBISUserEntity( getUserName() );
    ibisUserEntity.setEmail( getEmail() );
    ibisUserEntity.setPassword( getPassword1() );
    ibisUserEntity.setProcessRole( getProcessRole() );
    ibisUserEntity.setUserGroup( getUserGroup() );
    ibisUserEntity.setUserType( "admin" );
    ibisUserEntity.setRole( getUserRole() );
    UsersPanel.setDynamicUserAttributes( ibisUserEntity, getAdditionalFields());
    try {
      // The object type key is "user###" followed by the current client UID.
      client.createObject( CurrentUser.getName(), getUserName(), "user###" + CurrentUser.getClientUID(), ibisUserEntity.toXMLString() );
      return true;
    } catch ( VelnonexException ex ) {

      // Shows the text after the first ": :" in the log message. For "E1: : Name exists" that is "
      // Name exists". If the marker is absent, indexOf gives -1, so the first two characters are
      // dropped.
      IBISMessage.getInstance().showWarning( this,
          ex.getFormattedMessageForLog().substring( ex.getFormattedMessageForLog().indexOf( ": :" ) + 3 ),
          getLangString( "UserCreationFailed" ) );
      return false;
    }
  }




  /**
   * Changes the original userEntity in place, not a copy, then sends it as a modification.
   */
  private boolean isEditUser() {

    final String newUserGroup = getUserGroup();
    final String newUserRole =  getUserRole();

    List<String> additionalUserGroups = userEntity.getAdditionalUserGroups();
    // The new primary group is removed from the additional groups, so the user does not keep it
    // twice.
    additionalUserGroups.remove( newUserGroup );

    userEntity.setEmail( getEmail() );
    userEntity.setUserGroup( newUserGroup );
    userEntity.setAdditionalUserGroups( additionalUserGroups );
    userEntity.setUserType( "admin" );
    userEntity.setRole( newUserRole );

    UsersPanel.setDynamicUserAttributes( userEntity, getAdditionalFields());

    try {
      final I_IBISClientInterface client = IBISClient.getBlockingInstance();

      // Passes the entity's stored name to identify the user and getUserName() as the new name.
      // The entity's own name is not changed, so a rename is sent through these two arguments.
      client.modifyObject( CurrentUser.getName(), userEntity.getUserName(), "user###" + CurrentUser.getClientUID(), getUserName(), userEntity.toXMLString() );
      // Server events are fetched right away so that the user list shows the change without
      // waiting.
      IBISEventWorkerThread.getInstance().getEventsImmediately();

      return true;
    } catch ( VelnonexException ex ) {
      // The error is not shown here. validateDialog displays the generic EditingUserFailed warning
      // instead.
      return false;
    }
  }




  @Override
  public String getComponentName() {
    // A fixed name for this dialog, shared by both modes.
    return "UserDetails";
  }
}
