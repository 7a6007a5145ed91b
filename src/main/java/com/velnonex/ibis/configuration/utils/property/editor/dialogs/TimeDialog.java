/*
 * Modal Swing dialog for choosing a time of day with three bounded spinners: hours 0–23, minutes
 * 0–59 and seconds 0–59. The caller seeds the spinners with setInitialValue. validateDialog checks
 * them. getEnteredValue reads them back, parses them into a LocalTime and returns that time as a
 * java.util.Date on 1970-01-01 in the system default zone. The spinner fields are assigned only in
 * createInputPane, so the input pane must be built before any method that reads them.
 */
package com.velnonex.ibis.configuration.utils.property.editor.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;

import java.awt.Component;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

public class TimeDialog extends AbstractDialog {

    private IBISJSpinner myHourField;
    private IBISJSpinner myMinuteField;
    private IBISJSpinner mySecondField;

    public TimeDialog(Component owner) {
        super(owner);
        buildDialog();
    }

    /**
     * Anchors the time to 1 January 1970 in the system default zone, so the Date's epoch millis
     * depend on that zone; for example, 14:30:05 with a UTC default zone gives
     * (14*3600+30*60+5)*1000 = 52205000 ms.
     */
    public Date getEnteredValue() {
        LocalTime lt = getEnteredValuesAsLocalTime();
        return Date.from(lt.atDate(LocalDate.of(1970, 1, 1)).atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * A null value falls back to the current local date-time, so the spinners then show the time
     * now; only hour, minute and second are copied and the date part is dropped.
     */
    public void setInitialValue(Date value) {
        LocalDateTime ldt = convertToLocalDateTime(value);
        myHourField.setValue(ldt.getHour());
        myMinuteField.setValue(ldt.getMinute());
        mySecondField.setValue(ldt.getSecond());
    }

    @Override
    public String getComponentName() {
        return "TimePicker";
    }

    @Override
    protected JComponent createInputPane() {
        JPanel panel = new JPanel(new PropertyLayout(5, 5));
        panel.setBorder(INPUT_PANE_BORDER);
        
        JLabel lblHour = new JLabel(getLangString("PropertyEditorTimePeriodHours"));
        // The model bounds (0–23 here, 0–59 for minutes and seconds) keep spinner values inside
        // the range LocalTime.of accepts when the fields are parsed later.
        myHourField = IBISComponentFactory.createSpinner(
                new SpinnerNumberModel(0,0,23,1)).withName("Hours");

        panel.add(lblHour);
        panel.add(myHourField);

        JLabel lblMinute = new JLabel(getLangString("PropertyEditorTimePeriodMinutes"));
        myMinuteField = IBISComponentFactory.createSpinner(new SpinnerNumberModel(0,0,59,1))
                .withName("Minutes");

        panel.add(lblMinute);
        panel.add(myMinuteField);

        JLabel lblSecond = new JLabel(getLangString("PropertyEditorTimePeriodSeconds"));

        

        mySecondField = IBISComponentFactory.createSpinner(new SpinnerNumberModel(0,0,59,1))
                .withName("Seconds");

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
        return mySecondField;
    }

    @Override
    protected boolean validateDialog() {
        // isValidNumber returns true for text that is not a plain number, so a true result is the
        // failure case here; checks stop at the first bad field, which gets the error, and the
        // method returns false.
        if (TimeDialogUtils.isValidNumber(getHours())) {
            this.showError(myHourField, "LimitedIdentifierStringNumeric");
            return false;
        } else if (TimeDialogUtils.isValidNumber(getMinutes())) {
            this.showError(myMinuteField, "LimitedIdentifierStringNumeric");
            return false;
        } else if (TimeDialogUtils.isValidNumber(getSeconds())) {
            this.showError(mySecondField, "LimitedIdentifierStringNumeric");
            return false;
        }
        return true;
    }
    
    private LocalTime getEnteredValuesAsLocalTime() {
        // No validation runs here, so a non-numeric field value throws NumberFormatException and
        // an out-of-range one throws DateTimeException.
        return LocalTime.of(Integer.parseInt(getHours()), Integer.parseInt(getMinutes()), Integer.parseInt(getSeconds()));
    }
    
    private LocalDateTime convertToLocalDateTime(Date value) {
        if (Objects.isNull(value)) {
            return LocalDateTime.now();
        }
        return value.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    private String getSeconds() {
        // String.valueOf turns a null spinner value into the text "null", which fails validation
        // instead of throwing here.
        return String.valueOf(mySecondField.getValue()).trim();
    }

    private String getMinutes() {
        return String.valueOf(myMinuteField.getValue()).trim();
    }

    private String getHours() {
        return String.valueOf(myHourField.getValue()).trim();
    }

}
