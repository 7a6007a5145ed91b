/*
 * Assembles the complete HTML table for a report. The grid flags set the border and rules
 * attributes, then come the optional header and footer, then a body with one TableCellRenderer
 * cell per model value.
 */
package com.velnonex.ibis.utils.charts.htmlrenderer;

import com.velnonex.ibis.configuration.statistic.ReportDataTableModel;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.TableStyle;

public class TableRenderer {

  public static String generateTable(ReportConfig config, ReportDataTableModel tableModel, String repositoryURL, String language){
    TableStyle style = config.getTableStyle();
    String rules="all";
    // Both grids on gives rules all with border 0, and both off gives none with border 0. Only
    // vertical gives cols with border 1, and only horizontal gives rows with border 1.
    if(!style.isShowHorizontalGrid() && !style.isShowVerticalGrid()){
      rules="none";
    }
    String border="0";
    if(!style.isShowHorizontalGrid() && style.isShowVerticalGrid()){
      rules="cols";
      border="1";
    }
    if(style.isShowHorizontalGrid() && !style.isShowVerticalGrid()){
      rules="rows";
      border="1";
    }
    String tableStr = "";
    tableStr += "<table style=\"width:100%;\" cellspacing=\"0\" cellpadding=\"0\" bordercolor=\"black\" border=\""+border+"\" rules=\""+rules+"\">";
    if(style.isShowTableHeader()){
      tableStr += TableHeaderRenderer.getHeader(style, tableModel, config.getDataConfig().getShowValueElements());
    }
    // The footer is written before the body, an order HTML allows for tfoot.
    if(style.isShowTableFooter()){
      tableStr += TableFooterRenderer.getFooter(style, tableModel, config.getDataConfig().getShowValueElements(), language);
    }
    // With no rows, the tbody is left out entirely.
    if (tableModel.getRowCount()!=0){
      tableStr += "<tbody>";
      for (int i=0;i<tableModel.getRowCount(); i++){
        tableStr+="<tr>";     
        for(int j=0;j<tableModel.getColumnCount(); j++){
          // A null drill-down URL means cells are never links. The model's column count must not
          // exceed showValueElements.size() + 1.
          String cellCSS = TableCellRenderer.getCellCSS(i, j, tableModel.getValueAt(i, j), style,config.getDataConfig().getShowValueElements(),null,repositoryURL);
          tableStr+=cellCSS;
        }
        tableStr+="</tr>";
      }
      tableStr+="</tbody>";
    }
    tableStr+="</table>";
    return tableStr;
  }
}
