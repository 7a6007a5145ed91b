package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.VirtimoColors;
import com.velnonex.ibis.utils.StringUtil;

import javax.swing.JTabbedPane;
import javax.swing.UIManager;

/**
 * Extends a {@link JTabbedPane} with name and designing capabilities.
 *
 *
 */
public class IBISJTabbedPane extends JTabbedPane implements I_IBISComponent {

  private String componentName = "";

  /**
   * -1 means no index has passed through setSelectedIndex yet, so the first selection never
   * reaches willSwitchToTab.
   */
  private int oldIndex = -1;

  /**
   * Initializes the object.
   */
  public IBISJTabbedPane() {
    super();
  }

  /**
   * Initializes the object.
   */
  public IBISJTabbedPane(int aTabPlacement) {
    super(aTabPlacement);
  }

  /**
   * Initializes the object.
   */
  public IBISJTabbedPane(int aTabPlacement, int aTabLayoutPolicy) {
    super(aTabPlacement, aTabLayoutPolicy);
  }

  @Override
  public void updateUI() {
    // These are global UIManager defaults and affect all tabbed panes updated later. They must be
    // set before super.updateUI reads them.
    UIManager.put("TabbedPane.foreground", Colors.TEXT_COLOR);
    UIManager.put("TabbedPane.background", Colors.backgroundColor);
    UIManager.put("TabbedPane.tabAreaBackground", Colors.backgroundColor);
    UIManager.put("TabbedPane.contentAreaColor", Colors.backgroundColor);
    UIManager.put("TabbedPane.selected", VirtimoColors.PRIMARY_ORANGE);

    super.updateUI();
  }

  @Override
  public String getComponentName() {
    return this.componentName;
  }

  @Override
  public String getName() {
    if (StringUtil.isSet(super.getName())) {
      return super.getName();
    }

    String parentName = "null";
    if (getParent() != null) {
      parentName = getParent().getName();
    }
    return parentName + "." + this.getComponentName() + ".TabbedPane";
  }

  @Override
  public void setComponentName(String aName) {
    this.componentName = aName;
  }

  /**
   * A refused switch leaves both the selection and oldIndex unchanged.
   */
  @Override
  public void setSelectedIndex(int index) {
    // the hook is only asked when switching between two distinct valid tabs
    if (!this.canSwitchToTab(index)
        || this.willSwitchToTab(oldIndex, index)) {
      // oldIndex tracks the last accepted request and is passed to the hook as the current tab on
      // the next switch.
      this.oldIndex = index;

      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        //don't care
      }
      super.setSelectedIndex(index);
    }
  }

  /**
   * True only for a change between two different indices that are both within the current tab
   * count.
   */
  private boolean canSwitchToTab(int index) {

    if (oldIndex != index) {
      return this.isValidIndex(oldIndex) && this.isValidIndex(index);
    }
    return false;
  }

  private boolean isValidIndex(int index) {
    return index >= 0 && index < this.getTabCount();
  }

  /**
   * Hook method for subclasses to check if tab may be changed.
   *
   * @param currentIndex index of the current tab
   * @param targetIndex target tab index
   * @return <code>true</code> by default, <code>false</code> to
   * prevent tab change.
   */
  public boolean willSwitchToTab(int currentIndex, int targetIndex) {
    return true;
  }


}
