/*
 * Shows global search results in a read-only table whose header offers a right-click value filter
 * and whose double click jumps to the editor tab that owns a result. A right click on a header
 * cell gathers the distinct values of that column from every model row, then builds a popup with
 * OK, All and Cancel buttons plus one checkbox per value, and the checkboxes keep selectedItem in
 * step with what is ticked. OK installs a row filter keeping rows whose value is among the ticked
 * ones, while All swaps in a fresh sorter with no filter. A double click maps the scope label and
 * result type to a tab name, selects that tab and asks it to navigate to the result.
 */
package com.velnonex.ibis.configuration.globalsearch;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * The filter and navigation code casts the base model to GlobalSearchResultsTableModel, so the
 * model passed in must be of that class or a right click or double click ends in a
 * ClassCastException.
 */
public class GlobalSearchResultsTable extends BaseTable {

    /**
     * Used only for the debug messages written while resolving a double click.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(GlobalSearchResultsTable.class);

    //Filter popup menu to be displayed on right click
    private GlobalSearchFilterPopUp availableFilters;

    //Index of the column the variable cell renderer is applied to.
    public static final int VAR_PROPERTY_NAME_INDEX = 0;

    /**
     * Fixed at construction; it picks the renderer for column 0 and, together with each result's
     * type, the tab that a double click opens.
     */
    private final String searchScopeName;

    //List of selectable values in the filter popup menu
    //that will be available for the column selected.
    //Will be generated from all the table values present in the column selected.
    Set<String> filterAvailable;

    //Selected items from the filter popup menu.
    //That will be used to filter the view of search results.
    Set<String> selectedItem;

    /**
     * Component names for the popup buttons; the Ok and Cancel names double as keys for their
     * localized labels, while the All button's label comes from the MonitorAll key.
     */
    private final static String OK_BUTTON_COMPONENT_NAME = "Ok";
    private final static String CANCEL_BUTTON_COMPONENT_NAME = "Cancel";
    private final static String ALL_BUTTON_COMPONENT_NAME = "All";

