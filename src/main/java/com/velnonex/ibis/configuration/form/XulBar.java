/*
 * Tool bar that offers drag sources for the XUL components of a chosen theme, plus a panel
 * selector with an add-panel button and a theme selector, all read from the XUL commands document.
 * buildBar rebuilds the whole bar for a theme and runs again on each theme switch. Each component
 * button stores its element's unique path as its name, which dragGestureRecognized rewrites to the
 * current theme before dragging the matching element. Panel selection, panel addition and theme
 * changes reach listeners as ActionEvents whose id is one of the ACTION_ constants.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.dialog.RequestValueDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class XulBar extends JToolBar implements DragGestureListener, DragSourceListener {

  /**
   * Used as ActionEvent ids, so listeners tell the three event kinds apart by getID.
   */
  public static int ACTION_PANEL_SELECTED = 0;
  public static int ACTION_PANEL_ADDED = 1;
  public static int ACTION_THEME_CHANGED = 2;

  public static final Insets INSETS = new Insets(0, 0, 0, 0);

  private Document _xulCommands;
  private IBISJComboBox _themes;
  private IBISJComboBox _panels;
  private RolloverButton _panelButton;
  /**
   * True while panels are added from code, so the panel listener fires no selection event.
   */
  private boolean _onPanelsAdd=false;
  private Font _toolBarFont;
  
  /**
   * Guards the theme listener against a nested rebuild while one is running.
   */
  private boolean _inAction = false;

  public XulBar(Document xulCommands) {
    super();
    _xulCommands = xulCommands;    
    setFloatable(false);
    //create panel select list
    _panels=(IBISJComboBox)IBISComponentFactory.createComboBox().withName("Panels");
    // The 9-point plain font is derived once and used for every label and combo box, so it must
    // exist before buildBar runs.
    _toolBarFont = _panels.getFont().deriveFont( Font.PLAIN, 9.0f);
    _panels.setFont(_toolBarFont);
    _panels.addActionListener(new ActionListener() {//listens for changes of panels
      public void actionPerformed(ActionEvent e) {
        if (!_onPanelsAdd){
          Object item = _panels.getSelectedItem();
          if (item != null) {
            fireAction(new ActionEvent(this, ACTION_PANEL_SELECTED,item.toString()));
          }
        }
      }
    });
    // Null keeps the theme combo box's default selection, which also decides which theme's buttons
    // are built.
    buildBar(null);
  }

  public Font getToolBarFont() {
    return _toolBarFont;
  }

  private void buildBar(String theme) {
    // Clears every child, so each call rebuilds the buttons, the labels and a new theme combo box
    // from scratch.
    removeAll();

    //create select list with all available themes
    List<String> themeNames = new ArrayList<String>();
    for (Node node : _xulCommands.selectNodes("/wd:XulComponentDescription/wd:Components/@theme")) {
      themeNames.add(node.getText());
    }

    _themes = (IBISJComboBox)IBISComponentFactory.createComboBox(themeNames).
        withName("Themes");
    _themes.setToolTipText(BasePanel.getLangString("XulTheme"));
    _themes.setFont(_toolBarFont);
    // Selecting before the listener is attached keeps this call from triggering another rebuild.
    if (theme != null) {
      _themes.setSelectedItem(theme);
    }

    //will be actived in case of a new selected theme.
    _themes.addItemListener(new ItemListener() {      
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED && !_inAction) {          
          _inAction = true;
          // The rebuild comes first, so listeners receiving ACTION_THEME_CHANGED see the bar for
          // the new theme.
          buildBar(e.getItem().toString());
          fireAction(new ActionEvent(this, ACTION_THEME_CHANGED, e.getItem().toString()));
          _inAction = false;
          validate();
        }
      }
    });

    //add all theme depending actions.
    //and add to the widget all basic UI elements/icons for the selected theme
    for (Iterator iter = getThemeElements().elementIterator(); iter.hasNext(); ) {
      Element element = (Element)iter.next();
      addXulCommand(element.getUniquePath(), element);
    }
    _panelButton.addActionListener(new ActionListener() {
      public synchronized void actionPerformed(ActionEvent e) {
        Point point = (Point)_panelButton.getLocation().clone();

        //transform the point into a point on the screen
        SwingUtilities.convertPointToScreen(point, XulBar.this);

        //request the text for the new panel.
        RequestValueDialog dialog = new RequestValueDialog(point, BasePanel.getLangString("XulRequestPanelTitel"),
            BasePanel.getLangString("XulRequestPanelDescription"), null, XulBar.this);
        String newPanelName = dialog.getText();

        if (!dialog.isCanceled()) {
          //reject panel names that already exist
          boolean equal=false;
          // Linear scan over all existing items; a name equal to any of them only produces a beep.
          for (int i=_panels.getItemCount()-1;i>=0;i--){
            if (_panels.getItemAt(i).toString().equals(newPanelName)){
              equal=true;
            }
          }
          if (!equal){
            _panels.addItem(newPanelName);
            // setSelectedItem also triggers the panel listener, so an ACTION_PANEL_SELECTED event
            // precedes ACTION_PANEL_ADDED.
            _panels.setSelectedItem(newPanelName);
            fireAction(new ActionEvent(this, ACTION_PANEL_ADDED,newPanelName));
          }else{
            Toolkit.getDefaultToolkit().beep();
          }
        }
      }
    });
    //actions are added to the tool bar.
    addSeparator();
    
    JLabel label = new JLabel(BasePanel.getLangString("XulPanel")+": ");
    label.setFont(_toolBarFont);
    add(label);
    add(_panels);
    add(_panelButton);
    addSeparator();
    label = new JLabel(BasePanel.getLangString("XulTheme")+": ");
    label.setFont(_toolBarFont);
    add(label);
    add(_themes);
  }

  public Dimension getMinimumSize(){
    // Zero width lets the bar shrink horizontally in a layout while keeping its minimum height.
    return new Dimension(0,super.getMinimumSize().height);
  }

  public void addPanel(String panelName){
    _onPanelsAdd=true;
    _panels.addItem(panelName);
    _onPanelsAdd=false;
  }

  public void removePanel(String panelName){
    _panels.removeItem(panelName);
  }

  public void selectPanel(String panelName){
    _panels.setSelectedItem(panelName);
  }

  public void removeAllPanels(){
    _panels.removeAllItems();
  }

  public void setPanels(Set<String> names, String selected){
    _onPanelsAdd=true;
    removeAllPanels();
    // Items are added in reverse order of the set's iteration; for example a, b, c appear as c, b,
    // a.
    String[] namesArray = names.toArray(new String[0]);
    for (int i=namesArray.length-1;i>=0;i--){
      _panels.addItem(namesArray[i]);
    }
    // Selection happens while events are still suppressed, so no ACTION_PANEL_SELECTED is fired.
    _panels.setSelectedItem(selected);
    _onPanelsAdd=false;
  }

  public String getTheme() {
    return _themes.getSelectedItem().toString();
  }

  private String rebuildPathForTheme(String path) {
    int start = path.indexOf('[');
    int end = path.indexOf(']');
    // The path must contain '[' and ']', and only the first bracketed predicate is replaced. For
    // example, /wd:XulComponentDescription/wd:Components[2]/Button with theme dark becomes
    // /wd:XulComponentDescription/wd:Components[@theme='dark']/Button.
    return path.substring(0, start) + "[@theme='" + getTheme() + "']" + path.substring(end + 1);
  }

  private Element getThemeElements() {
    return (Element)_xulCommands.
        selectSingleNode("/wd:XulComponentDescription/wd:Components[@theme='" + getTheme() + "']");
  }

  public Element getGroupTableLayout() {
    // Takes the first table-oriented Group under any Components element, regardless of the
    // selected theme.
    return XulBoard.cleanInternalAttributes((Element)_xulCommands.selectSingleNode("/wd:XulComponentDescription/wd:" +
        "Components/" +
        "Group[@orientation='table']"));
  }

  public Element getGroupVerticalLayout() {
    return XulBoard.cleanInternalAttributes((Element)_xulCommands.
        selectSingleNode("/wd:XulComponentDescription/wd:Components/Group[@orientation='vertical']"));
  }

  private void addXulCommand (String xPath, Element element) {
    String toolbarLabel = element.attributeValue("__tooltip");
    // A __tooltip attribute overrides the element name as the label, and an element labelled Form
    // gets no button.
    String label = toolbarLabel != null ? toolbarLabel : element.getName();

    if (!label.equals("Form")) {
      RolloverButton button = new RolloverButton();
      button.setToolTipText(label);
      ImageIcon imageIcon = null;

      Attribute icon = element.attribute("__icon");
      // The element must carry an __icon attribute. When no image is found for it, the button
      // shows the element name as text.
      imageIcon = ImageServer.getInstance().getImageIcon(icon.getText());

      if (imageIcon != null) {
        button.setIcon(imageIcon);
      } else {
        button.setText(element.getName());
      }

      // The unique path stored here is what dragGestureRecognized later maps onto the current
      // theme.
      button.setName(xPath);
      button.setFont(button.getFont().deriveFont(Font.PLAIN, 9f));
      button.setMargin(INSETS);
      if (!"Panel".equals(element.getName())){
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer
        (button, DnDConstants.ACTION_COPY_OR_MOVE, this);      
        add(button);
      }
      else{
        // The Panel button is neither draggable nor added here; buildBar attaches its listener and
        // places it after the panel combo box.
        _panelButton=button;        
      }
    }

  }

  public void dragGestureRecognized(DragGestureEvent dge) {
    // Disabled buttons start no drag.
    if (dge.getComponent().isEnabled()) {
      Element element = (Element)_xulCommands.
          selectSingleNode(rebuildPathForTheme(dge.getComponent().getName()));
      // Always a copy drag, carrying the element wrapped in a XulTreeNode.
      dge.startDrag(DragSource.DefaultCopyDrop,
          new XulNodeTransferable(new XulTreeNode(element)), this);
    }
  }

  public void dragDropEnd(DragSourceDropEvent dsde) {
    // Resets the rollover look of the source button once the drag ends, whatever the outcome.
    RolloverButton button = ((RolloverButton)dsde.getDragSourceContext().getComponent());
    button.setBorderPainted(false);
    button.setBackground(getBackground());
  }

  /**
   * The remaining drag callbacks are required by DragSourceListener but need no action.
   */
  public void dragEnter(DragSourceDragEvent dsde) {
    
  }

  public void dragOver(DragSourceDragEvent dsde) {
    
  }

  public void dropActionChanged(DragSourceDragEvent dsde) {
    
  }

  public void dragExit(DragSourceEvent dse) {
    
  }


  //We use a list of listeners to manage "action" events of the tool bar.
  private EventListenerList _actionListeners = new EventListenerList();

  public void addActionListener(ActionListener listener) {
    _actionListeners.add(ActionListener.class, listener);
  }

  public void removeActionListener(ActionListener listener) {
    _actionListeners.remove(ActionListener.class, listener);
  }

  protected void fireAction(ActionEvent actionEvent) {
    // Guaranteed to return a non-null array
    Object[] listeners = _actionListeners.getListenerList();
    // Notify the listeners that are interested in this event
    for (int i = 0; i<listeners.length; i++) {
      // The list alternates listener class and listener, so a class entry at i is followed by its
      // listener at i+1.
      if (listeners[i] == ActionListener.class) {
        ((ActionListener)listeners[i+1]).actionPerformed(actionEvent);
      }
    }
  }

}
