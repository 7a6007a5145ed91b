/*
 * Renders a table cell whose value is an icon name as a 16x16 icon label, and adds a localized
 * tooltip when the name contains "error", "warning" or "information".
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.renderer;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class IconCellRenderer implements TableCellRenderer {

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean hasFocus, int row, int column) {
      // Any value that is not a String fails this cast with a ClassCastException.
      String iconName = (String) value;
      JLabel label = new JLabel(ImageServer.getInstance().getScaledImageIcon(iconName, 16, 16));
      String tooltipTextKey = "";
      // The three checks are not exclusive: each later match overwrites the key, so a name
      // containing both "error" and "warning" gets the Warning tooltip.
      if (iconName.contains("error"))
      {
         tooltipTextKey = "ValidateDiagram.table.col.type.Error";
      }
      if (iconName.contains("warning"))
      {
         tooltipTextKey = "ValidateDiagram.table.col.type.Warning";
      }
      if (iconName.contains("information"))
      {
         tooltipTextKey = "ValidateDiagram.table.col.type.Information";
      }
      if (StringUtil.isSet(tooltipTextKey))
         {
            label.setToolTipText(BasePanel.getLangString(tooltipTextKey));
         }
      return label;
   }
}
