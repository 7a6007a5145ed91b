/*
 * Renders table cells holding ISO-8601 instants as localized date-times in the zone of the given
 * clock; a null or blank value shows as empty, and text that does not parse as an instant is shown
 * unchanged.
 */
package com.velnonex.ibis.configuration.utils.credentialmanager;

import java.awt.Component;
import java.time.Clock;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CredentialManagerCellRenderer extends DefaultTableCellRenderer {

    /**
     * Only the zone of this clock is used, to convert parsed instants for display.
     */
    private final Clock clock;

    /**
     * @param clock clock
     */
    public CredentialManagerCellRenderer(Clock clock) {
        this.clock = clock;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
        // hasFocus is passed as false, so the focus border is never drawn on these cells.
        Component cmp = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);

        if (value == null || value.toString().isBlank()) {
            setValue("");
        } else {
            try {
                Instant instant = Instant.parse(value.toString());
                // For example, an instant of 10:15:30.020Z with a clock zone of UTC+2 formats with
                // a time of 12:15:30.020 PM.
                ZonedDateTime zdt = instant.atZone(clock.getZone());

                // Format, e.g.: Jan 01, 2026, 10:15:30.020 AM
                DateTimeFormatter formatter =
                    DateTimeFormatter.ofPattern("MMM dd, yyyy, hh:mm:ss.SSS a", Locale.getDefault());
                String formatted = zdt.format(formatter);

                setValue(formatted);
            } catch (DateTimeParseException e) {
                setValue(value.toString());
            }

        }

        return cmp;
    }
}
