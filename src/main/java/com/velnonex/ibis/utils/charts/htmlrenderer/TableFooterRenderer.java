/*
 * Builds the <tfoot> row: a translated description cell, then one cell per ShowValueElement. Each
 * such cell holds an aggregate over the report's groups, or is empty when the element is not shown
 * in the footer. Aggregates are formatted like data cells and may gain the symbol of the first
 * matching ColumnStyle rule. All footer cells share one CSS string, so rule colours are not
 * applied.
 */
package com.velnonex.ibis.utils.charts.htmlrenderer;

import com.velnonex.ibis.configuration.statistic.ReportDataTableModel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.charts.ColumnStyle;
import com.velnonex.ibis.utils.charts.GroupData;
import com.velnonex.ibis.utils.charts.ReportData;
import com.velnonex.ibis.utils.charts.ShowValueElement;
import com.velnonex.ibis.utils.charts.TableStyle;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

public class TableFooterRenderer {

  public static String getFooter(TableStyle style, ReportDataTableModel tableModel, Vector<ShowValueElement> showValueElements, String language){
    String cssStyle = "background-color:"+Colors.toHexString(style.getTableFooterBGColor())+";color:"+Colors.toHexString(style.getTableFooterFGColor())+";";
    ReportData reportData = tableModel.getReportData();
    // Keywords are matched exactly; unknown font styles or alignments add no CSS.
    if (style.getTableFooterFontStyle().equals("Bold")){
      cssStyle+="font-weight:bold;";
    }
    if (style.getTableFooterFontStyle().equals("Italic")){
      cssStyle+="font-style:italic;";
    }
    if(style.getTableFooterFontAlignment().equals("Center")){
      cssStyle+="text-align:center;";
    }
    if(style.getTableFooterFontAlignment().equals("Left")){
      cssStyle+="text-align:left;";
    }
    if(style.getTableFooterFontAlignment().equals("Right")){
      cssStyle+="text-align:right;";
    }
    cssStyle+="padding-bottom:2px;padding-top:2px;padding-left:4px;padding-right:4px;";
    Vector<GroupData> groupsData = reportData.getGroupsAsGroupData();
    String footer = "<tfoot>";
    footer+="<tr style=\""+cssStyle+"\">";
    // Index 0 is the description column, and index i > 0 maps to showValueElements[i-1] and to
    // position i-1 in each group's value vector, so those vectors must follow the element order.
    for (int i=0; i<showValueElements.size()+1; i++){
      if (i==0){
        footer+="<th style=\""+cssStyle+"\">"+style.getTranslatableTableFooterDescription().getText(language)+"</th>";
      }else{
        ShowValueElement elem = showValueElements.elementAt(i-1);
        if(elem.isShowInTableFooter()){
          double dValue = 0.0;
          // With no group objects, every shown aggregate stays 0.
          if (!reportData.getGroupObjects().isEmpty()) {
            // The average is weighted by group size: groups (value 2, count 1) and (value 4, count
            // 3) give (2*1 + 4*3) / 4 = 3.5.
            if (elem.getCalculateMode().equals("Average")) {
              double count = 0.0;
              for (int j = 0; j < groupsData.size(); j++) {
                GroupData groupData = groupsData.elementAt(j);
                dValue += (Double) groupData.getValues().elementAt(i - 1) * groupData.getCount();
                count += groupData.getCount();
              }
              dValue = dValue / count;
            }
            // Sum and Count are both plain totals of the per-group values.
            if (elem.getCalculateMode().equals("Sum") || elem.getCalculateMode().equals("Count")) {
              for (int j = 0; j < groupsData.size(); j++) {
                GroupData groupData = groupsData.elementAt(j);
                dValue += (Double) groupData.getValues().elementAt(i - 1);
              }
            }
            // Min and max start from the first group's value, so an all-negative column still
            // yields a real minimum or maximum rather than 0.
            if (elem.getCalculateMode().equals("MinValue")) {
              dValue = (Double) groupsData.elementAt(0).getValues().elementAt(i-1);
              for (int j = 0; j < groupsData.size(); j++) {
                GroupData groupData = groupsData.elementAt(j);
                if ((Double) groupData.getValues().elementAt(i-1) < dValue) {
                  dValue = (Double) groupData.getValues().elementAt(i-1);
                }
              }
            }
            if (elem.getCalculateMode().equals("MaxValue")) {
              dValue = (Double) groupsData.elementAt(0).getValues().elementAt(i - 1);
              for (int j = 0; j < groupsData.size(); j++) {
                GroupData groupData = groupsData.elementAt(j);
                if ((Double) groupData.getValues().elementAt(i-1) > dValue) {
                  dValue = (Double) groupData.getValues().elementAt(i-1);
                }
              }
            }
          }
          java.text.NumberFormat nf = java.text.NumberFormat.getInstance(Locale.getDefault());
          nf.setMinimumFractionDigits(0);
          nf.setMaximumFractionDigits(2);
          String value = nf.format(dValue);
          // The aggregate is boxed to Double, so rules compare it numerically; only the rule's
          // symbol is used here.
          ColumnStyle selectedColumnStyle = TableCellRenderer.findColumnStyle(elem.getColumnStyles(), dValue);
          if(selectedColumnStyle!=null){
            if(selectedColumnStyle.isEnableSymbol()){
              footer+="<th style=\""+cssStyle+"\">"+value+" "+selectedColumnStyle.getSymbol()+"</th>";
            }else{
              footer+="<th style=\""+cssStyle+"\">"+value+"</th>";
            }
          }else{
            footer+="<th style=\""+cssStyle+"\">"+value+"</th>";
          }
        }else{
          footer+="<th style=\""+cssStyle+"\"></th>";
        }
      }
    }
    footer+="</tr></tfoot>";
    return footer;
  }
}
