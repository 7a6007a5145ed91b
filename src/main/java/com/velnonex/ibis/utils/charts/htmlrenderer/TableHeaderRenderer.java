/*
 * Builds the <thead> row with one <th> per column name from the table model. All cells share a CSS
 * string built from the header colours, font style, alignment and fixed padding.
 */
package com.velnonex.ibis.utils.charts.htmlrenderer;

import com.velnonex.ibis.configuration.statistic.ReportDataTableModel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.charts.ShowValueElement;
import com.velnonex.ibis.utils.charts.TableStyle;

import java.util.Vector;

public class TableHeaderRenderer {
	
	public static String getHeader(TableStyle style, ReportDataTableModel tableModel, Vector<ShowValueElement> showValueElements){
		String cssStyle = "background-color:"+Colors.toHexString(style.getTableHeaderBGColor())+";color:"+Colors.toHexString(style.getTableHeaderFGColor())+";";
		if (style.getTableHeaderFontStyle().equals("Bold")){
			cssStyle+="font-weight:bold;";
		}
		if (style.getTableHeaderFontStyle().equals("Italic")){
			cssStyle+="font-style:italic;";
		}
		// At most one alignment check can match; an unknown alignment adds no text-align.
		if(style.getTableHeaderFontAlignment().equals("Center")){
			cssStyle+="text-align:center;";
		}
		if(style.getTableHeaderFontAlignment().equals("Left")){
			cssStyle+="text-align:left;";
		}
		if(style.getTableHeaderFontAlignment().equals("Right")){
			cssStyle+="text-align:right;";
		}
		cssStyle+="padding-bottom:2px;padding-top:2px;padding-left:4px;padding-right:4px;";
		String header = "<thead>";
		header+="<tr style=\""+cssStyle+"\">";
		// Covers showValueElements.size() + 1 columns, matching the footer's count. Names are
		// inserted exactly as the model returns them.
		for (int i=0; i<showValueElements.size()+1; i++){
			header+="<th style=\""+cssStyle+"\">"+tableModel.getColumnName(i)+"</th>";
		}
		header+="</tr></thead>";
		return header;
  }
}
