package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.l2fprod.common.swing.JTaskPane;
import com.l2fprod.common.swing.JTaskPaneGroup;
import com.l2fprod.common.swing.plaf.windows.WindowsTaskPaneUI;

import java.awt.Color;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

/**
 * A ToolButtonPane is the pane that contains the ToolButtonGroups for the 
 * ToolButtons of the Workflowtool. All ToolButtonGroups, which are added over
 * the add(JTaskPaneGroup taskPaneGroup) method, are stored in the
 * toolButtonGroups List. ToolButtonPane is also an ObservationObserver and
 * therefore it is also able to receive change events and react on them.
 *
 */
@SuppressWarnings("serial")
public class ToolButtonPane
    extends JTaskPane
    implements ObservationObserver {

  /**
   * These subjects are compared by identity in eventOccurred, so a notification matches only if it
   * passes the same String object registered in the constructor.
   */
  public static String ONLY_ONE_GROUP_EXPANDED_CHANGE_EVENT = "ToolPane.OnlyOneGroupExpandedEvent";

  public static String SHOW_ICON_CHANGE_EVENT = "ToolPane.ShowIcon";

  public static String SHOW_LABEL_CHANGE_EVENT = "ToolPane.ShowLabel";

  public static String LABEL_ALIGNMENT_CHANGE_EVENT = "ToolPane.LabelAlignment";

  public static String LABEL_SIZE_CHANGE_EVENT = "ToolPane.LabelSize";

  public static String LABEL_COLOR_CHANGE_EVENT = "ToolPane.LabelColor";

  public static String SHOW_TOOLTIP_CHANGE_EVENT = "ToolPane.ShowTooltip";

  /**
   * Kept in step with the JTaskPane children only through the add and remove overrides below.
   */
  protected ArrayList<JTaskPaneGroup> toolButtonGroups = new ArrayList<JTaskPaneGroup>();

  private PropertyChangeListener onlyOneGroupExpandedListener = null;
  
    
  /**
   * Creates a TaskPane with the same style of the userInterface
   */
  public ToolButtonPane() {    
    // Gives the pane the Windows task pane look.
    setUI(new WindowsTaskPaneUI());
    // Takes the background from the UI defaults so the pane matches ordinary panels.
    setBackground(UIManager.getColor("Panel.background"));
    setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    // One shared listener instance, so deactivation can remove exactly the instance that
    // activation added.
    this.onlyOneGroupExpandedListener = new OnlyOneGroupExpandedListener();
    // One registration per option; eventOccurred then tells them apart by subject.
    ObservationManager.register(ONLY_ONE_GROUP_EXPANDED_CHANGE_EVENT, this);
    ObservationManager.register(SHOW_ICON_CHANGE_EVENT, this);
    ObservationManager.register(SHOW_LABEL_CHANGE_EVENT, this);
    ObservationManager.register(LABEL_ALIGNMENT_CHANGE_EVENT, this);
    ObservationManager.register(LABEL_SIZE_CHANGE_EVENT, this);
    ObservationManager.register(LABEL_COLOR_CHANGE_EVENT, this);
    ObservationManager.register(SHOW_TOOLTIP_CHANGE_EVENT, this);
  }
  
  
  /**
   * Returns true, iff this Tool Button Pane is empty.    
   */
  public boolean isEmpty() {
    // Tests the tracked group list, not the Swing children.
    return toolButtonGroups.isEmpty();
  }
    
  /**
   * Returns a list of tool button groups' names that are expanded.
   * 
   * @return An ArrayList&lt;String&gt; containing the expanded groups' titles.
   */
  public ArrayList<String> getNamesOfExpandedGroups() {
    ArrayList<String> result = new ArrayList<String>();
    for(JTaskPaneGroup taskPaneGroup : this.toolButtonGroups){
      if(taskPaneGroup.isExpanded()){
        result.add(taskPaneGroup.getTitle());
      }
    }
    return result;
  }
  
	/**
	 * Both unit and block scrolling move 50 pixels, whatever the orientation or direction.
	 */
	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect,
					int orientation, int direction) {
		return 50;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect,
					int orientation, int direction) {
		return 50;
	}

  /**
   * Adds an taskPaneGroup to the List of ToolButtonGroups and calls the
   * JTaskPane behavior of adding the given taskPaneGroup to this ToolButtonPane.
   * 
   * 
   * @param taskPaneGroup The ToolButtonGroup which has to be added to this ToolButtonPane.
   */
  @Override
  public void add(JTaskPaneGroup taskPaneGroup) {
    //add this task pane group to the JTaskPane
    super.add(taskPaneGroup);
    //add this task pane group to the list of ToolButtonGroups
    this.toolButtonGroups.add(taskPaneGroup);
  }

  /**
   * This method uses the {@link #add(JTaskPaneGroup)} method to add every JTaskPaneGroup in the given list of JTaskPaneGroups to this
   * ToolButtonPane.
   * 
   * 
   * @param taskPaneGroups The ToolButtonGroups which have to be added to this ToolButtonPane.
   */
  public void add(ArrayList< ToolButtonGroup > taskPaneGroups) {
    // A null or empty list adds nothing.
    if (taskPaneGroups != null && !taskPaneGroups.isEmpty()) {
      for (JTaskPaneGroup taskPaneGroup : taskPaneGroups) {
        this.add(taskPaneGroup);
      }
    }
  }

  /**
   * Removes the given toolButtonGroup from the List of ToolButtonGroups and calls
   * the JTaskPane behavior of removing the given taskPaneGroup from this ToolButtonPane.
   * 
   * 
   * @param toolButtonGroup The ToolButtonGroup which has to be removed from this ToolButtonPane.
   */
  @Override
  public void remove(JTaskPaneGroup toolButtonGroup){
    //remove toolButtonGroup from the JTaskPane
    super.remove(toolButtonGroup);
    //remove this task pane group from the list of ToolButtonGroups
    this.toolButtonGroups.remove(toolButtonGroup);
  }

  /**
   * 
   * Returns the list of ToolButtonGroups which were stored to this ToolButtonPane.
   * 
   * 
   * @return The list of ToolButtonGroups.
   */
  public ArrayList<JTaskPaneGroup> getToolButtonGroups() {
    // Returns the live list, so changes made through it bypass the add and remove overrides.
    return toolButtonGroups;
  }

  /**
   * Expands the JTaskPaneGroup, given as parameter and collapses every other JTaskPaneGroup, which has been added to this toolButtonPane.
   * 
   * @param toolButtonGroupToExpand This JTaskPaneGroup will be the only one that will be expanded.
   */
  public void expandOnly(JTaskPaneGroup toolButtonGroupToExpand) {
    // Groups are compared by identity. Passing null, or a group not in the list, collapses every
    // group.
    for (JTaskPaneGroup taskPaneGroup : this.toolButtonGroups) {
      taskPaneGroup.setExpanded(taskPaneGroup == toolButtonGroupToExpand);
    }
  }

  /**
   * Registers the onlyOneGroupExpandedListener to every plugin task pane group.
   */
  public void activateOnlyOneGroupExpandedListener() {
    // Registers nothing unless the option is on, so calling this while the option is off leaves
    // the groups unwatched.
    boolean onlyOneGroupExpanded = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ToolPane_OnlyOneGroupExpanded);
    if (onlyOneGroupExpanded) {
      for (JTaskPaneGroup pluginTaskPaneGroup : toolButtonGroups) {
        pluginTaskPaneGroup.addPropertyChangeListener("expanded", this.onlyOneGroupExpandedListener);
      }
    }
  }

  /**
   * Unregisters the onlyOneGroupExpandedListener from every plugin task pane group.
   */
  public void deactivateOnlyOneGroupExpandedListener() {
    for (JTaskPaneGroup pluginTaskPaneGroup : toolButtonGroups) {
      pluginTaskPaneGroup.removePropertyChangeListener("expanded", this.onlyOneGroupExpandedListener);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void eventOccurred(String subject, Object object) {
    // Each block rereads its option from WorkSpace and pushes it to every ToolButtonGroup. Other
    // JTaskPaneGroups are skipped.
    if (subject == ONLY_ONE_GROUP_EXPANDED_CHANGE_EVENT) {
      // Only one group expanded option...
      boolean onlyOneGroupExpanded = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ToolPane_OnlyOneGroupExpanded);
      if (onlyOneGroupExpanded) {
        // register the listener ...
        this.activateOnlyOneGroupExpandedListener();
        // and collapse all group but one
        for (JTaskPaneGroup pluginTaskPaneGroup : toolButtonGroups) {
          // The first expanded group in list order stays open and all the others collapse. If none
          // is expanded, nothing changes.
          if (pluginTaskPaneGroup.isExpanded()) {
            this.expandOnly(pluginTaskPaneGroup);
            break;
          }
        }

      } else {
        // unregister the listener!
        this.deactivateOnlyOneGroupExpandedListener();
      }
    } // end if new ONLY_ONE_GROUP_EXPANDED_CHANGE_EVENT
    if (subject == SHOW_ICON_CHANGE_EVENT) {
      boolean showIcon = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ToolPane_ShowIcon);
      for (JTaskPaneGroup pluginTaskPaneGroup : this.toolButtonGroups) {
        if (pluginTaskPaneGroup instanceof ToolButtonGroup) {
          ((ToolButtonGroup) pluginTaskPaneGroup).showIcon(showIcon);
        }
      }
    }
    if (subject == SHOW_LABEL_CHANGE_EVENT) {
      boolean showLabel = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ToolPane_ShowLabel);
      for (JTaskPaneGroup pluginTaskPaneGroup : this.toolButtonGroups) {
        if (pluginTaskPaneGroup instanceof ToolButtonGroup) {
          ((ToolButtonGroup) pluginTaskPaneGroup).showLabel(showLabel);
        }
      }
    }
    if (subject == LABEL_ALIGNMENT_CHANGE_EVENT) {
      // The alignment option must be stored as a SelectProperty, or this cast fails.
      SelectProperty alignmentProperty = (SelectProperty) WorkSpace.getProperty(WorkbenchDiagramDesignerOptions.ToolPane_LabelAlignment);
      String newLabelAlignment = alignmentProperty.getStringValue();
      for (JTaskPaneGroup pluginTaskPaneGroup : this.toolButtonGroups) {
        if (pluginTaskPaneGroup instanceof ToolButtonGroup) {
          ((ToolButtonGroup) pluginTaskPaneGroup).setLabelAlignment(newLabelAlignment);
        }
      }
    }
    if (subject == LABEL_SIZE_CHANGE_EVENT) {
      // The integer size is widened to the float that ToolButtonGroup.setLabelSize takes.
      int newLabelSize = WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.ToolPane_LabelSize);
      for (JTaskPaneGroup pluginTaskPaneGroup : this.toolButtonGroups) {
        if (pluginTaskPaneGroup instanceof ToolButtonGroup) {
          ((ToolButtonGroup) pluginTaskPaneGroup).setLabelSize(newLabelSize);
        }
      }
    }
    if (subject == LABEL_COLOR_CHANGE_EVENT) {
      Color newLabelColor = WorkSpace.getColorProperty(WorkbenchDiagramDesignerOptions.ToolPane_LabelColor);
      for (JTaskPaneGroup pluginTaskPaneGroup : this.toolButtonGroups) {
        if (pluginTaskPaneGroup instanceof ToolButtonGroup) {
          ((ToolButtonGroup) pluginTaskPaneGroup).setLabelColor(newLabelColor);
        }
      }
    }
    if (subject == SHOW_TOOLTIP_CHANGE_EVENT) {
      boolean showTooltip = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ToolPane_ShowToolTip);
      for (JTaskPaneGroup pluginTaskPaneGroup : this.toolButtonGroups) {
        if (pluginTaskPaneGroup instanceof ToolButtonGroup) {
          ((ToolButtonGroup) pluginTaskPaneGroup).showToolTip(showTooltip);
        }
      }
    }
  }

  /**
   * {@link PropertyChangeListener} class that deals with the 'expanded' property of a task pane group and 
     * collapses all group but one.
   */
  private class OnlyOneGroupExpandedListener implements PropertyChangeListener {
    /** {@inheritDoc} */
    public void propertyChange(PropertyChangeEvent evt) {
      // Reacts only when a group opens. Each collapse it causes fires this listener again, but
      // that group is then not expanded, so the calls do not cascade.
      JTaskPaneGroup taskPaneGroup = (JTaskPaneGroup) evt.getSource();
      if (taskPaneGroup.isExpanded()) {
        for (JTaskPaneGroup currentTaskPaneGroup : ToolButtonPane.this.toolButtonGroups) {
          collapse(currentTaskPaneGroup, taskPaneGroup);
        }
      }
    }

    private void collapse(JTaskPaneGroup taskPaneGroup, JTaskPaneGroup ignoreThisTaskPaneGroup) {
      // Skips the group that just opened and any group already collapsed, so no extra property
      // events are fired.
      if (taskPaneGroup != ignoreThisTaskPaneGroup && taskPaneGroup.isExpanded()) {
        taskPaneGroup.setExpanded(false);
      }
    }
  }

}
