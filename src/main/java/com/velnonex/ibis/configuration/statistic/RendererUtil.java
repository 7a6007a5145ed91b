/*
 * Chooses the paint for one chart item by testing its value against the column styles of its
 * series' ShowValueElement, in list order. The first style that has its text background colour
 * enabled and whose compare mode matches supplies that colour; otherwise the given series paint is
 * returned. Number-typed series holding a Double are compared numerically, and everything else is
 * compared as strings.
 */
package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ColumnStyle;
import com.velnonex.ibis.utils.charts.ShowValueElement;

import java.awt.Paint;
import java.util.Vector;

public class RendererUtil
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(ReportDataTable.class);


	/**
	 * row indexes elements and must be in range; dataValue must be non-null, because it is logged
	 * and compared through toString. The column argument is not used.
	 */
	public Paint getItemPaint(int row,int column, Paint paint, Vector<ShowValueElement> elements, Number dataValue)
	{
		Object value=dataValue;
		ShowValueElement element=elements.elementAt(row);
		Vector<ColumnStyle> styles = element.getColumnStyles();
		boolean selectColumnStyle = false;
		ColumnStyle selectedColumnStyle = null;
		// Styles are tried in order and the first match wins because of the break, so their order
		// in the list is significant.
		for (int i = 0; i < styles.size(); i++)
		{
			ColumnStyle columnStyle = styles.elementAt(i);
			Tracer.log("Value:"+value.toString());
			Tracer.log("CompareValue1:"+columnStyle.getCompareValue1());
			Tracer.log("CompareValue2:"+columnStyle.getCompareValue2());

			// numeric comparison for number columns
			if(element.isSqlTypeNumber() && value instanceof Double)
			{
				double dValue=((Double)value).doubleValue();
				Tracer.log("dValue:"+dValue);
				double dCompareValue1=0;
				double dCompareValue2=0;
				// IsAny needs no compare value and IsBetween needs both. A value that fails to
				// parse, such as "abc", ends the whole loop, so later styles are not tried and the
				// series paint is returned.
				try
				{
					if (!columnStyle.getCompareMode().equals("IsAny"))
					{
						dCompareValue1 = Double.parseDouble(columnStyle.getCompareValue1());
						Tracer.log("dCompareValue1:"+dCompareValue1);
					}
					if (columnStyle.getCompareMode().equals("IsBetween"))
						dCompareValue2 = Double.parseDouble(columnStyle.getCompareValue2());
				}
				catch (Exception ex)
				{
					Tracer.log(ex);
					break;
				}
				// Styles without an enabled text background colour are skipped even if their
				// condition would match.
				if (columnStyle.isEnableTextBGColor() ) {
					// Contains and ContainsNot test the Double's text, so 5.0 contains "5" and
					// also ".0". IsEqual and IsNotEqual parse the compare value again and use
					// exact double equality.
					if (columnStyle.getCompareMode().equals("IsAny") || 
							(columnStyle.getCompareMode().equals("Contains") && value.toString().contains(columnStyle.getCompareValue1()) ) ||
							(columnStyle.getCompareMode().equals("ContainsNot") && !value.toString().contains(columnStyle.getCompareValue1()) ) ||
							(columnStyle.getCompareMode().equals("IsEqual") && Double.parseDouble(columnStyle.getCompareValue1())==dValue) ||
							(columnStyle.getCompareMode().equals("IsNotEqual") && Double.parseDouble(columnStyle.getCompareValue1())!=dValue) ||
							(columnStyle.getCompareMode().equals("IsLessThan") && dValue<dCompareValue1) ||
							(columnStyle.getCompareMode().equals("IsLessEqualThan") && dValue<=dCompareValue1) ||
							(columnStyle.getCompareMode().equals("IsGreaterThan") && dValue>dCompareValue1) ||
							(columnStyle.getCompareMode().equals("IsGreaterEqualThan") && dValue>=dCompareValue1) ||
							(columnStyle.getCompareMode().equals("IsBetween") && dValue>=dCompareValue1 && dValue<=dCompareValue2))
					{
						Tracer.log("columnStyle selected");
						selectColumnStyle=true;
						selectedColumnStyle=columnStyle;
						break;
					}
				}
			}
			else
				if (columnStyle.isEnableTextBGColor() ) { 
					// The string branch is also taken for number series whose value is not a
					// Double, such as an Integer. It compares lexicographically, so "10" counts as
					// less than "9" because '1' sorts before '9'.
					if (columnStyle.getCompareMode().equals("IsAny") || 
							(columnStyle.getCompareMode().equals("Contains") && value.toString().contains(columnStyle.getCompareValue1()) ) ||
							(columnStyle.getCompareMode().equals("ContainsNot") && !value.toString().contains(columnStyle.getCompareValue1()) ) ||
							(columnStyle.getCompareMode().equals("IsEqual") && columnStyle.getCompareValue1().equals(value.toString())) ||
							(columnStyle.getCompareMode().equals("IsNotEqual") && !columnStyle.getCompareValue1().equals(value.toString())) ||
							(columnStyle.getCompareMode().equals("IsLessThan") && value.toString().compareTo(columnStyle.getCompareValue1())<0) ||
							(columnStyle.getCompareMode().equals("IsLessEqualThan") && value.toString().compareTo(columnStyle.getCompareValue1())<=0) ||
							(columnStyle.getCompareMode().equals("IsGreaterThan") && value.toString().compareTo(columnStyle.getCompareValue1())>0) ||
							(columnStyle.getCompareMode().equals("IsGreaterEqualThan") && value.toString().compareTo(columnStyle.getCompareValue1())>=0) ||
							(columnStyle.getCompareMode().equals("IsBetween") && value.toString().compareTo(columnStyle.getCompareValue1())>=0 && value.toString().compareTo(columnStyle.getCompareValue2())<=0))
					{
						selectColumnStyle = true;
						selectedColumnStyle = columnStyle;
						break;
					}
				}
		}
		// A null result from getTextBGColor on the selected style is returned as it is.
		if (!selectColumnStyle)
		{
			return paint;
		}
		else
			return selectedColumnStyle.getTextBGColor();
	}

}
