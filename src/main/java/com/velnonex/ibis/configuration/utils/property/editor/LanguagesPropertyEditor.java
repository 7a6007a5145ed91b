/*
 * Edits a property whose value is an array of ISO 639 language codes, shown to the user by the
 * names that Locale gives those codes in the JVM default locale. The constructor builds a
 * code-to-name map once, and setValue, the selection dialog and the list renderer all read it.
 * setValue stores the array and writes the display names into the text field. editDialog opens a
 * checkbox list of every code, ordered by display name and pre-checked with the current selection.
 * If the dialog is not cancelled, the checked codes become the new value and a property change is
 * fired.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.list.buttons.AbstractButtonList;
import com.velnonex.ibis.configuration.ui.list.buttons.CheckBoxList;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;

/**
 * IBIS property editor to edit a selection of languages
 */
public class LanguagesPropertyEditor extends ComplexEditor {

    // selected ISO 639 language keys and map of all language keys with their display names
    private String[] selectedLanguages;
    /**
     * Holds every code from Locale.getISOLanguages mapped to its display name in the default
     * locale, for example "de" to "German" under an English default locale.
     */
    private final HashMap<String, String> languageKeyAndDisplayNames;

    public LanguagesPropertyEditor() {
        // The edit button is made visible and enabled so that the editDialog override can be
        // reached from the cell.
        getEditButton().setVisible(true);
        getEditButton().setEnabled(true);

        languageKeyAndDisplayNames = new HashMap<String, String>();

        for (final String languageKey : Locale.getISOLanguages()) {
            final String languageDisplayName = new Locale(languageKey).getDisplayLanguage();
            languageKeyAndDisplayNames.put(languageKey, languageDisplayName);
        }
    }

    @Override
    public Object getValue() {
        return selectedLanguages;
    }

    @Override
    public void setValue(Object value) {
        // Only String[] values are taken; any other value, null included, leaves the stored
        // selection and the text unchanged.
        if (value instanceof String[]) {
            selectedLanguages = (String[]) value;

            // Display names are looked up in the same order as the codes, so {"de", "fr"} gives
            // {"German", "French"} under an English locale; a code missing from the map leaves a
            // null entry.
            final String[] selectedLanguagesDisplayNames = new String[selectedLanguages.length];
            for (int i = 0; i < selectedLanguages.length; i++) {
                selectedLanguagesDisplayNames[i] = languageKeyAndDisplayNames.get(selectedLanguages[i]);
            }

            // The names are joined with StringUtil.implode using ", " and then decorated with "["
            // and "]".
            getTextField().setText(StringUtil.decorate("[", StringUtil.implode(", ",
                selectedLanguagesDisplayNames), "]"));
        }
    }

    @Override
    protected void editDialog() {
        // The dialog is pre-checked with the current codes before it is shown, and isCanceled is
        // read only after setVisible returns.
        final SelectLanguagesDialog dialog = new SelectLanguagesDialog(getOwner());
        dialog.setSelectedLanguages(selectedLanguages);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);

