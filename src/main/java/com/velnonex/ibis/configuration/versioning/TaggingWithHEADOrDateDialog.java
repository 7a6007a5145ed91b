/*
 * Extends the tagging dialog with a choice between tagging the current head versions or the state
 * at a chosen date and time. Two radio buttons in one group switch the date and time spinners on
 * and off, with head version preselected and the spinners disabled. getTaggingDate builds a single
 * instant from the day taken from one spinner and the hour and minute from the other.
 */
package com.velnonex.ibis.configuration.versioning;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class TaggingWithHEADOrDateDialog extends TaggingDialog {

    private IBISJRadioButton useCurrentHeadVersion;
    private IBISJRadioButton useDate;
    private IBISJSpinner dateSpinner;
    private IBISJSpinner timeSpinner;

    public TaggingWithHEADOrDateDialog(Component parent, TagList tagList) {
        super(parent, tagList);
    }

    /**
     * Year, month and day come from the date spinner and hour and minute from the time spinner;
     * seconds and milliseconds come out as zero, in the default time zone.
     */
    public Date getTaggingDate() {
        GregorianCalendar dGC = new GregorianCalendar();
        dGC.setTime((Date) dateSpinner.getModel().getValue());
        GregorianCalendar tGC = new GregorianCalendar();
        tGC.setTime((Date) timeSpinner.getModel().getValue());
        GregorianCalendar gc = new GregorianCalendar(dGC.get(Calendar.YEAR), dGC.get(Calendar.MONTH),
                dGC.get(Calendar.DAY_OF_MONTH), tGC.get(Calendar.HOUR_OF_DAY), tGC.get(Calendar.MINUTE));
        return gc.getTime();
    }

    @Override
    protected JComponent createInputPane() {
        // The head/date group is appended below the tag and description panels built by the base
        // class.
        JPanel panel = (JPanel) super.createInputPane();

        // Both spinners start at the current time with no lower or upper bound and step by day or
        // minute; they stay disabled until the date option is chosen.
        dateSpinner = IBISComponentFactory.createSpinner(
            new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH)).withName("Date");
        dateSpinner.setEditor(new JSpinner.DateEditor(dateSpinner, "dd.MM.yyyy"));
        dateSpinner.setEnabled(false);

        timeSpinner = IBISComponentFactory.createSpinner(
            new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE)).withName("Time");
        timeSpinner.setEditor(new JSpinner.DateEditor(timeSpinner, "HH:mm"));
        timeSpinner.setEnabled(false);

        JPanel dateTimePanel = new JPanel(new BorderLayout());
        dateTimePanel.add(DialogPanel.createBoxLayoutPanel(new Component[]{dateSpinner, timeSpinner}),
            BorderLayout.WEST);

        useCurrentHeadVersion = IBISComponentFactory.createRadioButton(
            getLangString("Tagging.CreateTag.dialog.UseCurrentHeadVersion"))
            .withName("UseCurrentHeadVersion");
        // Each listener only reacts when its own button becomes selected; the grouping deselects
        // the other button.
        useCurrentHeadVersion.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (useCurrentHeadVersion.isSelected()) {
                    dateSpinner.setEnabled(false);
                    timeSpinner.setEnabled(false);
                }
            }
        });

        useDate = IBISComponentFactory.createRadioButton(
            getLangString("Tagging.CreateTag.dialog.UseDate")).withName("UseDate");
        useDate.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (useDate.isSelected()) {
                    dateSpinner.setEnabled(true);
                    timeSpinner.setEnabled(true);
                }
            }
        });

        // Selected before grouping so that head version is the default and the spinners start
        // disabled.
        useCurrentHeadVersion.setSelected(true);
        ComponentUtils.group(useCurrentHeadVersion, useDate);

        DialogGroupPanel includeObjectsByPanel = new DialogGroupPanel(
            getLangString("Tagging.Createtag.dialog.IncludeObjectsBy"));
        includeObjectsByPanel.addAsRow(useCurrentHeadVersion);
        includeObjectsByPanel.addAsRow(useDate, dateTimePanel);

        panel.add(includeObjectsByPanel, "fix");

        return panel;
    }

    public boolean isTagByHeadVersion() {
        return useCurrentHeadVersion.isSelected();
    }

    public boolean isTagByDate() {
        return useDate.isSelected();
    }
}
