/*
 * Renders each body cell of a report table as a label, taking fonts, alignment, colours, symbols
 * or icons from a TableStyle and from per-column conditional styles. Column 0 may use its own
 * first-column format. Every other column k reads its conditional styles from showValueElements
 * entry k-1, picks the first style whose comparison matches the cell value, and applies it on top
 * of the column defaults. One renderer instance paints every cell, so each call sets the
 * properties it relies on.
 */
package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ColumnStyle;
import com.velnonex.ibis.utils.charts.ShowValueElement;
import com.velnonex.ibis.utils.charts.TableStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * ReportDataCellRenderer
 *
 *
 */
public class ReportDataCellRenderer extends DefaultTableCellRenderer {

    /** static IBISTracer for Debugging */
    static IBISTracer Tracer = IBISTracer.getTracer(ReportDataCellRenderer.class);

 public static int DELTA_SECOND_BACKGROUND = -5;

 public static int DELTA_SELECTED_BACKGROUND = -30;

 TableStyle style = null;

 Font defaultFont = null;

 private Vector<ShowValueElement> showValueElements = null;

 public ReportDataCellRenderer(TableStyle style, Vector<ShowValueElement> showValueElements)
 {
  this.style = style;
  // Captured once so each resize in setFontStyleAndAlignment starts from the same base; deriving
  // from the current font would shrink the text by 0.8 again on every paint.
  defaultFont=this.getFont();
  this.showValueElements = showValueElements;
 }

 public void setStyle(TableStyle style)
 {
  this.style = style;
 }

 /**
  * Fonts are always 0.8 times the base size, so a 12 point base gives 9.6 point text. A style or
  * alignment string outside the listed values leaves the previous font or alignment in place,
  * which on this shared renderer is what the last painted cell used.
  */
 public void setFontStyleAndAlignment(String FontStyle,String FontAlignment)
 {
  //set font style
  if(FontStyle.equals("Plain"))
   this.setFont(defaultFont.deriveFont(Font.PLAIN,defaultFont.getSize2D()*0.8f));
  if(FontStyle.equals("Bold"))
   this.setFont(defaultFont.deriveFont(Font.BOLD,defaultFont.getSize2D()*0.8f));
  if(FontStyle.equals("Italic"))
   this.setFont(defaultFont.deriveFont(Font.ITALIC,defaultFont.getSize2D()*0.8f));
  //set font alignment
  if(FontAlignment.equals("Left"))
   this.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
  else if(FontAlignment.equals("Center"))
   this.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
  else if(FontAlignment.equals("Right"))
   this.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
 }

