/*
 * Keeps the sort-button header rendering and replaces its label text with a localized or
 * user-defined column name. It only relabels when the table is a MonitoringTable and the base
 * renderer returned a JLabel; otherwise the component is returned unchanged.
 */
package com.velnonex.ibis.configuration.admin.monitor.table.renderer;

import com.velnonex.ibis.configuration.admin.monitor.table.MonitoringTable;
import com.velnonex.ibis.configuration.admin.monitor.table.MonitoringTableHeader;
import com.velnonex.ibis.configuration.ui.table.renderers.SortButtonRenderer;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.apache.commons.lang3.StringUtils;

public class MonitoringHeaderCellRenderer extends SortButtonRenderer {

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {
    Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);
    if (table instanceof MonitoringTable monitoringTable && component instanceof JLabel label) {
      int column = table.convertColumnIndexToModel(columnIndex);
      String valueText = getValueText(value, column, monitoringTable);
      String text = getLabelText(valueText, monitoringTable);
      label.setText(text);
    }
    return component;
  }

  private String getValueText(Object value, int columnIndex, JTable table) {
    if (value == null) {
      // A null header value falls back to the table's column name.
      return table.getColumnName(columnIndex);

    }
    return value.toString();
  }

  private String getLabelText(String text, MonitoringTable table) {
    String translated = getTranslatedText(text, table);
    // A blank translation keeps the untranslated key as the label.
    if (StringUtils.isNotBlank(translated)) {
      return translated;

    }
    return text;
  }

  private String getTranslatedText(String text, MonitoringTable table) {
    // User-defined keys are named by the table header, which must be a MonitoringTableHeader; a
    // blank name falls through to the language lookup.
    if (StringUtils.isNotBlank(text) && text.startsWith("is_userDefined")) {
      String userDefinedName = getTableHeader(table).getUserDefinedName(text);
      if (StringUtils.isNotBlank(userDefinedName)) {
        return userDefinedName;
      }
    }
    return BasePanel.getLangString(text);
  }

  private MonitoringTableHeader getTableHeader(MonitoringTable table) {
    return (MonitoringTableHeader) table.getTableHeader();
  }

}
