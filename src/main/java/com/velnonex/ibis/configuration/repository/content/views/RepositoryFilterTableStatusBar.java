/*
 * Status bar for the repository object table that shows four labelled counts: total, visible,
 * filtered and selected entries. appendInfoToStatusLineBar creates the four info panels and adds
 * them in that order. The public setters forward a preformatted string to the matching panel,
 * which rewrites both its localized label and its value. The setters use the fields that
 * appendInfoToStatusLineBar fills, so it has to have run before any of them is called.
 */
package com.velnonex.ibis.configuration.repository.content.views;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.StatusLineBar;

public class RepositoryFilterTableStatusBar
        extends StatusLineBar {

    /**
     * Info für alle Einträge.
     */
    private static class AllEntriesInfo
            extends StatusLineBar.Info {

        /**
         * Label and value both get a leading space as padding. The label text is set here on every
         * update rather than at construction.
         */
        @Override
        protected void setValue(String valueString) {
            label.setText(" " + BasePanel.getLangString("Repository.table.objects.header.totalEntries") + ":");
            value.setText(" " + valueString);
        }
    }

    /**
     * Info für sichtbare Einträge.
     */
    private static class VisibleEntriesInfo
            extends StatusLineBar.Info {

        @Override
        protected void setValue(String valueString) {
            label.setText(" " + BasePanel.getLangString("Repository.table.objects.header.visibleEntries") + ":");
            value.setText(" " + valueString);
        }
    }

    /**
     * Info für gefilterte Einträge.
     */
    private static class HiddenEntriesInfo
            extends StatusLineBar.Info {

        @Override
        protected void setValue(String valueString) {
            label.setText(" " + BasePanel.getLangString("Repository.table.objects.header.filteredEntries") + ":");
            value.setText(" " + valueString);
        }
    }

    /**
     * Info für markierte Einträge.
     */
    private static class SelectedEntriesInfo
            extends StatusLineBar.Info {

        @Override
        protected void setValue(String valueString) {
            label.setText(" " + BasePanel.getLangString("Repository.table.objects.header.selectedEntries") + ":");
            value.setText(" " + valueString);
        }
    }

    /**
     * Filled by appendInfoToStatusLineBar and then used by the setters below.
     */
    private AllEntriesInfo allEntries;
    private VisibleEntriesInfo visibleEntries;
    private HiddenEntriesInfo hiddenEntries;
    private SelectedEntriesInfo selectedEntries;

    /**
     * Konstruktor.
     */
    public RepositoryFilterTableStatusBar() {
        super();
    }

    /**
     * Only the total panel uses panelBorder; the visible, filtered and selected panels use
     * specialPanelBorder.
     */
    @Override
    protected void appendInfoToStatusLineBar() {
        allEntries = new AllEntriesInfo();
        allEntries.setBorder(panelBorder);
        add(allEntries);
        visibleEntries = new VisibleEntriesInfo();
        visibleEntries.setBorder(specialPanelBorder);
        add(visibleEntries);
        hiddenEntries = new HiddenEntriesInfo();
        hiddenEntries.setBorder(specialPanelBorder);
        add(hiddenEntries);
        selectedEntries = new SelectedEntriesInfo();
        selectedEntries.setBorder(specialPanelBorder);
        add(selectedEntries);
    }

    /**
     * Setzt die Gesamtanzahl.
     *
     * @param totalNumber
     */
    public void setTotalNumber(String totalNumber) {
        // The value is shown exactly as given, so callers format the number; for example "42"
        // appears as " 42" after the label.
        this.allEntries.setValue(totalNumber);
    }

    /**
     * Setzt die Anzahl der sichtbaren Einträge.
     *
     * @param visibleNumber
     */
    public void setVisibleNumber(String visibleNumber) {
        this.visibleEntries.setValue(visibleNumber);
    }

    /**
     * Setzt die Anzahl der versteckten Einträge.
     *
     * @param hiddenNumber
     */
    public void setHiddenNumber(String hiddenNumber) {
        this.hiddenEntries.setValue(hiddenNumber);
    }

    /**
     * Setzt die Anzahl der markierten Einträge.
     *
     * @param selectedNumber
     */
    public void setSelectedNumber(String selectedNumber) {
        this.selectedEntries.setValue(selectedNumber);
    }
}
