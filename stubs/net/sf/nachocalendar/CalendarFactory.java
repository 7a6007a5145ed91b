// Stand-in for NachoCalendar's CalendarFactory (net.sf.nachocalendar), which no package registry serves: makes date panels.
package net.sf.nachocalendar;

import net.sf.nachocalendar.components.DatePanel;

public final class CalendarFactory {
    private CalendarFactory() {
    }

    /** A date panel, with a column of week numbers if asked. */
    public static DatePanel createDatePanel(boolean showWeekNumbers) {
        return new DatePanel(showWeekNumbers);
    }
}
