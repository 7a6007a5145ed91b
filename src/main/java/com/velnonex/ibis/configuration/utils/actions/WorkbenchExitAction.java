/*
 * Handles leaving the workbench, including through Alt+F4. It asks a yes/no question titled with
 * the configured server name. On yes, it saves the workspace properties, the window position and
 * size, the language, the last login and a trimmed server URL history. It then notifies shutdown
 * observers, unsubscribes the GUI from the event worker and terminates the JVM. A static flag
 * stops a second exit question from starting while one is still being handled.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class WorkbenchExitAction extends AbstractToolsetAction {

  private final static IBISTracer TRACER = IBISTracer.getTracer(WorkbenchExitAction.class);
  
  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf08b'), 16, 16);

  /**
   * The flag is static, so it is shared by every instance: a menu item and a key binding cannot
   * both open the question. perform sets it, and the finally block clears it.
   */
  private static boolean exitCheckIsAlreadyRunning = false;
  
  private final Component parent;
  
  public WorkbenchExitAction() {
    // Without a parent, getParent falls back to the current keyboard focus owner as the dialog
    // parent.
    this(null);
  }
  
  public WorkbenchExitAction(Component parent) {
    super(BasePanel.getLangString("Exit"), ICON);
    this.parent = parent;
    setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_DOWN_MASK));
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    TRACER.debug("perform(): exit check");
    if ( exitCheckIsAlreadyRunning ) {
      TRACER.info("Exit check is already running.");  
      return;
    }
    exitCheckIsAlreadyRunning = true;
    // The dialog title defaults to the localized "Question" text. It is replaced by the server
    // name only once ServerConfiguration is initialized.
    String serverName = getLangString("Question");
    if (ServerConfiguration.isInitialized()) {
      serverName = ServerConfiguration.getStringProperty(ServerConfiguration.ServerNameDefault);
    }
    try {
      int question = IBISMessage.getInstance().showQuestion(
        getParent(),
        getLangString("QuestionExitSave"),
        serverName,
        JOptionPane.YES_NO_OPTION);
      if (question == JOptionPane.YES_OPTION) {
        doExit();
      } 
    } finally {
      // The finally block clears the flag even if the dialog throws or the user answers no. A
      // successful doExit ends the JVM before this line runs.
      exitCheckIsAlreadyRunning = false;
    }
  }

  private void doExit() {
    // Properties are saved first so that the early-exit path below keeps them too.
    WorkSpace.saveProperties();
    if (IBISConfigurationSuite.isFirstToolsetInitialization()) {
      //Quit immediately, as we have not yet initialized a connection to a server
      System.exit(0);
      return;
    }    
    // save local work
    saveUsersLocalWork();

    JFrame parentFrame = BasePanel.myIBISConfigurationSuite.getParentFrame();

    // save toolset position
    WorkSpace.getProperty(SystemUserOptions.XPos).setValue(parentFrame.getLocationOnScreen().getX());
    WorkSpace.getProperty(SystemUserOptions.YPos).setValue(parentFrame.getLocationOnScreen().getY());
    WorkSpace.getProperty(SystemUserOptions.Width).setValue(parentFrame.getWidth());
    WorkSpace.getProperty(SystemUserOptions.Height).setValue(parentFrame.getHeight());

    WorkSpace.getProperty(SystemUserOptions.SystemLanguage).setValue(IBISConfigurationSuite.myLanguageString);
    
    // save the LastLogin property value
    WorkSpace.getProperty(SystemUserOptions.LastLogin).setValue(CurrentUser.getName());

    // delete old entries in UserOption
    IntegerProperty rememberHistorySize = (IntegerProperty) WorkSpace.getProperty(SystemUserOptions.RememberServerURLs);
    int historySize = rememberHistorySize.getIntegerValue();

    ListProperty urlsProperty = (ListProperty) WorkSpace.getProperty(SystemUserOptions.ServerURLs);
    // Entries are removed from the end until the list fits. For example, 8 stored URLs with a
    // history size of 5 lose their last 3 entries, and the first 5 are kept.
    while (urlsProperty.size() > historySize) {
      urlsProperty.removeLast();
    }

    // The root properties are saved after all the values above are set and the URL list is
    // trimmed, so those changes are persisted.
    WorkSpace.saveRootProperties();
    // The GUI is unsubscribed from the event worker before the JVM exits.
    IBISEventWorkerThread.getInstance().unsubscribeGUI();
    System.exit(0);
  
  }
  
  private void saveUsersLocalWork( ) {
    if (TRACER.isDebugEnabled()) {
	    TRACER.debug("saveUsersLocalWork()");
    }
    IBISJTabbedPane mainTabbedPane = BasePanel.myIBISConfigurationSuite.getTabbedPane();
    if (null != mainTabbedPane && mainTabbedPane.getSelectedComponent( ) != null ) {
      // The class name of the selected tab's component is stored under "LastMainPlugin". It is
      // skipped when there is no tabbed pane or no selection.
      WorkSpace.setProperty( "LastMainPlugin", mainTabbedPane.getSelectedComponent().getClass().getName() );
    }
	  WorkSpace.saveProperties();
	  
	  // Observers of "TOOLSET_SHUTDOWN" are notified synchronously, so they run before doExit goes
	  // on.
	  ObservationManager.notifySync( "TOOLSET_SHUTDOWN" );
  }
  


  private Component getParent() {
    if (parent != null) {
      return parent;
    }
    // This may be null when no component in the application holds keyboard focus.
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
  }
}
