/*
 * Collects a global search query. A bold "search for" label and a text field span the full
 * four-column width, followed by a bold "search in" label and a row of four checkboxes for
 * diagrams, modules, repository and variables. The getters read the live widget state, so callers
 * such as SearchPanel see whatever the user has typed or ticked at the moment they ask. The
 * setters push values back into the same widgets. Nothing is validated here: an empty query, or no
 * ticked box, is returned as it is.
 */
package com.velnonex.ibis.configuration.search;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Options and query string/fields of a global search.
 */
public class SearchQueryPanel extends IBISJPanel {

    private String fComponentName = "GlobalSearchQueryPanel";

    private static final String queryLabelName = "SearchQueryLabel";
    private static final String queryFieldName = "SearchQuery";
    private static final String queryAtLabelName = "SearchQueryAtLabel";
    private static final String diagramsCheckboxName = "SearchQueryDiagrams";
    private static final String modulesCheckboxName = "SearchQueryModules";
    private static final String repositoryCheckboxName = "SearchQueryRepository";
    private static final String variablesCheckboxName = "SearchQueryVariables";

    /**
     * There are four columns, one per checkbox; the labels and the text field span all of them.
     */
    private static final int layoutGridWidth = 4;
    private static final int layoutLeftInset = 5;
    private static final int layoutRightInset = 5;
    /**
     * Right-hand gap between neighbouring checkboxes, in pixels.
     */
    private static final int layoutBetweeCheckboxInset = 2;

    private IBISJTextField queryString;
    private IBISJCheckBox diagrams;
    private IBISJCheckBox modules;
    private IBISJCheckBox repository;
    private IBISJCheckBox variables;

    public SearchQueryPanel() {
        super();

        TitledBorder border = BorderFactory.createTitledBorder(IBISConfigurationSuite.getLangString("Search.SearchQueryPanel.Title"));
        // Starts from the look-and-feel titled-border font, then derives a plain-style copy of it,
        // so the title is neither bold nor italic.
        border.setTitleFont(UIManager.getFont("TitledBorder.font"));
        border.setTitleFont(border.getTitleFont().deriveFont(Font.PLAIN));
        this.setBorder(border);

        GridBagConstraints c = new GridBagConstraints();

        setLayout(new GridBagLayout());

        IBISJLabel queryLabel = IBISComponentFactory.createLabel(IBISConfigurationSuite.getLangString("Search.SearchQueryPanel.SearchFor")).withName(queryLabelName);
        queryLabel.setFont(queryLabel.getFont().deriveFont(Font.BOLD));

        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        // The label spans all four columns and takes all horizontal slack through weightx 1.0. The
        // same constraints object is reused below, so later rows inherit these values unless they
        // are reset.
        c.gridwidth = layoutGridWidth;
        c.weightx = 1.0;
        // The 10-pixel top gap separates this block from the border title; the field below drops
        // it so that it sits directly under its label.
        c.insets = new Insets(10,layoutLeftInset,0,layoutRightInset);
        add(queryLabel, c);

        queryString = IBISComponentFactory.createTextField().withName(queryFieldName);
        c.gridy = 1;
        c.insets = new Insets(0,layoutLeftInset,0,layoutRightInset);
        // The field keeps the label's column span and weight; only the row and the top inset
        // change.
        add(queryString, c);

        IBISJLabel queryAtLabel = IBISComponentFactory.createLabel(IBISConfigurationSuite.getLangString("Search.SearchQueryPanel.SearchIn")).withName(queryAtLabelName);
        // The bold font is derived from queryLabel's font rather than this label's own, so both
        // headings share one font.
        queryAtLabel.setFont(queryLabel.getFont().deriveFont(Font.BOLD));
        c.gridy = 2;
        c.insets = new Insets(10,layoutLeftInset,0,layoutRightInset);
        add(queryAtLabel, c);

        // In the checkbox row each box takes a single column, with no horizontal weight until the
        // last one.
        c.gridy = 3;
        c.gridwidth = 1;
        c.weightx = 0.0;

        diagrams = IBISComponentFactory.createCheckBox(IBISConfigurationSuite.getLangString("Search.SearchQueryPanel.SearchTargetDiagrams")).withName(diagramsCheckboxName);
        c.insets = new Insets(0, 1, 0, layoutBetweeCheckboxInset);
        c.gridx = 0;
        add(diagrams, c);

        modules = IBISComponentFactory.createCheckBox(IBISConfigurationSuite.getLangString("Search.SearchQueryPanel.SearchTargetModules")).withName(modulesCheckboxName);
        c.insets = new Insets(0,0,0, layoutBetweeCheckboxInset);
        c.gridx = 1;
        add(modules, c);

        repository = IBISComponentFactory.createCheckBox(IBISConfigurationSuite.getLangString("Search.SearchQueryPanel.SearchTargetRepository")).withName(repositoryCheckboxName);
        c.gridx = 2;
        add(repository, c);

        variables = IBISComponentFactory.createCheckBox(IBISConfigurationSuite.getLangString("Search.SearchQueryPanel.SearchTargetVariables")).withName(variablesCheckboxName);
        // The last box gets the panel's right inset and weightx 1.0, so any extra width goes to
        // the last column instead of spreading the four boxes apart.
        c.insets = new Insets(0,0,0, layoutRightInset);
        c.gridx = 3;
        c.weightx = 1.0;
        add(variables, c);
    }

    /** Current search string. */
    public String getSearchString() {
        return queryString.getText();
    }

    /** Set search string. */
    public void setSearchString(String query) {
        queryString.setText(query);
    }

    /** Should we search in diagrams? */
    public boolean isSearchDiagrams() {
        return diagrams.isSelected();
    }

    /** Set search in diagrams option. */
    public void setSearchDiagrams(boolean sel) {
        diagrams.setSelected(sel);
    }

    /** Should we search in modules? */
    public boolean isSearchModules() {
        return modules.isSelected();
    }

    /** Set search in modules option. */
    public void setSearchModules(boolean sel) {
        modules.setSelected(sel);
    }

    /** Should we search in the repository? */
    public boolean isSearchRepository() {
        return repository.isSelected();
    }

    /** Set search in repository option. */
    public void setSearchRepository(boolean sel) {
        repository.setSelected(sel);
    }

    /** Should we search in variables? */
    public boolean isSearchVariable() {
        return variables.isSelected();
    }

    /** Set search in variables option. */
    public void setSearchVariables(boolean sel) {
        variables.setSelected(sel);
    }
}
