/*
 * Builds an ordered list of ISO language codes for the export and stores it under the wizard model
 * property "Languages" as a comma-separated string. Chosen languages appear as removable crumbs;
 * new ones are picked from a combo box of every ISO language, sorted by display name. A crumb
 * listener keeps the combo box and the crumbs disjoint: adding a crumb removes its entry from the
 * combo box, and removing one puts it back in sorted position. prepareComponents loads the crumbs
 * from the model, or from the server's Languages setting when the model is empty; savePanel writes
 * the codes back, and validatePanel demands at least one crumb.
 */
package com.velnonex.ibis.configuration.wizards.exports.labels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.crumbcomponent.AbstractCrumbPane;
import com.velnonex.ibis.configuration.ui.crumbcomponent.Crumb;
import com.velnonex.ibis.configuration.ui.crumbcomponent.CrumbListener;
import com.velnonex.ibis.configuration.ui.crumbcomponent.CrumbPane;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.LanguagesProperty;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

public class SetLanguagesPanel extends DefaultWizardBasePanel {

    /**
     * The value is a comma-joined list of codes such as "de,en", which
     * ExportBPDDiagramLabelsWizard.finishWizard reads back.
     */
    public static final String PROPERTY_KEY_LANGUAGES = "Languages";

    private CrumbPane languagesCrumbPane;
    private IBISJComboBox newLanguagesCB;
    private IBISJButton newLanguageButton;

    /**
     * Pairs an ISO code with its localized name; toString returns the name so the combo box shows
     * "German" rather than "de".
     */
    private static class LanguageComboBoxEntry {

        String isoCode;
        String displayName;

        public LanguageComboBoxEntry(String isoCode) {
            this.isoCode = isoCode;
            this.displayName = SetLanguagesPanel.getDisplayName(isoCode);
        }


        /**
         * Only isoCode counts, matching equals, so a fresh entry for "de" equals any other "de"
         * entry; removeItem in the crumb listener depends on this.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((isoCode == null) ? 0 : isoCode.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            LanguageComboBoxEntry other = (LanguageComboBoxEntry)obj;
            if (isoCode == null) {
                if (other.isoCode != null) {
                    return false;
                }
            }
            else if (!isoCode.equals(other.isoCode)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Shows the display name but keeps the raw ISO code, so savePanel can save codes instead of
     * localized names.
     */
    private class LanguageCrumb extends Crumb {

        private String isoCode;


        public LanguageCrumb(String text) {
            super(SetLanguagesPanel.getDisplayName(text));
            this.isoCode = text;
        }

        public String getIsoCode() {
            return isoCode;
        }
    }

    /**
     * Resolved in the JVM's default locale, so under an English default "de" becomes "German"; the
     * same code can read differently on another machine.
     */
    static String getDisplayName(String isoLang) {
        return new Locale(isoLang).getDisplayLanguage();
    }

    public SetLanguagesPanel(String title, String description) {
        setTitle(title);
        setDescription(description);
    }

