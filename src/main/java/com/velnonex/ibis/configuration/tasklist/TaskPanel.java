/*
 * Shows the current user's task list as one collapsible group per unit on the left, and a card
 * panel on the right where form tasks are filled in. showTasks either waits for a pop-up task or
 * just polls the list; a pop-up task for the user replaces the list with its form, otherwise
 * updateViewFromTasklistDB rebuilds the groups. Clicking a task runs doAction: form tasks open a
 * form, info tasks are answered at once, and any other action is downloaded to a temporary file,
 * run through an application profile and sent back. The fields activeTask, popupMode and
 * waitOnPopup carry state between these steps, and form submit, cancel and SUBMITTING_TASK events
 * clear activeTask again.
 */
package com.velnonex.ibis.configuration.tasklist;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.query.GUIDGenerator;
import com.l2fprod.common.swing.JTaskPane;
import com.l2fprod.common.swing.JTaskPaneGroup;
import com.l2fprod.common.swing.plaf.windows.WindowsTaskPaneGroupUI;
import com.l2fprod.common.swing.plaf.windows.WindowsTaskPaneUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class TaskPanel extends JSplitPane implements ObservationObserver
{
  /**
   * Initial width in pixels of the task list side of the split pane.
   */
  private static final int DIVIDER_LOCATION = 180;
  
  private static final IBISTracer TRACER = IBISTracer.getTracer(TaskPanel.class);
  private static final String INFO_TASK = "Info";
  private static final String FORM_TASK = "Form";

  /**
   * Computed lazily from the first task component's container background, darkened by 14, and then
   * reused for every later task component.
   */
  private Color markColor;

  private final JTaskPane taskPane;
  private final CardLayoutPanel rightPanel;
  private JPanel formPanel;
  private final transient Form form;

  private final transient TaskCommunication server;

  /**
   * Unit name to group, so groups survive refreshes; groups are hidden and refilled but never
   * removed from the task pane.
   */
  private final Map<String,JTaskPaneGroup> roles;
  private JComponent activeTaskComponent;
  private final JScrollPane taskScrollPane;

  /**
   * Task whose form is open or which this user holds locked; null after submit, cancel, unlock or
   * a completed action.
   */
  private transient Element activeTask;
  /**
   * Set by the right-click listener just before the pop-up menu opens, and read by the kill menu
   * item.
   */
  private transient Element killingTask;
  private transient Document taskList;

  /**
   * Seconds to block waiting for the next pop-up task, taken from the pop-up's "wait" attribute; 0
   * means only poll.
   */
  private long waitOnPopup = 0;

  /**
   * True while a pop-up form is on screen, so that repeated refreshes do not reload and reset that
   * form.
   */
  private boolean popupMode = false;

  private final JPopupMenu popupMenu;
  private static final Icon roleIcon = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_user_16.png");
  private static final Icon formIcon = ImageServer.getInstance().getImageIcon("14x14/colored/taskgenerator-toolbar_panel_14.png");
  private static final Icon infoIcon = ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_info_16.png");
  private static final Icon execIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_OPEN_16);

  /**
   * Look-and-feel based colours that makeTaskPaneGroup passes to the task pane group UI through
   * UIManager.
   */
  private final Color taskPanelGroupTitleBackgroundLeft = GfxUtil.changeBrightness(UIManager.getColor("controlHighlight"),10);
  private final Color taskPanelGroupTitleBackgroundRight = GfxUtil.changeBrightness(UIManager.getColor("controlShadow"),10);
  private final Color taskPanelGroupTitleForeground = GfxUtil.changeBrightness(UIManager.getColor("controlShadow"), -80);
  private final Color taskPanelGroupTitleHooverForeground = GfxUtil.changeBrightness(taskPanelGroupTitleForeground, 50);
  private final Color taskPanelGroupBackground = UIManager.getColor("controlHighlight");

  public TaskPanel()
  {
    setOneTouchExpandable(true);
    setDividerSize(10);
    // Create a task pane
    roles = new HashMap<>();
    server = new TaskCommunication();
    taskPane = new JTaskPane();

    taskPane.setUI(new WindowsTaskPaneUI());

    Color taskPanelBackground = UIManager.getColor("controlShadow");
    taskPane.setBackground(taskPanelBackground);
    
    rightPanel = new CardLayoutPanel();

    form = new Form();

    // Only commands starting with "submit(" or "cancel()" are handled; both leave pop-up mode
    // first so the next showTasks can show the list again or a new pop-up.
    form.addActionListener(e -> {
      if (e.getActionCommand().startsWith("submit("))
      {
        popupMode = false;
        formSubmit();
      }
      else if (e.getActionCommand().startsWith("cancel()"))
      {
        popupMode = false;
        formCancel();
      }
    });

    
    taskScrollPane = new JScrollPane(taskPane);
    setLeftComponent(taskScrollPane);
    setRightComponent(rightPanel);

    // prepare pop-up menu
    popupMenu = new ISPopupMenu();
    // The menu is opened only for system administrators, through the mouse listener added in
    // updateViewFromTasklistDB.
    popupMenu.add(new AbstractAction(BasePanel.getLangString("TaskKillTask"),
      ImageServer.getInstance().getImageIcon("16x16/colored/cancel_16.png"))
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        server.killTask(getFileName(killingTask),getUnitName(killingTask), getUnitType(killingTask));
      }
    });
    setDividerLocation(DIVIDER_LOCATION);
    // Events on this subject arrive in eventOccurred.
    ObservationManager.register("SUBMITTING_TASK", this);
  }



  public void destructor()
  {
  }

  // technical key of a task
  public static String getFileName(final Element task)
  {
    // The id is also what tasks are compared by, for example when highlighting the active task.
    return task.attributeValue("id");
  }
  
  public static String getUnitName(final Element task)
  {
    // Expects a Unit child element; a task without one fails here with a NullPointerException.
    return task.element("Unit").attributeValue("name");
  }
  
  // unit type, needed to kill a task
  public static String getUnitType(final Element task)
  {
    return task.element("Unit").attributeValue("type");
  }

  private void formSubmit()
  {
    // we don't unlock the task because it has already been completed
    // and should not be locked anymore!
    server.pushResult(activeTask, form.getXulDocument(), null);
    form.removeForm();
    activeTask = null;
    // activeTask is cleared before the refresh, so no task is highlighted afterwards.
    showTasks(false);
  }

  private void formCancel()
  {
   // unlock the task and go back to the task list panel (task pane)
    unlockActiveTask();
    showTasks(false);
  }


  // method showTasks
  public void showTasks(final boolean doNotWait)
  {
    TRACER.debug("showTasks(doNotWait=" + doNotWait+")");
    // With a pending wait and doNotWait false, blocks until a response task arrives or the timeout
    // passes; for wait="5" the timeout is 5 * 1000 = 5000 ms.
    if ((waitOnPopup > 0) && !doNotWait)
    {
      IBISConfigurationSuite.longRunner(true, true);
      // Wait for popup task
      taskList = server.waitOnResponseTask(CurrentUser.getName(),waitOnPopup * 1000);
    }
    else
    {
      // Just read tasklist
      taskList = server.pollTasklist();
    }
    if (taskList != null)
    {
      // Test pop-up
      final Element popup = server.getFirstPopupTask(taskList,CurrentUser.getName());
      if (popup != null)
      {
        activeTask = popup;

        // The form is loaded only when entering pop-up mode or after the previous form was
        // removed.
        if (!popupMode || !form.isForm())
        {
          popupMode = true;
          
          taskScrollPane.setVisible(false);
          final Document popupForm = server.pollForm(getFileName(activeTask),getUnitName(activeTask));
          // A missing "wait" attribute defaults to 0; a non-numeric value makes parseLong throw.
          waitOnPopup = Long.parseLong(activeTask.attributeValue("wait", "0"));
          makeFormPanelVisible();
          form.showForm(formPanel, popupForm);
        }
        IBISConfigurationSuite.longRunner(false, true);
      }
      else
      {
        IBISConfigurationSuite.longRunner(false, true);
        // No pop-up any more: leave pop-up mode, show the list again and stop waiting on later
        // calls.
        popupMode = false;
        taskScrollPane.setVisible(true);
        waitOnPopup = 0;
        updateViewFromTasklistDB();
      } // else
    } // if
  } // method


  /**
   * Walks /Tasklist/Task in document order and starts a group whenever the unit name differs from
   * the previous task's, so tasks of one unit must be adjacent: for units A, A, B, A the second
   * start of A clears the group and it ends up with only the last task.
   */
  private void updateViewFromTasklistDB()
  {
    // Tracer
    TRACER.debug("updateViewFromTasklist()");

    // Init a tag table
    String previousUnitName = "";
    JTaskPaneGroup group = null;

    // Clear visible
    for (Component component : taskPane.getComponents())
    {
      component.setVisible(false);
    }

    // Visiting task tree
    final List<Node> taskNodes = taskList.selectNodes("/Tasklist/Task");
    for (Node node : taskNodes)
    {
      final Element task = (Element) node;
      final Element unitElement = task.element("Unit");
      final String unitName = unitElement.attributeValue("name");
      if(!unitName.equals(previousUnitName)) //role name changes, create a new taskpane group
      {
        previousUnitName = unitName;
        group = roles.get(unitName);
        if(group == null)
        {
          group = makeTaskPaneGroup(unitName, "Unit " + unitName, unitElement.attribute("portalTest") != null);
          roles.put(unitName, group);
          taskPane.add(group);
        }
        else
        {
          group.setVisible(true);
        }
        group.removeAll();
      }

      // group is still null only when the first tasks have an empty unit name, which equals the
      // initial previousUnitName; such tasks are skipped.
      if(group != null)
      {
        // allow normal tasks and test tasks, but no pop-up tasks.
        if(task.attribute("popup") == null && !"true".equals(task.attributeValue("inactive")))
        {
          group.add(makeAction(task));
          // Adding an Action appends a new component to the content pane, so the component for
          // this task is the last one.
          JComponent taskComponent = (JComponent)group.getContentPane().getComponent(group.getContentPane().getComponentCount()-1);
          taskComponent.setFont(taskComponent.getFont().deriveFont(Font.PLAIN));
          if("true".equals(task.attributeValue("test")))
          {
            taskComponent.setForeground(Colors.TEST_TASK);
          }
          if(CurrentUser.isSystemAdministrator())
          {
            taskComponent.addMouseListener(new MouseAdapter()
            {
              @Override
              public void mousePressed(MouseEvent e)
              {
                if (SwingUtilities.isRightMouseButton(e))
                {
                  killingTask = task;
                  popupMenu.show(taskComponent, e.getX(), e.getY());
                }
              }
            });
          }
          String locked = task.attributeValue("locked");
          // Tasks locked by another user are disabled; tasks locked by the current user stay
          // clickable.
          if(locked != null && !locked.equals(TaskCommunication.getUser()))
          {
            taskComponent.setEnabled(false);
          }

          if ( markColor == null )
          {
            markColor = GfxUtil.changeBrightness(taskComponent.getParent().getBackground(),-14);

          }

          taskComponent.setBackground(markColor);

          // The active task is found again by id after each rebuild and made opaque so its
          // markColor background shows.
          if(activeTask != null && task.attributeValue("id").equals(activeTask.attributeValue("id")))
          {
            taskComponent.setOpaque(true);
            activeTaskComponent = taskComponent;
          }
        }
        group.setExpanded(group.getComponentCount() > 0);
        group.invalidate();
        taskPane.validate();
      }
    }
  }

  // makeTaskPaneGroup
  private JTaskPaneGroup makeTaskPaneGroup(final String title, final String toolTip, boolean portalTest)
  {
    final JTaskPaneGroup taskPaneGroup = new JTaskPaneGroup();
    
    @SuppressWarnings("serial")
    Color specialTitleBackground = new Color(Color.white.getRGB()) {
        @Override
        public Color brighter() {
            return taskPanelGroupTitleHooverForeground;
        }
    };
    
    // These UIManager keys are global and are put before setUI, so the new group UI picks up this
    // group's colours; a portal test unit swaps the gradient ends, uses the test title colour and
    // gets a "(Portal-) " title prefix.
    UIManager.put("TaskPaneGroup.specialTitleBackground", specialTitleBackground);
    
    if(portalTest)
    {
      UIManager.put("TaskPaneGroup.titleForeground", Colors.TEST_TASK);
      UIManager.put("TaskPaneGroup.titleBackgroundGradientStart", taskPanelGroupTitleBackgroundRight);
      UIManager.put("TaskPaneGroup.titleBackgroundGradientEnd", taskPanelGroupTitleBackgroundLeft);
      taskPaneGroup.setTitle("(Portal-) " + title);
    }
    else
    {
      UIManager.put("TaskPaneGroup.titleForeground", taskPanelGroupTitleForeground);
      UIManager.put("TaskPaneGroup.titleBackgroundGradientStart", taskPanelGroupTitleBackgroundLeft);
      UIManager.put("TaskPaneGroup.titleBackgroundGradientEnd", taskPanelGroupTitleBackgroundRight);
      taskPaneGroup.setTitle(title);
    }
    UIManager.put("TaskPaneGroup.background", taskPanelGroupBackground);

    taskPaneGroup.setUI(new WindowsTaskPaneGroupUI());
    taskPaneGroup.setToolTipText(toolTip);
    taskPaneGroup.setIcon(roleIcon);
    return taskPaneGroup;
  }

  /**
   *
   * Do either Form or execute (or local info)
   *
   * @param task	The task element
   *
   * @return	null if the task was completed or executed,
   *			else the task element itself
   *
   */
  // method doAction
  private Element doAction(final Element task)
  {
    Element result = task;
    if(TRACER.isDebugEnabled())
    {
      TRACER.debug("doAction(task="+task+")");
    }

    // Task action
    final String action = task.attributeValue("action");

    // Form ?
    if (action.equals(FORM_TASK))
    {
      final Document taskForm = server.pollForm
        (getFileName(task),getUnitName(task));
      if (taskForm != null)
      {
        makeFormPanelVisible();
        form.showForm(formPanel, taskForm);
      }
    } // if Form...
    else if (action.equals(INFO_TASK))
    {
      server.pushResult(task, null, null);
      result = null;
    }
    else
    { // Exe --> via local file
      // The path is the user tmp directory plus a GUID plus the task's suffix; the containment
      // directory is taken before the suffix is added, and the check below rejects a suffix whose
      // canonical path leaves it.
      String localeFilePath  =  WorkSpace.getDirectoryUserTmp();
      // create temporary file name
      localeFilePath  +=  GUIDGenerator.createGUIDUnformatted();
      final File localeDirectory = new File(localeFilePath).getAbsoluteFile().getParentFile();
      // Add suffix
      localeFilePath  +=  task.attributeValue("suffix", "");
      // Normalize the path
      try
      {
        localeFilePath = new File(localeFilePath).getCanonicalPath();
      }
      catch (IOException e)
      {
        localeFilePath = new File(localeFilePath).getAbsolutePath();
      }
      if (!isInsideDirectory(localeDirectory, new File(localeFilePath)))
      {
        TRACER.debug("doAction: temporary file path outside of directory: " + localeFilePath);
        // Rejected path: nothing is downloaded or unlocked and the task stays active.
        return result;
      }

      byte[] data;
      try
      {
        // first get the blob as byte array from server
        data = server.pollData(getFileName(task),getUnitName(task));

        if (data == null)  // no data available
        {
          // No data: the task is returned unchanged and stays active.
          return result;
        }
        else
        {
          try
          {
            // catch all possible exceptions related to generating, running
            // and receiving a profile, so that also in case of a failure the
            // task will be unlocked properly
            IBISFileHandler.writeBytesToFile(localeFilePath,  data);
            //now run the profile
            ApplicationProfileHelper.runProfile(action, new File(localeFilePath), false);
            //now we review the resulting data
            byte[] bytes = IBISFileHandler.readFileAsBytes(localeFilePath);
            server.pushResult(task,null, bytes);
          }
          catch (Exception e)
          {
            server.unlockTask(getFileName(task),getUnitName(task));
            IBISMessage.getInstance().showError(e);
          }
          // Delete local file
          IBISFileHandler.deleteFile(localeFilePath);
          result = null;
        }
      }
      catch (VelnonexException ex)
      {
        TRACER.log(ex);
      }
    }

    return result;
  } // method

  /**
   * The separator is appended before the prefix test so a sibling such as /tmp/abcd is not
   * accepted as inside /tmp/abc; a null directory or an unresolvable path gives false.
   */
  private static boolean isInsideDirectory(final File directory, final File file)
  {
    if (directory == null)
    {
      return false;
    }
    try
    {
      String base = directory.getCanonicalPath();
      if (!base.endsWith(File.separator))
      {
        base += File.separator;
      }
      return file.getCanonicalPath().startsWith(base);
    }
    catch (IOException e)
    {
      return false;
    }
  }

  // makeFormPanel
  private void makeFormPanelVisible()
  {
    TRACER.debug("makeFormPanelVisible()");
    // The form card is created once and reused for every later form.
    if (formPanel == null)
    { // First FORM ?
      formPanel = new JPanel();
      rightPanel.addCard(formPanel, FORM_TASK);
    }

    String currentTaskPanel = FORM_TASK;
    rightPanel.showCard(currentTaskPanel);
  }


  // makeAction
  private Action makeAction(final Element task)
  {
    final String taskName = task.attributeValue("Name");
    String title = taskName == null ? task.elementText("Name") : taskName;
    final String lock = task.attributeValue("locked");
    if(lock != null)
    {
      title += " [" + lock + "]";
    }
    final String actionType = task.attributeValue("action");

    Action action = new AbstractAction(title)
    {
      final transient Element actionTask = task;

      @Override
      public void actionPerformed(final ActionEvent e)
      {
        if(TRACER.isDebugEnabled())
        {
          TRACER.debug("actionPerformed(e="+e+")");
        }
        // Moves the highlight from the previously clicked component to the one that fired this
        // event.
        if(activeTaskComponent != null)
        {
          activeTaskComponent.setOpaque(false);
        }
        if(e != null)
        {
          activeTaskComponent = (JComponent)e.getSource();
          if(activeTaskComponent != null)
          {
            activeTaskComponent.setOpaque(true);
          }
        }
        try
        {
          IBISConfigurationSuite.longRunner(true, true);
          // Switching tasks first releases the lock on the previous active task; doAction's result
          // becomes the new active task, and showTasks(true) refreshes without waiting for a
          // pop-up.
          if(activeTask != null)
          {
            server.unlockTask(getFileName(activeTask),getUnitName(activeTask));
          }
          activeTask = doAction(actionTask);
          showTasks(true);
        }
        finally
        {
          IBISConfigurationSuite.longRunner(false, true);
        }
      }
    };

    if (actionType.equals(FORM_TASK))
    {
      action.putValue(Action.SMALL_ICON, formIcon);
    }
    else if (actionType.equals(INFO_TASK))
    {
      action.putValue(Action.SMALL_ICON, infoIcon);
    }
    else
    {
      action.putValue(Action.SMALL_ICON, execIcon);
    }

    final String locked = task.attributeValue("locked");
    // creation and expiration hold epoch milliseconds as decimal text, formatted in the default
    // locale pattern; a missing attribute makes parseLong throw.
    final String creation = new SimpleDateFormat().format(new Date(Long.parseLong(task.attributeValue("creation"))));
    final String expiration = new SimpleDateFormat().format((new Date(Long.parseLong(task.attributeValue("expiration")))));
    final String toolTip = "<html><b>Name:</b> " + title + (locked != null ? "  <b>Lock:</b> " + locked : "") + "<br>" +
      "<b>" + BasePanel.getLangString("Description") + ":</b> " + task.elementText("Description") + "<br>" +
      "<b>" + BasePanel.getLangString("Creation") + ":</b> " + creation + "<br>" +
      "<b>" + BasePanel.getLangString("Expiration") + ":</b> " + expiration + "</html>";
      
    action.putValue(Action.SHORT_DESCRIPTION, toolTip);
    return action;
  }




  @Override
  public void eventOccurred(String subject, Object object)
  {
    // Work is moved onto the Swing event thread, as the event may be raised from another thread.
    SwingUtilities.invokeLater(() -> {
      if(TRACER.isDebugEnabled())
      {
        TRACER.debug("eventOccurred(subject="+subject+", object="+object+")");
      }
      if(subject.equals("SUBMITTING_TASK"))
      {
        if((object instanceof Element))
        {
          Element taskToSubmit = (Element) object;
          if(activeTask!=null && activeTaskComponent!=null)
          {
            String activeFormName = getFileName(activeTask);
            String submittedFormName = getFileName(taskToSubmit);
            // A submission of the task currently shown disables its entry; the active task is
            // unlocked and its form removed whether or not the ids match.
            if(activeFormName.equals(submittedFormName))
            {
              activeTaskComponent.setEnabled(false);
            }
          }
          unlockActiveTask();
        }
      }
    });
  }

  /**
   * Does nothing when no task is active; otherwise unlocks it on the server, closes its form and
   * clears it.
   */
  void unlockActiveTask()
  {
    if(activeTask!=null)
    {
      server.unlockTask(getFileName(activeTask),getUnitName(activeTask));
      form.removeForm();
      activeTask=null;
    }
  }

}
