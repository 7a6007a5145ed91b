/*
 * Shows one report chart as a Swing component: the constructor lays out empty placeholder panels
 * sized from the ReportConfig, and setChart later replaces them with a JFreeChart panel and, if a
 * table model is given, a data table below it. setChart moves the work onto the Swing event
 * thread, where _setChart rebuilds the container and attaches a mouse listener. That listener
 * sends right clicks to the ReportView's popup menu and turns left clicks on chart entities into a
 * ConditionElement for the view's drill-down menu. getChartPanel returns null, and clear cannot be
 * used, until a chart has been set.
 */
package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.configuration.ui.JMultiLineToolTip;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ConditionElement;
import com.velnonex.ibis.utils.charts.GroupByElement;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.CategoryLabelEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.entity.XYItemEntity;

public class ChartViewItem extends ReportViewItem
{

  private static IBISTracer Tracer = IBISTracer.getTracer(ChartViewItem.class);

  /**
   * Null until _setChart has run on the event thread, and replaced by a new panel on each later
   * call.
   */
  private ChartPanel myChartPanel;
  /**
   * Null until a chart is set with a table model; a later call with a null model leaves the old
   * table here although it is no longer shown.
   */
  private JTable myDataTable = null;
  /**
   * Supplies the size, ID, description and group-by elements used for layout and drill-down.
   */
  private ReportConfig myConfig;


  /**
   * Placeholders are built at once, so the component already takes the configured size before any
   * chart exists.
   */
  public ChartViewItem(ReportConfig config, ReportView view)
  {
    super(view);
    myConfig = config;
    setBackground(Colors.backgroundColor);
    createPanels();
  }

  /**
   * Returns a multi-line tooltip, which shows the report description set by _setChart and
   * createPanels.
   */
  public JToolTip createToolTip()
  {
    return new JMultiLineToolTip();
  }

