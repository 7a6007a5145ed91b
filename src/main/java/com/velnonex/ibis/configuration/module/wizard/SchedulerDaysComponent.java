/*
 * Builds a Swing panel for choosing a coarse schedule: daily, weekly on chosen weekdays, or
 * monthly on chosen days of the month. The constructor creates three radio buttons held in one
 * ButtonGroup, a row of seven weekday checkboxes and a grid of 31 day toggle buttons, then lays
 * out each mode as its own row. Clicking a mode runs handleCoarseTimeplan, which enables only the
 * controls belonging to that mode. setFields restores the panel from the WEEK and MONTH properties
 * of a property handler. savePanel writes the active mode back under one of the keys MONTH, WEEK
 * or DAY and nulls the other two, while validatePanel reports an error when weekly or monthly mode
 * has no day chosen.
 */
package com.velnonex.ibis.configuration.module.wizard;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJToggleButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Relies on the inherited getLangString for every visible label and error text, and on addAsRow to
 * stack each mode's controls as one row of the dialog.
 */
public class SchedulerDaysComponent  extends DialogPanel {

  /**
   * validatePanel and savePanel ask this group, not the buttons, which mode is active. Because it
   * is exclusive, at most one of the three modes is selected at a time.
   */
  protected ButtonGroup group;
  protected IBISJRadioButton dailyButton;
  protected IBISJRadioButton weeklyButton;
  protected IBISJRadioButton monthlyButton;

  /**
   * Enabled only while weekly mode is active, either through handleCoarseTimeplan or directly in
   * setFields.
   */
  protected JPanel weekdayPanel;
  /**
   * The panel shows these Monday to Sunday, and savePanel writes them in that same order, whatever
   * the order of these field declarations.
   */
  protected IBISJCheckBox monDay;
  protected IBISJCheckBox tueDay;
  protected IBISJCheckBox wedDay;
  protected IBISJCheckBox thuDay;
  protected IBISJCheckBox friDay;
  protected IBISJCheckBox sunDay;
  protected IBISJCheckBox satDay;

  /**
   * A 5 by 7 grid. The 31 buttons fill four full rows and the first three cells of the fifth row.
   * Enabled only in monthly mode.
   */
  protected JPanel singledayPanel;
  /**
   * Each day button shows its number as text and is named "Day" plus that number. This one is
   * built by a field initializer, which runs before the constructor body, so it already exists
   * when the constructor calls setSize on it.
   */
  protected IBISJToggleButton day1 = IBISComponentFactory.createToggleButton("1").withName("Day1");
  protected IBISJToggleButton day2;
  protected IBISJToggleButton day3;
  protected IBISJToggleButton day4;
  protected IBISJToggleButton day5;
  protected IBISJToggleButton day6;
  protected IBISJToggleButton day7;
  protected IBISJToggleButton day8;
  protected IBISJToggleButton day9;
  protected IBISJToggleButton day10;
  protected IBISJToggleButton day11;
  protected IBISJToggleButton day12;
  protected IBISJToggleButton day13;
  protected IBISJToggleButton day14;
  protected IBISJToggleButton day15;
  protected IBISJToggleButton day16;
  protected IBISJToggleButton day17;
  protected IBISJToggleButton day18;
  protected IBISJToggleButton day19;
  protected IBISJToggleButton day20;
  protected IBISJToggleButton day21;
  protected IBISJToggleButton day22;
  protected IBISJToggleButton day23;
  protected IBISJToggleButton day24;
  protected IBISJToggleButton day25;
  protected IBISJToggleButton day26;
  protected IBISJToggleButton day27;
  protected IBISJToggleButton day28;
  protected IBISJToggleButton day29;
  protected IBISJToggleButton day30;
  protected IBISJToggleButton day31;