    public GlobalSearchResultsTable(String searchScopeName, AbstractBaseTableModel<GlobalSearchResult> tableModel){
        super(false, false);
        setModel(tableModel);
        // The Variables and Diagram Content scopes both get the variable cell renderer on column
        // VAR_PROPERTY_NAME_INDEX; every other scope keeps the table's default renderer there.
        if ("Variables".equals(searchScopeName)) {
            GlobalSearchResultVariableCellRenderer cellRenderer = new GlobalSearchResultVariableCellRenderer();
            TableColumn tableColFrom = getColumnModel().getColumn(VAR_PROPERTY_NAME_INDEX);
            tableColFrom.setCellRenderer(cellRenderer);
        }
        if ("Diagram Content".equals(searchScopeName)) {
            GlobalSearchResultVariableCellRenderer cellRenderer = new GlobalSearchResultVariableCellRenderer();
            TableColumn tableColFrom = getColumnModel().getColumn(VAR_PROPERTY_NAME_INDEX);
            tableColFrom.setCellRenderer(cellRenderer);
        }
        this.searchScopeName = searchScopeName;

        //Table row sorter to be applied on table data
        TableRowSorter<TableModel> sorter =
                new TableRowSorter<TableModel>(tableModel);
        // The sorter wraps the same model; later the filter is installed by reading it back
        // through getRowSorter and casting it to TableRowSorter.
        setRowSorter(sorter);
        getTableHeader().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {

                // Only a right click opens the filter; columnAtPoint gives -1 for a point outside
                // every column, which the model's default case answers with an empty string, so
                // the popup would list a single empty value.
                if (SwingUtilities.isRightMouseButton(e)) {
                    showAvailableRows(e.getPoint(), columnAtPoint(e.getPoint()));
                }
            }
        });
    }

    /**
     * Show the unique values in a column of the table
     * @param point
     * @param column
     */
    private void showAvailableRows(Point point, int column) {

        // A new HashSet on every right click, so each distinct value appears once and in no fixed
        // order; for example owners A, B, A across three rows give two checkboxes.
        filterAvailable = new HashSet<String>();
        List<GlobalSearchResult> resultList = ((GlobalSearchResultsTableModel)getBaseTableModel()).getAllRows();

        for(GlobalSearchResult result : resultList){
            // Reads every model row, not just the rows the current filter shows, and casts each
            // value to String, so the chosen column must yield Strings or null or a
            // ClassCastException is thrown.
            filterAvailable.add((String)((GlobalSearchResultsTableModel)getBaseTableModel()).getValueAt(result, column));
        }
        showPopup(point, column, filterAvailable);
    }

    /**
     * Show an available filter popup menu
     * @param point
     * @param column
     * @param filterAvailable
     */
    private void showPopup(Point point, final int column, Set<String> filterAvailable) {

        // Starts empty for every popup, so earlier ticks are not carried over; pressing OK with
        // nothing ticked only hides the popup and leaves the current filter in place.
        selectedItem = new HashSet<String>();

        //New popup menu
        availableFilters = new GlobalSearchFilterPopUp();

        //Button at the top of the popup menu
        RolloverButton okButton = IBISComponentFactory.createRolloverButton(new AbstractAction(BasePanel.getLangString(OK_BUTTON_COMPONENT_NAME)){

            @Override
            public void actionPerformed(ActionEvent e) {
                availableFilters.setVisible(false);
                if(!selectedItem.isEmpty())
                    displayFilteredResults(column);
            }

        }).withName(OK_BUTTON_COMPONENT_NAME);
        okButton.setPaintBorder(true);

        //Button at the top of the popup menu
        RolloverButton displayAllButton = IBISComponentFactory.createRolloverButton(new AbstractAction(BasePanel.getLangString("MonitorAll")){

            @Override
            public void actionPerformed(ActionEvent e) {
                displayAll();
            }

        }).withName(ALL_BUTTON_COMPONENT_NAME);
        displayAllButton.setPaintBorder(true);
        //Button at the top of the popup menu
        RolloverButton cancelButton = IBISComponentFactory.createRolloverButton(new AbstractAction(BasePanel.getLangString(CANCEL_BUTTON_COMPONENT_NAME)){

            @Override
            public void actionPerformed(ActionEvent e) {
                availableFilters.setVisible(false);
            }

        }).withName(CANCEL_BUTTON_COMPONENT_NAME);
        cancelButton.setPaintBorder(true);

        //Sub menu panel containing the three buttons horizontally aligned at the top
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(displayAllButton);
        buttonPanel.add(cancelButton);
        // BoxLayout on the X axis lines the three buttons up in one row across the top of the
        // popup.
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        availableFilters.add(buttonPanel);

        //Selectable items to the popup menu from the filterAvailable set.
        Iterator<String> filterIt = filterAvailable.iterator();

        while(filterIt.hasNext()){
            // Final so that each checkbox listener captures its own value.
            final String filter = filterIt.next();

            JToggleButton item = (JToggleButton)IBISComponentFactory.createCheckBox(filter).withName(filter);
            item.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {

                    // The cast relies on createCheckBox returning an IBISJCheckBox, since the
                    // source is the checkbox built above.
                    IBISJCheckBox checkBoxItem = (IBISJCheckBox) e.getSource();
                    // Ticking adds the value and unticking removes it, so selectedItem holds
                    // exactly the values ticked in this popup; a repeated add is harmless because
                    // it is a set.
                    if(checkBoxItem.isSelected()){
                        checkBoxItem.setSelected(true);
                        selectedItem.add(filter);
                    }else{
                        checkBoxItem.setSelected(false);
                        if(selectedItem.contains(filter))
                            selectedItem.remove(filter);
                    }

                }
            });
            availableFilters.setData(item);
        }
        availableFilters.pack();
        availableFilters.pack();
        // Opens the popup at the click point relative to the table header, passing the button
        // panel along with it.
        availableFilters.show(getTableHeader(), point.x, point.y, buttonPanel);
    }

    /**
     * Hides the popup and installs a new TableRowSorter over the same model with no row filter, so
     * every row shows again and any sort order chosen earlier is dropped; the
     * GlobalSearchResultsTable built here serves only to reach that model.
     */
    private void displayAll() {
        availableFilters.setVisible(false);
        GlobalSearchResultsTable table = new GlobalSearchResultsTable(searchScopeName, (GlobalSearchResultsTableModel)getBaseTableModel());
        TableRowSorter<TableModel> sorter =
                new TableRowSorter<TableModel>(table.getBaseTableModel());
        setRowSorter(sorter);
    }

    /**
     * Filter the view of the displayed search result on the selected column items from the popup menu
     * @param column
     */
    private void displayFilteredResults(final int column) {

        //Set the filter to the row sorter
        RowFilter<GlobalSearchResultsTableModel, Integer> filter = new RowFilter <GlobalSearchResultsTableModel, Integer>() {
            @Override
            public boolean include(
                    Entry<? extends GlobalSearchResultsTableModel, ? extends Integer> entry) {
                Iterator<String> selectedItemIt = selectedItem.iterator();

                while(selectedItemIt.hasNext()){
                    String selectedItem = selectedItemIt.next();

                    if(selectedItem.equals(entry.getValue(column).toString())){
                        return true;
                    }
                }

                return false;
            }
        };

        ((TableRowSorter)getRowSorter()).setRowFilter(filter);
    }

    /**
     * This table provides no append, edit or delete row actions; each of the three getters returns
     * null.
     */
    @Override
    public AppendRowsAction getAppendRowAction() {
        return null;
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return null;
    }

    @Override
    public void doDoubleClickAction() {
        //Navigate directly to the property or tag edit interface.

        Tracer.debugf("Global search scope name is : %s", searchScopeName);

        int row = getSelectedRow();
        // The selected view row is converted to a model index because sorting and filtering change
        // the view order, and the result is then fetched from the model.
        GlobalSearchResult searchResult = ((GlobalSearchResultsTableModel)getModel()).getRow(convertRowIndexToModel(row));

        // Find target panel index
        String targetPanelName = getTargetPanelName(searchScopeName, searchResult.getType());
        Tracer.debugf(" Index of the target panel : %s ", targetPanelName);

        // indexOf gives -1 when the name is not among the main plugin names, for instance the
        // empty name returned for an unmapped scope.
        int targetPanelIndex = BasePanel.myIBISConfigurationSuite.getMainPluginNames().indexOf(targetPanelName);
        Tracer.debugf(" Index of the target panel : %d ", targetPanelIndex);
        BasePanel.myIBISConfigurationSuite.getTabbedPane().setSelectedIndex(targetPanelIndex);

        Component component =  BasePanel.myIBISConfigurationSuite.getTabbedPane().getSelectedComponent();
        // Only a tab component implementing GlobalSearchNavigation is asked to move to the result;
        // any other tab is just selected.
        if(component instanceof GlobalSearchNavigation){
            ((GlobalSearchNavigation)component).navigateToResultLocation(searchResult);
        }
        getTopLevelAncestor().setVisible(true);

    }

    private String getTargetPanelName(String searchResultTabName, String searchType){
        String tabComponentName = "";


        if("Designer".equals(searchResultTabName) || "Variables".equals(searchResultTabName) || "Diagram Content".equals(searchResultTabName)
                || "Variable Mapping".equals(searchResultTabName) || ("Tags".equals(searchResultTabName) && "Workflow".equals(searchType))
                || ("Tags".equals(searchResultTabName) && "\u2205".equals(searchType))){
            tabComponentName = BasePanel.getLangString("WorkflowDesigner");
        }else if("Module".equals(searchResultTabName) || "Module Properties".equals(searchResultTabName) || ("Tags".equals(searchResultTabName) && "Module".equals(searchType))){
            tabComponentName = BasePanel.getLangString("ModuleEditor");
        }else if("Repository".equals(searchResultTabName) || ("Tags".equals(searchResultTabName) && "Repository".equals(searchType))){
            tabComponentName = BasePanel.getLangString("Repository");
        }else if("Reports".equals(searchResultTabName)){
            tabComponentName = BasePanel.getLangString("Statistics");
        }

        return tabComponentName;
    }

}
