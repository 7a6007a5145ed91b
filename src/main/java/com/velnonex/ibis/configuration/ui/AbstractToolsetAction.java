package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * An abstract action in this toolset manages a specific operation. It checks, if the action is allowed to be performed.
 * If this is the case the operation is performed.
 * 
 * <p>
 * A concrete class needs to implement the {@link #perform(ActionEvent)} method.
 * </p>
 */
public abstract class AbstractToolsetAction extends AbstractAction {

  private static final IBISTracer TRACER = IBISTracer.getTracer(AbstractToolsetAction.class);

  /**
   * Constructor with an empty action name and without icon.
   */
  protected AbstractToolsetAction() {
    this("");
  }

  /**
   * Constructor without icon.
   * 
   * @param name
   *          The name of the action to display.
   */
  protected AbstractToolsetAction(String name) {
    this(name, null);
  }

  /**
   * Constructor.
   * 
   * @param name
   *          The name of the action to display.
   * @param displayIcon
   *          The icon of the action.
   */
  protected AbstractToolsetAction(String name, Icon displayIcon) {
    super(name, displayIcon);
  }

  /**
   * Sets the display name of the action.
   * 
   * @param displayName
   *          The name of the action to display.
   */
  protected void setName(String displayName) {
    putValue(NAME, displayName);
  }

  /**
   * Sets the display icon of the action.
   * 
   * @param displayIcon
   *          The icon to display.
   */
  protected void setIcon(Icon displayIcon) {
    putValue(SMALL_ICON, displayIcon);
  }

  /**
   * Sets the keystroke combination to call the action's {@link #perform(ActionEvent)} method.
   * 
   * @param keyStroke
   *          The key stroke to perform this action.
   * 
   * @see javax.swing.Action#ACCELERATOR_KEY
   */
  protected void setAcceleratorKey(KeyStroke keyStroke) {
    putValue(ACCELERATOR_KEY, keyStroke);
  }

  /**
   * @return The keystroke combination to call the action's {@link #perform(ActionEvent)} method or null, if this action
   *         has no keystroke combination.
   */
  public KeyStroke getAcceleratorKey() {
    return (KeyStroke) getValue(ACCELERATOR_KEY);
  }

  /**
   * Removes the keystroke combination that calls the action's {@link #perform(ActionEvent)} method.
   * 
   * @see javax.swing.Action#ACCELERATOR_KEY
   */
  public void removeAcceleratorKey() {
    // Storing null as the accelerator value removes the keystroke.
    setAcceleratorKey(null);
  }

  /**
   * Invoked when the action occurs. If the action is enabled and can be performed, {@link #perform(ActionEvent)} is
   * called. It in turn is implemented by the concrete action class. Errors are traced and reported to the user.
   * 
   * @param event
   *          The event describing the action.
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    // The guard avoids building the debug string when debug tracing is off.
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("actionPerformed(event=" + event + ")");
    }
    // No exception escapes to Swing. An VelnonexException is shown through its error key, and any
    // other exception, runtime ones included, goes to the instant messaging dialog with a generic
    // message.
    try {
      performAction(event);
    } catch (VelnonexException ex) {
      TRACER.error(ex);
      IBISMessage.getInstance().showErrorByKey(ex.getErrorKey(), ex);
    } catch (Exception ex) {
      TRACER.error(ex);
      String message = getMessage(event);
      InstantMessagingDialog.addToolsetException(message, ex);
    }
  }

  /**
   * Performs the action assigned to an {@link ActionEvent}.
   * 
   * @param event
   *          The event triggering the action.
   * @throws VelnonexException
   *           An exception, if an error occurs.
   */
  private void performAction(ActionEvent event) throws VelnonexException {
    // Both checks run on every call, including calls through key bindings. If either is false, the
    // call silently does nothing.
    if (isEnabled() && canPerform()) {
      perform(event);
    }
  }

  /**
   * Returns a generic message string for an action event. <br>
   * Example: Could not perform the action copy.
   * 
   * @param actionEvent
   *          the action event to add the action command of to the message
   * @return the error message string
   */
  private String getMessage(ActionEvent actionEvent) {
    if (actionEvent != null) {
      // For example, the action command "copy" gives "Could not perform the action copy.", and a
      // null command gives "action null.".
      return "Could not perform the action " + actionEvent.getActionCommand() + ".";
    }
    return "Could not perform an action.";
  }

  /**
   * Determines if the action is currently allowed, i.e some requirements including other components are met. The
   * default implementation always returns TRUE.
   * 
   * @return TRUE if the action can be performed.
   */
  public boolean canPerform() {
    // Subclasses override this to add preconditions. It is checked on every actionPerformed.
    return true;
  }

  /**
   * Checks if the current action can be used.
   * 
   * @return TRUE if the action should be clickable and FALSE if not.
   */
  public boolean canUseAction() {
    // actionPerformed does not consult this method. Only the enabled state and canPerform gate
    // perform.
    return true;
  }

  /**
   * The method to perform the action, the concrete subclasses implement.
   * 
   * @param event
   *          The event object triggering this action.
   * @exception VelnonexException
   *              An exception, if an error occurs.
   */
  public abstract void perform(ActionEvent event) throws VelnonexException;

  /**
   * Returns the IBIS plug-in language file contents for given string key.
   * 
   * @param keyString
   *          The key of the string to retrive from the IBIS plug-in language resource.
   * @return The value of a language string.
   */
  protected String getLangString(String keyString) {
    return BasePanel.getLangString(keyString);
  }

  /**
   * Returns the IBIS plug-in language file contents for given string key.
   * 
   * @param keyString
   *          The key of the string to retrive from the IBIS plug-in language resource.
   * @param params
   *          The array of replacement parameters.
   * @return The value of a language string.
   */
  protected String getLangString(String keyString, Object[] params) {
    return BasePanel.getLangString(keyString, params);
  }
}