  /**
   * All controls are created first, then the listener, the group and the panels, because each
   * later step adds or registers components that must already be non-null.
   */
  public SchedulerDaysComponent() {
    day1.setSize(10, 10);
    day2 = IBISComponentFactory.createToggleButton("2").withName("Day2");
    day3 = IBISComponentFactory.createToggleButton("3").withName("Day3");
    day4 = IBISComponentFactory.createToggleButton("4").withName("Day4");
    day5 = IBISComponentFactory.createToggleButton("5").withName("Day5");
    day6 = IBISComponentFactory.createToggleButton("6").withName("Day6");
    day7 = IBISComponentFactory.createToggleButton("7").withName("Day7");
    day8 = IBISComponentFactory.createToggleButton("8").withName("Day8");
    day9 = IBISComponentFactory.createToggleButton("9").withName("Day9");
    day10 = IBISComponentFactory.createToggleButton("10").withName("Day10");
    day11 = IBISComponentFactory.createToggleButton("11").withName("Day11");
    day12 = IBISComponentFactory.createToggleButton("12").withName("Day12");
    day13 = IBISComponentFactory.createToggleButton("13").withName("Day13");
    day14 = IBISComponentFactory.createToggleButton("14").withName("Day14");
    day15 = IBISComponentFactory.createToggleButton("15").withName("Day15");
    day16 = IBISComponentFactory.createToggleButton("16").withName("Day16");
    day17 = IBISComponentFactory.createToggleButton("17").withName("Day17");
    day18 = IBISComponentFactory.createToggleButton("18").withName("Day18");
    day19 = IBISComponentFactory.createToggleButton("19").withName("Day19");
    day20 = IBISComponentFactory.createToggleButton("20").withName("Day20");
    day21 = IBISComponentFactory.createToggleButton("21").withName("Day21");
    day22 = IBISComponentFactory.createToggleButton("22").withName("Day22");
    day23 = IBISComponentFactory.createToggleButton("23").withName("Day23");
    day24 = IBISComponentFactory.createToggleButton("24").withName("Day24");
    day25 = IBISComponentFactory.createToggleButton("25").withName("Day25");
    day26 = IBISComponentFactory.createToggleButton("26").withName("Day26");
    day27 = IBISComponentFactory.createToggleButton("27").withName("Day27");
    day28 = IBISComponentFactory.createToggleButton("28").withName("Day28");
    day29 = IBISComponentFactory.createToggleButton("29").withName("Day29");
    day30 = IBISComponentFactory.createToggleButton("30").withName("Day30");
    day31 = IBISComponentFactory.createToggleButton("31").withName("Day31");



    // Only the daily button is created already selected, so daily is the starting mode.
    dailyButton = IBISComponentFactory.createRadioButton(getLangString("SchedulerEditorPaneldaily"), true).withName("Daily");
    weeklyButton = IBISComponentFactory.createRadioButton(getLangString("SchedulerEditorPanelweekly")).withName("Weekly");
    monthlyButton = IBISComponentFactory.createRadioButton(getLangString("SchedulerEditorPanelmonthly")).withName("Monthly");
    monthlyButton.setAlignmentY(0f);

    monDay = IBISComponentFactory.createCheckBox(getLangString("MondayShort")).withName("Monday");
    tueDay = IBISComponentFactory.createCheckBox(getLangString("TuesdayShort")).withName("Tuesday");
    wedDay = IBISComponentFactory.createCheckBox(getLangString("WednesdayShort")).withName("Wednesday");
    thuDay = IBISComponentFactory.createCheckBox(getLangString("ThursdayShort")).withName("Thursday");
    friDay = IBISComponentFactory.createCheckBox(getLangString("FridayShort")).withName("Friday");
    satDay = IBISComponentFactory.createCheckBox(getLangString("SaturdayShort")).withName("Saturday");
    sunDay = IBISComponentFactory.createCheckBox(getLangString("SundayShort")).withName("Sunday");



    // One listener is shared by all three mode buttons. It ignores the event source and rereads
    // the current selection, so each mode click leads to the same handleCoarseTimeplan call.
    RadioListener radioListener = new RadioListener();
    dailyButton.addActionListener(radioListener);
    weeklyButton.addActionListener(radioListener);
    monthlyButton.addActionListener(radioListener);


    // dailyButton is added to the group first, so its initial selection stands. The other two
    // buttons are added unselected and do not change it.
    group = new ButtonGroup();
    group.add(dailyButton);
    group.add(weeklyButton);
    group.add(monthlyButton);


    // A single row with seven equal cells, one per weekday.
    weekdayPanel = new JPanel(new GridLayout(1,7));
    weekdayPanel.add(monDay);
    weekdayPanel.add(tueDay);
    weekdayPanel.add(wedDay);
    weekdayPanel.add(thuDay);
    weekdayPanel.add(friDay);
    weekdayPanel.add(satDay);
    weekdayPanel.add(sunDay);


    singledayPanel = new JPanel(new GridLayout(5,7));
    singledayPanel.add(day1);
    singledayPanel.add(day2);
    singledayPanel.add(day3);
    singledayPanel.add(day4);
    singledayPanel.add(day5);
    singledayPanel.add(day6);
    singledayPanel.add(day7);
    singledayPanel.add(day8);
    singledayPanel.add(day9);
    singledayPanel.add(day10);
    singledayPanel.add(day11);
    singledayPanel.add(day12);
    singledayPanel.add(day13);
    singledayPanel.add(day14);
    singledayPanel.add(day15);
    singledayPanel.add(day16);
    singledayPanel.add(day17);
    singledayPanel.add(day18);
    singledayPanel.add(day19);
    singledayPanel.add(day20);
    singledayPanel.add(day21);
    singledayPanel.add(day22);
    singledayPanel.add(day23);
    singledayPanel.add(day24);
    singledayPanel.add(day25);
    singledayPanel.add(day26);
    singledayPanel.add(day27);
    singledayPanel.add(day28);
    singledayPanel.add(day29);
    singledayPanel.add(day30);
    singledayPanel.add(day31);

    // The grid sits inside a left-aligned FlowLayout panel. FlowLayout gives the grid its
    // preferred size, so the buttons stay compact at the left instead of stretching across the
    // row.
    JPanel monthlyDaysPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    monthlyDaysPanel.add(singledayPanel);


    // Rows appear in mode order: daily on its own, then weekly with its checkboxes, then monthly
    // with its day grid.
    addAsRow(dailyButton);
    addAsRow(weeklyButton, weekdayPanel);
    addAsRow(monthlyButton, monthlyDaysPanel);


  }

