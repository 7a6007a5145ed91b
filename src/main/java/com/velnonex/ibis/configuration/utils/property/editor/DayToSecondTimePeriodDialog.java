/*
 * A Swing dialog for entering a time period as separate day, hour, minute and second spinners,
 * exchanged with callers as one total count of seconds. setValue splits a second count into the
 * four fields, and getValue adds them back into seconds. Before the dialog accepts, validateDialog
 * checks each field in turn and refuses a period whose four fields are all zero. The spinner
 * fields exist only once createInputPane has run, so setValue and getValue depend on the dialog
 * having been built.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.property.editor.dialogs.TimeDialogUtils;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

public class DayToSecondTimePeriodDialog extends AbstractDialog {

  /**
   * Seconds in one day (86400), used both to split a value into days and to add days back.
   */
  private static final long secondsDay = 24 * 60 * 60;

  /**
   * Seconds in one hour (3600).
   */
  private static final long secondsHour = 60 * 60;

  private IBISJSpinner myDayField;
  private IBISJSpinner myHourField;
  private IBISJSpinner myMinuteField;
  private IBISJSpinner mySecondField;

  protected boolean isEditable = true;

  public DayToSecondTimePeriodDialog(Component pOwner) {
    super(pOwner);
    buildDialog();
  }

  @Override
  protected JComponent createInputPane() {
    // The PropertyLayout gives the panel label and spinner pairs, added in the order days, hours,
    // minutes, seconds.
    JPanel panel = new JPanel(new PropertyLayout(5, 5));
    panel.setBorder(INPUT_PANE_BORDER);

    JLabel lblDay = new JLabel(getLangString("PropertyEditorTimePeriodDays"));

    // Each spinner starts at 0 and allows 0 to 1000000 in steps of 1; even 1000000 days is only
    // 86400000000 seconds, well inside a long.
    myDayField = IBISComponentFactory
        .createSpinner(new SpinnerNumberModel(0, 0, 1000000, 1)).withName("Days");

    panel.add(lblDay);
    panel.add(myDayField);

    JLabel lblHour = new JLabel(getLangString("PropertyEditorTimePeriodHours"));

    myHourField = IBISComponentFactory
        .createSpinner(new SpinnerNumberModel(0, 0, 1000000, 1)).withName("Hours");

    panel.add(lblHour);
    panel.add(myHourField);

    JLabel lblMinute = new JLabel(getLangString("PropertyEditorTimePeriodMinutes"));

    myMinuteField = IBISComponentFactory
        .createSpinner(new SpinnerNumberModel(0, 0, 1000000, 1)).withName("Minutes");
    panel.add(lblMinute);
    panel.add(myMinuteField);
    JLabel lblSecond = new JLabel(getLangString("PropertyEditorTimePeriodSeconds"));

    mySecondField = IBISComponentFactory
        .createSpinner(new SpinnerNumberModel(0, 0, 1000000, 1)).withName("Seconds");
    panel.add(lblSecond);
    panel.add(mySecondField);

    return panel;
  }

  @Override
  protected String getDialogDescription() {
    return null;
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("PropertyEditorTimePeriodTitle");
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    // Focus starts on the seconds spinner, the last field in the panel.
    return mySecondField;
  }

  /**
   * Each field is read back as trimmed text and parsed, then scaled to seconds; for example 1 day,
   * 1 hour, 1 minute and 1 second give 86400 + 3600 + 60 + 1 = 90061.
   */
  public Long getValue() {
    long ret = 0;
    ret += Long.parseLong(getDays()) * secondsDay;
    ret += Long.parseLong(getHours()) * secondsHour;
    ret += Long.parseLong(getMinutes()) * 60;
    ret += Long.parseLong(getSeconds());
    return ret;
  }

  /**
   * A null value is shown as a period of zero in every field.
   */
  public void setValue(Long pValue) {
    long original = 0;
    if (pValue != null) {
      original = (long) pValue;
    }
    // Each step keeps the remainder below the current unit and divides the rest by that unit; for
    // 90061, the remainder is 3661 and days = 86400 / 86400 = 1, then 3661 % 3600 = 61 gives hours
    // = 1, then 61 % 60 = 1 gives minutes = 1 and seconds = 1.
    long tailHours = original % secondsDay;
    long days = (original - tailHours) / secondsDay;
    long tailMinutes = tailHours % secondsHour;
    long hours = (tailHours - tailMinutes) / secondsHour;
    long tailSeconds = tailMinutes % 60;
    long minutes = (tailMinutes - tailSeconds) / 60;
    long seconds = tailSeconds;
    myDayField.setValue(days);
    myHourField.setValue(hours);
    myMinuteField.setValue(minutes);
    mySecondField.setValue(seconds);
  }

  /**
   * Validate dialog input.
   * 
   * @return true, if valid, else false
   */
  @Override
  protected boolean validateDialog() {
    // The fields are checked in the order days, hours, minutes, seconds; the first one for which
    // TimeDialogUtils.isValidNumber returns true gets the error marker and the check stops there.
    if (TimeDialogUtils.isValidNumber(getDays())) {
      showError(myDayField, "LimitedIdentifierStringNumeric");
      return false;
    }
    if (TimeDialogUtils.isValidNumber(getHours())) {
      showError(myHourField, "LimitedIdentifierStringNumeric");
      return false;
    }
    if (TimeDialogUtils.isValidNumber(getMinutes())) {
      showError(myMinuteField, "LimitedIdentifierStringNumeric");
      return false;
    }
    if (TimeDialogUtils.isValidNumber(getSeconds())) {
      showError(mySecondField, "LimitedIdentifierStringNumeric");
      return false;
    }
    // A period of zero in every field is refused, with the error shown on the seconds field.
    if (getDays().equals("0") && getHours().equals("0") && getMinutes().equals("0")
        && getSeconds().equals("0")) {
      showError(mySecondField, "LimitedIdentifierStringNumericNotZero");
      return false;
    }
    return true;
  }

  /**
   * Spinner values are turned into trimmed strings so the validation and the parsing in getValue
   * both work on text.
   */
  private String getDays() {
    return String.valueOf(myDayField.getValue()).trim();
  }

  private String getSeconds() {
    return String.valueOf(mySecondField.getValue()).trim();
  }

  private String getMinutes() {
    return String.valueOf(myMinuteField.getValue()).trim();
  }

  private String getHours() {
    return String.valueOf(myHourField.getValue()).trim();
  }

  @Override
  public String getComponentName() {
    return "DayToSecondTimePeriod";
  }

}
