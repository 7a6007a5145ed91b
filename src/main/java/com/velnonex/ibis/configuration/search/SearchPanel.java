/*
 * Hosts a global search screen in a three-row grid: the query options on top, a start/stop button
 * and a progress bar in the middle, and a results area below. Each button click toggles a running
 * flag. Starting a search replaces the results area with a new SearchResultsPanel built from the
 * current query options. Stopping only resets the button text and hides the progress bar, so the
 * last results stay visible. abortSearch stops a search from outside the panel.
 */
package com.velnonex.ibis.configuration.search;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJProgressBar;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;

/**
 * This panel offers the search configuration in {@link SearchQueryPanel} as
 * well as the search results in an Instance of {@link SearchResultsPanel}.
 **/
public class SearchPanel extends IBISJPanel {

    private static final IBISTracer TRACER = IBISTracer.getTracer(ModuleEditorPanel.class);
    private static final String SEARCH_ACTION_BUTTON_NAME = "SearchActionButton";
    private static final int LAYOUT_OUTER_BORDER = 5;
    private static final int LAYOUT_GRID_WIDTH = 2;

    private final SearchQueryPanel mySearchConfig;
    private final IBISJButton searchActionButton;
    private final IBISJProgressBar searchProgressBar;
    /**
     * Not final, because each search start swaps in a new results panel; it begins as an empty
     * placeholder panel.
     */
    private IBISJPanel mySearchResult;

    /**
     * The toggle reads this flag, and setSearchPerforming keeps the button label and the progress
     * bar's visibility in step with it.
     */
    private boolean searchRunning = false;

    public SearchPanel() {
        super();

        TRACER.debug("initialize SearchPanel");

        setBorder(BorderFactory.createEmptyBorder(LAYOUT_OUTER_BORDER, LAYOUT_OUTER_BORDER, LAYOUT_OUTER_BORDER, LAYOUT_OUTER_BORDER));
        GridBagConstraints c = new GridBagConstraints();

        setLayout(new GridBagLayout());

        mySearchConfig = new SearchQueryPanel();

        c.anchor = GridBagConstraints.NORTH;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.gridwidth = LAYOUT_GRID_WIDTH;
        add(mySearchConfig, c);

        searchProgressBar = IBISComponentFactory.createHorizontalProgressBar().withName("Search");
        searchProgressBar.setString(IBISConfigurationSuite.getLangString("Search.SearchPanel.SearchInProgessText"));
        searchProgressBar.setStringPainted(true);
        searchProgressBar.setIndeterminate(true);
        // Hidden at first, since no search is running yet.
        searchProgressBar.setVisible(this.getSearchPerforming());

        c.anchor = GridBagConstraints.LINE_END;
        c.fill = GridBagConstraints.BOTH;
        c.gridy = 1;
        c.gridwidth = 1;
        // The progress bar takes the right column (index 1 of 2) of row 1; the button then reuses
        // these constraints for column 0 of the same row.
        c.gridx = LAYOUT_GRID_WIDTH - 1;
        c.insets = new Insets(3,2,3,2);
        add(searchProgressBar, c);

        searchActionButton = IBISComponentFactory.createButton(IBISConfigurationSuite.getLangString("Search.SearchPanel.StartSearch"))
                .withName(SEARCH_ACTION_BUTTON_NAME);
        ImageIcon searchIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SEARCH);
        searchActionButton.setIcon(searchIcon);
        searchActionButton.addActionListener(new SearchActionListener());

        // Only fill, column and weight change from the progress bar's constraints, so the button
        // keeps its natural size at the left.
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.weightx = 0.0;
        add(searchActionButton, c);

        // The placeholder holds row 2 so that setSearchPerforming always has a component to remove
        // before it adds real results.
        mySearchResult = IBISComponentFactory.createPanel().withName("SearchResultDummy");
        c.anchor = GridBagConstraints.NORTH;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1.0;
        // A weighty of 1.0 gives this row all spare vertical space.
        c.weighty = 1.0;
        c.gridwidth = LAYOUT_GRID_WIDTH;
        add(mySearchResult, c);
    }

    private void setSearchPerforming(boolean perform) {
        if(perform) {
            searchActionButton.setText(IBISConfigurationSuite.getLangString("Search.SearchPanel.StopSearch"));
            searchProgressBar.setVisible(true);
            searchRunning = true;

            // The old results panel must be removed first; otherwise both panels would occupy the
            // same grid cell.
            remove(mySearchResult);

            //starting with dummy:
            mySearchResult = new SearchResultsPanel(mySearchConfig.getSearchString(),
                                                    mySearchConfig.isSearchDiagrams(),
                                                    mySearchConfig.isSearchModules(),
                                                    mySearchConfig.isSearchRepository(),
                                                    mySearchConfig.isSearchVariable());

            // Fresh constraints repeat those from the constructor, so the new panel lands in row 2
            // with the same sizing.
            GridBagConstraints c = new GridBagConstraints();

            c.anchor = GridBagConstraints.NORTH;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = 2;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.gridwidth = LAYOUT_GRID_WIDTH;
            add(mySearchResult, c);
            // Changing the children of a displayed container needs revalidate so that the layout
            // is recomputed.
            revalidate();
            repaint();
        } else {
            searchActionButton.setText(IBISConfigurationSuite.getLangString("Search.SearchPanel.StartSearch"));
            searchProgressBar.setVisible(false);
            searchRunning = false;
        }

        repaint();
    }

    public boolean getSearchPerforming() {
        return searchRunning;
    }

    /**
     * Abort a running Search
     */
    public void abortSearch(){
        this.setSearchPerforming(false);
    }

    private class SearchActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // A click while a search is running stops it; a click while idle starts a new one.
            SearchPanel.this.setSearchPerforming(!SearchPanel.this.getSearchPerforming());
        }
    }
}
