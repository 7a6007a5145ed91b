package com.velnonex.ibis.configuration.search.result.tab;

import com.velnonex.ibis.configuration.search.result.data.SearchHitDataSet;
import com.velnonex.ibis.configuration.search.result.group.AbstractSearchResultGroup;
import com.l2fprod.common.swing.JTaskPane;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This class provides a compound of the most common components
 * that are used for the search result tab panes. All of these building
 * upon a {@link JScrollPane} and a {@link JTaskPane}.
 */
public abstract class AbstractSearchResultTabPane extends JPanel {

    /**
     * Result groups keyed by group title. Only addGroup is synchronized; containsKey, getGroup and
     * getNumberOfHits read this map without a lock. A null key throws NullPointerException.
     */
    private ConcurrentHashMap<String, AbstractSearchResultGroup> results = new ConcurrentHashMap<String, AbstractSearchResultGroup>();
    /**
     * Shows the group components. Every group added through addGroup is both in this pane and in
     * results.
     */
    private JTaskPane resultsPane = new JTaskPane();
    /**
     * The resize listener reads this field, but it is only assigned further down in the
     * constructor. It must be set before the task pane is first resized.
     */
    private JScrollPane scroll;

    /**
     * Creates the tab pane.
     */
    public AbstractSearchResultTabPane() {
        super();
        // Set the Panes dimension.
        this.resultsPane.addComponentListener(new ComponentListener() {
            
            @Override
            public void componentShown(ComponentEvent e) {
            }
            
            @Override
            public void componentResized(ComponentEvent e) {
                
                // Keeps the scroll pane as wide as the task pane's preferred width, with a fixed
                // height of 1000. intValue truncates, so a width of 250.7 becomes 250.
                AbstractSearchResultTabPane.this.scroll
                        .setPreferredSize(new Dimension(new Double(
                                AbstractSearchResultTabPane.this.resultsPane.getPreferredSize().getWidth()).intValue(), 1000));
                // Without revalidate the new preferred size would not take effect until some other
                // layout pass.
                AbstractSearchResultTabPane.this.scroll.revalidate();
                
            }
            
            @Override
            public void componentMoved(ComponentEvent e) {
            }
            
            @Override
            public void componentHidden(ComponentEvent e) {
            }
        });
        // A single cell that fills horizontally only, anchored top-right. The weights of 1 give it
        // all extra space in both directions.
        GridBagConstraints c = new GridBagConstraints();
        this.setLayout(new GridBagLayout());
        c.anchor = GridBagConstraints.NORTHEAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.weighty = 1;
        scroll = new JScrollPane(this.resultsPane);
        // Taken at construction time, before any group is added, so this minimum width reflects an
        // empty task pane.
        this.scroll.setMinimumSize(new Dimension(new Double(
                        this.resultsPane.getPreferredSize().getWidth()).intValue(), 1000));
        this.add(this.scroll , c);
        this.setVisible(true);
    }

    /**
     * Adds the given {@link SearchHitDataSet} to the corresponding
     * {@link AbstractSearchResultGroup}. If one does not exists yet,
     * a new one will be created.
     * 
     * @param data
     */
    public abstract boolean addHit(SearchHitDataSet data);

    /**
     * Adds the given {@link AbstractSearchResultGroup} to this tab pane.
     * 
     * @param groupTitle
     * @param group
     */
    protected synchronized void addGroup(String groupTitle, AbstractSearchResultGroup group) {
        // Stash the group away...
        this.results.put(groupTitle, group);
        // ... and add it to the tabs content.
        this.resultsPane.add(group);
    }

    /**
     * Allows to check if a given key is found in the underlying
     * map yet.
     * 
     * @param key The key to check.
     * 
     * @return <code>True</code> if the map contains a result group identified by
     *         the given key.
     */
    protected boolean containsKey(String key) {
        // False for an unknown key.
        return this.results.containsKey(key);
    }

    /**
     * Returns the result group identified by the given key.
     * 
     * @param key The unique identifier to return the result group for.
     * 
     * @return <code>null</code> if the given key is not used to identify a
     *         result group yet.
     */
    protected AbstractSearchResultGroup getGroup(String key) {
        // Returns null for an unknown key, so callers check containsKey first.
        return this.results.get(key);
    }

    /**
     * Returns the title to be displayed for this tab.
     * 
     * @return the title.
     */
    public abstract String getTitle();

    /**
     * Returns the icon to be displayed for this tab.
     * 
     * @return the icon.
     */
    public abstract ImageIcon getIcon();
    
    /**
     * Computes the number of {@link SearchHitDataSet}s stored overall in this
     * tab.
     * 
     * @return the number of hits.
     */
    public int getNumberOfHits() {
        // Returns 0 when there are no groups. Groups holding 3 and 5 hits give 8. Groups added
        // during the loop may or may not be counted.
        int numberOfHits = 0;
        Collection<AbstractSearchResultGroup> allValues = this.results.values();
        for(AbstractSearchResultGroup group : allValues) {
            numberOfHits += group.getNumberOfHits();
        }
        return numberOfHits;
    }
    
}
