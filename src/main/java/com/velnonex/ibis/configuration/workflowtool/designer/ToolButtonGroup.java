package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.utils.StringUtil;
import com.l2fprod.common.swing.JTaskPaneGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * 
 * A ToolButtonGroup is a TaskPaneGroup that contains various Tool Buttons.
 * 
 */
public class ToolButtonGroup extends JTaskPaneGroup implements DragGestureListener, DragSourceListener {

  /**
   * Created once in the constructor; setEnabled detaches and reattaches this group as its gesture
   * listener.
   */
  private DragGestureRecognizer dragRecognizer;
  /**
   * Selection flag for the group itself; it is independent of which button inside the group is
   * selected.
   */
  private boolean selected = false;

  /**
   * 
   * Constructor for the ToolButtonGroup. Assigns the given groupName as title to this ToolButtonGroup.
   * 
   * @param groupName
   *          The name of this ToolButtonGroup that will appear as header on the related ToolButtonPane.
   */
  public ToolButtonGroup(String groupName) {
    setTitle(groupName);
    // With animation off, expanding and collapsing take effect immediately.
    setAnimated(false);
    // The group registers itself as the drag gesture listener, so a drag can start from anywhere
    // on it, for copy or move actions.
    dragRecognizer = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
  }
  
  /**
   * Returns the currently selected button of this toolgroup (if any).
   * Should be used instead of iterating over the buttons explicitely
   * @return The selected button, or null if no button is selected.
   */
  public ToolButtonContainer.ToolButton getSelectedButton(){
    // Scans the content pane in component order and returns the first selected tool button, so at
    // most one is reported even if several are selected.
    Component[] components = this.getContentPane().getComponents();
    for(Component comp : components){
      if((comp instanceof ToolButtonContainer.ToolButton)){
        ToolButtonContainer.ToolButton tb = (ToolButtonContainer.ToolButton) comp;
        if(tb.isSelected()){
          return tb;
        }
      }
    }
    return null;
  }
  
  /**
   * 
   * This method returns the first ToolButton with the given identifier or null, if there is no such ToolButton in this ToolButtonGroup.
   * 
   * 
   * @param identifier
   *          The identifier of the ToolButton which should be returned.
   * 
   * @return The ToolButton with the given identifier or null, if there is no such ToolButton.
   * 
   * @see ToolButtonGroup#getToolButton(String)
   * @see ToolButtonGroup#getToolButton(String, String)
   */
  public ToolButtonContainer.ToolButton getToolButton(String identifier) {
    // Delegates with an empty sub-identifier, which is then checked only if StringUtil.isSet
    // accepts it.
    return getToolButton(identifier, "");
  }

  /**
   * 
   * This method returns the first ToolButton with the given identifier and subIdentifier or null, if there is no such ToolButton in this
   * ToolButtonGroup.
   * 
   * 
   * @param identifier
   *          The identifier of the ToolButton which should be returned.
   * @param subIdentifier
   *          The subIdentifer of the ToolButton which should be returned.
   * 
   * @return The ToolButton with the given identifier and subIdentifier or null, if there is no such ToolButton.
   * 
   * @see ToolButtonGroup#getToolButton(String)
   * @see ToolButtonGroup#getToolButton(String, String)
   */
  public ToolButtonContainer.ToolButton getToolButton(String identifier, String subIdentifier) {
    return getToolButton(identifier, subIdentifier, "");
  }

  /**
   * This method returns the first ToolButton with the given identifier, subIdentifier and tooltip text or null, if there is no such ToolButton
   * in this ToolButtonGroup.
   * 
   * 
   * @param identifier
   *          The identifier of the ToolButton which should be returned.
   * @param subIdentifier
   *          The subIdentifer of the ToolButton which should be returned.
   * @param toolTipText
   *          The toolTipText of the ToolButton which should be returned.
   * 
   * @return The ToolButton with the given identifier, subIdentifier and toolTipText or null, if there is no such ToolButton.
   * 
   * @see ToolButtonGroup#getToolButton(String)
   * @see ToolButtonGroup#getToolButton(String, String)
   */
  public ToolButtonContainer.ToolButton getToolButton(String identifier, String subIdentifier, String toolTipText) {
    // Works on the snapshot from getToolButtons, so the first match in component order wins.
    List<ToolButtonContainer.ToolButton> toolButtons = getToolButtons();
    for (ToolButtonContainer.ToolButton toolButton : toolButtons) {
      if (isCorrectToolButton(toolButton, identifier, subIdentifier, toolTipText)) {
        return toolButton;
      }
    }
    return null;
  }

