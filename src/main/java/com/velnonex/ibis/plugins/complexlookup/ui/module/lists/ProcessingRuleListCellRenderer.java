/*
 * Draws processing rule entries in bold when active and in plain type when inactive, using each
 * rule's toString() as the text. Other values keep the default rendering.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.lists;

import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class ProcessingRuleListCellRenderer extends DefaultListCellRenderer
{

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {

    // The default renderer handles selection and focus colours. Only the font and the text are
    // changed below.
    JLabel comp = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

    // Null values are returned with the default settings.
    if (value == null)
    {
      return comp;
    }
    if (value instanceof ProcessingRule)
    {
      ProcessingRule processingRule = (ProcessingRule) value;

      Font font;
      if (processingRule.getIsActive())
      {
        font = list.getFont();
        // The new font keeps the list font's name and size and changes only the style.
        comp.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
      }
      else
      {
        font = list.getFont();
        comp.setFont(new Font(font.getName(), Font.PLAIN, font.getSize()));
      }
      comp.setText(processingRule.toString());
    }
    return comp;
  }

}
