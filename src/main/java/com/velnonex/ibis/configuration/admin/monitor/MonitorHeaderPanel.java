/*
 * Builds the header cell for one column of a MonitorTable. A rollover button at the top shows the
 * column label with its sort level and sort-direction icon, and a vertical box below lists the
 * filter entries. setLabel and viewSortIcon read the column's sort state from the table's model
 * each time they are called. The background of the filter box shows whether explicit filters are
 * listed.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MonitorHeaderPanel extends JPanel {
   /**
    * Background of the filter box when it shows only the All entry or nothing; USED_FILTER_COLOR
    * marks listed filters.
    */
   static Color FILTER_COLOR = new Color(255, 255, 220);
   static Color USED_FILTER_COLOR = new Color(235, 235, 200);
   private Icon _sortAscIcon = ImageServer.getInstance().getImageIcon("10x10/arrow-up_10.png");
   private Icon _sortDescIcon = ImageServer.getInstance().getImageIcon("10x10/arrow-down_10.png");
   private Icon _pointIcon = ImageServer.getInstance().getImageIcon("8x8/colored/karo_yellow-outline_8.png");
   
   // subcomponents
   private RolloverButton _label;
   private JPanel _filters;
   private Font _filterFont;

   // context
   private int _column;
   private MonitorTable _table;

   public MonitorHeaderPanel(MonitorTable table, int column) {
      super();
      _column = column;
      _table = table;
      setLayout(new BorderLayout());
      _label = new RolloverButton();
      _label.setRolloverEnabled(true);
      _label.setName("label");
      _label.setHorizontalAlignment(SwingConstants.CENTER);
      _label.setFont(getFont().deriveFont(Font.PLAIN, 10.0F));
      // Fixes the button height at 16 pixels while keeping its computed width.
      _label.setPreferredSize(new Dimension(_label.getPreferredSize().width, 16));
      add(_label, BorderLayout.NORTH);
      _filterFont = _label.getFont().deriveFont(Font.PLAIN, 10.0F);
      _filters = new JPanel();
      _filters.setLayout(new BoxLayout(_filters, BoxLayout.Y_AXIS));
      _filters.setBackground(FILTER_COLOR);
      _filters.setOpaque(true);
      add(_filters, BorderLayout.CENTER);
      // One-pixel bottom and right lines in the table's grid colour draw the grid between adjacent
      // headers.
      setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, table.getGridColor()));
      // Starts every header with the single All entry in the plain colour.
      resetFilters();
   }
   
   private JLabel createFilter(String label) {
      JLabel filter = new JLabel(label);
      filter.setIcon(_pointIcon);
      filter.setIconTextGap(2);
      filter.setFont(_filterFont);
      return filter;
   }
   
   public void resetFilters() {
      _filters.removeAll();
      // addFilter switches to the used colour, so the colour is set back afterwards to show that
      // All means no filtering.
      addFilter(BasePanel.getLangString("MonitorAll"));
      _filters.setBackground(FILTER_COLOR);
      _filters.invalidate();
   }
   
   public void removeFilters() {
      _filters.removeAll();
      _filters.setBackground(FILTER_COLOR);
      _filters.invalidate();
   }
   
   /**
    * Appends one entry, showing the translated label in place of the legacy Toolset name, and
    * marks the box as filtered. The All entry, if present, is not removed.
    */
   public void addFilter(String filter) {
      String filterLabel = MonitorHelper.translateLegacyToolsetNameFromToolsetToWorkbench(filter);
      _filters.add(createFilter(filterLabel));
      _filters.setBackground(USED_FILTER_COLOR);
   }
   
   public void setLabel(String label) {
      // Example: sort level 2 and label Status give [2] Status; a level of 0 or below shows the
      // plain label.
      int sortLevel = _table.getMonitorTableModel().getFilterColumn(_column).getSortLevelInt();
      if(sortLevel > 0) {
         _label.setText("[" + sortLevel + "] " + label);
      } else {
         _label.setText(label);
      }
   }
   
   public void viewSortIcon() {
      int sortOrder = _table.getMonitorTableModel().getFilterColumn(_column).getSortOrderInt();
      // 0 = unsorted, 1 = ascending, otherwise descending
      if(sortOrder == 0) {
         _label.setIcon(null);
      } else if(sortOrder == 1) {
         _label.setIcon(_sortAscIcon);
      } else {
         _label.setIcon(_sortDescIcon);
      }
   }
}
