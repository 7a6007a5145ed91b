/*
 * A table cell renderer for simulation report cells chooses the text by the value's runtime type:
 * Float as a percentage, Long through CostTimeCalculator.makeDate, Double and String as plain
 * text, and ReportTableHeader in bold.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.pane.tableutils;

import com.velnonex.ibis.configuration.workflowtool.pnsimulation.engine.CostTimeCalculator;

import java.awt.Font;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import javax.swing.table.DefaultTableCellRenderer;

public class PNSimulationTableRenderer extends DefaultTableCellRenderer {

  /**
   * unique identifier.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Renders the values of the percent and total column and processes the
   * specialHeader of the corresponding rows.
   */
  @Override
  protected void setValue(Object value) {
    if (value instanceof Float) {
      // The percent pattern multiplies by 100, so a Float of 0.1234 renders as "12.34 %", with
      // halves rounded up.
      DecimalFormat df = new DecimalFormat("##0.00 %");
      df.setRoundingMode(RoundingMode.HALF_UP);
      String percent = df.format((Float) value);
      setText(percent);
    }
    if (value instanceof Double) {
      setText(((Double) value).toString());
    }
    if (value instanceof Long) {
      setText(CostTimeCalculator.makeDate(((Long) value).longValue(), true));
    }
    if (value instanceof String) {
      setText((String) value);
    }
    if (value instanceof ReportTableHeader) {
      setFont(getFont().deriveFont(Font.BOLD));
      setText(((ReportTableHeader) value).toString());
    }
  }

}