    @Override
    protected void initializePanel() {

        // Crumbs created from a string become LanguageCrumb, which the casts in the crumb listener
        // and in savePanel rely on.
        languagesCrumbPane = new CrumbPane(true) {

            @Override
            protected Crumb createCrumb(String crumbName) {

                return new LanguageCrumb(crumbName);
            }
        };

        newLanguagesCB = (IBISJComboBox)IBISComponentFactory.createComboBox(new SortedLanguagesComboBoxModel())
                .withName("NewLanguages");
        newLanguageButton = IBISComponentFactory.createButton("+").withName("+");
        newLanguageButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The selection is null once every entry has been moved into crumbs, so the null
                // check skips that case.
                LanguageComboBoxEntry newLanguage = (LanguageComboBoxEntry)newLanguagesCB.getSelectedItem();
                if (newLanguage != null) {
                    // Crumbs are looked up by ISO code, so adding an already listed language does
                    // nothing.
                    if (!languagesCrumbPane.containsCrumb(newLanguage.isoCode)) {
                        languagesCrumbPane.addCrumb(newLanguage.isoCode);
                    }
                }
            }

        });

        languagesCrumbPane.addCrumbListener(new CrumbListener() {

            @Override
            public void crumbAdded(AbstractCrumbPane crumbPane, Crumb crumb) {
                LanguageCrumb languageCrumb = (LanguageCrumb)crumb;
                // The fresh entry matches the combo box item through equals on the ISO code. When
                // the last entry is gone, the combo box and the button are disabled because
                // nothing is left to add.
                newLanguagesCB.removeItem(new LanguageComboBoxEntry(languageCrumb.getIsoCode()));
                newLanguagesCB.requestFocus();
                if (newLanguagesCB.getItemCount() == 0) {
                    newLanguagesCB.setEnabled(false);
                    newLanguageButton.setEnabled(false);
                }
            }

            @Override
            public void crumbRemoved(AbstractCrumbPane crumbPane, Crumb crumb) {
                LanguageCrumb languageCrumb = (LanguageCrumb)crumb;
                LanguageComboBoxEntry newLanguageComboBoxEntry = new LanguageComboBoxEntry(languageCrumb.getIsoCode());
                // addItem goes through the model's overridden addElement, so the returned language
                // lands in sorted position rather than at the end.
                newLanguagesCB.addItem(newLanguageComboBoxEntry);
                newLanguagesCB.setSelectedItem(newLanguageComboBoxEntry);
                // The button is disabled only after the combo box ran empty, so this restores both
                // controls as soon as one entry comes back.
                if (!newLanguageButton.isEnabled() && newLanguagesCB.getItemCount() > 0) {
                    newLanguagesCB.setEnabled(true);
                    newLanguageButton.setEnabled(true);
                }
            }
        });

        JPanel inputPanel = new JPanel(new BorderLayout());
        inputPanel.add(newLanguagesCB, BorderLayout.CENTER);
        inputPanel.add(newLanguageButton, BorderLayout.EAST);
        JPanel wizardPanel = new JPanel(new BorderLayout());
        wizardPanel.add(languagesCrumbPane, BorderLayout.CENTER);
        wizardPanel.add(inputPanel, BorderLayout.SOUTH);

        addCentered(wizardPanel);
    }

    @Override
    protected void prepareComponents() {
        // A value already in the model wins; the server default is used only when the property is
        // empty.
        String languages = getModel().getProperty(PROPERTY_KEY_LANGUAGES, "");
        List<String> languageList = new Vector<String>();
        if (StringUtil.isSet(languages)) {
            // For example "de,en,fr" yields three crumbs in that order.
            languageList.addAll(StringUtil.explode(",", languages));
        }
        else {
            //Nothing set, load server properties
            LanguagesProperty additionalLanguagesProperty = ServerConfiguration
                    .getProperty(ServerConfiguration.Languages);
            if (additionalLanguagesProperty != null) {
                String[] additionalLanguages = additionalLanguagesProperty.getLanguages();
                if (additionalLanguages != null) {
                    languageList.addAll(Arrays.asList(additionalLanguages));
                }
            }
        }

        // Clearing first keeps a revisited page from duplicating crumbs it already showed.
        languagesCrumbPane.removeAllCrumbs();
        for (String lang : languageList) {
            languagesCrumbPane.addCrumb(lang);
        }
        languagesCrumbPane.invalidate();
        languagesCrumbPane.repaint();
    }


    @Override
    public void savePanel() {
        // Crumb order becomes the saved order: crumbs German then English save as "de,en".
        ArrayList<Crumb> crumbs = languagesCrumbPane.getCrumbs();
        ArrayList<String> langs = new ArrayList<String>();
        for (Crumb crumb : crumbs) {
            LanguageCrumb languageCrumb = (LanguageCrumb)crumb;
            langs.add(languageCrumb.getIsoCode());
        }
        String[] langStrings = langs.toArray(new String[langs.size()]);
        getModel().setProperty(PROPERTY_KEY_LANGUAGES, StringUtil.implode(",", langStrings));
    }

    @Override
    public WizardErrors validatePanel() {
        // Returns null when there is no error, and an error object holding one message when no
        // crumb exists.
        WizardErrors errors = new WizardErrors("");
        ArrayList<Crumb> crumbs = languagesCrumbPane.getCrumbs();
        if (crumbs == null || crumbs.isEmpty()) {
            errors.addError(BasePanel.getLangString("SetLanguagePanel.Error.SetLanguage"));
            return errors;
        }
        else {
            return null;
        }
    }

    /**
     * Keeps entries ordered case-insensitively by display name, both at startup and when entries
     * are re-added later.
     */
    private static class SortedLanguagesComboBoxModel extends DefaultComboBoxModel<LanguageComboBoxEntry> {

        private final LanguageEntryComparator comparator = new LanguageEntryComparator();

        public SortedLanguagesComboBoxModel() {
            String[] isoCodes = Locale.getISOLanguages();
            ArrayList<LanguageComboBoxEntry> allEntries = new ArrayList<SetLanguagesPanel.LanguageComboBoxEntry>(isoCodes.length);
            for (String isoLanguage : isoCodes) {
                allEntries.add(new LanguageComboBoxEntry(isoLanguage));
            }
            Collections.sort(allEntries, comparator);

            // super.addElement skips the overridden sorted insert, because allEntries is already
            // sorted and each insert would rescan the list.
            for (LanguageComboBoxEntry entry : allEntries) {
                super.addElement(entry);
            }

            if (!allEntries.isEmpty()) {
                setSelectedItem(allEntries.get(0));
            }
        }

        @Override
        public void addElement(LanguageComboBoxEntry element) {
            // The index passed here does not matter, because insertElementAt works out the
            // position itself.
            insertElementAt(element, 0);
        }

        @Override
        public void insertElementAt(LanguageComboBoxEntry element, int index) {
            // The caller's index is overwritten by a linear scan that stops at the first entry
            // whose name sorts after the new one. For example, "German" in [English, French,
            // Italian] stops at Italian, index 2. Equal names go after the existing ones, and if
            // nothing sorts after the new entry the index equals size and it is appended.
            int size = getSize();
            for (index = 0; index < size; index++) {
                LanguageComboBoxEntry indexEntry = getElementAt(index);
                LanguageComboBoxEntry entry = element;
                if (comparator.compare(indexEntry, entry) > 0) {
                    break;
                }
            }
            super.insertElementAt(element, index);
        }
    }

    private static class LanguageEntryComparator implements Comparator<LanguageComboBoxEntry> {

        @Override
        public int compare(LanguageComboBoxEntry o1, LanguageComboBoxEntry o2) {
            // Case-insensitive, so names that differ only in capitalization sort next to each
            // other.
            return String.CASE_INSENSITIVE_ORDER.compare(o1.displayName, o2.displayName);
        }

    }
}
