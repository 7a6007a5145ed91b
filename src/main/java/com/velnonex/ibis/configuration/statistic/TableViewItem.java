/*
 * Shows one table report inside a report view and turns clicks on its rows into drill-down or
 * popup requests to that view. setTable accepts a data model from any thread and hands it to
 * _setTable on the Swing event thread, which rebuilds the item's whole content: a ReportDataTable
 * inside a scroll pane sized from the ReportConfig. The mouse listener reads the clicked row and
 * builds a ConditionElement from the first group-by element. The ReportView receives the
 * drill-down or popup request together with the config ID.
 */
package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ConditionElement;
import com.velnonex.ibis.utils.charts.GroupByElement;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * This Class represents the viewItem for a table report in the given report View
 *
 */
public class TableViewItem extends ReportViewItem {

    private static final IBISTracer Tracer = IBISTracer.getTracer(TableViewItem.class);

    /**
     * Replaced on every _setTable call; the mouse listener reads it to map a click point to a row
     * and a cell value.
     */
    private JTable myDataTable;
    /**
     * Supplies the table style, shown value elements, size, report type, group-by elements and the
     * ID passed to the view.
     */
    private ReportConfig myConfig;

    public TableViewItem(ReportConfig config, ReportView view) {
        super(view);
        myConfig = config;
    }

    public void setTable(final ReportDataTableModel tableModel) {
        Tracer.debug("setTable(tableModel=...)");
        // Swing components must be changed on the event dispatch thread, so a call from any other
        // thread is queued with invokeLater instead of run directly.
        if (SwingUtilities.isEventDispatchThread()) {
            _setTable(tableModel);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _setTable(tableModel);
                }
            });
        }

    }

    /**
     * Called only through setTable, so it always runs on the event thread. removeAll first drops
     * any earlier table, so repeated calls replace the content rather than stacking tables.
     */
    @SuppressWarnings("serial")
    private void _setTable(final ReportDataTableModel tableModel) {
        removeAll();
        myDataTable = new ReportDataTable(tableModel, myConfig.getTableStyle(), myConfig.getDataConfig()
                .getShowValueElements());

        myDataTable.addMouseListener(new MouseAdapter() {
            // Evaluated once, when the listener is created, so a later change in the view's
            // drill-down support takes effect only after setTable is called again.
            boolean isDrillDownPossible = myReportView.isDrillDownPossible(myConfig.getID());

            @Override
            public void mouseEntered(MouseEvent e) {
                super.mouseEntered(e);
                if (isDrillDownPossible) {
                    // setCursor here belongs to the enclosing view item, because MouseAdapter has
                    // no cursor of its own.
                    setCursor(new Cursor(Cursor.HAND_CURSOR));
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
                // Restored on exit whatever the drill-down flag is, so the hand cursor never stays
                // after the pointer leaves.
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                //Popup menu
                if (SwingUtilities.isRightMouseButton(e) && StatistikPanel.reportingAvailable == true) {
                    // The popup needs both a right click and reporting being available; the
                    // drill-down check below runs independently, so it reacts only to a left
                    // click.
                    myReportView.doChartViewItemPopupMenu(e, myConfig.getID());
                }

                //DrillDown customized Page
                if (isDrillDownPossible) {
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        // The view row index is used unchanged both as the index into the report
                        // data's group objects and for getValueAt.
                        int row = myDataTable.rowAtPoint(e.getPoint());
                        Tracer.log("row:" + row);
                        //Generate a Condition on the group of the clicked row
                        if (ReportConfig.getGroupByConfigType(myConfig.getReportType()).equals("timeserie")) {
                            // Only the first group-by element is used for the drill-down, even
                            // when the data config has several.
                            GroupByElement groupElement = myConfig.getDataConfig().getGroupByElements().elementAt(0);
                            // For a time series the group object at this row is cast to Date, and
                            // the condition is generated from that date and the group element.
                            Date date = (Date) tableModel.getReportData().getGroupObjects().get(row);
                            ConditionElement condition = new ConditionElement();
                            condition.generateTimeSerieDrillDownCondition(groupElement, date);
                            Tracer.log("DrilldownCondition: " + condition.toString());
                            myReportView.doDrilldownMenu(e, myConfig.getID(), condition);
                        } else {
                            GroupByElement groupElement = myConfig.getDataConfig().getGroupByElements().elementAt(0);

                            //The value in column 0 contains the row key
                            String value = (String) myDataTable.getValueAt(row, 0);
                            ConditionElement condition = new ConditionElement();
                            // Non-time-series drill-down: copies the group element's properties
                            // and then requires equality with the row key, for example the row key
                            // "North" gives IsEqual "North".
                            condition.copyPropertiesForDrilldown(groupElement);
                            condition.setCompareMode("IsEqual");
                            condition.setCompareValue1(value);
                            myReportView.doDrilldownMenu(e, myConfig.getID(), condition);
                        }
                    }

                }
            }
        });

        // The viewport background is set as well, so the area below the last row takes the
        // application background rather than the default.
        JScrollPane s = new JScrollPane(myDataTable);
        s.getViewport().setBackground(Colors.backgroundColor);

        // Maximum and preferred size are both taken from the config, so the container's layout
        // cannot stretch the table beyond the configured width and height.
        s.setMaximumSize(new Dimension(myConfig.getWidth(), myConfig.getHeight()));
        s.setPreferredSize(new Dimension(myConfig.getWidth(), myConfig.getHeight()));

        // A strut of 20 sits above the scroll pane as spacing inside this item.
        this.add(createVerticalStrut(20));

        this.add(s);

        // Children were removed and added after the item may already have been shown, so layout is
        // recomputed and the item repainted to show the new table.
        this.invalidate();
        this.validate();
        this.repaint();
    }

}
