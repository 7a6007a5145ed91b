/*
 * A dialog for a duration held in milliseconds, edited as four spinners: hours, minutes, seconds
 * and milliseconds. setValue splits a millisecond count across the spinners, and getValue parses
 * each spinner's text and adds the parts back into one count. validateDialog checks that each
 * spinner's text is a plain non-negative long before the value is used. setValue writes to the
 * spinners, so it must come after the constructor has built the input pane.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.utils.IBISRegExp;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

/**
 * enter number of hours and get milliseconds
 * 
 * 
 */

public class HourToMilliSecondTimePeriodDialog extends AbstractDialog {
  // we need the number in milli seconds
  private static final long milliSecondsHour = 60 * 60 * 1000;
  /**
   * Together with the hour constant, this divisor is used both to split the value in setValue and
   * to combine it in getValue.
   */
  private static final long milliSecondMinute = 60 * 1000;

  /**
   * The four spinners are created in createInputPane, and they stay null until then.
   */
  private IBISJSpinner myHourField;
  private IBISJSpinner myMinuteField;
  private IBISJSpinner mySecondField;
  private IBISJSpinner myMilliSecondField;

  public HourToMilliSecondTimePeriodDialog(Component owner) {
    super(owner);
    buildDialog();
  }

  @Override
  protected JComponent createInputPane() {

    JPanel panel = new JPanel(new PropertyLayout(5, 5));
    panel.setBorder(INPUT_PANE_BORDER);

    // Hour
    JLabel lblHour = new JLabel(getLangString("PropertyEditorTimePeriodHours"));
    // Every spinner allows 0 to 1,000,000 in steps of 1, so minutes and seconds may exceed 59.
    // getValue adds them regardless, so 90 minutes gives 5,400,000 ms.
    myHourField = IBISComponentFactory
        .createSpinner(new SpinnerNumberModel(0, 0, 1000000, 1)).withName("Hours");

    panel.add(lblHour);
    panel.add(myHourField);

    // Minute
    JLabel lblMinute = new JLabel(getLangString("PropertyEditorTimePeriodMinutes"));
    myMinuteField = IBISComponentFactory.createSpinner(
        new SpinnerNumberModel(0, 0, 1000000, 1)).withName("Minutes");

    panel.add(lblMinute);
    panel.add(myMinuteField);

    // secondes
    JLabel lblSecond = new JLabel(getLangString("PropertyEditorTimePeriodSeconds"));
    mySecondField = IBISComponentFactory.createSpinner(
        new SpinnerNumberModel(0, 0, 1000000, 1)).withName("Seconds");

    panel.add(lblSecond);
    panel.add(mySecondField);

    // millisecond
    JLabel lblDay = new JLabel(getLangString("PropertyEditorTimePeriodMilliSeconds"));
    myMilliSecondField = IBISComponentFactory.createSpinner(
        new SpinnerNumberModel(0, 0, 1000000, 1)).withName("MilliSeconds");

    panel.add(lblDay);
    panel.add(myMilliSecondField);
    return panel;
  }

  protected String getDialogDescription() {
    return getLangString("PropertyEditorTimePeriodInfo");
  }

  protected String getDialogTitle() {
    return getLangString("PropertyEditorTimePeriodTitle");
  }

  /**
   * Focus starts on the seconds spinner.
   */
  protected JComponent getFirstFocusComponent() {
    return mySecondField;
  }

  /**
   * gets the milliseconds from the UI
   * 
   */
  public Long getValue() {

    // Example: 1 h, 2 min, 3 s and 4 ms give 3,600,000 + 120,000 + 3,000 + 4 = 3,723,004 ms.
    // Parsing throws NumberFormatException if a spinner's text is not a long, which validateDialog
    // checks.
    long ret = 0;
    ret += Long.parseLong(getHours()) * milliSecondsHour;
    ret += Long.parseLong(getMinutes()) * milliSecondMinute;
    ret += Long.parseLong(getSeconds()) * 1000;
    ret += Long.parseLong(getMilliSeconds());

    return ret;
  }

  /**
   * sets and splits the millisecondvalue
   * 
   * @param aLong
   *          null is treated as 0
   */
  public void setValue(Long aLong) {

    // if aLong is null set aLong = 0
    long original = 0;
    // A null value leaves original at 0, so all four spinners show 0.
    if (aLong != null) {
      original = aLong.longValue();
    }

    // Trace of 3,723,004: the remainder after whole hours is 123,004, giving 1 hour. That leaves
    // 3,004 after whole minutes, giving 2 minutes, then 4 after whole seconds, giving 3 seconds
    // and 4 ms.
    long tailHours = original % milliSecondsHour;
    long hours = (original - tailHours) / milliSecondsHour;

    long tailMinutes = tailHours % milliSecondMinute;
    long minutes = (tailHours - tailMinutes) / milliSecondMinute;
    long tailSeconds = tailMinutes % 1000;
    long seconds = (tailMinutes - tailSeconds) / 1000;
    long milliSeconds = tailSeconds;

    myHourField.setValue(hours);
    myMinuteField.setValue(minutes);
    mySecondField.setValue(seconds);
    myMilliSecondField.setValue(milliSeconds);

  }

  @Override
  protected boolean validateDialog() {
    // isValidNumber returns true when the text is not acceptable. The fields are checked from
    // hours down to milliseconds, and the first bad one gets the error and stops the check.
    if (isValidNumber(getHours())) {
      showError(myHourField, "LimitedIdentifierStringNumeric");
      return false;
    }

    if (isValidNumber(getMinutes())) {
      showError(myMinuteField, "LimitedIdentifierStringNumeric");
      return false;
    }

    if (isValidNumber(getSeconds())) {
      showError(mySecondField, "LimitedIdentifierStringNumeric");
      return false;
    }

    if (isValidNumber(getMilliSeconds())) {
      showError(myMilliSecondField, "LimitedIdentifierStringNumeric");
      return false;
    }
    return true;
  }

  /**
   * 
   * @return string.trim
   */
  private String getSeconds() {
    // All four getters return the spinner value as trimmed text. getValue parses it, and
    // validateDialog checks it.
    return String.valueOf(mySecondField.getValue()).trim();
  }

  /**
   * 
   * @return string.trim
   */
  private String getMinutes() {
    return String.valueOf(myMinuteField.getValue()).trim();
  }

  /**
   * 
   * @return string.trim
   */
  private String getHours() {
    return String.valueOf(myHourField.getValue()).trim();
  }

  /**
   * 
   * @return string.trim
   */
  private String getMilliSeconds() {
    return String.valueOf(myMilliSecondField.getValue()).trim();
  }

  /**
   * check if the given string consists of digits only and is a long value
   * 
   * @param number
   * @return true if not in the correct format
   */
  private boolean isValidNumber(String number) {
    // The text is rejected when IBISRegExp.match finds the non-digit pattern, which rules out
    // "-5". It is also rejected when Long.parseLong fails, which covers an empty string or twenty
    // digits overflowing a long.
    return (IBISRegExp.match("/[^0-9]/", number) || !isLongValue(number));
  }

  /**
   * parse the string to a long value
   * 
   * @param potentialLongValue
   * @return true on success
   */
  private boolean isLongValue(String potentialLongValue) {
    try {
      Long.parseLong(potentialLongValue);
      return true;
    } catch (NumberFormatException nfe) {
      return false;
    }
  }

  /**
   * The name under which this dialog is identified as a component.
   */
  public String getComponentName() {
    return "HourToMilliSecondTimePeriod";
  }
}