  /**
   * 
   * @param toolButton
   *          The ToolButton which has to be evaluated.
   * @param identifier
   *          The identifier of the ToolButton which is searched.
   * @param subIdentifier
   *          The subIdentifier of the ToolButton which is searched.
   * @param toolTipText
   *          The textForSearching of the ToolButton which is searched.
   * 
   * @return True, if the given toolButton is the searched ToolButton, else false.
   */
  private boolean isCorrectToolButton(ToolButtonContainer.ToolButton toolButton, String identifier, String subIdentifier, String toolTipText) {
    String buttonID = toolButton.getIdentifier();
    String buttonSubID = toolButton.getSubIdentifier();
    
    
    //the tooltipText differs depending whether it is an icon only button or it shows text of that button
    String buttonText = toolButton.getText();
    // A labelled button is matched on its label; only a button whose text is null is matched on
    // its tooltip. Empty text is not null, so it does not fall back.
    if (buttonText == null){
      buttonText = toolButton.getToolTipText();
    }

    // Each criterion that StringUtil.isSet rejects is skipped. If all three are skipped, every
    // button matches and the lookup returns the first button in the group.
    boolean isCorrect = true;
    if (StringUtil.isSet(identifier)) {
      isCorrect &= identifier.equals(buttonID);
    }
    if (StringUtil.isSet(subIdentifier)) {
      isCorrect &= subIdentifier.equals(buttonSubID);
    }
    if (StringUtil.isSet(toolTipText)) {
      isCorrect &= toolTipText.equals(buttonText);
    }
    return isCorrect;

  }

 /**
  * Selects the given button, which belongs to the ToolButton Group
  * @param button The button to select.
  */
  
  public void setSelectedButton(ToolButtonContainer.ToolButton button) {
 // Only sets the matching button to selected. Other buttons keep their state, and a button not in
 // this group is ignored.
 Component[] components = this.getContentPane().getComponents();
    for(Component macroWorkflow : components ){
      if((macroWorkflow instanceof ToolButtonContainer.ToolButton)){
        ToolButtonContainer.ToolButton macro = (ToolButtonContainer.ToolButton) macroWorkflow;
        if(macro.equals(button)){
          macro.setSelected(true);
          return;

        }
      }
    }
  }
  
  
  /**
   * Checks if a given Button is in the current ToolGroup
   * @param button The button to look for.
   * @return True, if the button is contained in this group, else false.
   */
  public boolean containsButton(ToolButtonContainer.ToolButton button){
    // Membership is decided by equals against the tool buttons in the content pane; other
    // component types are never counted.
    Component[] components = this.getContentPane().getComponents();
    for(Component macroWorkflow : components ){
      if((macroWorkflow instanceof ToolButtonContainer.ToolButton)){
        if(macroWorkflow.equals(button)){
          return true;

        }
      }
    } 
    return false;
  }
    

  /**
   * Returns a List with all the ToolButtons contained in this ToolButtonGroup.
   * 
   * 
   * @return A List with all the ToolButtons contained in this ToolButtonGroup.
   */
  public List<ToolButtonContainer.ToolButton> getToolButtons() {
    // Builds a new list on every call, so adding to or removing from it does not change the group.
    List<ToolButtonContainer.ToolButton> toolButtons = new Vector<ToolButtonContainer.ToolButton>();
    Component[] components = getContentPane().getComponents();
    for (Component component : components) {
      if (component instanceof ToolButtonContainer.ToolButton) {
        toolButtons.add((ToolButtonContainer.ToolButton) component);
      }
    }
    return toolButtons;
  }

  /**
   * This method forces all I_ToolButtons, which are contained in this ToolButtonGroup to show or not to show their icon.
   * 
   * 
   * @param showIcon
   *          If true, then showIcon will be enabled for all I_ToolButtons in this ToolButtonGroup. If false, then showIcon will be disabled.
   * 
   * @see I_ToolButton#showIcon(boolean)
   */
  public void showIcon(boolean showIcon) {
    Component[] components = getContentPane().getComponents();
    for (Component component : components) {
      if (component instanceof I_ToolButton) {
        I_ToolButton toolButton = (I_ToolButton) component;
        toolButton.showIcon(showIcon);
      }
    }
  }

