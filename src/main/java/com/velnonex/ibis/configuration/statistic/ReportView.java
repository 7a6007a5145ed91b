/*
 * Stacks one view item per report in a box inside a scroll pane and keeps a map from report ID to
 * item, so later updates can find the right item. showReports rebuilds the whole content, choosing
 * a table item or a chart item by each config's major type; clear empties it. Popup and drill-down
 * requests from the items go to the owning StatistikPanel, and a wheel listener turns the mouse
 * wheel into scrolling of the surrounding pane.
 */
package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ConditionElement;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashMap;
import java.util.List;

import javax.swing.Box;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

public class ReportView extends Box {

 private static final IBISTracer Tracer = IBISTracer.getTracer(ReportView.class);

 private final StatistikPanel myStatistikPanel;

 private final JScrollPane myScrollPane;

 /**
  * Keyed by report ID; a duplicate ID replaces the earlier map entry, although both items stay in
  * the box.
  */
 private final HashMap<String,ReportViewItem> myChartViewItems;

 public ReportView(int axis, StatistikPanel myReportViewer, JScrollPane scrollPane)
 {
  super(axis);
  myStatistikPanel = myReportViewer;
  myChartViewItems = new HashMap<String, ReportViewItem>();
  myScrollPane = scrollPane;

  setBackground(Colors.backgroundColor);

  addMouseWheelListener(new MouseHandler());

 }

 public void clear()
 {
  Tracer.log("clear()");
  removeAll();
  myChartViewItems.clear();
  // Revalidating and repainting the pane makes it lay out and redraw the changed content.
  myScrollPane.validate();
  myScrollPane.invalidate();
  myScrollPane.repaint();
 }

 public void doChartViewItemPopupMenu(MouseEvent e, String chartID)
 {
     final ISPopupMenu popupMenu = new ISPopupMenu();

     // The panel fills the menu with its shared report actions for this chart ID.
     myStatistikPanel.addCommonReportActions(popupMenu,chartID);

     popupMenu.show(e.getComponent(), e.getX(), e.getY());
 }

 /**
  * @param e
  * @param reportID
  */
 public void doDrilldownMenu(MouseEvent e, final String reportID,final ConditionElement condition)
 {
  Tracer.log("doDrilldownMenu");
     List<ReportConfig> params = myStatistikPanel.getSubReports(reportID);
     // With no sub-reports there is nothing to drill into; with exactly one, the drill-down
     // happens at once without a menu.
     if(params.isEmpty()) return;

     if(params.size()>1)
     {
      final ISPopupMenu popupMenu = new ISPopupMenu();

      // A disabled title entry and a separator head the menu, then each entry drills down to its
      // sub-report's ID with the same condition.
      IBISJMenuItem mItem = new IBISJMenuItem(BasePanel.getLangString("ChartDrilldownTo"));
         mItem.setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_SOUTH));
         mItem.setEnabled(false);
      popupMenu.add(mItem);
      popupMenu.addSeparator();

      for(final ReportConfig reportConfig:params)
      {
       mItem = new IBISJMenuItem(reportConfig.getName());
       mItem.addActionListener(e1 -> myStatistikPanel.doDrillDown(reportID, reportConfig.getID(), condition));
       popupMenu.add(mItem);
      }

      popupMenu.show(e.getComponent(), e.getX(), e.getY());
     }
     else  // only one menu entry => no menu
     {
      ReportConfig reportConfig = params.get(0);
      myStatistikPanel.doDrillDown(reportID,reportConfig.getID(),condition);
     }
 }

 public boolean isDrillDownPossible(String reportID)
 {
  return myStatistikPanel.isDrillDownPossible(reportID);
 }

 public void showReports(List<ReportConfig> reportConfigs)
 {
  Tracer.log("showReports(" + reportConfigs.size() + ")");
  // Old items and map entries are dropped first, so repeated calls never pile up content.
  removeAll();
  myChartViewItems.clear();

  if(!reportConfigs.isEmpty())
  {
   for(final ReportConfig reportConfig:reportConfigs)
   {
    // Null entries are skipped.
    if(reportConfig != null)
    {
     ReportViewItem chartViewItem = null;
     if(ReportConfig.ReportMajorType.TABLE.equals(reportConfig.getMajorType()))
     {
      chartViewItem = new TableViewItem(reportConfig,this);
     } else {
      chartViewItem = new ChartViewItem(reportConfig,this);
     }
     // Every new item starts in the waiting state until its status is changed.
     chartViewItem.setStatus(ReportViewItem.STATUS_WAITING);
     myChartViewItems.put(reportConfig.getID(),chartViewItem);


     // Each item gets a 20 pixel strut above and below and is followed by a separator line.
     add(Box.createVerticalStrut(20));
     add(chartViewItem);
     add(Box.createVerticalStrut(20));
     add(new JSeparator());
    }
   }
  }
  myScrollPane.validate();
  myScrollPane.invalidate();
  myScrollPane.repaint();
 }

 public ReportViewItem getReportViewItem(String reportID)
 {
  return myChartViewItems.get(reportID);
 }

 protected class MouseHandler implements MouseWheelListener
 {
  /**
   * Scroll bar units moved per wheel notch, so a rotation of -2 moves the bar 100 units back.
   */
  private static final int SCROLL_STEP = 50;

  @Override
  public void mouseWheelMoved(MouseWheelEvent e)
  {
   // An event already consumed by an inner component is left alone.
   if(!e.isConsumed())
   {
    // Shift scrolls horizontally, whatever other modifiers are held. With no modifier key or
    // button pressed, the wheel scrolls vertically; any other combination is left unconsumed and
    // passes on.
    if(e.isShiftDown())
    {
     e.consume();
     JScrollBar scrollBar = myScrollPane.getHorizontalScrollBar();
     scrollBar.setValue(scrollBar.getValue() + SCROLL_STEP * e.getWheelRotation());
    }
    else if(e.getModifiersEx()==0)  // no key pressed
    {
           e.consume();
           JScrollBar scrollBar = myScrollPane.getVerticalScrollBar();
     scrollBar.setValue(scrollBar.getValue() + SCROLL_STEP * e.getWheelRotation());
    }
   }
  }
 }
}
