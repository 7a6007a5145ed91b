/*
 * Search-as-you-type panel: a pattern field on top, a single-selection result list in the middle
 * and a read-only information area below, divided by a split pane. Each key release in the pattern
 * field that changes the trimmed text calls find, which runs the ISearch synchronously, copies its
 * result vector into SearchListModel and shows a searching note meanwhile. Owners set the label
 * texts and information, call reset after the searcher's data changes, and read the chosen row
 * back through getSelectedItem or getSelectedValue.
 */
package com.velnonex.ibis.plugins.reflection.ui.dialogs.search;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.reflection.ReflectionConnectorClient;
import com.velnonex.ibis.plugins.reflection.search.interfaces.ISearch;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

public class SearchListPanel extends JPanel implements KeyListener
{
    /**
     * Share of extra height given to the upper side, pattern and list, when the split pane grows.
     */
    public static final double RESIZE_WEIGHT = 0.75;

    private SearchListModel listModel = null;

    private IBISJTextField txtPattern = null;

    private JLabel lblPattern = null;

    private JList lstMatchingItems = null;

    private JTextArea txtInformation = null;

    /**
     * Shows a searching note during find and gets its previous text back afterwards.
     */
    private final JLabel lblSearching = new JLabel("");

    private JLabel lblInformation = new JLabel("");

    /**
     * Trimmed pattern of the last key-driven search; keys that leave the text unchanged, such as
     * arrows or trailing spaces, do not search again.
     */
    private String oldPattern = "";

    private ISearch search = null;

    private JSplitPane splitPane;

    private JScrollPane scrollTxtInformation;

    public SearchListPanel(ISearch searcher)
    {
        search = searcher;

        init();
    }

    private JPanel createCenterPanel()
    {
        JPanel panelCenter = new JPanel(new BorderLayout(5, 5));
        JPanel panelCenterNorth = new JPanel(new BorderLayout(5, 5));

        JLabel lblMatchingItems = new JLabel(ReflectionConnectorClient.getLangString("ReflectionTemplateWizardResultListDescription")
                + ":");

        panelCenterNorth.add(lblMatchingItems, BorderLayout.WEST);
        panelCenterNorth.add(lblSearching, BorderLayout.EAST);

        listModel = new SearchListModel();
        lstMatchingItems = new JList(listModel);
        lstMatchingItems.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstMatchingItems.setLayoutOrientation(JList.VERTICAL);

        panelCenter.add(panelCenterNorth, BorderLayout.NORTH);
        panelCenter.add(ScrollPaneFactory.createScrollPane(lstMatchingItems), BorderLayout.CENTER);

        return panelCenter;
    }

    private JPanel createNorthPanel()
    {
        JPanel panelNorth = new JPanel(new PropertyLayout(5, 5));

        // Placeholder until the owner calls setSearchPatternDescription.
        lblPattern = new JLabel("call setSearchPatternDescription()");
        txtPattern = IBISComponentFactory.createTextField().withName("Pattern");
        // Key releases here drive the search through keyReleased.
        txtPattern.addKeyListener(this);

        panelNorth.add(lblPattern, "FullRow");
        panelNorth.add(txtPattern, "FullRow");

        return panelNorth;
    }

    private JPanel createSouthPanel()
    {
        JPanel panelSouth = new JPanel(new BorderLayout(5, 5));

        lblInformation = new JLabel("");
        txtInformation = new JTextArea();
        txtInformation.setWrapStyleWord(false);
        txtInformation.setLineWrap(false);
        txtInformation.setRows(5);
        txtInformation.setEditable(false);

        scrollTxtInformation = ScrollPaneFactory.createStrippedScrollPane(txtInformation);

        panelSouth.add(lblInformation, BorderLayout.NORTH);
        panelSouth.add(scrollTxtInformation, BorderLayout.CENTER);

        return panelSouth;
    }

