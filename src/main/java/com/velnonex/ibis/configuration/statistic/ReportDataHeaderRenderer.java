/*
 * Paints every column header of a ReportDataTable using the TableStyle's header font style,
 * colours and alignment, together with the look-and-feel's standard header cell border. The
 * constructor fixes the header height, and setStyle swaps the style that the next paint reads.
 */
package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.TableStyle;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * ReportDataHeaderRenderer
 *
 *
 */
public class ReportDataHeaderRenderer extends DefaultTableCellRenderer {

    /** static IBISTracer for Debugging */
    static IBISTracer Tracer = IBISTracer.getTracer(ReportDataHeaderRenderer.class);

 ReportDataTable myTable = null;
 TableStyle myStyle = null;

 Font myFont = null;

 ////////////////////////////////////////////////////////////////////////////////
 // constructor of class ReportDataHeaderRenderer
 public ReportDataHeaderRenderer(ReportDataTable table,TableStyle style)
 {
  myTable = table;
  myStyle = style;

  // The base font is kept so each paint derives the 0.8-sized font from it rather than from an
  // already shrunken font; a 12 point base gives 9.6 point header text.
  myFont = this.getFont();

  JTableHeader th = table.getTableHeader();
  // Only the height is forced to 16 pixels; the width stays the header's own preferred width.
  if (th != null)
   th.setPreferredSize(new Dimension(th.getPreferredSize().width,16));
 }

 ////////////////////////////////////////////////////////////////////////////////
 // setStyle
 public void setStyle(TableStyle style)
 {
  myStyle = style;
 }

 ////////////////////////////////////////////////////////////////////////////////
 // getTableCellRendererComponent
 public Component getTableCellRendererComponent(

          JTable table,      Object value, boolean isSelected,
          boolean hasFocus, int row,      int column)
 {
  // Style or alignment strings other than the listed ones leave the font or alignment set by the
  // previous paint.
  if(myStyle.getTableHeaderFontStyle().equals("Plain"))
   this.setFont(myFont.deriveFont(Font.PLAIN,myFont.getSize2D()*0.8f));
  if(myStyle.getTableHeaderFontStyle().equals("Bold"))
   this.setFont(myFont.deriveFont(Font.BOLD,myFont.getSize2D()*0.8f));
  if(myStyle.getTableHeaderFontStyle().equals("Italic"))
   this.setFont(myFont.deriveFont(Font.ITALIC,myFont.getSize2D()*0.8f));
  this.setBackground(myStyle.getTableHeaderBGColor());
  this.setForeground(myStyle.getTableHeaderFGColor());
  if(myStyle.getTableHeaderFontAlignment().equals("Left"))
   this.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
  if(myStyle.getTableHeaderFontAlignment().equals("Center"))
   this.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
  if(myStyle.getTableHeaderFontAlignment().equals("Right"))
   this.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
  // Header values are the column names JTable takes from the model, and they must be non-null
  // here.
  this.setText(value.toString());
  // Setting this border on each paint keeps the usual header cell outline, which a plain label
  // renderer would not draw.
  this.setBorder(UIManager.getBorder("TableHeader.cellBorder"));

  return this;
 }
}
