/*
 * Renders monitor table cells as small plain text with a matching tooltip, and hands
 * ColorLevelCell values to a shared level-color renderer. A null value means the row is not loaded
 * yet. After a long enough communication call, the table's progress label is shown. Otherwise text
 * from a reference row in the same column is borrowed, and when that is also null the cell is
 * marked updated and shows a short placeholder.
 */
package com.velnonex.ibis.configuration.admin.monitor.table.renderer;

import com.velnonex.ibis.configuration.admin.monitor.MonitorCommunicator;
import com.velnonex.ibis.configuration.admin.monitor.MonitorTable;
import com.velnonex.ibis.configuration.admin.monitor.MonitorTableModel;
import com.velnonex.ibis.configuration.ui.table.TableColors;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class MonitorCellRenderer extends DefaultTableCellRenderer {

  private ColorLevelCellRenderer _colorLevelCellRenderer;
  /**
   * Row whose value is borrowed for unloaded cells; it moves to the top visible row when its own
   * value is null.
   */
  private int _referenceRow = 0;

  public MonitorCellRenderer() {
    // Keeps Swing from interpreting cell text as HTML, so markup in monitor data is shown
    // literally.
    this.putClientProperty("html.disable", Boolean.TRUE);
    setFont(getFont().deriveFont(Font.PLAIN, getFont().getSize2D() * 0.8f));

    _colorLevelCellRenderer = new ColorLevelCellRenderer();
  }

  public ColorLevelCellRenderer getColorLevelRenderer() {
    return _colorLevelCellRenderer;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {

    // get TextRendererComponent.....
    if (value == null) {
      if (MonitorCommunicator.getLastCallTime() > 
        MonitorTableModel.getOwnThreadThreshold()) {
        
        JLabel progress = 
          ((MonitorTable) table).getProgressRenderer();
        TableColors.applyDefaultTableColorSet(progress, row, isSelected);
        return progress;
      }
      value = table.getValueAt(_referenceRow, column);
      
      if (value == null) {
          Rectangle visible = table.getVisibleRect();
          // Picks the row 5 pixels inside the top-left corner of the visible area as the new
          // reference row.
          _referenceRow = table.rowAtPoint(new Point((int) visible.getX() + 5, (int) visible.getY() + 5));
          value = table.getValueAt(_referenceRow, column);
      }

      // Firing the update makes the table repaint this cell later, so it is rendered again instead
      // of keeping the placeholder.
      if (value == null) {
          ((MonitorTableModel) table.getModel()).fireTableCellUpdated(row, column);
          // placeholder while the row data is not yet available
          value = " ...";
      }
    }
    if (value instanceof ColorLevelCell) {
        return _colorLevelCellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
    String text = value.toString();
    setText(text);
    setToolTipText(text);
    TableColors.applyDefaultTableColorSet(this, row, isSelected);
    return this;
  }
}