  /**
   * Forwards every action event from the mode buttons to handleCoarseTimeplan.
   */
  private class RadioListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      handleCoarseTimeplan();
    }
  }

  /**
   * Uses three separate checks. The group allows at most one selected button, so at most one
   * branch runs, and with no selection the enabled state is left unchanged. Daily disables both
   * panels, weekly enables only the weekday row, and monthly enables only the day grid.
   */
  public void handleCoarseTimeplan() {
    if (dailyButton.isSelected()) {
      ComponentUtils.setEnableComponents(weekdayPanel, false);
      ComponentUtils.setEnableComponents(singledayPanel, false);
    }
    if (weeklyButton.isSelected()) {
      ComponentUtils.setEnableComponents(weekdayPanel, true);
      ComponentUtils.setEnableComponents(singledayPanel, false);
    }
    if (monthlyButton.isSelected()) {
      ComponentUtils.setEnableComponents(weekdayPanel, false);
      ComponentUtils.setEnableComponents(singledayPanel, true);
    }
  }

  /**
   * Adds at most one error. In monthly mode, an error is added if none of the 31 buttons is
   * toggled, and weekday checkboxes are ignored. Otherwise, in weekly mode, an error is added if
   * none of the seven checkboxes is ticked. Daily mode never adds an error.
   */
  public void validatePanel(WizardErrors errors) {
    if (group.isSelected(monthlyButton.getModel())) {
      if (!(day1.isSelected() || day2.isSelected()
          || day3.isSelected() || day4.isSelected()
          || day5.isSelected() || day6.isSelected()
          || day7.isSelected() || day8.isSelected()
          || day9.isSelected() || day10.isSelected()
          || day11.isSelected() || day12.isSelected()
          || day13.isSelected() || day14.isSelected()
          || day15.isSelected() || day16.isSelected()
          || day17.isSelected() || day18.isSelected()
          || day19.isSelected() || day20.isSelected()
          || day21.isSelected() || day22.isSelected()
          || day23.isSelected() || day24.isSelected()
          || day25.isSelected() || day26.isSelected()
          || day27.isSelected() || day28.isSelected()
          || day29.isSelected() || day30.isSelected()
          || day31.isSelected())) {
        errors.addError(getLangString("SchedulerEditorWarnMissingMonthday"));
      }
    }
    else {
      if (group.isSelected(weeklyButton.getModel())) {
        if (!(monDay.isSelected() || tueDay.isSelected()
            || wedDay.isSelected() || thuDay.isSelected()
            || friDay.isSelected() || satDay.isSelected()
            || sunDay.isSelected())) {
          errors.addError(getLangString("SchedulerEditorWarnMissingWeekday"));
        }
      }
    }
  }

  /**
   * WEEK takes precedence: if it is non-null, MONTH is not read at all. When neither key is set,
   * the panel falls back to daily. Selecting through the group does not fire action events, so
   * RadioListener never runs here, and each branch sets the panel enabling itself.
   */
  public void setFields(IBISPropertyHandler propertyHandler) {
    if (propertyHandler.getProperty("WEEK") != null) {
      group.setSelected(weeklyButton.getModel(), true);
      ComponentUtils.setEnableComponents(weekdayPanel, true);
      ComponentUtils.setEnableComponents(singledayPanel, false);
      // Uses a plain substring test on the stored text. This works because no weekday name
      // contains another. For example, "MONDAY FRIDAY " ticks only monDay and friDay. This only
      // ticks boxes and never unticks one.
      if (propertyHandler.getProperty("WEEK").contains("MONDAY")) {
        monDay.setSelected(true);
      }
      if (propertyHandler.getProperty("WEEK").contains("TUESDAY")) {
        tueDay.setSelected(true);
      }
      if (propertyHandler.getProperty("WEEK").contains("WEDNESDAY")) {
        wedDay.setSelected(true);
      }
      if (propertyHandler.getProperty("WEEK").contains("THURSDAY")) {
        thuDay.setSelected(true);
      }
      if (propertyHandler.getProperty("WEEK").contains("FRIDAY")) {
        friDay.setSelected(true);
      }
      if (propertyHandler.getProperty("WEEK").contains("SATURDAY")) {
        satDay.setSelected(true);
      }
      if (propertyHandler.getProperty("WEEK").contains("SUNDAY")) {
        sunDay.setSelected(true);
      }
    }
    else {
      if (propertyHandler.getProperty("MONTH") != null) {
        group.setSelected(monthlyButton.getModel(), true);
        ComponentUtils.setEnableComponents(weekdayPanel, false);
        ComponentUtils.setEnableComponents(singledayPanel, true);
        // The MONTH value is split on single spaces, and each day is matched against a whole token
        // by list equality. For example, a token "10" selects only day10, never day1.
        List<String> choosenDays = StringUtil.explode(" ", propertyHandler.getProperty("MONTH"));
        if (choosenDays.contains("1")) {
          day1.setSelected(true);
        }
        if (choosenDays.contains("2")) {
          day2.setSelected(true);
        }
        if (choosenDays.contains("3")) {
          day3.setSelected(true);
        }
        if (choosenDays.contains("4")) {
          day4.setSelected(true);
        }
        if (choosenDays.contains("5")) {
          day5.setSelected(true);
        }
        if (choosenDays.contains("6")) {
          day6.setSelected(true);
        }
        if (choosenDays.contains("7")) {
          day7.setSelected(true);
        }
        if (choosenDays.contains("8")) {
          day8.setSelected(true);
        }
        if (choosenDays.contains("9")) {
          day9.setSelected(true);
        }
        if (choosenDays.contains("10")) {
          day10.setSelected(true);
        }
        if (choosenDays.contains("11")) {
          day11.setSelected(true);
        }
        if (choosenDays.contains("12")) {
          day12.setSelected(true);
        }
        if (choosenDays.contains("13")) {
          day13.setSelected(true);
        }
        if (choosenDays.contains("14")) {
          day14.setSelected(true);
        }
        if (choosenDays.contains("15")) {
          day15.setSelected(true);
        }
        if (choosenDays.contains("16")) {
          day16.setSelected(true);
        }
        if (choosenDays.contains("17")) {
          day17.setSelected(true);
        }
        if (choosenDays.contains("18")) {
          day18.setSelected(true);
        }
        if (choosenDays.contains("19")) {
          day19.setSelected(true);
        }
        if (choosenDays.contains("20")) {
          day20.setSelected(true);
        }
        if (choosenDays.contains("21")) {
          day21.setSelected(true);
        }
        if (choosenDays.contains("22")) {
          day22.setSelected(true);
        }
        if (choosenDays.contains("23")) {
          day23.setSelected(true);
        }
        if (choosenDays.contains("24")) {
          day24.setSelected(true);
        }
        if (choosenDays.contains("25")) {
          day25.setSelected(true);
        }
        if (choosenDays.contains("26")) {
          day26.setSelected(true);
        }
        if (choosenDays.contains("27")) {
          day27.setSelected(true);
        }
        if (choosenDays.contains("28")) {
          day28.setSelected(true);
        }
        if (choosenDays.contains("29")) {
          day29.setSelected(true);
        }
        if (choosenDays.contains("30")) {
          day30.setSelected(true);
        }
        if (choosenDays.contains("31")) {
          day31.setSelected(true);
        }
      }
      else {
        // This branch runs only when both WEEK and MONTH are absent.
        group.setSelected(dailyButton.getModel(), true);
        ComponentUtils.setEnableComponents(weekdayPanel, false);
        ComponentUtils.setEnableComponents(singledayPanel, false);
      }
    }
  }

  /**
   * Each branch sets exactly one of MONTH, WEEK or DAY to a value and sets the other two to null,
   * so setFields can later tell the mode from which key is non-null.
   */
  public void savePanel(IBISPropertyHandler propertyHandler) {
    if (group.isSelected(monthlyButton.getModel())) {
      propertyHandler.setProperty("WEEK", null);
      propertyHandler.setProperty("DAY", null);
      // Days are checked from 1 to 31, so the saved list is always in ascending order. For
      // example, toggling 15 and then 3 saves 3 before 15.
      ArrayList<Integer> dayVals = new ArrayList<Integer>();
      if (day1.isSelected()) {
        dayVals.add(new Integer(1));
      }
      if (day2.isSelected()) {
        dayVals.add(new Integer(2));
      }
      if (day3.isSelected()) {
        dayVals.add(new Integer(3));
      }
      if (day4.isSelected()) {
        dayVals.add(new Integer(4));
      }
      if (day5.isSelected()) {
        dayVals.add(new Integer(5));
      }
      if (day6.isSelected()) {
        dayVals.add(new Integer(6));
      }
      if (day7.isSelected()) {
        dayVals.add(new Integer(7));
      }
      if (day8.isSelected()) {
        dayVals.add(new Integer(8));
      }
      if (day9.isSelected()) {
        dayVals.add(new Integer(9));
      }
      if (day10.isSelected()) {
        dayVals.add(new Integer(10));
      }
      if (day11.isSelected()) {
        dayVals.add(new Integer(11));
      }
      if (day12.isSelected()) {
        dayVals.add(new Integer(12));
      }
      if (day13.isSelected()) {
        dayVals.add(new Integer(13));
      }
      if (day14.isSelected()) {
        dayVals.add(new Integer(14));
      }
      if (day15.isSelected()) {
        dayVals.add(new Integer(15));
      }
      if (day16.isSelected()) {
        dayVals.add(new Integer(16));
      }
      if (day17.isSelected()) {
        dayVals.add(new Integer(17));
      }
      if (day18.isSelected()) {
        dayVals.add(new Integer(18));
      }
      if (day19.isSelected()) {
        dayVals.add(new Integer(19));
      }
      if (day20.isSelected()) {
        dayVals.add(new Integer(20));
      }
      if (day21.isSelected()) {
        dayVals.add(new Integer(21));
      }
      if (day22.isSelected()) {
        dayVals.add(new Integer(22));
      }
      if (day23.isSelected()) {
        dayVals.add(new Integer(23));
      }
      if (day24.isSelected()) {
        dayVals.add(new Integer(24));
      }
      if (day25.isSelected()) {
        dayVals.add(new Integer(25));
      }
      if (day26.isSelected()) {
        dayVals.add(new Integer(26));
      }
      if (day27.isSelected()) {
        dayVals.add(new Integer(27));
      }
      if (day28.isSelected()) {
        dayVals.add(new Integer(28));
      }
      if (day29.isSelected()) {
        dayVals.add(new Integer(29));
      }
      if (day30.isSelected()) {
        dayVals.add(new Integer(30));
      }
      if (day31.isSelected()) {
        dayVals.add(new Integer(31));
      }
      // Copies the list into an array, the form that StringUtil.implode is given here.
      Integer[] implodeArray = new Integer[dayVals.size()];
      for (int x = 0; x < dayVals.size(); x++) {
        implodeArray[x] = dayVals.get(x);
      }
      // A space is appended after the joined numbers, the same trailing-space shape the weekly
      // branch builds. setFields splits this value back on spaces.
      propertyHandler.setProperty("MONTH", StringUtil.implode(" ", implodeArray) + " ");
    }
    else {
      if (group.isSelected(weeklyButton.getModel())) {
        propertyHandler.setProperty("DAY", null);
        propertyHandler.setProperty("MONTH", null);
        // Each selected day's name is appended followed by one space, in Monday to Sunday order.
        // For example, Monday and Friday give "MONDAY FRIDAY ". With nothing ticked, an empty
        // string is stored rather than null, so setFields still sees WEEK and restores weekly
        // mode.
        StringBuffer weekdays = new StringBuffer("");
        if (monDay.isSelected()) {
          weekdays.append("MONDAY ");
        }
        if (tueDay.isSelected()) {
          weekdays.append("TUESDAY ");
        }
        if (wedDay.isSelected()) {
          weekdays.append("WEDNESDAY ");
        }
        if (thuDay.isSelected()) {
          weekdays.append("THURSDAY ");
        }
        if (friDay.isSelected()) {
          weekdays.append("FRIDAY ");
        }
        if (satDay.isSelected()) {
          weekdays.append("SATURDAY ");
        }
        if (sunDay.isSelected()) {
          weekdays.append("SUNDAY ");
        }
        propertyHandler.setProperty("WEEK", weekdays.toString());
      }
      else {
        // Daily mode stores an empty DAY value. setFields never reads DAY: it restores daily mode
        // only because WEEK and MONTH are both null.
        propertyHandler.setProperty("WEEK", null);
        propertyHandler.setProperty("MONTH", null);
        propertyHandler.setProperty("DAY", "");
      }
    }
  }
}
