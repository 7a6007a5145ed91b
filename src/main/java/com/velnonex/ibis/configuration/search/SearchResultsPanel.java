/*
 * Shows the outcome of a global search as a bold summary line above a tabbed pane. The constructor
 * stores the query and the four target flags, fills the summary for zero hits, and adds only the
 * diagram tab, and only when diagrams are searched; the tabbed pane stays hidden if no tab was
 * added. It then feeds three fixed sample hits through addHit, which routes each hit to the
 * diagram tab and re-reads every tab title.
 */
package com.velnonex.ibis.configuration.search;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.search.result.data.SearchHitData;
import com.velnonex.ibis.configuration.search.result.data.SearchHitDataSet;
import com.velnonex.ibis.configuration.search.result.tab.AbstractSearchResultTabPane;
import com.velnonex.ibis.configuration.search.result.tab.DiagramSearchResultTabPane;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * This panel will display the results of a global search
 */
public class SearchResultsPanel extends IBISJPanel {

    private String fComponentName = "GlobalSearchResultsPanel";
    private static final String resultLabelName = "SearchResultLabel";

    private static final int layoutGridWidth = 1;
    private static final int layoutLeftInset = 5;
    private static final int layoutRightInset = 5;
    private static final int layoutBottomInset = 5;

    private String queryString;
    private boolean searchDiagrams;
    private boolean searchModules;
    private boolean searchRepository;
    private boolean searchVars = false;

    /**
     * Created together with the panel; it is shown only when the constructor adds it as a tab, and
     * it receives hits only when diagrams are searched.
     */
    DiagramSearchResultTabPane diagramsTab = new DiagramSearchResultTabPane();

    private IBISJLabel resultLabel;
    private JTabbedPane results;

    public SearchResultsPanel() {
        // The default query is empty, and through the next constructor every target is enabled.
        this("");
    }

    public SearchResultsPanel(String query) {
        this(query, true, true, true, true);
    }

    public SearchResultsPanel(String query, boolean diag, boolean mod, boolean repo, boolean vars) {
        super();

        // The flags are stored before the layout is built, because the tab setup below reads them
        // back through the getters.
        this.setQueryString(query);
        this.setSearchDiagrams(diag);
        this.setSearchModules(mod);
        this.setSearchRepository(repo);
        this.setSearchVars(vars);

        TitledBorder border = BorderFactory.createTitledBorder(IBISConfigurationSuite.getLangString("Search.SearchResultsPanel.Title"));
        border.setTitleFont(UIManager.getFont("TitledBorder.font"));
        border.setTitleFont(border.getTitleFont().deriveFont(Font.PLAIN));
        this.setBorder(border);

        GridBagConstraints c = new GridBagConstraints();

        setLayout(new GridBagLayout());

        resultLabel = IBISComponentFactory.createLabel("").withName(resultLabelName);
        resultLabel.setVisible(false);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = layoutGridWidth;
        c.weightx = 1.0;
        c.insets = new Insets(10,layoutLeftInset,10,layoutRightInset);
        add(resultLabel, c);

        // Shows the zero-hit summary, so a newly built panel reads as having no results.
        setResultLabel(query, 0);

        results = new JTabbedPane();
        // Hidden until at least one tab exists, so an empty tab strip is never shown.
        results.setVisible(false);

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(0,layoutLeftInset,layoutBottomInset,layoutRightInset);
        add(results, c);

        //setup result visualization
        if(isSearchDiagrams()) {
            results.addTab(diagramsTab.getTitle(), diagramsTab.getIcon(), diagramsTab);
        }

        if(isSearchModules()) {
        }

        if(isSearchRepository()) {
        }

        if(isSearchVars()) {
        }

        //show results
        if(results.getTabCount()>0) {
            results.setVisible(true);
        }

        refreshTabTitles();

        // Runs last, after the tabs exist, because addHit writes into the diagram tab and
        // refreshes the tab titles.
        addDummyData();
    }

    /**
     * Re-reads each tab's title from its pane; every tab must be an AbstractSearchResultTabPane,
     * or the cast fails.
     */
    private void refreshTabTitles() {
        for (int i = 0; i < results.getTabCount(); i++) {
            results.setTitleAt(i, ((AbstractSearchResultTabPane)results.getComponentAt(i)).getTitle());
        }
    }

    private void setResultLabel(String query, int hits) {
        String resultText = " ";
        String queryString = "<b>\""+query+"</b>\"";
        String hitString = hits+" ";
        // Any count other than exactly 1, including 0, takes the plural word; for example, 3 gives
        // a bold "3 " followed by the localized Results text.
        if(hits!=1) {
            hitString = "<b>"+hitString+BasePanel.getLangString("Search.SearchResultsPanel.Results")+"</b>";
        } else {
            hitString = "<b>"+hitString+BasePanel.getLangString("Search.SearchResultsPanel.Result")+"</b>";
        }

        // The localized template receives the quoted query and the hit phrase as its two
        // arguments, and the html wrapper makes the label render the bold markup.
        resultText = "<html>"+BasePanel.getLangString("Search.SearchResultsPanel.ResultText", queryString, hitString)+"</html>";
        resultLabel.setText(resultText);
        resultLabel.setVisible(true);
    }

    /** add dummyhits for testing */
    private void addDummyData() {
        addHit(new SearchHitDataSet("Modul", "Workflow-Starter", "dies ist ein test", "TWF", "Workflow 1"));
        addHit(new SearchHitDataSet("Modul", "Empty", "testempty", "TWF", "Workflow 2"));
        addHit(new SearchHitDataSet("Modul", "Test", "fjj", "BPD", "Workflow 1"));
    }

    /** Add a new search hit. */
    public void addHit(SearchHitDataSet hit) {
        // Only the diagram tab receives hits; with diagram search off, the hit is added to no tab.
        if(isSearchDiagrams()) {
            diagramsTab.addHit(hit);
        }
        if(isSearchModules()) {
        }

        refreshTabTitles();
    }

    public String getQueryString() {
        return queryString;
    }

    private void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public boolean isSearchDiagrams() {
        return searchDiagrams;
    }

    private void setSearchDiagrams(boolean searchDiagrams) {
        this.searchDiagrams = searchDiagrams;
    }

    public boolean isSearchModules() {
        return searchModules;
    }

    private void setSearchModules(boolean searchModules) {
        this.searchModules = searchModules;
    }

    public boolean isSearchRepository() {
        return searchRepository;
    }

    private void setSearchRepository(boolean searchRepository) {
        this.searchRepository = searchRepository;
    }

    public boolean isSearchVars() {
        return searchVars;
    }

    private void setSearchVars(boolean searchVars) {
        this.searchVars = searchVars;
    }

    /** Tab result content. Currently not needed */
    private class SearchResultListModel extends DefaultListModel
    {
       public void addElement(Object obj) {
          int index = 0;

          while(index < this.getSize()) {
             // For example, with [A, C] stored and B added: A is smaller, so the index moves to 1;
             // C is not smaller, so the loop stops and B goes in at index 1. Every element must be
             // a SearchHitData, or the casts fail.
             if( ((SearchHitData)this.get(index)).compareTo((SearchHitData)obj) < 0){
                 index++;
             } else {
                 break;
             }
          }

          insertElementAt(obj, index);
          fireIntervalAdded(this, index, index);
       }
    }
}