  /**
   * Safe to call from any thread; off the event thread the rebuild is queued with invokeLater, so
   * this returns before the chart is visible.
   */
  public void setChart(final JFreeChart chart, final ReportDataTableModel tableModel)
  {
    Tracer.debug("setChart(chart=..., tableModel=...)");
    if (SwingUtilities.isEventDispatchThread())
    {
      _setChart(chart, tableModel);
    }
    else
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          _setChart(chart, tableModel);
        }
      });
    }
  }

  private void _setChart(final JFreeChart chart, final ReportDataTableModel tableModel)
  {
    // Drops the placeholders or the previous chart and table, so repeated calls do not stack
    // components.
    removeAll();


    // create chart panel
    myChartPanel = new ChartPanel(chart, myConfig.getWidth(), myConfig.getHeight(), myConfig.getWidth(), myConfig.getHeight(), myConfig.getWidth(), myConfig.getHeight(), false, false, false, false, false, false, true);
    // The width and height above serve as preferred, minimum and maximum draw sizes, so the chart
    // is drawn at the configured size instead of being scaled; the flags turn off buffering, the
    // panel's own popup menu items and zoom, and keep tooltips on.
    myChartPanel.setSize(new Dimension(myConfig.getWidth(), myConfig.getHeight()));
    myChartPanel.setMaximumSize(new Dimension(myConfig.getWidth(), myConfig.getHeight()));

    // Drilldown
    myChartPanel.addChartMouseListener(new ChartMouseListener()
    {
      // Read once when the listener is created, so a change in the view's drill-down state only
      // takes effect on the next setChart.
      boolean isDrillDownPossible = myReportView.isDrillDownPossible(myConfig.getID());

      // The cursor is set on this component, not on the chart panel; legend items get the default
      // cursor because clicks on them start no drill-down.
      public void chartMouseMoved(ChartMouseEvent event)
      {
        if (isDrillDownPossible)
        {
          ChartEntity e = event.getEntity();
          if (e != null && !(e instanceof LegendItemEntity) )
          {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
          }
          else
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
      }

      // The right-click branch returns, so a right click never starts a drill-down even over a
      // chart entity.
      public void chartMouseClicked(ChartMouseEvent event)
      {
        Tracer.log("chartMouseClicked");
        MouseEvent e = event.getTrigger();
        if (SwingUtilities.isRightMouseButton(e) && StatistikPanel.reportingAvailable)
        {
          myReportView.doChartViewItemPopupMenu( e, myConfig.getID());
          return;
        }

        if(isDrillDownPossible && SwingUtilities.isLeftMouseButton(e))
        {
          ChartEntity entity = event.getEntity();
          if (entity!=null)
          {
            Tracer.log("ChartEntity: "+entity.getClass().getName());

            //Work with CategoryLabelEntity
            if (entity instanceof CategoryLabelEntity)
            {
              CategoryLabelEntity c = (CategoryLabelEntity)entity;
              Tracer.log("key = "+c.getKey());

              // Every branch drills on the first group-by element only; the cast requires category
              // keys to be Strings.
              GroupByElement groupElement = myConfig.getDataConfig().getGroupByElements().elementAt(0);
              String value = (String)c.getKey();

              // For example, clicking the label "North" builds a condition on the group-by column
              // with IsEqual "North".
              ConditionElement condition = new ConditionElement();
              condition.copyPropertiesForDrilldown(groupElement);
              condition.setCompareMode("IsEqual");
              condition.setCompareValue1(value);
              myReportView.doDrilldownMenu(e, myConfig.getID(), condition);
            }

            //Work with CategoryItemEntity
            if (entity instanceof CategoryItemEntity)
            {
              CategoryItemEntity c = (CategoryItemEntity)entity;

              GroupByElement groupElement = myConfig.getDataConfig().getGroupByElements().elementAt(0);
              // For a bar or point the column key is its category on the axis, so this gives the
              // same condition as clicking that category's label.
              String value = (String)c.getColumnKey();

              ConditionElement condition = new ConditionElement();
              condition.copyPropertiesForDrilldown(groupElement);
              condition.setCompareMode("IsEqual");
              condition.setCompareValue1(value);
              myReportView.doDrilldownMenu(e, myConfig.getID(), condition);
            }



            //Work with PieSectionEntity
            if (entity instanceof PieSectionEntity)
            {
              PieSectionEntity c = (PieSectionEntity)entity;
              Tracer.log("sectionIndex:"+c.getSectionIndex());
              Tracer.log("key"+c.getDataset().getKey(c.getSectionIndex()));

              Tracer.log("pieIndex:"+c.getPieIndex());
              Tracer.log("value = "+c.getDataset().getValue(c.getSectionIndex()));

              GroupByElement groupElement = myConfig.getDataConfig().getGroupByElements().elementAt(0);
              // The section's key from the pie dataset is the group value that was sliced.
              String value = (String)c.getDataset().getKey(c.getSectionIndex());

              ConditionElement condition = new ConditionElement();
              condition.copyPropertiesForDrilldown(groupElement);
              condition.setCompareMode("IsEqual");
              condition.setCompareValue1(value);
              myReportView.doDrilldownMenu(e, myConfig.getID(), condition);
            }

          //Work with XYItemEntity
          if (entity instanceof XYItemEntity )
          {
            XYItemEntity c = (XYItemEntity)entity;
            Tracer.log("item:"+c.getItem());
            Tracer.log("x-value = "+c.getDataset().getX(c.getSeriesIndex(), c.getItem()));
            Tracer.log("seriesIndex:"+c.getSeriesIndex());
            // Only the x value is used; the y value of the clicked point is ignored.
            Number value = c.getDataset().getX(c.getSeriesIndex(), c.getItem());
            Tracer.log("value: "+value );
            // For time series the x value is read as epoch milliseconds; for example, 86400000
            // becomes a Date one day after the epoch, and ConditionElement builds the condition
            // from it.
            if (ReportConfig.getGroupByConfigType(myConfig.getReportType()).equals("timeserie"))
            {
                GroupByElement groupElement = myConfig.getDataConfig().getGroupByElements().elementAt(0);
                ConditionElement condition = new ConditionElement();
                condition.generateTimeSerieDrillDownCondition(groupElement, new Date(value.longValue()) );
                Tracer.log("DrilldownCondition: "+condition.toString());
                myReportView.doDrilldownMenu(e, myConfig.getID(), condition);
            }
            else
            {
              //get first GroupByElement (only element to drilldown)
              GroupByElement groupElement = myConfig.getDataConfig().getGroupByElements().elementAt(0);
              // Non-time XY charts compare the x value as text; a Double x of 3 becomes "3.0".
              ConditionElement condition = new ConditionElement();
              condition.copyPropertiesForDrilldown(groupElement);
              condition.setCompareMode("IsEqual");
              condition.setCompareValue1(String.valueOf(value));
              myReportView.doDrilldownMenu(e, myConfig.getID(), condition);
            }
          }
          }
        }

      }

      });

      setStatus(myStatus);
      // add panels to container
      add(myChartPanel);
      // The table pane is at least 600 pixels wide and 150 high: a 400-wide chart gets a 600x150
      // table and an 800-wide chart an 800x150 table, below a 20-pixel gap.
      if (tableModel != null) {
        myDataTable = new JTable();
        myDataTable.setModel(tableModel);
        JScrollPane s = new JScrollPane(myDataTable);
        s.getViewport().setBackground(Colors.backgroundColor);

        s.setMaximumSize(new Dimension(Math.max(myConfig.getWidth(), 600), 150));
        s.setPreferredSize(new Dimension(Math.max(myConfig.getWidth(), 600), 150));

        add(createVerticalStrut(20));
        add(s);
      }
      // The tooltip is only set for a non-empty description, and getDescription must not return
      // null.
      if (!myConfig.getDescription().equals("")) setToolTipText(myConfig.getDescription());
    } // method


    /**
     * Mirrors the layout of _setChart with blank ChartImagePanels, using the same 600-pixel
     * minimum table width. The table slot here depends on isShowDataTable, while _setChart decides
     * by whether a table model is passed.
     */
    private void createPanels()
    {
      setStatus(myStatus);
      // add placeholder image panels to container
      add(new ChartImagePanel("", myConfig.getWidth(), myConfig.getHeight()));

      if(myConfig.isShowDataTable()){
        add(createVerticalStrut(20));
        add(new ChartImagePanel("", Math.max(myConfig.getWidth(), 600), 150));
      }
      if (!myConfig.getDescription().equals("")) setToolTipText(myConfig.getDescription());
    }

    /**
     * Empties the chart panel but leaves it in this container; it needs a prior setChart, since
     * myChartPanel is null before that.
     */
    public void clear()
    {
      myChartPanel.removeAll();
    }

    public JTable getDataTable(){ return myDataTable; }
    public ChartPanel getChartPanel() { return myChartPanel; }
  }
