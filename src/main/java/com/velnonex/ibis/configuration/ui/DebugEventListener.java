/*
 * Debugging aid that, once install registers it with the AWT toolkit for focus, mouse and
 * mouse-motion events, writes the name and class of the component under the mouse into the main
 * suite window title. eventDispatched settles the source, lifting combo box children to the combo
 * box and tabbed panes to the tab under the pointer, then displayNameOfCurrentComponent sets the
 * title. Focus events pass through with no effect.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class DebugEventListener implements AWTEventListener
{
  @Override
  public void eventDispatched(AWTEvent event)
  {
    Component eventSource = (event.getSource() instanceof Component)? (Component)event.getSource() : null;
    if(eventSource instanceof Component)
    {
      // Events on a combo box's inner parts, such as its arrow button, are reported as the combo
      // box itself; only one parent level is checked.
      if(eventSource.getParent() instanceof JComboBox)
      {
        eventSource = (Component)eventSource.getParent();
      }
    
      if(event instanceof MouseEvent)
      {
        Point mp = ((MouseEvent)event).getPoint();
        Component c = null;
        if (eventSource instanceof JTabbedPane)
        {
          JTabbedPane tabbedPane = (JTabbedPane)eventSource;
          // tabForCoordinate gives -1 when the pointer is over no tab, for example the empty strip
          // beside the tabs, and the title is then left as it was.
          int tabIdx = tabbedPane.getUI().tabForCoordinate(tabbedPane, mp.x, mp.y);
          if (tabIdx != -1)
          {
            c = tabbedPane.getComponentAt(tabIdx);
            if (c != null)
            {
              displayNameOfCurrentComponent(c);
            }
          }
        }
        else
        {
          c = eventSource;
          displayNameOfCurrentComponent(c);
        }
        
      }
    }
    
    
  }

  private void displayNameOfCurrentComponent(Component c)
  {
    if (c != null)
    {
      // The name is read before a scroll pane is unwrapped, so the title pairs the scroll pane's
      // name with the viewed component's class.
      String componentName = c.getName();
      if (c instanceof JScrollPane && ((JScrollPane)c).getViewport().getComponentCount()>0)
      {
        c = ((JScrollPane)c).getViewport().getComponent(0);
      }
      
      BasePanel.myIBISConfigurationSuite.setTitle(componentName + " <:::> " + c.getClass().getName());
    }
    else
    {
      BasePanel.myIBISConfigurationSuite.setTitle("<NULL>");
    }
  }
  
  
  public static void install()
  {
    Toolkit.getDefaultToolkit().addAWTEventListener(new DebugEventListener(), AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
  }

}