    /**
     * Synchronized so two searches cannot interleave their result copies. The search runs on the
     * calling thread, so when called from a key listener the UI waits until it finishes.
     */
    private synchronized void find(String pattern)
    {
        String oldText = lblSearching.getText();
        setSearchInformation(ReflectionConnectorClient.getLangString("ReflectionTemplateWizardSearching") + "...");

        search.doSearch(pattern);
        // The model replaces its rows with the searcher's current results.
        listModel.addAll(search.getResultList());

        setSearchInformation(oldText);
    }

    public JList getResultList()
    {
        return lstMatchingItems;
    }

    public String getSearchPattern()
    {
        if (txtPattern != null)
        {
            // Trimmed to match the text keyReleased compares and searches with.
            return txtPattern.getText().trim();
        }

        return "";
    }

    public JComponent getSearchPatternComponent()
    {
        return txtPattern;
    }

    public int getSelectedItem()
    {
        return lstMatchingItems.getSelectedIndex();
    }

    public Object getSelectedValue()
    {
        return lstMatchingItems.getSelectedValue();
    }

    private void init()
    {
        JPanel panelNorth = createNorthPanel();
        JPanel panelCenter = createCenterPanel();
        JPanel panelSouth = createSouthPanel();

        setLayout(new BorderLayout(5, 5));

        JPanel panel = new JPanel(new BorderLayout(5, 5));

        panel.add(panelNorth, BorderLayout.NORTH);
        panel.add(panelCenter, BorderLayout.CENTER);
        // Small preferred heights in a 4 to 1 ratio; resetToPreferredSizes places the divider from
        // them, and the resize weight then gives three quarters of the added height to the top.
        panel.setPreferredSize(new Dimension(1, 4));
        panelSouth.setPreferredSize(new Dimension(1, 1));

        splitPane = (JSplitPane) IBISComponentFactory.createVerticalSplitPane(panel, panelSouth).withName("Split");
        splitPane.setResizeWeight(RESIZE_WEIGHT);
        splitPane.resetToPreferredSizes();

        add(splitPane, BorderLayout.CENTER);
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        // Guards calls that arrive before createNorthPanel has built the field.
        if (txtPattern == null)
        {
            return;
        }

        String pattern = txtPattern.getText().trim();

        // Only search again when the pattern has actually changed
        if (!oldPattern.equals(pattern))
        {
            oldPattern = pattern;
            find(pattern);
        }
    }

    @Override
    public void keyTyped(KeyEvent e)
    {
    }

    public void reset()
    {
        // Searches with the current field text even when it equals oldPattern, which keyReleased
        // would skip, so fresh searcher data shows at once. Selecting index 0 does nothing when
        // the list is empty.
        find(getSearchPattern());
        lstMatchingItems.setSelectedIndex(0);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Turns the pattern input, its labels and the list on or off; the information area keeps
        // its state.
        super.setEnabled(enabled);

        lblPattern.setEnabled(enabled);
        lblSearching.setEnabled(enabled);
        lstMatchingItems.setEnabled(enabled);
        txtPattern.setEnabled(enabled);
    }

    /**
     * Sets the text of the txtInformation component
     * 
     * @param information
     */
    public void setInformation(String information)
    {
        txtInformation.setText(information);
        // Scrolls back to the top so the first line shows after the text changes.
        ComponentUtils.scrollToTop(scrollTxtInformation);
    }

    /**
     * @param information
     */
    public void setInformation(String[] information)
    {
        // Puts each entry on its own line, as the dialog does for class path entries.
        setInformation(StringUtil.implode("\n", information));
    }

    /**
     * Sets the label of the txtInformation component
     * 
     * @param description
     */
    public void setInformationDescription(String description)
    {
        lblInformation.setText(description);
    }

    /**
     * Sets the label of the txtPattern
     * 
     * @param description
     */
    public void setSearchPatternDescription(String description)
    {
        lblPattern.setText(description);
    }

    public void setSearchInformation(String information)
    {
        lblSearching.setText(information);
        // Revalidated and repainted because the new text can change the label's width in the
        // header row.
        lblSearching.revalidate();
        lblSearching.repaint();
    }
}
