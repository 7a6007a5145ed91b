package com.velnonex.ibis.configuration.ui.wizard;

import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;

import java.awt.Component;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lets the user navigate throughout the wizard's panels as a simple list,
 * displaying the current wizard path.
 * 
 *
 */
public class WizardNavigationList extends JList implements
    WizardNavigationComponent, I_IBISComponent {

  private static final long serialVersionUID = 1L;

  /** name for this component **/
  private String componentName = "WizardNavigationList";

  /** this switch is set by the control-code and prevents change events to be handled **/
  boolean disableListSelectionListener = false;
  
  /** Index of the selected item **/
  private int selectedListIndex = 0;

  /** The wizard to navigate in */
  private final Wizard wizard;

  /**
   * The constructor of this list <br>
   * <ul>
   * <li>Set the given wizard</li> 
   * <li>Set the selection mode to "SINGLE_INTERVAL_SELECTION"</li>
   * <li>Add the list selection listener</li>
   * <li>Set the cell renderer
   * </ul>
   * @param wizard
   *          the wizard to navigate in
   */
  public WizardNavigationList(Wizard wizard) {
    super(new DefaultListModel());

    this.wizard = wizard;
    // The listener reads getSelectedIndex(), which is the lowest selected index, so only one index
    // drives navigation.
    this.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    
    // The list selection listener
    this.addListSelectionListener(new ListSelectionListener() {

      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Changes made by this class set the flag to skip navigation, and adjusting events are
        // skipped too, so each user selection navigates at most once.
        if (!disableListSelectionListener && !e.getValueIsAdjusting()) {
          listSelectionChanged(getSelectedIndex());
        }
      }
    });
    // Set cell renderer
    this.setCellRenderer(new WizardNavigationListCellRenderer());
  }

  /**
   * This method handle moving to a new panel, existing or not in the wizard
   * path. <br>
   * If not possible, the list will be restored to display the previously
   * selected wizard panel.
   * 
   * @param newSelectedIndex
   *          The selected index in this list
   */
  protected void listSelectionChanged(int newSelectedIndex) {
    if (newSelectedIndex < 0) {
      restoreOldSelection(selectedListIndex);
      return;
    }
    // Remember index of old panel
    int oldSelectedIndex = selectedListIndex;
    // Remember index of new panel
    selectedListIndex = newSelectedIndex;
    // selectedListIndex is already overwritten at this point, so oldSelectedIndex is the only
    // record available for restoring the old selection.
    DefaultListModel listModel = ((DefaultListModel) getModel());
    Object selectedItem = listModel.get(newSelectedIndex);

    // The trailing "..." item has no panel name; choosing it asks the navigator for the next
    // panel.
    if (selectedItem instanceof UnknownNextPanelListItem) {
      // Determines the next panel to display by invoking the navigator.
      if (!this.wizard.getNavigator().goToNextPanel()) {
        // If we could not move to the next panel, revert back to the old selected item.
        restoreOldSelection(oldSelectedIndex);
      }
    }
    else if (selectedItem instanceof WizardPathComponentListItem
        && oldSelectedIndex >= 0) {
      // Search for the name of selected panel and navigate to it using the Navigator
      String panelNameToSelect = ((WizardPathComponentListItem) selectedItem)
          .getPathComponent().getPanelName();
      // If index of new panel is greater then index of old panel goto the next panel
      if (newSelectedIndex > oldSelectedIndex) {
        // Determine the next panel to display by invoking the navigator.
        if (!this.wizard.getNavigator().goToOneOfTheNextPanels(
            panelNameToSelect)) {
          // If we could not move to the next panel, revert back to the old selected item.
          restoreOldSelection(oldSelectedIndex);
        }
      }
      // If index of old panel is greater then index of new panel goto the previous panel
      else if (newSelectedIndex < oldSelectedIndex) {
        // Determine the previous panel to display by invoking the navigator.
        this.wizard.getNavigator().goToOneOfThePreviousPanels(
            panelNameToSelect);
      }
    }
  }

  /**
   * Set the selected list item to the old item.<br>
   * <ul>
   * <li>The <b>disableListSelectionListener</b> is set to <b>TRUE</b> to prevent
   * the list selection listener from handling the change.<br>
   * <li>After the old entry has been selected, the
   * <b>disableListSelectionListener</b> is set to <b>FALSE</b> again.
   * </ul>
   * @param oldIndex
   *          The old selected list item index.
   */
  protected final void restoreOldSelection(int oldIndex) {
    // The flag keeps setSelectedIndex from re-entering listSelectionChanged and navigating again.
    disableListSelectionListener = true;
    this.setSelectedIndex(oldIndex);
    selectedListIndex = oldIndex;
    disableListSelectionListener = false;
  }

  /**
   * Method handles updating the list according to new navigation path
   */
  @Override
  public void updateNavigationPath(List<WizardPathComponent> currentPath) {
    // Clearing and refilling the model fires selection events; the flag suppresses navigation
    // while that happens.
    disableListSelectionListener = true;
    updateList(currentPath);
    disableListSelectionListener = false;
    // The stored index is re-synced to the rebuilt selection; the next user change uses it as the
    // old index.
    selectedListIndex = this.getSelectedIndex();
  }

  /**
   * @param currentPath
   *          Adds the panels in the list model, and then selects the panel that
   *          corresponds to the current location.
   */
  private void updateList(List<WizardPathComponent> currentPath) {
    DefaultListModel listModel = ((DefaultListModel) getModel());
    listModel.removeAllElements();
    // If no path component is current, the first entry is selected.
    int listIndexToSelect = 0;
    int i = 0;

    for (WizardPathComponent pathComponent : currentPath) {
      WizardPathComponentListItem listItem = new WizardPathComponentListItem(
          pathComponent);
      listModel.addElement(listItem);

      if (pathComponent.isCurrent()) {
        listIndexToSelect = i;
      }
      i++;
    }
    // If the path does not end with the last panel, we add a generic entry for the next one
    if (currentPath.size() > 0 && !currentPath.get(currentPath.size() - 1).isLast()) {
      // The "..." entry is added only when the path is non-empty and its last entry is not the
      // final panel.
      listModel.addElement(new UnknownNextPanelListItem("..."));
    }
    // Selects the current panel
    this.setSelectedIndex(listIndexToSelect);
  }

  /**
   * Class defining a List Item inside the list contained in the wizard Navigation
   * List
   */
  public static class WizardPathComponentListItem {

    private static final long serialVersionUID = 1L;

    private final WizardPathComponent pathComponent;

    /** The text to be displayed on the list item */
    private final String nodeNameToDisplay;

    /**
     * Constructor Build a wizard list item with displayed name
     * 
     * @param pathComponent
     *          corresponding path component for this list item
     */
    public WizardPathComponentListItem(WizardPathComponent pathComponent) {
      this.pathComponent = pathComponent;

      // A WizardBasePanel shows its title; any other component shows its simple class name.
      if (pathComponent.getComponent() instanceof WizardBasePanel) {
        this.nodeNameToDisplay = ((WizardBasePanel) pathComponent
            .getComponent()).getTitle();
      }
      else {
        this.nodeNameToDisplay = getPathComponent().getComponent().getClass()
            .getSimpleName();
      }
    }

    /**
     * @return the corresponding component for this path
     */
    public WizardPathComponent getPathComponent() {
      return pathComponent;
    }

    /**
     * Overridden for having the text to display on this list item when updating
     * 
     * @return the name to display for this list item
     */
    @Override
    public String toString() {
      return this.nodeNameToDisplay;
    }
  }

  /**
   * Class defining a ListItem for the wizard Navigation List
   */
  public static class UnknownNextPanelListItem {

    private static final long serialVersionUID = 1L;

    /** The text to be displayed on the list item */
    private final String nodeNameToDisplay;

    /**
     * Constructor
     * 
     */
    public UnknownNextPanelListItem(String nodeNameToDisplay) {
      this.nodeNameToDisplay = nodeNameToDisplay;
    }

    /**
     * Overridden for having the text to display on this list item when updating
     * 
     * @return the name to display for this list item
     */
    @Override
    public String toString() {
      return this.nodeNameToDisplay;
    }

  }

  /**
   * This Class takes care about drawing the list items for the wizard navigator.<br>
   * 
   */
  static class WizardNavigationListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * The border used for the list items
     */
    private final Border border;

    /**
     * Constructor<br>
     * Creates a new empty border
     */
    public WizardNavigationListCellRenderer() {
      super();
      // The border is 10 pixels at the top and bottom and 5 pixels on the left and right.
      border = BorderFactory.createEmptyBorder(10, 5, 10, 5);
    }

    /**
     * @param list
     *          The list that is drawn.
     * @param value
     *          the list item that is drawn
     * @param isSelected
     *          whether this cell is selected or not
     * @param cellHasFocus
     *          whether this cell has focus or not.
     * @return the edited component
     */
    @Override
    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected, boolean cellHasFocus) {
      // The superclass sets the cell text from value.toString(), which is why the list item
      // classes override toString.
      super.getListCellRendererComponent(list, value, index, 
          isSelected, cellHasFocus);

      // Add the border
      setBorder(border);

      return this;
    }
  }

  @Override
  public String getComponentName() {
    return this.componentName;
  }

  @Override
  public void setComponentName(String name) {
    this.componentName = name;
  }

  /**
   * @return the simple class name of the component of the selected list item,
   * or "" if the selected item is not a path component item
   */
  public String getSelectedTabDisplayName() {
    // This uses selectedListIndex, not the JList selection. It returns the class name, not the
    // displayed title.
    Object selectedItem = getModel().getElementAt(selectedListIndex);
    if (selectedItem instanceof WizardPathComponentListItem) {
      return ((WizardPathComponentListItem) selectedItem)
          .getPathComponent().getComponent().getClass().getSimpleName();
    }
    return "";
  }
}
