/*
 * Renders each monitor header column as a MonitorHeaderPanel showing a translated label, a sort
 * icon and the active filter texts. Panels are created lazily per model column and cached, so
 * click, filter and reset calls act on the same panel the header paints. Filter changes resize the
 * shared header height, tracking which column set the current maximum. Clicks near the top of a
 * header toggle sorting and reload the model; lower clicks open that column's filter.
 */
package com.velnonex.ibis.configuration.admin.monitor.table.renderer;

import com.velnonex.ibis.configuration.admin.monitor.CommunicationColumn;
import com.velnonex.ibis.configuration.admin.monitor.MonitorHeaderPanel;
import com.velnonex.ibis.configuration.admin.monitor.MonitorTable;
import com.velnonex.ibis.configuration.admin.monitor.MonitorTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class MonitorHeaderCellRenderer implements TableCellRenderer {

  /**
   * Panels indexed by model column; a null slot is rebuilt on its next access.
   */
  private ArrayList<MonitorHeaderPanel> _headerComponents =
    new ArrayList<MonitorHeaderPanel>();

  private int maxHeigth = 0;

  private int maxHeigthColumn;

  private MonitorTable _table;
  
  String empty = BasePanel.getLangString("is_Empty");

  public MonitorHeaderCellRenderer(MonitorTable table) {
    _table = table;
  }

  /**
   * Nulls each cached panel instead of shrinking the list, so indices stay valid and
   * getHeaderPanel rebuilds them; the header height falls back to that of a newly built panel.
   */
  public void reset() {
    _table.getMonitorTableModel().setHighestSortLevel(MonitorTableModel.SORT_NULL);
    for (int i = _headerComponents.size() - 1; i >= 0; i--) {
      _headerComponents.set(i, null);
    }
    JTableHeader header = _table.getTableHeader();
    header.setPreferredSize(new Dimension(header.getPreferredSize().width, 
      new MonitorHeaderPanel(_table, 0).getPreferredSize().height));
    maxHeigth = 0;
    maxHeigthColumn = 0;
    header.resizeAndRepaint();
  }

  public void resetFilter(int column) {
    MonitorHeaderPanel headerPanel = getHeaderPanel(column);
    headerPanel.resetFilters();
    resizeHeaderToFit(headerPanel, column);
  }

  public void setFilter(CommunicationColumn column) {
    MonitorHeaderPanel headerPanel = getHeaderPanel(column.getIndex());
    String[] values = column.getValues();
    // With no range, no pattern and no values the column has no filter, so the panel's filters are
    // reset; otherwise they are rebuilt from scratch.
    if (!column.isMinMax() && !column.isLike() && values.length <= 0) {
      headerPanel.resetFilters();
    }
    else {
      headerPanel.removeFilters();
      if (column.isMinMax()) {
        // A range of 1 to 5 is shown as "1 - 5".
        headerPanel.addFilter(column.getMin() + " - " + column.getMax());
      }
      if (column.isLike() && column.getLike().length() > 0) {
        headerPanel.addFilter(column.getLike());
      }
      for (int i = 0; i < values.length; i++) {
          // An empty value is listed with the localized is_Empty text so that it stays visible.
          if (values[i].equals("")) {
            headerPanel.addFilter(empty);
          }
          else {
            headerPanel.addFilter(values[i]);
          }
      }
    }
    resizeHeaderToFit(headerPanel, column.getIndex());
  }

  private void resizeHeaderToFit(MonitorHeaderPanel headerPanel, int column) {
    Dimension old = _table.getTableHeader().getPreferredSize();
    int h = old.height;
    // Taller panels raise the height, and the column holding the current maximum sets it outright,
    // so it can also shrink. Example: at height 40 set by column 2, column 2 now needing 30 gives
    // 30, while a column 3 panel of 30 leaves 40.
    h = 
      headerPanel.getPreferredSize().height <= h && column != maxHeigthColumn
      ? h
      : headerPanel.getPreferredSize().height;
    if (h > maxHeigth || column == maxHeigthColumn) {
      maxHeigthColumn = column;
      maxHeigth = h;
      _table.getTableHeader().setPreferredSize(
        new Dimension(_table.getTableHeader().getPreferredSize().width, h));

    }
    _table.getTableHeader().resizeAndRepaint();
  }

  public void click(Point point, int column) {
    if (column >= 0) {
      // The header reports view columns, but panels and sorting use model indices, which differ
      // once columns are moved.
      int monitorColumn = _table.convertColumnIndexToModel(column);
      // Read straight from the cache, so this column's panel must already have been rendered.
      MonitorHeaderPanel panel = _headerComponents.get(monitorColumn);
      // clicks in the top area of the header toggle sorting, below it open the filter
      if (point.y < 14) {
        BasePanel.myIBISConfigurationSuite
          .setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        _table.getMonitorTableModel().toggleSorting(monitorColumn);
        panel.viewSortIcon();
        _table.getTableHeader().resizeAndRepaint();
        _table.getMonitorTableModel().reload();
        BasePanel.myIBISConfigurationSuite
          .setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      else {
        _table.showFilter(point, monitorColumn);
      }
    }
  }

  public MonitorHeaderPanel getHeaderPanel(int column) {
    MonitorHeaderPanel panel;
    if (column < _headerComponents.size()
      && _headerComponents.get(column) != null) {
      panel = _headerComponents.get(column);
    }
    else {
      panel = new MonitorHeaderPanel(_table, column);
      setHeaderComponent(panel, column);
    }
    return panel;
  }

  private void setHeaderComponent(MonitorHeaderPanel monitorHeaderPanel,
      int index) {
    _headerComponents.ensureCapacity(index);
    if (index >= _headerComponents.size()) {
      // Pads with nulls up to index so set stays within bounds; for size 2 and index 4, slots 2 to
      // 4 are added.
      for (int i = _headerComponents.size(); i <= index; i++) {
        _headerComponents.add(null);
      }
    }
    _headerComponents.set(index, monitorHeaderPanel);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {

    int columnIdx = table.convertColumnIndexToModel(column);

    String label = getLabel(table, value, columnIdx);
    
    String translated = getTranslatedText((MonitorTable) table, label);

    MonitorHeaderPanel panel = getHeaderPanel(columnIdx);
    panel.setLabel(getLabelText(label, translated));
    
    panel.setToolTipText(translated);
    return panel;
  }

  private String getLabelText(String label, String translated) {
    // A translation of a single space falls back to the raw label key.
    if (translated.equals(" ")) {
      return label;
    }
    return translated;
  }

  protected String getTranslatedText(MonitorTable table, String label) {
    // A user-defined column takes the table's own name when it has one, else falls through to the
    // language lookup.
    if (label.startsWith("is_userDefined")) {
      Object value = table.getUserDefinedName(label);
      if (value != null) {
        return value.toString();
      }
    }
    else if (label.equals("is_workflowName")) {
      return BasePanel.getLangString("is_ActionOrWorkflowName");
    }
    return BasePanel.getLangString(label);
  }

  private String getLabel(JTable table, Object value, int columnIdx) {
    if (value != null) {
      return value.toString();
    }
    // Without a header value, the model's column name at the model index is used.
    return table.getModel().getColumnName(columnIdx);
  }

}
