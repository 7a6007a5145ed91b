package com.velnonex.ibis.configuration.ui.util;

import com.velnonex.ibis.configuration.ui.AbstractDecorator;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.components.RelocatableToolTipRolloverButton;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.components.RolloverToggleButton;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupRadioPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogTitlePanel;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.istreetable.ISTreeTable;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

public class ComponentUtils {
  
  private static final IBISTracer Tracer = IBISTracer.getTracer(ComponentUtils.class);
  
  /**
   * Identity transform, no antialiasing and no fractional metrics. FontRenderContext is immutable,
   * so one instance is shared by all callers.
   */
  private static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null,false,false);

    /**
     * A component is never its own ancestor. A null argument always gives false.
     */
    public static boolean isAncestor(Component ancestor, Component component) {
        if (ancestor != null && component != null) {
            Container parent = component.getParent();
            while (parent != null) {
                if (parent == ancestor) {
                    break;
                } else {
                    parent = parent.getParent();
                }
            }

            Boolean isAncestor;
            if (parent == ancestor) {
                isAncestor = true;
            } else {
                isAncestor = false;
            }

            return isAncestor;
        } else {
            return false;
        }
    }

    public static void setEnableComponents(Component pComponent, boolean pEnable){
        if(pComponent instanceof Container){
            // A tabbed pane never has its own enabled state changed; only its children are
            // switched.
            if(!(pComponent instanceof JTabbedPane)){
                pComponent.setEnabled(pEnable);
            }
          // Children are handed to setEnableComponent, which recurses back here for nested
          // containers. The whole subtree is walked this way.
          Component[] compArray = ((Container)pComponent).getComponents();
          if(compArray != null && compArray.length>=0){
              for (Component element : compArray) {
                  setEnableComponent(element, pEnable);
              }
          }
          else{
              setEnableComponent(pComponent, pEnable);
          }
        }
        else{
            setEnableComponent(pComponent, pEnable);
        }
    }

    public static void setEnableComponents(Component[] pComponents, boolean pEnable){
        if(pComponents != null && pComponents.length>=0){
            for (Component element : pComponents) {
                setEnableComponent(element, pEnable);
            }
        }
    }

    public static void setEnableComponent(Component pComponent, boolean pEnable){
        // Titles, labels and info buttons never change their enabled state. They stay readable and
        // clickable while the rest of the dialog is disabled.
        if((pComponent instanceof DialogTitlePanel) || (pComponent instanceof JLabel) || (pComponent instanceof InfoButtonWithBalloonTip)){
            return;
        }
        else if(pComponent instanceof XmlPanel){
          if(Tracer.isDebugEnabled()){
            Tracer.debug("setEnableComponent("+pComponent+"): setEnabled("+pEnable+")");
          }          
          pComponent.setEnabled(pEnable);
        }
        else if((pComponent instanceof JTabbedPane) || (pComponent instanceof JPanel) || (pComponent instanceof JScrollPane) || (pComponent instanceof JViewport) || (pComponent instanceof JToolBar)){
            // A toolbar sitting directly inside an AbstractDecorator is left untouched, with its
            // buttons as well.
            if ((pComponent instanceof IBISJToolBar && pComponent.getParent() instanceof AbstractDecorator)){
                return;
            }

            setEnableComponents(pComponent, pEnable);
        }
        else if (pComponent instanceof JSplitPane){
            // Only the two sides are processed, never the divider, so the split can still be
            // resized. A null side falls through every branch and is ignored.
            setEnableComponent(((JSplitPane)pComponent).getRightComponent(), pEnable);
            setEnableComponent(((JSplitPane)pComponent).getLeftComponent(), pEnable);
        }
        else if(pComponent instanceof JTextComponent){
          if(Tracer.isDebugEnabled()){
            Tracer.debug("setEnableComponent("+pComponent+"): setEditable("+pEnable+"), setEnabled(true)");
          }          
          ((JTextComponent)pComponent).setEditable(pEnable);
          // besides disabling the component (readonly), it should still be usable (copy & paste)
          pComponent.setEnabled(true);
        }
        else if((pComponent instanceof JComponent) && !(pComponent instanceof JScrollBar) && !(pComponent instanceof JTree) && !(pComponent instanceof ISTreeTable)){
          if(Tracer.isDebugEnabled()){
              Tracer.debug("setEnableComponent("+pComponent+"): setEnabled("+pEnable+")");
            }          
            pComponent.setEnabled(pEnable);
        }
    }
    
    /**
     * get top parent of given component as <tt>Frame</tt> or <tt>null</tt>, if
     * top parent can not be casted to <tt>Frame</tt>
     */
    public static Frame getTopParentFrame(final Component pC){
      
      // Returns the nearest Frame, which may be pC itself. Returns null when there is none or when
      // pC is null.
      Component c = pC;
      while(!(c instanceof Frame) && c != null){
        c = c.getParent();
      }
      
      return (Frame) c;
      

    }
    
    
    /**
     * Gets the first parent component of pFromComponent that is an instance of pComponentType 
     * @param pFromComponent Component
     * @param pComponentType Class<U>
     * @return U
     */
    public static <U extends JComponent> U getParentComponent(final JComponent pFromComponent, Class<U> pComponentType){
      // The search starts at the parent, so pFromComponent itself is never returned.
      // pFromComponent must not be null.
      Component parentComponent = pFromComponent.getParent();
      while(parentComponent != null && !pComponentType.isInstance(parentComponent)){
        parentComponent = parentComponent.getParent();
      }
      if (parentComponent != null && pComponentType.isInstance(parentComponent)){
        return pComponentType.cast(parentComponent);
      }else{
        return null;
      }
      
    }
    
    /**
     * Gets the first component of pFromComponent that is an instance of pComponentType 
     * @param pFromComponent Component
     * @param pComponentType Class<U>
     * @return U
     */
    public static <U extends JComponent> U getComponent(final JComponent pFromComponent, Class<U> pComponentType){
      // Depth-first: the root is checked first, then each direct child before that child's
      // descendants. Children that are not JComponents are not searched into.
      if(pComponentType.isInstance(pFromComponent)){
        return pComponentType.cast(pFromComponent);
      }
      Component[] components = pFromComponent.getComponents();
      for(Component comp : components){
        if(pComponentType.isInstance(comp)){
          return pComponentType.cast(comp);
        }
        
        if(comp instanceof JComponent){
          /*
           * recursive search
           */
          Component component = getComponent((JComponent)comp, pComponentType);
          if(component != null){
            return pComponentType.cast(component);
          }
        }
      }
      
      return null;
    }
    
    /**
     * Gets the components of pFromComponent that are an instance of pComponentType 
     * @param pFromComponent Component
     * @param pComponentType Class<U>
     * @return List
     */
    public static <U extends JComponent> java.util.List<U> getComponents(final JComponent pFromComponent, Class<U> pComponentType){
      // A matching root is returned alone, in an immutable list, and is not searched inside.
      // Likewise, a matching child's own descendants are not searched. Otherwise the returned list
      // is a modifiable ArrayList.
      if(pComponentType.isInstance(pFromComponent)){
        return Collections.singletonList(pComponentType.cast(pFromComponent));
      }
      java.util.List<U> componentsFound = new ArrayList<>();
      Component[] components = pFromComponent.getComponents();
      for(Component comp : components){
        if(pComponentType.isInstance(comp)){
          componentsFound.add(pComponentType.cast(comp));
        }else if(comp instanceof JComponent){
          /*
           * recursive search
           */
          componentsFound.addAll(getComponents((JComponent)comp, pComponentType));
        }
      }
      
      return componentsFound;
    }
    
    /**
     * Checks if pComponentToSearchIn is, or contains, a component of one of the given types
     * @param pComponentToSearchIn JComponent
     * @param pComponentType Class<?>
     * @return boolean
     */
    public static boolean containsComponent(final JComponent pComponentToSearchIn, Class<?>...pComponentType){
      // With no types given, the result is always false.
      if(isInstance(pComponentToSearchIn, pComponentType)){
        return true;
      }
      
      Component[] components = pComponentToSearchIn.getComponents();
      for(Component comp : components){
        if(isInstance(comp, pComponentType)){
          return true;
        }
        
        if(comp instanceof JComponent){
          /*
           * recursive search
           */
          if(containsComponent((JComponent)comp, pComponentType)){
            return true;
          }
        }
        
      }
    return false;
    }
    
    private static boolean isInstance(Object pObjToCheck, Class<?>...pClass  ){
      for(Class<?> clazz : pClass){
        if(clazz.isInstance(pObjToCheck)){
          return true;
        }
      }
      return false;
    }

    /**
     * compare name of given component
     */
    public static Component getComponentByName(Component theComponent, String name){
        // name must not be null. Any Container is searched, not only Swing components, and the
        // root itself can match.
        if(name.equals(theComponent.getName())){
            return theComponent;
        }
        else if(theComponent instanceof Container){
            Component [] childrens = ((Container) theComponent).getComponents();
            for (Component aChild : childrens) {
                Component child = getComponentByName(aChild, name);
                if (child != null){
                    return child;
                }
            }
        }
        return null;
    }
    
    public static JDialog getDialog(Component pC){
      
      Component c = pC;
      // Returns the nearest JDialog, which may be pC itself. Returns null when there is none.
      while(!(c instanceof JDialog) && c != null){
        c = c.getParent();
      }
      
      return (JDialog)c;
    }
    
    public static JFrame getFrame(Component pC){
      
      Component c = pC;
      // Returns the nearest JFrame, which may be pC itself. Returns null when there is none.
      while(!(c instanceof JFrame) && c != null){
        c = c.getParent();
      }
      
      Frame f = (Frame) c;
      return (JFrame)f;
    }
    
    /**
     * Set the number of rows in this JTable's preferredScrollableViewportSize. Note that the number of 
     * visible rows in a table may change if the table's viewport is larger than specified by 
     * its preferredScrollableViewportSize.
     * @param pTable JTable
     * @param pRows int
     * @see javax.swing.JTable#setRowHeight
     */
  public static void setVisibleRowCount(final JTable pTable, int pRows){
    // Sums the heights of the individual rows, so rows of differing height are counted exactly.
    // The width is kept. For example, 5 rows of 16 give a height of 80.
    int height = 0;
    for ( int row = 0; row < pRows; row++ )
    {
      height += pTable.getRowHeight(row);
    }
    pTable.setPreferredScrollableViewportSize(new Dimension( pTable.getPreferredScrollableViewportSize().width, height ));
  }
  
  
  public static int determineListHeight(final JList pList, int pRows){
    Insets insets  = pList.getInsets();
    int dy = insets.top + insets.bottom;

    int cellHeight = pList.getFixedCellHeight();
    // -1 means the list has no fixed cell height. The height is then measured by rendering "M" at
    // index 0.
    if(cellHeight == -1){
      cellHeight = pList.getCellRenderer().getListCellRendererComponent(pList,"M",0,false,false).getPreferredSize().height;
    }
    // For example, insets of 1 and 1 with 10 rows of 17 give 172.
    return (dy + (pRows*cellHeight));
  }
  
  
  public static int determineListRowsHeight(final AbstractBaseList<?> pList, int pRows){
    int cellHeight = pList.getFixedCellHeight();
    if(cellHeight == -1){
      cellHeight = pList.getCellRenderer().getListCellRendererComponent(pList,"M",0,false,false).getPreferredSize().height;
    }
    return (pRows*cellHeight);
  }
  
  public static int determineTreeRowsHeight(final AbstractBaseTree<? extends DefaultMutableTreeNode> pTree, int pRows){
    int rowHeight = pTree.getRowHeight();
    if(rowHeight == -1){
      rowHeight = pTree.getCellRenderer().getTreeCellRendererComponent(pTree, "M", false, false, false, 0, false).getPreferredSize().height;
    }
    return (pRows*rowHeight);
  }
  
  public static int determineTableHeight(final JTable pTable, int pRows){
    int missingValue = 18;
    int tableHeaderHeight = 0;
    if(pTable.getTableHeader() != null){
      tableHeaderHeight = pTable.getTableHeader().getPreferredSize().height;
    }
    // Assumes every row has the table's uniform row height. For example, a header of 20 with 10
    // rows of 16 gives 18 + 20 + 160 = 198. A table without a header adds nothing for it.
    return (missingValue + tableHeaderHeight + (pRows*pTable.getRowHeight()));
  }
  
  public static int determineTableHeight(final JTable pTable){
    return determineTableHeight(pTable, pTable.getRowCount());
  }
  
  
  public static int determineTableRowsHeight(final JTable pTable, int pRows){
    int missingValue = 18;
    return missingValue + (pRows*pTable.getRowHeight());
  }
  
  public static int determineTextComponentHeight(final JTextComponent pTextComponent, int pRows){
    
    int missingValue = 3;
    Insets insets = pTextComponent.getInsets();
    FontMetrics fontMetrics = pTextComponent.getFontMetrics(pTextComponent.getFont());
    
    // For example, 4 rows of a 15-pixel line height with insets of 2 and 2 give 3 + 60 + 4 = 67.
    return missingValue + (pRows*fontMetrics.getHeight()) + insets.top + insets.bottom;
  }
  
  
  public static void requestFocus(final Component pComponent){
    if(pComponent == null){
      return;
    }
    // Deferred so the request runs after pending events, for example once the component has been
    // shown. A null component is ignored.
    SwingUtilities.invokeLater(pComponent::requestFocus);
  }
  
  public static void requestFocusForComponentAndParentWindow(final Component component){

    if (component==null)
    {
      return;                              
    }
                
    SwingUtilities.invokeLater(
            new Runnable(){
              @Override
              public void run() {

                // toFront does not guarantee focus. If the window is still unfocused, requestFocus
                // is used, since it may also activate the window. Otherwise focus stays within the
                // window.
                Window window = SwingUtilities.getWindowAncestor(component);
                if (window!=null && !window.isFocused())
                {
                  window.toFront();
                }			

                if (window!=null && !window.isFocused() )
                {
                  component.requestFocus();                                
                }
                else
                {
                  component.requestFocusInWindow();          
                }
              }
            } );                    
  }
  
  public static void setPreferredMaximumSize(final JComponent ...pComponents){
    // Width and height are maximised independently. For example, 80x20 and 60x30 both become
    // 80x30. All components share the same Dimension instance, and with no arguments nothing is
    // set.
    Integer maxWidth = Arrays.stream(pComponents)
            .map(Component::getPreferredSize)
            .map(dimension -> dimension.width)
            .max(Integer::compareTo)
            .orElse(0);
    Integer maxHeight = Arrays.stream(pComponents)
            .map(Component::getPreferredSize)
            .map(dimension -> dimension.height)
            .max(Integer::compareTo)
            .orElse(0);
    
    Dimension maxSize = new Dimension(maxWidth, maxHeight);
    Arrays.stream(pComponents).forEach(component -> component.setPreferredSize(maxSize));
  }
  
  /**
  * This will click on the split pane button to maximize the split pane.
  * 
  * @param splitPane
  *              Specifies the split pane.
  * @param maximizeRightButton
  *              Defines which button (=corner) should be used when maximizing the split pane. Example: If {@code true},
  *              maximization is done by clicking on the right (or bottom in case of a horizontal split) button of the
  *              split pane.
  * 
  */
 
  public static void clickSplitPaneButton(final JSplitPane splitPane, boolean maximizeRightButton) {
    if (splitPane == null) {
      return;
    }
    // If the pane's stored divider location differs from what its UI reports, layout has not
    // settled yet. The click is then deferred to the event queue. Calls made off the event
    // dispatch thread are always deferred as well.
    boolean isDividerLocationConsistent = splitPane.getDividerLocation() == splitPane.getUI().getDividerLocation(splitPane);
    if (SwingUtilities.isEventDispatchThread() && isDividerLocationConsistent) {
      clickSplitPaneButtonInCurrentThread(splitPane, maximizeRightButton);
    } else {
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          clickSplitPaneButtonInCurrentThread(splitPane, maximizeRightButton);
        }
      });
    }
  }

  /**
   * This will click on the split pane button to maximize the split pane. It is called either immediately or via the
   * {@code Swing} event queue. You should not need it from outside.
   */
  static void clickSplitPaneButtonInCurrentThread(final JSplitPane splitPane, boolean maximizeRightButton) {
    // Only BasicSplitPaneUI and its subclasses expose the divider used below. With any other UI
    // this method does nothing.
    if (splitPane == null || !(splitPane.getUI() instanceof BasicSplitPaneUI)) {
      return;
    }
    BasicSplitPaneUI basicSplitPaneUI = (BasicSplitPaneUI) splitPane.getUI();
    BasicSplitPaneDivider basicSplitPaneDivider = basicSplitPaneUI.getDivider();
    try {
      // The divider's protected "rightButton" or "leftButton" field is read by reflection, and its
      // doClick is invoked. This behaves as if the user clicked that one-touch arrow, so the
      // divider moves the same way a real click would move it. If the divider has no such buttons,
      // the field holds null and invoke throws. Any failure here, including a missing field, lands
      // in the catch below, so no exception ever leaves this method.
      Field buttonField = BasicSplitPaneDivider.class.getDeclaredField(maximizeRightButton ? "rightButton" : "leftButton");
      buttonField.setAccessible(true);
      Object button = buttonField.get(basicSplitPaneDivider);
      Method buttonMethod = AbstractButton.class.getDeclaredMethod("doClick");
      buttonMethod.setAccessible(true);
      buttonMethod.invoke(button);
    } catch (Exception ex) {
      Tracer.error("Could not maximize the split pane.", ex);
    }
  }
  
  /**
   * creates a button group and adds the given radio buttons to it
   *
   * @param radioButtons radio buttons which should be automatically grouped
   *
   * @return button group containing all of the given buttons
   */
  public static ButtonGroup group( AbstractButton ... radioButtons ){
    // With no buttons given, the result is an empty group.
    ButtonGroup buttonGroup = new ButtonGroup();
    for ( AbstractButton radioButton : radioButtons ){
      buttonGroup.add( radioButton );
    }
    return buttonGroup;
  }
  
  public static FontRenderContext getDefaultFontRenderContext(){
    return DEFAULT_FRC;
  }
  
  public static FontRenderContext getFontRenderContext(Component c){
    // A null component gets the default context instead of one derived from its font.
    if(c == null){
    return DEFAULT_FRC;
    }
    return getFRC(null, c.getFontMetrics(c.getFont()));
  }
  
  private static FontRenderContext getFRC(JComponent c, FontMetrics fm){
    if(fm != null){
    return fm.getFontRenderContext();
    }
    if(c != null){
    return getFRC(c, c.getFontMetrics(c.getFont()));
    }
    assert(false);
    return DEFAULT_FRC;
  }
  

  /**
   * create a toggle button and initialize it with the given action. The text is cleared and an empty
   * border is set.
   *
   * @param action   Action used to initialize the toggle button (can be null)
   * @param buttonName name for the toggle button
   *
   * @return  RolloverToggleButton initialized with the given action
   */
  public static RolloverToggleButton createToggleButton( Action action , final String buttonName){
    return initButton( IBISComponentFactory.createRolloverToggleButton().withName( buttonName ), action );
  }
  
  private static <T extends AbstractButton> T initButton( T button, Action action ){
    // Cleared before the listener exists, so this initial clear does not overwrite the tooltip.
    button.setText( "" );
    button.setBorder( BorderFactory.createEmptyBorder( 0, 2, 2, 2 ) );
    
    // Keeps the button icon-only. Any later "text" change, such as the action name copied in by
    // setAction, is cleared again and moved into the tooltip. The listener must be added before
    // setAction, or the action's name would stay visible as text.
    button.addPropertyChangeListener( (evt) -> {
        if ( evt.getPropertyName().equals( "text" ) ){
          button.setText( "" );
          button.setToolTipText( (String) evt.getNewValue() );
        }       
    } );

    if ( action != null ){
      button.setAction( action );
      //retrigger tooltip construction with our new properties
      String tooltipText = IBISComponentFactory.createButtonTooltipText( action, button.getToolTipText() );
      button.setToolTipText( tooltipText );
    }
    
    return button;
  }
  
  
  /**
   * adds a component to a dialog panel with the correct "relative" depth (i.e. grouping level) 
   * 
   * @param panel          panel to add the component to
   * @param componentToAdd component to add
   */
  public static void addComponentRelative( DialogGroupPanel panel, Component componentToAdd ){
    int spacer = 12;
    if ( componentToAdd instanceof DialogGroupPanel ){
      // When a component is a DialogPanel added to a DialogGroupRadioPanel, the check below runs
      // later and overrides this value with 16.
      spacer = 17;            //properly align sub-DialogPanels to CheckBoxedGroupPanel
    }
    if ( panel instanceof DialogGroupRadioPanel && componentToAdd instanceof DialogPanel ){
      spacer = 16;            //properly align textFields to radiobuttons
    }
    panel.addAsRow( DialogPanel.createBoxLayoutPanel( Box.createHorizontalStrut( spacer ), componentToAdd ) );
  }
  
  /**
   * adds a component to a dialog panel with the given indentation 
   * 
   * @param panel          panel to add the component to
   * @param componentToAdd component to add
   * @param spacerSize strut size
   */
  public static void addComponentRelative( DialogGroupPanel panel, Component componentToAdd, int spacerSize ){
    panel.addAsRow( DialogPanel.createBoxLayoutPanel( Box.createHorizontalStrut( spacerSize ), componentToAdd ) );
  }
  
  /**
   * adds a component to a check box grouped panel with the correct "relative" depth (i.e. grouping level) 
   * 
   * @param panel          panel to add the component to
   * @param componentToAdd component to add
   */
  public static void addComponentRelative( CheckBoxedGroupPanel panel, Component componentToAdd ){
    int spacer = 10;
    // Checks run in order. JCheckBox and DialogGroupPanel are tested before the general JPanel
    // case.
    if ( componentToAdd instanceof JCheckBox ){
      spacer = 12;
    }
    else if ( componentToAdd instanceof DialogGroupPanel ){
      spacer = 17;            //properly align sub-DialogPanels to CheckBoxedGroupPanel 
    }
    else if ( componentToAdd instanceof JPanel ){
      spacer = 17;            //properly align sub-DialogPanels to CheckBoxedGroupPanel 
    }
    
    panel.addAsRow( DialogPanel.createBoxLayoutPanel( Box.createHorizontalStrut( spacer ), componentToAdd ) );
  }
  
  /**
   * adds a component to a panel with the correct "relative" depth (i.e. grouping level) 
   * 
   * @param panel          panel to add the component to
   * @param componentToAdd component to add
   */
  public static void addComponentRelative( JPanel panel, Component componentToAdd ){
    int spacer = 10;
    if ( componentToAdd instanceof JRadioButton ){
      spacer = 12;
    }
    addComponentRelative( panel, componentToAdd, spacer );
  }
  
  /**
   * adds a component to a panel with the correct "relative" depth (i.e. grouping level) using a boxlayout.
   * 
   * @param panel          panel to add the component to
   * @param componentToAdd component to add
   * @param spacerSize indentation size
   */
  public static void addComponentRelative( JPanel panel, Component componentToAdd, int spacerSize ){
    // Unlike the other overloads, the strut and the component are added as two separate children.
    // The indentation therefore depends on this panel's own layout. The overload is chosen by the
    // declared type of the argument, so a DialogGroupPanel passed as a JPanel ends up here.
    panel.add( DialogPanel.createBoxLayoutPanel( Box.createHorizontalStrut( spacerSize ) ) );
    panel.add( componentToAdd );    
  }
  
  /**
   * scrolls the scrollpane to the top-left corner
   * 
   * @param scrollPane scrollpane to scroll
   */
  public static void scrollToTop( JScrollPane scrollPane ){
    // scrollPane must not be null.
    JViewport viewport = scrollPane.getViewport();
    if ( viewport != null ){
     viewport.setViewPosition( new Point( 0, 0 ) );
    }
  }
  
  /**
   * create a new button and initialize it with the given action. The text is cleared and an empty
   * border is set.
   *
   * @param action   Action used to initialize the button (can be null)
   * @param buttonName name for the button
   *
   * @return RolloverButton initialized with the given action
   */
  public static RolloverButton createButton( Action action, final String buttonName ){
    return initButton( IBISComponentFactory.createRolloverButton().withName( buttonName ), action );
  }
  
  /**
   * create a new button without an action. The text is cleared and an empty border is set.
   *
   * @param buttonName name for the button
   *
   * @return the new RolloverButton
   */
  public static RolloverButton createButton( final String buttonName ){
    return initButton( IBISComponentFactory.createRolloverButton().withName( buttonName ), null );
  }
  
  /**
   * create a new button with a relocatable tooltip and initialize it with the given action. The text is
   * cleared and an empty border is set.
   * 
   * @param action   Action used to initialize the button (can be null)
   * @param buttonName name for the button
   *
   * @return RelocatableToolTipRolloverButton initialized with the given action
   */
  public static RelocatableToolTipRolloverButton createButtonWithRelocatableTooltip( Action action, 
                                                                                     final String buttonName ){
    return initButton( IBISComponentFactory.createRolloverButtonWithRelocatableTooltip().withName( buttonName ), action );
  }
  
  
}
