package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JComponent;

/**
 * Base class for information dialogs. Such a dialog has no first focus component, needs no
 * validation and only shows an OK button.
 * <p>
 * To create a new information dialog follow these steps:
 * <ul>
 * <li>create your new dialog class and make it extend this class
 * <li>implement the constructor(s) with the parameters of your choice and at least add a
 * call-through constructor to the super-class in the new class
 * <li>implement abstract methods {@link #getDialogTitle()},
 * {@link #getDialogDescription()} and {@link #createInputPane()}.
 * </ul>
 * 
 * @see AbstractDialog
 */
@SuppressWarnings( "serial" )
public abstract class AbstractInfoDialog
        extends AbstractDialog
{
  /**
   * Creates a new info dialog.
   * 
   * @param owner
   *          the containing frame of this dialog
   */
  public AbstractInfoDialog( Frame owner )
  {
    super( owner );
  }


  public AbstractInfoDialog( Dialog owner )
  {
    super( owner );
  }


  /**
   * Creates a new info dialog.
   * 
   * @param parent
   *          the owner frame itself or a component in whose hierarchy the
   *          {@link Frame} ancestor is searched.
   */
  public AbstractInfoDialog( Component parent )
  {
    super( parent );
  }


  /** {@inheritDoc} */
  @Override
  protected JComponent getFirstFocusComponent()
  {
    // No component receives focus when the dialog opens.
    return null;
  }


  /** {@inheritDoc} */
  @Override
  protected boolean validateDialog()
  {
    // Always valid, so OK always closes the dialog with isCanceled() false.
    return true;
  }


  /**
   * @return a {@link DialogButtonsPanel} with only the button named {@link #OK_BUTTON_COMPONENT_NAME}
   */
  @Override
  protected JComponent createButtonPane()
  {
    // okAction and okButton are set so installListeners() makes OK the default button.
    // cancelButton stays null, but Escape and window closing still go through doCancelAction().
    okAction = new OkAction();
    okButton = IBISComponentFactory.createButton( okAction ).withName(
            OK_BUTTON_COMPONENT_NAME );

    // A single argument selects the one-button constructor, not the varargs one.
    return new DialogButtonsPanel( okButton );
  }

}
