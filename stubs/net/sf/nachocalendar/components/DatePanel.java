// Stand-in for NachoCalendar's DatePanel (net.sf.nachocalendar.components), which no package registry serves: a month
// of days to pick a date from, with buttons to the previous and next month.
package net.sf.nachocalendar.components;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Shows the month as six weeks of day toggle buttons, starting on the locale's first weekday, with
 * an optional column of week numbers; days outside the month are disabled. Any change of month or
 * selection rebuilds the whole grid. Picking a day keeps the hour, minute and second of the
 * earlier selection, or of now, and fires a "date" property change.
 */
public class DatePanel extends JPanel {
    private final boolean showWeekNumbers;
    private final Calendar month = Calendar.getInstance();
    private Calendar selected = Calendar.getInstance();
    private final JLabel title = new JLabel("", SwingConstants.CENTER);
    private final JPanel days = new JPanel();

    public DatePanel(boolean showWeekNumbers) {
        super(new BorderLayout());
        this.showWeekNumbers = showWeekNumbers;
        JButton previous = new JButton("<");
        JButton next = new JButton(">");
        previous.addActionListener(e -> { month.add(Calendar.MONTH, -1); rebuild(); });
        next.addActionListener(e -> { month.add(Calendar.MONTH, 1); rebuild(); });
        JPanel header = new JPanel(new BorderLayout());
        header.add(previous, BorderLayout.WEST);
        header.add(title, BorderLayout.CENTER);
        header.add(next, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
        add(days, BorderLayout.CENTER);
        rebuild();
    }

    public Date getDate() { return selected == null ? null : selected.getTime(); }

    public void setDate(Date date) {
        if (date == null) {
            selected = null;
        } else {
            selected = Calendar.getInstance();
            selected.setTime(date);
            month.setTime(date);
        }
        rebuild();
    }

    private void rebuild() {
        month.set(Calendar.DAY_OF_MONTH, 1);
        title.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));
        days.removeAll();
        int columns = showWeekNumbers ? 8 : 7;
        days.setLayout(new GridLayout(0, columns));
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int first = month.getFirstDayOfWeek();
        if (showWeekNumbers) days.add(new JLabel("#", SwingConstants.CENTER));
        for (int i = 0; i < 7; i++) days.add(new JLabel(names[(first - 1 + i) % 7 + 1], SwingConstants.CENTER));
        Calendar day = (Calendar) month.clone();
        int offset = (day.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
        day.add(Calendar.DAY_OF_MONTH, -offset);
        for (int week = 0; week < 6; week++) {
            if (showWeekNumbers) days.add(new JLabel(String.valueOf(day.get(Calendar.WEEK_OF_YEAR)), SwingConstants.CENTER));
            for (int d = 0; d < 7; d++) {
                Calendar thisDay = (Calendar) day.clone();
                JToggleButton b = new JToggleButton(String.valueOf(thisDay.get(Calendar.DAY_OF_MONTH)));
                b.setEnabled(thisDay.get(Calendar.MONTH) == month.get(Calendar.MONTH));
                b.setSelected(selected != null && thisDay.get(Calendar.YEAR) == selected.get(Calendar.YEAR)
                        && thisDay.get(Calendar.DAY_OF_YEAR) == selected.get(Calendar.DAY_OF_YEAR));
                b.addActionListener(e -> {
                    Calendar keep = selected == null ? Calendar.getInstance() : selected;
                    thisDay.set(Calendar.HOUR_OF_DAY, keep.get(Calendar.HOUR_OF_DAY));
                    thisDay.set(Calendar.MINUTE, keep.get(Calendar.MINUTE));
                    thisDay.set(Calendar.SECOND, keep.get(Calendar.SECOND));
                    Date old = getDate();
                    selected = thisDay;
                    rebuild();
                    firePropertyChange("date", old, getDate());
                });
                days.add(b);
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        days.revalidate();
        days.repaint();
    }
}