        if (!dialog.isCanceled()) {
            // setValue refreshes both the field and the text before the event is fired, so the
            // event carries the new array.
            setValue(dialog.getSelectedLanguages());
            firePropertyChange(null, selectedLanguages);
        }
    }

    @Override
    protected void openDialog() {
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {

        // The renderer reuses this editor's component, so setValue is called to rewrite its text
        // for each cell; the table must be an IBISPropertySheetTable for the row colour lookup.
        setValue(value);

        getTextField().setBorder(null);
        getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
        return editor;
    }

    private class SelectLanguagesDialog extends AbstractDialog {

        /**
         * Each button's text is a language code; only the renderer swaps in the readable name.
         */
        private ISO693CheckBoxList allLanguages;

        public SelectLanguagesDialog(final Component parent) {
            super(parent);

            // sort the languages by their translated name
            final SortedMap<String, String> sortedByDisplayName = new TreeMap<String, String>();
            for (final String languageKey : Locale.getISOLanguages()) {
                final String languageDisplayName = languageKeyAndDisplayNames.get(languageKey);
                sortedByDisplayName.put(languageDisplayName, languageKey);
            }

            // add the language keys in the order of their display names
            allLanguages = new ISO693CheckBoxList();
            for (final String languageDisplayName : sortedByDisplayName.keySet()) {
                final String languageKey = sortedByDisplayName.get(languageDisplayName);
                // Buttons are added in display-name order, but each one carries the code as its
                // text, so the selection is read back as codes.
                allLanguages.addButton(languageKey);
            }
            // buildDialog runs only after allLanguages is filled, because createInputPane places
            // that list in the pane.
            buildDialog();
        }

        @Override
        protected String getDialogTitle() {
            return getLangString("LanguagesPropertyEditor.dialog.title");
        }

        @Override
        protected String getDialogDescription() {
            return null;
        }

        public void setSelectedLanguages(final String[] selectedLanguages) {
            // A null or empty array leaves every box unchecked.
            if ((selectedLanguages != null) && (selectedLanguages.length > 0)) {
                for (final String languageKey : selectedLanguages) {
                    allLanguages.setSelectedButton(languageKey);
                }
            }
        }

        public String[] getSelectedLanguages() {
            // The texts returned are the codes that were added in the constructor, not the
            // rendered names.
            final List<String> results = allLanguages.getSelectedButtonTexts();
            return results.toArray(new String[results.size()]);
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return allLanguages;
        }

        @Override
        protected boolean validateDialog() {
            return true;
        }

        @Override
        protected JComponent createInputPane() {
            final JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(INPUT_PANE_BORDER);
            panel.add(new ListDecorator(allLanguages), BorderLayout.CENTER);
            return panel;
        }

        @Override
        public String getComponentName() {
            return "SelectLanguages";
        }
    }

    /**
     * A checkbox list whose entries and renderer turn stored language codes into readable labels.
     */
    protected class ISO693CheckBoxList extends CheckBoxList {

        @Override
        public ListCellRenderer getCellRenderer() {
            // A fresh renderer, built on a new empty button, is returned on every call.
            return new ISO693CellRenderer(createButton(""));
        }

        protected class ISO693CellRenderer extends AbstractButtonList.ButtonListCellRenderer<IBISJCheckBox> {

            public ISO693CellRenderer(final IBISJCheckBox button) {
                super(button);
            }

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
                // The superclass prepares the button for the entry, and that button's text is then
                // read back as the language code and replaced by prepareButtonText.
                final AbstractButton comp = (AbstractButton)super.getListCellRendererComponent(list, value, index,
                    isSelected, cellHasFocus);
                prepareButtonText(comp);
                return comp;
            }

            private void prepareButtonText(final AbstractButton button) {
                final String languageKey = button.getText();
                setButtonText(button, languageKey);
                setButtonTooltipText(button, languageKey);
            }

            /** sets the display name as the text of the button */
            private void setButtonText(final AbstractButton button, final String languageKey) {
                // The label is set only when getButtonDisplayText gives a non-empty string.
                final String languageDisplayName = getButtonDisplayText(languageKey);
                if (StringUtil.isSet(languageDisplayName)) {
                    button.setText(languageDisplayName);
                }
            }

            private void setButtonTooltipText(final AbstractButton button, final String languageKey) {
                // The tooltip shows the plain display name, without the code.
                final String languageDisplayName = languageKeyAndDisplayNames.get(languageKey);
                if (StringUtil.isSet(languageDisplayName)) {
                    button.setToolTipText(languageDisplayName);
                }
            }

        }

        /**
         * @return the language key, to identify the language by machines,
         *         and the display name to be understood by human
         */
        String getButtonDisplayText(final String languageKey) {
            // For example, "fr" gives "French [fr]" under an English default locale.
            return languageKeyAndDisplayNames.get(languageKey) + " [" + languageKey + "]";
        }

        @Override
        public String getEntryValueAt(final int rowIndex) {
            // The superclass value for the row is the code, and the decorated label is returned in
            // its place whenever that label is set.
            final String buttonText = super.getEntryValueAt(rowIndex);
            final String displayedText = getButtonDisplayText(buttonText);
            if (StringUtil.isSet(displayedText)) {
                return displayedText;
            } else {
                return buttonText;
            }
        }

    }
}
