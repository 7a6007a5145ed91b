/*
 * Turns one table-model value into a styled HTML <td> string and supplies shared helpers for font
 * CSS and conditional column styles. getCellCSS chooses first-column formatting or general column
 * formatting. For data columns it then asks findColumnStyle for the first matching ColumnStyle
 * rule, which can override the font, colours and a trailing symbol, or replace the text with an
 * image. TableFooterRenderer reuses findColumnStyle, and all methods are static and stateless.
 */
package com.velnonex.ibis.utils.charts.htmlrenderer;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.charts.ColumnStyle;
import com.velnonex.ibis.utils.charts.ShowValueElement;
import com.velnonex.ibis.utils.charts.TableStyle;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

public class TableCellRenderer {
  /**
   * Replaces the five HTML-significant characters with entities one character at a time and copies
   * every other character unchanged. A null string fails at s.length().
   */
  private static String escapeHtml(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Matches keywords exactly and case-sensitively: "Bold" or "Italic", and "Left", "Center" or
   * "Right". Any other value adds nothing, so "Bold" with "Center" gives
   * "font-weight:bold;text-align:center;".
   */
  public static String getFontProps(String fontStyle, String fontAlignment){
    String cssStyle = "";
    if(fontStyle.equals("Bold")) {
      cssStyle+="font-weight:bold;";
    }
    if (fontStyle.equals("Italic")){
      cssStyle+="font-style:italic;";
    }
    switch(fontAlignment){
    case "Left":
        cssStyle+="text-align:left;";
        break;
    case "Center":
        cssStyle+="text-align:center;";
        break;
    case "Right":
        cssStyle+="text-align:right;";
        break;
    default:
        break;
    }
    return cssStyle;
  }

  /**
   * Returns the first style in list order whose compare mode matches the value, or null if none
   * matches, so earlier rules take precedence over later ones.
   */
  public static ColumnStyle findColumnStyle(Vector<ColumnStyle> styles, Object value){
    ColumnStyle selectedColumnStyle = null;
    for(int i=0; i<styles.size(); i++) {
      ColumnStyle columnStyle = styles.elementAt(i);
      // Double values are compared as numbers; any other value is compared through its toString
      // text.
      if (value instanceof Double)  {
        double dValue = (Double)value;
        double dCompareValue1 = 0;
        double dCompareValue2 = 0;
        try{
          // IsAny parses nothing and IsBetween also parses the second operand; every other mode,
          // Contains included, parses the first operand as a double.
          if(!columnStyle.getCompareMode().equals("IsAny")){
            dCompareValue1 = Double.parseDouble(columnStyle.getCompareValue1());
          }
          if (columnStyle.getCompareMode().equals("IsBetween")) {
            dCompareValue2 = Double.parseDouble(columnStyle.getCompareValue2());
          }
        }catch(Exception ex){
          return selectedColumnStyle;
        }
        // Contains and ContainsNot search Double.toString, not the formatted cell text, so 3.0 is
        // searched as "3.0". IsBetween is inclusive: with bounds 10 and 20, both 10 and 20 match.
        if(columnStyle.getCompareMode().equals("IsAny") || (columnStyle.getCompareMode().equals("Contains") && value.toString().indexOf(columnStyle.getCompareValue1())!=-1) || (columnStyle.getCompareMode().equals("ContainsNot") && value.toString().indexOf(columnStyle.getCompareValue1())==-1) || (columnStyle.getCompareMode().equals("IsEqual") && dValue == dCompareValue1) || (columnStyle.getCompareMode().equals("IsNotEqual") && dValue != dCompareValue1) || (columnStyle.getCompareMode().equals("IsLessThan") && dValue < dCompareValue1) || (columnStyle.getCompareMode().equals("IsLessEqualThan") && dValue <= dCompareValue1) || (columnStyle.getCompareMode().equals("IsGreaterThan") && dValue > dCompareValue1) || (columnStyle.getCompareMode().equals("IsGreaterEqualThan") && dValue >= dCompareValue1) || (columnStyle.getCompareMode().equals("IsBetween") && dValue >= dCompareValue1 && dValue <= dCompareValue2)) {
          selectedColumnStyle = columnStyle;
          return selectedColumnStyle;
        }
      } else {
        // Ordering here is lexicographic, so "10" counts as less than "9". IsEqual and IsNotEqual
        // call equals on the compare string, so only a String value can ever be equal.
        if (columnStyle.getCompareMode().equals("IsAny") || (columnStyle.getCompareMode().equals("Contains") && value.toString().indexOf(columnStyle.getCompareValue1())!=-1) || (columnStyle.getCompareMode().equals("ContainsNot") && value.toString().indexOf(columnStyle.getCompareValue1())==-1) || (columnStyle.getCompareMode().equals("IsEqual") && columnStyle.getCompareValue1().equals(value)) || (columnStyle.getCompareMode().equals("IsNotEqual") && !columnStyle.getCompareValue1().equals(value))  || (columnStyle.getCompareMode().equals("IsLessThan") && value.toString().compareTo(columnStyle.getCompareValue1())<0)  || (columnStyle.getCompareMode().equals("IsLessEqualThan") && value.toString().compareTo(columnStyle.getCompareValue1())<=0) || (columnStyle.getCompareMode().equals("IsGreaterThan") && value.toString().compareTo(columnStyle.getCompareValue1())>0) || (columnStyle.getCompareMode().equals("IsGreaterEqualThan") && value.toString().compareTo(columnStyle.getCompareValue1())>=0) || (columnStyle.getCompareMode().equals("IsBetween") && value.toString().compareTo(columnStyle.getCompareValue1())>=0  && value.toString().compareTo(columnStyle.getCompareValue2())<=0)) {
          selectedColumnStyle = columnStyle;
          return selectedColumnStyle;
        }
      }
    }
    return selectedColumnStyle;
  }

  /**
   * Row and column are zero-based. Column 0 is the label column, and column c > 0 reads its rules
   * from showValueElements[c-1], so that vector needs at least column entries. A non-null
   * drillDownURL wraps text cells in a link, and repURL prefixes image paths.
   */
  public static String getCellCSS(int row, int column, Object value, TableStyle style, Vector<ShowValueElement> showValueElements, String drillDownURL, String repURL){
    String text = escapeHtml(value.toString());
    // A Double replaces the escaped text with a default-locale number of 0 to 2 fraction digits,
    // so 3.0 becomes "3" and 2.456 becomes "2.46".
    if (value instanceof Double){
      java.text.NumberFormat nf = java.text.NumberFormat.getInstance(Locale.getDefault());
      nf.setMinimumFractionDigits(0);
      nf.setMaximumFractionDigits(2);
      text = nf.format(value);
    }
    String image = null;
    String fontStyle;
    String fontAlignment;
    Color foregroundColor;
    Color backgroundColor;
    String cellCSS = "";
    // When first-column formatting is off, column 0 falls into the general branch but skips the
    // rule lookup, because column is 0.
    if(column == 0 &&  style.isFirstColumnFormat()){
      cellCSS = getFontProps(style.getFirstColumnFontStyle(), style.getFirstColumnFontAlignment());
      cellCSS+="color:"+Colors.toHexString(style.getFirstColumnFGColor())+";";
      // Even rows (the first, third and so on) take the second background colour when it is
      // enabled, which gives alternating stripes.
      if(row%2==0 && style.isFirstColumnSecondBGColorEnabled()){
        cellCSS+="background-color:"+Colors.toHexString(style.getFirstColumnSecondBGColor())+";";
      }else{
        cellCSS+="background-color:"+Colors.toHexString(style.getFirstColumnBGColor())+";";
      }
    }else{
      fontStyle = style.getColumnsFontStyle();
      fontAlignment = style.getColumnsFontAlignment();
      foregroundColor = style.getColumnsFGColor();
      backgroundColor = style.getColumnsBGColor();
      if(row%2==0 && style.isColumnsSecondBGColorEnabled()){
        backgroundColor = style.getColumnsSecondBGColor();
      }
      ColumnStyle selectedColumnStyle = null;
      if(column>0) {
        ShowValueElement element = showValueElements.elementAt(column-1);
        Vector<ColumnStyle> styles = element.getColumnStyles();
        selectedColumnStyle = findColumnStyle(styles, value);
      }
      // A matching rule overrides only the parts it enables; the rest keep the defaults chosen
      // above, including the stripe colour.
      if (selectedColumnStyle != null){
        if(selectedColumnStyle.getType().equals("Text")){
          if (selectedColumnStyle.isEnableTextFontStyle()){
            fontStyle = selectedColumnStyle.getTextFontStyle();
          }
          if (selectedColumnStyle.isEnableTextFontAlignment()){
            fontAlignment = selectedColumnStyle.getTextFontAlignment();
          }
          if (selectedColumnStyle.isEnableTextFGColor()){
            foregroundColor = selectedColumnStyle.getTextFGColor();
          }
          if (selectedColumnStyle.isEnableTextBGColor()){
            backgroundColor = selectedColumnStyle.getTextBGColor();
          }
          String symbol ="";
          if (selectedColumnStyle.isEnableSymbol()){
            symbol = selectedColumnStyle.getSymbol();
          }
          cellCSS += getFontProps(fontStyle,fontAlignment);
          cellCSS += "color:"+Colors.toHexString(foregroundColor)+";";
          cellCSS += "background-color:"+Colors.toHexString(backgroundColor)+";";
          if (!symbol.equals("")){
            text+=" "+symbol;
          }
        }else{
          // Any rule type other than "Text" shows an image instead of the value. A null text makes
          // the return step emit the image, with no font CSS or symbol added.
          text=null;
          image = "<center><img src=\""+ repURL + selectedColumnStyle.getImagePath() +"\"/></center>";
          cellCSS += "color:"+Colors.toHexString(foregroundColor)+";";
          cellCSS += "background-color:"+Colors.toHexString(backgroundColor)+";";
        }
      }else{
        cellCSS += getFontProps(fontStyle,fontAlignment);
        cellCSS += "color:"+Colors.toHexString(foregroundColor)+";";
        cellCSS += "background-color:"+Colors.toHexString(backgroundColor)+";";
      }
    }
    cellCSS+="padding-bottom:2px;padding-top:2px;padding-left:4px;padding-right:4px;";
    // Only text cells get the drill-down link; image cells never do.
    if (text!=null){
      if(drillDownURL!=null){
        return "<td style=\""+cellCSS+"\"><a href=\""+drillDownURL+"\" >"+text+"</a></td>";
      }else{
        return "<td style=\""+cellCSS+"\">"+text+"</td>";
      }
    }else{
      return "<td style=\""+cellCSS+"\">"+image+"</td>";
    }
  }
}