  /**
   * This method forces all I_ToolButtons, which are contained in this ToolButtonGroup to show or not to show their label.
   * 
   * 
   * @param showLabel
   *          If true, then showLabel will be enabled for all I_ToolButtons in this ToolButtonGroup. If false, then showLabel will be disabled.
   * 
   * @see I_ToolButton#showLabel(boolean)
   */
  public void showLabel(boolean showLabel) {
    Component[] components = getContentPane().getComponents();
    for (Component component : components) {
      if (component instanceof I_ToolButton) {
        I_ToolButton toolButton = (I_ToolButton) component;
        toolButton.showLabel(showLabel);
      }
    }
  }

  /**
   * This method forces all I_ToolButtons, which are contained in this ToolButtonGroup to set that position to align their label.
   * 
   * @param newLabelAlignment
   *          The new position of the label.
   * 
   * @see I_ToolButton#setLabelAlignment(String)
   */
  public void setLabelAlignment(String newLabelAlignment) {
    Component[] components = getContentPane().getComponents();
    for (Component component : components) {
      if (component instanceof I_ToolButton) {
        I_ToolButton toolButton = (I_ToolButton) component;
        toolButton.setLabelAlignment(newLabelAlignment);
      }
    }
  }

  /**
   * This method forces all I_ToolButtons, which are contained in this ToolButtonGroup to set that label size for their label.
   * 
   * @param newLabelSize
   *          The new size of the label.
   * 
   * @see I_ToolButton#setLabelSize(float)
   */
  public void setLabelSize(float newLabelSize) {
    Component[] components = getContentPane().getComponents();
    for (Component component : components) {
      if (component instanceof I_ToolButton) {
        I_ToolButton toolButton = (I_ToolButton) component;
        toolButton.setLabelSize(newLabelSize);
      }
    }
  }
  
  /**
   * 
   * @param newLabelColor The new Label Color
   */
  public void setLabelColor(Color newLabelColor){
    // Unlike the other setters, this sets the foreground of every component in the content pane,
    // not only of I_ToolButtons.
    Component[] components = getContentPane().getComponents();
    for(Component component: components){
      component.setForeground(newLabelColor);
    }
    
  }

  /**
   * This method forces all I_ToolButtons, which are contained in this ToolButtonGroup to show or not to show their tool tip.
   * 
   * 
   * @param showToolTip
   *          If true, then showToolTip will be enabled for all I_ToolButtons in this ToolButtonGroup. If false, then showToolTip will be disabled.
   * 
   * @see I_ToolButton#showToolTip(boolean)
   */
  public void showToolTip(boolean showToolTip) {
    Component[] components = getContentPane().getComponents();
    for (Component component : components) {
      if (component instanceof I_ToolButton) {
        I_ToolButton toolButton = (I_ToolButton) component;
        toolButton.showToolTip(showToolTip);
      }
    }
  }
  
  
  @Override
  public void setEnabled(boolean enabled){
    super.setEnabled(enabled);
    // Guards any call that arrives before the constructor has created the recognizer.
    if(dragRecognizer != null){
      // A DragGestureRecognizer holds a single listener, so the old one is removed first.
      // Re-adding it then cannot hit the one-listener limit.
      dragRecognizer.removeDragGestureListener(this);
      // When disabled, no listener is attached and drag gestures on the group go unreported.
      if(enabled)
        try {
          dragRecognizer.addDragGestureListener(this);
      } catch (TooManyListenersException e) {
      }
    }
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isSelected() {
    return this.selected;
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DragGestureListener#dragGestureRecognized(java.awt.dnd.DragGestureEvent)
   */
  public void dragGestureRecognized(DragGestureEvent dge) {
    //nothing to do
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DragSourceListener#dragDropEnd(java.awt.dnd.DragSourceDropEvent)
   */
  public void dragDropEnd(DragSourceDropEvent dsde) {
    //nothing to do
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DragSourceListener#dragEnter(java.awt.dnd.DragSourceDragEvent)
   */
  public void dragEnter(DragSourceDragEvent dsde) {
    //nothing to do
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DragSourceListener#dragExit(java.awt.dnd.DragSourceEvent)
   */
  public void dragExit(DragSourceEvent dse) {
    //nothing to do
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DragSourceListener#dragOver(java.awt.dnd.DragSourceDragEvent)
   */
  public void dragOver(DragSourceDragEvent dsde) {
    //nothing to do
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DragSourceListener#dropActionChanged(java.awt.dnd.DragSourceDragEvent)
   */
  public void dropActionChanged(DragSourceDragEvent dsde) {
    //nothing to do
  }

}
