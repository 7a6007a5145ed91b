/*
 * Renders each DiffNode in a Swing list as its textual representation, drawing nodes that have a
 * details component in bold underlined text.
 */
package com.velnonex.ibis.configuration.workflowtool.diff;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class DiffNodeListCellRenderer extends DefaultListCellRenderer {
  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unchecked")
  @Override
  public final Component getListCellRendererComponent(JList theList, Object theValue, int theIndex, boolean theIsSelected,
      boolean theCellHasFocus) {
    Component comp = super.getListCellRendererComponent(theList, theValue, theIndex, theIsSelected, theCellHasFocus);
    // Every list value must be a DiffNode; any other object fails here with a ClassCastException.
    DiffNode diffNode = (DiffNode) theValue;
    if (diffNode.hasDetailsComponent()) {
      Font font = ((DefaultListCellRenderer) comp).getFont().deriveFont(Font.BOLD);
      // The raw map is what the unchecked suppression covers; deriving from the bold font keeps
      // its family and size.
      Map attributes = new Hashtable();
      attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
      font = font.deriveFont(attributes);
      ((DefaultListCellRenderer) comp).setFont(font);
    }
    ((DefaultListCellRenderer) comp).setText(diffNode.getTextualRepresentation());
    return comp;
  }

}
