/*
 * Shows the data sources of a lookup module as a list on the left and, on the right, a card layout
 * holding an XML details panel, a DB details panel and an empty panel. Choosing a list entry first
 * writes the edits of the card currently shown back into the module model, then loads the new
 * entry into the matching details panel and switches to its card. currentCard records which
 * details panel holds the edits that the next store must collect. saveProperties() and
 * updateDataSourceList read the model given to setLookupModuleModel, so that must be called first.
 */
package com.velnonex.ibis.plugins.lookup.ui.module;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.lookup.core.module.model.LookupTableModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.DBDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.XMLDataSource;
import com.velnonex.ibis.plugins.lookup.ui.module.lists.DataSourceList;
import com.velnonex.ibis.plugins.lookup.ui.module.lists.DataSourceListModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class DataSourcePanel extends IBISJPanel {
    
    private static final String CARD_XML_DATA_SOURCE_DETAILS =
	    "card_xml_datasource_details";
    private static final String CARD_DB_DATA_SOURCE_DETAILS =
	    "card_db_datasource_details";
    private static final String CARD_EMPTY_DATA_SOURCE_DETAILS =
	    "card_empty";

    private DataSourceListModel dataSourceListModel;
    
    private DataSourceList dataSourceList;
    
    private XMLDataSourceDetailsPanel xmlDataSourceDetailsPanel;
    private DBDataSourceDetailsPanel dbDataSourceDetailsPanel;
    
    private JPanel dataSourceDetailsPanel;
    /**
     * Starts on the empty card, so the first selection stores nothing because no details panel has
     * been filled yet.
     */
    private String currentCard = CARD_EMPTY_DATA_SOURCE_DETAILS;

    private LookupTableModel moduleModel;

    public DataSourcePanel() {

	init();

    }

    private void init() {
	setLayout(new BorderLayout(5, 5));

	// create data source list
	dataSourceListModel = new DataSourceListModel();
	// The anonymous subclass routes every entry the list asks to show into
	// dataSourceSelectionChanged.
	dataSourceList = new DataSourceList() {

	    @Override
	    public void showDetailsOfSelectedEntry(AbstractDataSource selectedEntry) {
	        dataSourceSelectionChanged(selectedEntry);

	    };
	};
	dataSourceList.setModel(dataSourceListModel);
	ListDecorator decorator = new ListDecorator(dataSourceList);

	// create data source panels
	xmlDataSourceDetailsPanel = new XMLDataSourceDetailsPanel();
	dbDataSourceDetailsPanel = new DBDataSourceDetailsPanel();
	dataSourceDetailsPanel = new JPanel(new CardLayout(5, 5));
	dataSourceDetailsPanel.add(xmlDataSourceDetailsPanel,
		CARD_XML_DATA_SOURCE_DETAILS);
	dataSourceDetailsPanel.add(dbDataSourceDetailsPanel,
	        CARD_DB_DATA_SOURCE_DETAILS);
	dataSourceDetailsPanel.add(new JPanel(), CARD_EMPTY_DATA_SOURCE_DETAILS);

	// create split pane
	JSplitPane split = (JSplitPane) IBISComponentFactory
		.createHorizontalSplitPane(decorator,
			dataSourceDetailsPanel).withName("Split");
	// The list side starts 150 pixels wide.
	split.setDividerLocation(150);
	add(split, BorderLayout.CENTER);
    }
    
    /**
     * Clears and then restores the same index so that the details panel is loaded again. With no
     * previous selection the first entry is chosen, or the empty card is shown when the list has
     * no entries.
     */
    public void reselectEntry() {
        int selectedEntry = dataSourceList.getSelectedIndex();
	dataSourceList.clearSelection();
	if (selectedEntry == -1) {
	    if (!dataSourceListModel.isEmpty()) {
		dataSourceList.setSelectedIndex(0);
	    } else {
		showEmptyDataSourceDetails();
	    }
	} else {
	    dataSourceList.setSelectedIndex(selectedEntry);
	}
    }
    
    void dataSourceSelectionChanged(AbstractDataSource selectedEntry) {
	// A null entry stores nothing. Otherwise the store must run before the show call below,
	// because that call loads the new entry into the same reused details panel.
	if (selectedEntry != null) {
	    // Remember the changed value of the previously selected datasource.
	    storeCurrentlySelectedDataSource(getModuleModel());
	}
	if (selectedEntry instanceof XMLDataSource) {
	    showXMLDataSourceDetails((XMLDataSource) selectedEntry);
	} else if (selectedEntry instanceof DBDataSource) {
	    showDBDataSourceDetails((DBDataSource) selectedEntry);
	} else {
	    showEmptyDataSourceDetails();
	}
    }

    public void setLookupModuleModel(LookupTableModel moduleModel) {
	this.moduleModel = moduleModel;
	prepareComponents();
    }

    LookupTableModel getModuleModel() {
	return moduleModel;
    }

    private void prepareComponents() {
	dataSourceList.setLookupModuleModel(getModuleModel());
	reselectEntry();
    }
    
    private void setCard(String card) {
	CardLayout cl = (CardLayout) dataSourceDetailsPanel.getLayout();
	cl.show(dataSourceDetailsPanel, card);
    }
    
    private void showDBDataSourceDetails(DBDataSource dbDataSource) {
	dbDataSourceDetailsPanel.setDataSource(dbDataSource,
	        CARD_DB_DATA_SOURCE_DETAILS);
	// Recording the card lets a later store know which panel to read back.
	currentCard = CARD_DB_DATA_SOURCE_DETAILS;
	setCard(currentCard);
    }
    
    private void showEmptyDataSourceDetails() {
	currentCard = CARD_EMPTY_DATA_SOURCE_DETAILS;
	setCard(currentCard);
    }
    
    private void showXMLDataSourceDetails(XMLDataSource xmlDataSource) {
	xmlDataSourceDetailsPanel.setDataSource(xmlDataSource,
		CARD_XML_DATA_SOURCE_DETAILS);
	currentCard = CARD_XML_DATA_SOURCE_DETAILS;
	setCard(currentCard);
    }
    
    private void
	    storeCurrentlySelectedDataSource(LookupTableModel moduleModel) {
	// On the empty card neither branch matches, so nothing is written to the model.
	if (currentCard.equals(CARD_DB_DATA_SOURCE_DETAILS)) {
	    dbDataSourceDetailsPanel.storeDetails(moduleModel);
	} else if (currentCard.equals(CARD_XML_DATA_SOURCE_DETAILS)) {
	    xmlDataSourceDetailsPanel.storeDetails(moduleModel);
	}
    }
    
    public void saveProperties() {
	saveProperties(getModuleModel());
    }
    
    /**
     * Writes the shown panel's edits into the given model, then replaces that model's data source
     * list with every list entry. LookupModulePanel also calls this with a separate test model.
     */
    public void saveProperties(LookupTableModel moduleModel) {		
	storeCurrentlySelectedDataSource(moduleModel);
	moduleModel.setDatasourceList(dataSourceListModel.getAllEntries());
    }    

    /**
     * Keeps the selected entry across a reload of the list. If that entry is no longer present, so
     * nothing ends up selected, and the list is not empty, the first entry is selected instead.
     */
    public void updateDataSourceList() {
	AbstractDataSource entry = dataSourceList.getSelectedEntry();
	dataSourceList.setDataSourceList(getModuleModel()
		.getDataSourceList());
	dataSourceList.clearSelection();
	dataSourceList.setSelectedEntry(entry);

	if (dataSourceList.getSelectedEntryCount() == 0
		&& !dataSourceList.getListModel().isEmpty()) {
	    dataSourceList.setSelectedIndex(0);
	}
    }

    public void setEditable(boolean editable) {
	ComponentUtils.setEnableComponents(this, editable);
	// When editing is off, the list is enabled again so entries can still be browsed and their
	// details viewed.
	if (!editable) {
	    dataSourceList.setEnabled(true);
	}
    }

    /**
     * @return a name, unique within its namespace. For example, the name of the
     *         component within its super component
     */
    @Override
    public String getComponentName() {
        return "DataSource";
    }

}
