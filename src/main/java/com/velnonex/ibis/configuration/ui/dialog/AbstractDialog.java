package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.help.DisplayHelpAction;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.DialogBounds;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJDialog;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BoundsProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * All dialogs shall extend this class in order to provide a uniform dialog-look.
 * <p>
 * The dialog layout consists of:
 * <ul>
 * <li>Title panel (northern region of the dialog) with title and explanation
 * <li>Input panel (central region of the dialog) with the actual input fields used to update the
 * object addressed by this dialog.
 * <li>Button panel (two buttons - OK and Cancel - on the southern region of the dialog)
 * </ul>
 * 
 * To create a new dialog (e.g. InputDialog) follow these steps:
 * <ul>
 * <li>implement the class and extend a super-class (most likely here - {@link AbstractDialog}
 * or {@link AbstractInfoDialog})
 * <li>implement the constructor(s) with the parameters of your choice and at least add a
 * call-through constructor to the {@link AbstractDialog} (and {@link AbstractInfoDialog},
 * respectively)
 * <li>implement abstract methods {@link #getDialogTitle()},
 * {@link #getDialogDescription()}, {@link #createInputPane()},
 * {@link #getFirstFocusComponent()} and {@link #validateDialog()}.
 * </ul>
 * 
 * The dialog reacts on the <code>&lt;ESC&gt;</code>-key with a click on the CANCEL button, if
 * - and only if - it is not modeless. To deactivate that, override
 * {@link #shouldCloseDialogOnEscapeKey()}.
 * 
 * @see AbstractInfoDialog for information dialogs
 * @see IBISJDialog the top parent dialog of the project
 */
@SuppressWarnings("serial")
public abstract class AbstractDialog extends IBISJDialog
{
  // ////////////////////////////////////////////////////////////////////////////////////////////
  // Constants

  /**
   * The border to be used for the input pane of dialogs
   */
  public static final Border INPUT_PANE_BORDER = BorderFactory.createEmptyBorder( 15, 10, 15, 10 );


  /**
   * Escape with no modifiers, fired on key press rather than on release.
   */
  private final KeyStroke escKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0, false );


  // ////////////////////////////////////////////////////////////////////////////////////////////
  // Members

  protected DialogTitlePanel titlePanel;
  protected JComponent inputPane;

  /**
   * Listeners will be installed only once. Subsequent calls of
   * {@link #installListeners()} return immediately
   */
  private boolean listenersAlreadyInstalled = false;

  /**
   * <code>true</code> until the dialog is made visible for the first time.
   */
  private boolean firstSetVisible = true;

  /**
   * Set to <code>true</code> if the dialog is canceled, <code>false</code>
   * otherwise.
   */
  private boolean canceled = false;

  protected static final String OK_BUTTON_COMPONENT_NAME = "Ok";
  protected static final String CANCEL_BUTTON_COMPONENT_NAME = "Cancel";
  protected static final String RELOGIN_BUTTON_COMPONENT_NAME = "Relogin";

  protected IBISJButton okButton;
  protected IBISJButton cancelButton;
  protected IBISJButton reloginButton;
  protected IBISJButton helpButton;

  protected AbstractAction okAction;
  protected AbstractAction cancelAction;
  protected AbstractAction reloginAction;

  private transient DialogBounds persistableDialogBounds;

  /**
   * Listener registered on the owner while this dialog is displayable.
   */
  private transient WindowAdapter ownerWindowListener;


  /**
   * Creates a new dialog.
   * 
   * @param owner
   *          the containing frame of this dialog
   */
  public AbstractDialog( Frame owner )
  {
    // Modal, with an empty title, so that setDialogTitle later applies the title from
    // getDialogTitle().
    super( owner, "", true );
    if( BasePanel.myIBISConfigurationSuite != null )
    {
      setIconImage( BasePanel.myIBISConfigurationSuite.getIconImage() );
    }
    // With a null owner no listener is registered.
    onTopAndBehindOfWorkbench( owner, this );
  }

  public AbstractDialog( Dialog owner )
  {
    super( owner, "", true );
    if( BasePanel.myIBISConfigurationSuite != null )
    {
      setIconImage( BasePanel.myIBISConfigurationSuite.getIconImage() );
    }
    onTopAndBehindOfWorkbench( owner, this );
  }


  private void onTopAndBehindOfWorkbench( Window owner, AbstractDialog abstractDialog )
  {
    if( null != owner )
    {
      ownerWindowListener = new WindowAdapter()
      {
        @Override
        public void windowLostFocus( WindowEvent e )
        {
          abstractDialog.setAlwaysOnTop( false );
        }


        @Override
        public void windowGainedFocus( WindowEvent e )
        {
          abstractDialog.setAlwaysOnTop( true );
        }
      };
      owner.addWindowListener( ownerWindowListener );
    }
  }


  /**
   * Creates a new dialog.
   * 
   * @param parent
   *          the owner frame itself or a component in whose hierarchy the
   *          {@link Frame} ancestor is searched.
   */
  public AbstractDialog( Component parent )
  {
    // A Dialog parent is not used as owner; only a Frame ancestor is searched. With no Frame found
    // (or a null parent) the Frame constructor receives null.
    this(
            parent instanceof Frame ? (Frame) parent : (Frame) SwingUtilities
                    .getAncestorOfClass( Frame.class, parent ) );
  }

  public DialogTitlePanel getTitlePanel()
  {
    return titlePanel;
  }


  /**
   * Sets the dialog title of this dialog to the given string, if no title is set yet.
   * 
   * @param dialogTitle
   *          the new dialog title
   */
  public void setDialogTitle( String dialogTitle )
  {
    // Only the first non-empty title sticks. A title set before buildDialog() is kept over
    // getDialogTitle().
    if( StringUtil.isNotSet( getTitle() ) )
    {
      setTitle( dialogTitle );
    }
  }


  /**
   * Sets the dialog description in the title panel of this dialog, if the title panel exists.
   * 
   * @param dialogDescription
   *          the new dialog description
   */
  public void setDialogDescription( String dialogDescription )
  {
    // Does nothing before buildDialog() has created the title panel.
    if( titlePanel != null )
    {
      titlePanel.setDescription( dialogDescription );
    }
  }

  /**
   * @return the dialog title of this dialog
   */
  protected abstract String getDialogTitle();


  /**
   * @return the dialog description of this dialog
   */
  protected abstract String getDialogDescription();

  public void showTitlePanelIfDescriptionIsSet()
  {
    // Needs titlePanel, so call this only after the dialog is built. getDialogDescription() is
    // evaluated on each call.
    if( StringUtil.isNotSet( getDialogDescription() ) )
    {
      titlePanel.setVisible( false );
    }
    else
    {
      setDialogDescription( getDialogDescription() );
      titlePanel.setVisible( true );
      // The panel's visibility changed, so layout and painting are refreshed.
      invalidate();
      repaint();
    }
  }


  /**
   * @see javax.swing.JDialog#getContentPane()
   */
  @Override
  public Container getContentPane()
  {
    Container pane = super.getContentPane();
    // The content pane takes the dialog's name on every access, so renaming the dialog is
    // reflected the next time the pane is fetched.
    pane.setName( getName() );
    return pane;
  }


  /**
   * Builds the entire dialog.
   */
  protected void buildDialog()
  {
    titlePanel = createTitlePane();
    // Title and input panes are created before the button pane. Subclasses may read fields set by
    // the earlier steps.
    inputPane = createInputPane();

    getContentPane().setLayout( new BorderLayout() );
    getContentPane().add( titlePanel, BorderLayout.NORTH );
    getContentPane().add( inputPane, BorderLayout.CENTER );
    // createButtonPane() assigns okButton. The dialog must be built before its first
    // setVisible(true), or no default button is installed.
    getContentPane().add( createButtonPane(), BorderLayout.SOUTH );

    // Closing the window is routed to windowClosing -> doCancelAction(), which may keep the dialog
    // open.
    setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );

    setDialogTitle( getDialogTitle() );
    showTitlePanelIfDescriptionIsSet();
  }

  /**
   * Same as buildDialog(), but the south area also carries the right-side buttons (help).
   */
  protected void buildLoginDialog()
  {
    titlePanel = createTitlePane();
    inputPane = createInputPane();

    getContentPane().setLayout( new BorderLayout() );
    getContentPane().add( titlePanel, BorderLayout.NORTH );
    getContentPane().add( inputPane, BorderLayout.CENTER );
    getContentPane().add( createButtonsPane(), BorderLayout.SOUTH );

    setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );


    setDialogTitle( getDialogTitle() );
    showTitlePanelIfDescriptionIsSet();

  }

  /**
   * When set, the bounds are applied on every show and stored on every hide.
   */
  public void setPersistableDialogBounds( DialogBounds persistableDialogBounds )
  {
    this.persistableDialogBounds = persistableDialogBounds;
  }


  public void setPersistableDialogBounds( BoundsProperty persistableBoundsProperty )
  {
    setPersistableDialogBounds( new DialogBounds( persistableBoundsProperty ) );
  }


  /**
   * This method is to be called after the dialog is closed, by the action that called the dialog.
   * If the user presses the "Cancel"-button while in the dialog, then this method returns
   * <code>true</code> and the called action should stop any processing.
   * <p>
   * Make sure this method's return value is checked immediately after calling <code>setVisible</code>
   * on the dialog (i.e., in the same method).
   * 
   * @return <code>true</code>, if the user pressed the "Cancel"-button in this dialog.
   *         <code>false</code> otherwise, i.e., the user pressed the "Ok"-button.
   * @see #doCancelAction()
   * @see #doOkAction()
   */
  public boolean isCanceled()
  {
    return canceled;
  }


  protected void setCanceled( boolean value )
  {
    canceled = value;
  }


  /**
   * Implement this method to set the focus on a component of your choice.
   * 
   * @return the component that should get focus when the dialog is opened
   */
  protected abstract JComponent getFirstFocusComponent();


  /**
   * To be implemented by concrete dialog classes.
   * This method should return <code>true</code> for objects for which no further validation is
   * needed. For all other implementations, the method should check the fields' inputs and if any
   * field's content is missing or invalid, then this method should display an error message for
   * that field.
   * When all validation was done, the method should then return <code>true</code> if all necessary
   * and valid inputs could be found, <code>false</code> otherwise.
   * <p>
   * The return value is then used by the {@link #doOkAction()} method to determine whether the
   * dialog can be closed or not.
   * 
   * @return <code>true</code>, if the dialog content is valid, <code>false</code> otherwise.
   * @see #doOkAction()
   */
  protected abstract boolean validateDialog();


  /**
   * @return the panel containing title and explanation (optional)
   */
  protected DialogTitlePanel createTitlePane()
  {
    // The title text stays empty here; the dialog title goes to the window title instead.
    return new DialogTitlePanel( "",getDialogDescription() );
  }


  /**
   * @return the panel in which the actual input fields shall be placed
   */
  protected abstract JComponent createInputPane();

  /**
   * @return the input pane that was created when the dialog was built
   */
  public JComponent getInputPane()
  {
    return inputPane;
  }

  /**
   * buttons, which are presented at the bottom left side of a dialog
   * 
   * @return List<AbstractButton> - a list of left side buttons
   */
  protected List<AbstractButton> createLeftSideButtons()
  {

    // Side effect: okAction, okButton, cancelAction and cancelButton are replaced on every call.
    // Order in the list is OK, then Cancel.
    okAction = new OkAction();
    okButton = IBISComponentFactory.createButton( okAction ).withName(
            OK_BUTTON_COMPONENT_NAME );

    cancelAction = new CancelAction();
    cancelButton = IBISComponentFactory.createButton( cancelAction ).withName(
            CANCEL_BUTTON_COMPONENT_NAME );

    List<AbstractButton> buttons = new ArrayList<>( 2 );
    buttons.add( okButton );
    buttons.add( cancelButton );

    return buttons;
  }


  /**
   * buttons, which are presented at the bottom right side of a dialog (for example a help-button)
   * 
   * @return List<AbstractButton> - a list of right side buttons
   */
  protected List<AbstractButton> createRightSideButtons()
  {
    helpButton = ((IBISJButton) IBISComponentFactory.createImageButton( IconConstants.TOOLBAR_QUESTION ).withName( "HelpTopics" ));
    helpButton.addActionListener( e -> {
      // The help identifier is read when the button is clicked, not when it is created.
      new DisplayHelpAction( getHelpIdentifier() ).actionPerformed( e );
    } );

    List<AbstractButton> buttons = new ArrayList<>( 1 );
    buttons.add( helpButton );
    return buttons;
  }

  /**
   * @return A {@link DialogButtonsPanel} with the left side buttons of the dialog.
   */
  @SuppressWarnings( "serial" )
  protected JComponent createButtonPane()
  {
    List<AbstractButton> buttons = createLeftSideButtons();
    // Converts to an array so the varargs constructor of DialogButtonsPanel is used.
    return (new DialogButtonsPanel( buttons.toArray( new AbstractButton[0] ) ));
  }

  @SuppressWarnings( "serial" )
  protected JComponent createButtonsPane()
  {
    // Right-side buttons are created first, then the left-side ones (OK, Cancel).
    return new LoginDialogButtonsPanel( createRightSideButtons(), createLeftSideButtons() );
  }


  /**
   * Installs all listener that will handle the dialog behavior
   */
  private void installListeners()
  {
    // Runs once per dialog instance; later calls return at once.
    if( listenersAlreadyInstalled )
    {
      return;
    }
    listenersAlreadyInstalled = true;

    // Enter triggers okButton. It is null if no button pane assigned it.
    getRootPane().setDefaultButton( okButton );

    // user-friendly ESC-key handling
    registerEscapeKeyBinding();

    addWindowListener( new WindowAdapter()
    {
      @Override
      public void windowOpened( WindowEvent e )
      {
        ComponentUtils.requestFocus( getFirstFocusComponent() );

      }


      @Override
      public void windowClosing( WindowEvent e )
      {
        // Closing the window behaves exactly like Cancel, including the confirmation question.
        doCancelAction();
      }
    } );
    // Runs last, after the default listeners, and only once.
    installDialogSpecificListeners();
  }


  private void registerEscapeKeyBinding()
  {
    // Decided once, at the first show. Changing modality later does not add or remove the binding.
    if( shouldCloseDialogOnEscapeKey() )
    {
      // WHEN_IN_FOCUSED_WINDOW lets Escape work wherever the focus is inside the dialog.
      getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( escKeyStroke,
              "closeDialog" );
      getRootPane().getActionMap().put( "closeDialog", new AbstractAction()
      {
        @Override
        public void actionPerformed( ActionEvent e )
        {
          doCancelAction();
        }
      } );
    }
  }

  public boolean shouldCloseDialogOnEscapeKey()
  {
    // Modeless dialogs never close on Escape.
    return getModalityType() != Dialog.ModalityType.MODELESS;
  }

  protected void installDialogSpecificListeners()
  {
    // can be implemented by concrete dialog classes
  }


  /**
   * Removes the listeners of the root pane. Can be overridden by concrete sub classes if a
   * specific resolving of memory leaks is needed.
   * <p>
   * <strong>ATTENTION</strong><br>
   * Is called by {@link #removeNotify()}. Please do not call this method by accident. The dialog
   * will not work anymore.
   */
  protected void destruct()
  {
    Destructor.removeAllGUIListener( getRootPane() );
    Destructor.removeListeners( getRootPane() );
  }


  /**
   * Shortcut to access lang strings. For more information,
   * look at {@link BasePanel#getLangString(String)}.
   * 
   * @param keyString
   *          a string identifying the wanted lang string
   * @return lang string of <code>keyString</code>
   */
  protected String getLangString( String keyString )
  {
    return BasePanel.getLangString( keyString );
  }


  /**
   * Shortcut to access lang strings with parameters. For more information,
   * look at {@link BasePanel#getLangString(String, Object...)}.
   * 
   * @param keyString
   *          a string identifying the wanted lang string
   * @param params
   *          the parameters to input into the string
   * @return the lang string identified by <code>keyString</code>
   */
  protected String getLangString( String keyString, Object... params )
  {
    return BasePanel.getLangString( keyString, params );
  }


  /**
   * Shortcut to access lang keys as mnemonics. For more information,
   * look at {@link BasePanel#getLangMnemonic(String)}.
   * 
   * @param keyString
   *          a string identifying the wanted lang string
   * @return the mnemonic of the lang string
   */
  protected static Integer getLangMnemonic( String keyString )
  {
    return BasePanel.getLangMnemonic( keyString );
  }


  /**
   * @param c
   *          the component whose top parent frame is wanted
   * @return the top parent frame of <code>c</code>
   */
  protected static Frame getTopParentFrame( Component c )
  {
    return ComponentUtils.getTopParentFrame( c );
  }


  /**
   * Places the dialog relative to its owner. You can override this method, if you like to place
   * the dialog in another place.
   */
  public void setLocationRelativeToOwner()
  {
    setLocationRelativeTo( getOwner() );
  }


  /**
   * Convenience method to show an error and set the focus back to the field after
   * pressing OK.
   * 
   * @param componentWithError the component with the invalid content or null to not request focus
   * @param i18nKey the internationalization key for the error
   * @return false (so you can use this method for return in validateDialog())
   */
  public boolean showError( JComponent componentWithError, String i18nKey )
  {
    // Always returns false, so validateDialog() can end with "return showError(...)".
    IBISMessage.getInstance().showWarning( this, getLangString( i18nKey ) );
    if( componentWithError != null )
    {
      requestFocus( componentWithError );
    }
    return false;
  }


  /**
   * Convenience method to show an error and set the focus back to the field after
   * pressing OK.
   * 
   * @param componentWithError the component with the invalid content or null to not request focus
   * @param i18nKey the internationalization key for the error
   * @param params the params to add to the i18n string
   * @return false (so you can use this method for return in validateDialog())
   */
  public boolean showError( JComponent componentWithError, String i18nKey, Object[] params )
  {
    IBISMessage.getInstance().showWarning( this, getLangString( i18nKey, params ) );
    if( componentWithError != null )
    {
      requestFocus( componentWithError );
    }
    return false;
  }


  /**
   * @see {@link ComponentUtils#requestFocus(JComponent)}
   * 
   * @param component
   */
  protected static void requestFocus( JComponent component )
  {
    ComponentUtils.requestFocus( component );
  }


  public static void setEnableComponents( Component c, boolean enabled )
  {
    ComponentUtils.setEnableComponents( c, enabled );
  }


  protected String getOkButtonLabelKey()
  {
    return OK_BUTTON_COMPONENT_NAME;
  }


  protected String getOkButtonLabelMnemonicKey()
  {
    // For the default key this gives "Ok_MNEMONIC".
    return OK_BUTTON_COMPONENT_NAME + "_MNEMONIC";
  }


  protected String getOkButtonImageIconName()
  {
    return "16x16/colored/submit_16.png";
  }

  protected String getCancelButtonLabelKey()
  {
    return CANCEL_BUTTON_COMPONENT_NAME;
  }


  protected String getCancelButtonLabelMnemonicKey()
  {
    return CANCEL_BUTTON_COMPONENT_NAME + "_MNEMONIC";
  }
  
  protected String getReloginButtonLabelKey() {	  
	  return RELOGIN_BUTTON_COMPONENT_NAME;
  }


  protected String getCancelButtonImageIconName()
  {
    return "16x16/colored/cancel_16.png";
  }


  protected IBISJButton getOkButton()
  {
    return okButton;
  }


  protected IBISJButton getCancelButton()
  {
    return cancelButton;
  }

  /**
   * The action that is used for the OK button of the dialog.
   */
  protected class OkAction
          extends AbstractToolsetAction
  {
    public OkAction()
    {
      super( BasePanel.getLangString( getOkButtonLabelKey() ) );
      // An override returning an unset key skips the mnemonic entirely.
      if( StringUtil.isSet( getOkButtonLabelMnemonicKey() ) )
      {
        putValue( MNEMONIC_KEY, getLangMnemonic( getOkButtonLabelMnemonicKey() ) );
      }
    }


    @Override
    public void perform( ActionEvent event )
            throws VelnonexException
    {
      doOkAction();
    }
  }


  /**
   * Executes the action when the button "OK" is pressed.
   * This implementation checks the validity of the input and - if the dialog content is valid -
   * closes the dialog by calling {@link #closeDialog()}, otherwise brings the dialog to front.
   * 
   * @see #validateDialog()
   */
  protected void doOkAction()
  {
    if( validateDialog() )
    {
      // Set before closing, so the caller reading isCanceled() right after setVisible(true)
      // returns sees false.
      setCanceled( false );
      closeDialog();
    }
    else
    {
      // Invalid input keeps the dialog open; validateDialog() is expected to have reported the
      // error.
      toFront();
    }
  }

  protected class CancelAction
          extends AbstractToolsetAction
  {
    public CancelAction()
    {
      super( BasePanel.getLangString( getCancelButtonLabelKey() ) );
      if( StringUtil.isSet( getCancelButtonLabelMnemonicKey() ) )
      {
        putValue( MNEMONIC_KEY, getLangMnemonic( getCancelButtonLabelMnemonicKey() ) );
      }
    }


    @Override
    public void perform( ActionEvent event )
    {
      doCancelAction();
    }
  }


  protected void doCancelAction()
  {
    if( showCloseDialogQuestion() )
    {
      String message = BasePanel.getLangString( "Dialog.Question.CloseDialog" );
      int answer = IBISMessage.getInstance().showQuestion( this, message );
      // Only NO_OPTION aborts. Any other answer proceeds to cancel.
      if( answer == JOptionPane.NO_OPTION )
      {
        return;
      }
    }
    // Set before closing so isCanceled() is already true when the blocked setVisible(true)
    // returns.
    setCanceled( true );
    closeDialog();
  }


  /**
   * Cancel (as opposed to OK) should show a question before closing.
   * Override this method and return <code>false</code> if you don't want to show this question!
   * 
   * @return by default <code>true</code>, can be overridden by subclasses
   * @see #doCancelAction()
   */
  protected boolean showCloseDialogQuestion()
  {
    return true;
  }

  /** {@inheritDoc} */
  @Override
  public void setVisible( boolean visible )
  {
    // Listeners are installed at the first show, by which time buildDialog() is expected to have
    // created the buttons.
    if( visible && firstSetVisible )
    {
      firstSetVisible = false;
      installListeners();
    }
    if( persistableDialogBounds != null )
    {
      if( visible )
      {
        // Applied before super.setVisible(true), because for a modal dialog that call blocks until
        // the dialog is hidden.
        persistableDialogBounds.setTo( this );
      }
      else
      {
        // The current bounds are kept before the dialog is hidden.
        persistableDialogBounds.keepFrom( this );
      }
    }
    super.setVisible( visible );
  }


  @Override
  public void addNotify()
  {
    super.addNotify();
    Window owner = getOwner();
    if( ownerWindowListener != null && owner != null )
    {
      owner.removeWindowListener( ownerWindowListener );
      owner.addWindowListener( ownerWindowListener );
    }
  }


  @Override
  public void removeNotify()
  {
    // The owner's listener goes too, so it no longer keeps this dialog alive; addNotify adds it
    // again.
    Window owner = getOwner();
    if( ownerWindowListener != null && owner != null )
    {
      owner.removeWindowListener( ownerWindowListener );
    }
    // Root pane listeners are removed here. They are not installed again on a later show, because
    // listenersAlreadyInstalled stays true.
    Destructor.resolveMemoryLeaks( this );
    destruct();
    super.removeNotify();
  }
}