 public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
 {
  // Column 0 takes this branch only when the first-column format is on; otherwise it falls through
  // to the general column styling.
  if(column==0 && style.isFirstColumnFormat())
  {
   Tracer.log("render special first column,column==0");
   setFontStyleAndAlignment(style.getFirstColumnFontStyle(),style.getFirstColumnFontAlignment());
   setForeground(style.getFirstColumnFGColor());
   // Even rows get the second background when it is enabled, so rows 0, 2 and 4 alternate with
   // rows 1, 3 and 5.
   if(row%2==0 && style.isFirstColumnSecondBGColorEnabled())
    setBackground(style.getFirstColumnSecondBGColor());
   else
    setBackground(style.getFirstColumnBGColor());
   setText(value.toString());
   setIcon(null);
  }
  else  // not first column
  {
   String currentFontStyle = style.getColumnsFontStyle();
   String currentFontAlignment = style.getColumnsFontAlignment();
   Color currentForeground = style.getColumnsFGColor();
   Color currentBackground = style.getColumnsBGColor();
   if(row%2==0 && style.isColumnsSecondBGColorEnabled())
    currentBackground = style.getColumnsSecondBGColor();
   String currentSymbol = "";
   boolean selectColumnStyle = false;
   ColumnStyle selectedColumnStyle = null;

   // Column 0 is skipped here, because its conditional styles would sit at index -1.
   if(column>0)
   {
    //show value elements
    ShowValueElement sve = showValueElements.elementAt(column-1);

    Vector<ColumnStyle> columnStyles = sve.getColumnStyles();
    // Styles are tried in list order and the first match wins.
    for(int i=0;i<columnStyles.size();i++)
    {
     ColumnStyle colStyle = columnStyles.elementAt(i);
     Tracer.log("Value:"+value.toString());
     Tracer.log("CompareValue1:"+colStyle.getCompareValue1());
     Tracer.log("CompareValue2:"+colStyle.getCompareValue2());

     // The numeric comparison applies only when the element is marked numeric and the cell really
     // holds a Double; every other value uses the text comparison below.
     if(sve.isSqlTypeNumber() && value instanceof Double)
     {
      double dValue = ((Double)value).doubleValue();
      Tracer.log("dValue:"+dValue);
      double dCompareValue1 = 0d;
      double dCompareValue2 = 0d;
      // Every mode except IsAny needs a first compare value that parses as a double, including
      // Contains and ContainsNot, and IsBetween also needs the second.
      try {
       if(!colStyle.getCompareMode().equals("IsAny"))
       {
        dCompareValue1 = Double.parseDouble(colStyle.getCompareValue1());
        Tracer.log("dCompareValue1:"+dCompareValue1);
       }
       if(colStyle.getCompareMode().equals("IsBetween"))
        dCompareValue2 = Double.parseDouble(colStyle.getCompareValue2());
      }
      catch (Exception e)
      {
       Tracer.log(e);
       // A parse failure ends the search through the remaining styles, so the cell keeps the
       // column defaults.
       break;
      }
      // Contains and ContainsNot search the value's toString text, so 12.5 contains "2.5".
      // IsBetween is inclusive: with bounds 10 and 20, both 10 and 20 match.
      if( (colStyle.getCompareMode().equals("IsAny")) ||
       (colStyle.getCompareMode().equals("Contains")         && value.toString().indexOf(colStyle.getCompareValue1())!=-1) ||
                (colStyle.getCompareMode().equals("ContainsNot")      && value.toString().indexOf(colStyle.getCompareValue1())==-1) ||
                (colStyle.getCompareMode().equals("IsEqual")          && dValue == dCompareValue1) ||
                (colStyle.getCompareMode().equals("IsNotEqual")       && dValue != dCompareValue1) ||
                (colStyle.getCompareMode().equals("IsLessThan")       && dValue < dCompareValue1) ||
                (colStyle.getCompareMode().equals("IsLessEqualThan")  && dValue <= dCompareValue1 ) ||
                (colStyle.getCompareMode().equals("IsGreaterThan")    && dValue > dCompareValue1) ||
                (colStyle.getCompareMode().equals("IsGreaterEqualThan")  &&dValue >= dCompareValue1) ||
                (colStyle.getCompareMode().equals("IsBetween")        &&dValue >= dCompareValue1 && dValue <= dCompareValue2 ) )
             {
        Tracer.log("columnStyle selected");
        selectColumnStyle = true;
        selectedColumnStyle = colStyle;
        break;
             }
     }
     else  // string compare
     {
      // These comparisons are lexicographic, so "10" counts as less than "9" because '1' sorts
      // before '9'.
      if( (colStyle.getCompareMode().equals("IsAny")) ||
       (colStyle.getCompareMode().equals("Contains")         && value.toString().indexOf(colStyle.getCompareValue1())!=-1) ||
                (colStyle.getCompareMode().equals("ContainsNot")      && value.toString().indexOf(colStyle.getCompareValue1())==-1) ||
                (colStyle.getCompareMode().equals("IsEqual")          && colStyle.getCompareValue1().equals(value.toString())) ||
                (colStyle.getCompareMode().equals("IsNotEqual")       && !colStyle.getCompareValue1().equals(value.toString())) ||
                (colStyle.getCompareMode().equals("IsLessThan")       && value.toString().compareTo(colStyle.getCompareValue1())<0) ||
                (colStyle.getCompareMode().equals("IsLessEqualThan")  && value.toString().compareTo(colStyle.getCompareValue1())<=0 ) ||
                (colStyle.getCompareMode().equals("IsGreaterThan")    && value.toString().compareTo(colStyle.getCompareValue1())>0) ||
                (colStyle.getCompareMode().equals("IsGreaterEqualThan")  &&value.toString().compareTo(colStyle.getCompareValue1()) >= 0) ||
                (colStyle.getCompareMode().equals("IsBetween")        &&value.toString().compareTo(colStyle.getCompareValue1()) >= 0 && value.toString().compareTo(colStyle.getCompareValue2()) <= 0 ) )
             {
        selectColumnStyle = true;
        selectedColumnStyle = colStyle;
        break;
             }
     }

    }
   }

   //render cell
   String vStr = value.toString();
   // Doubles are shown in the default locale's format with at most two decimals and none forced,
   // so 2.0 shows as 2 and 3.14159 as 3.14.
   if(value instanceof Double)
   {
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(0);
    nf.setMaximumFractionDigits(2);
    vStr = nf.format(value);
   }

   if(selectColumnStyle)
   {
    // A Text style overrides only the properties whose enable flag is set; the rest keep the
    // column defaults and the even-row background chosen above.
    if(selectedColumnStyle.getType().equals("Text"))
    {
     if(selectedColumnStyle.isEnableTextFontStyle())
      currentFontStyle = selectedColumnStyle.getTextFontStyle();
     if(selectedColumnStyle.isEnableTextFontAlignment())
      currentFontAlignment = selectedColumnStyle.getTextFontAlignment();
     if(selectedColumnStyle.isEnableTextFGColor())
      currentForeground = selectedColumnStyle.getTextFGColor();
     if(selectedColumnStyle.isEnableTextBGColor())
      currentBackground = selectedColumnStyle.getTextBGColor();
     if(selectedColumnStyle.isEnableSymbol())
      currentSymbol = selectedColumnStyle.getSymbol();

     setFontStyleAndAlignment(currentFontStyle,currentFontAlignment);
     setForeground(currentForeground);
     setBackground(currentBackground);
     // A symbol follows one space, so 3.5 with symbol % renders as "3.5 %".
     if(currentSymbol.equals(""))
      setText(vStr);
     else
      setText(vStr + " "+ currentSymbol);
     setIcon(null);
    }
    else  // Image
    {
     // An image cell sets only text, icon and alignment, so font and colours stay as the
     // previously painted cell left them.
     setText("");
     setIcon(selectedColumnStyle.getImage());
     this.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
    }
   }
   else
   {
    setFontStyleAndAlignment(currentFontStyle,currentFontAlignment);
    setForeground(currentForeground);
    setBackground(currentBackground);
    setIcon(null);
    setText(vStr);
   }
  }

  return this;
 }
}
