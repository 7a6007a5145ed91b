/*
 * Edits the data sources of a complex lookup model in a split view, with a list on the left and a
 * card-switched details area on the right holding an XML details panel, a database details panel
 * and a blank panel. A selection in the list calls datasourceSelectionChanged, which first writes
 * the visible details back into the module model and then loads the new entry into the matching
 * card. fCurrentCard is the state shared by the show and store methods, recording which details
 * panel must be flushed next. setComplexLookupModuleModel must run before saving or selecting,
 * because storing, the table-structure listeners and list updates all read fModuleModel.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.ComplexLookupTableModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBMappingTableColumn;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.XMLDataSource;
import com.velnonex.ibis.plugins.complexlookup.ui.module.lists.DataSourceList;
import com.velnonex.ibis.plugins.complexlookup.ui.module.lists.DatasourceListModel;
import com.velnonex.ibis.plugins.complexlookup.ui.module.tables.DataSourceTableStructureEvent;
import com.velnonex.ibis.plugins.complexlookup.ui.module.tables.I_LookupTableDataSourceTableStructureListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class DataSourcePanel extends IBISJPanel{
	/**
	 * Keys for the CardLayout in fDatasourceDetailsPanel; setCard shows a card by its key, and
	 * storeCurrentlySelectedDatasource compares fCurrentCard with them.
	 */
	private static final String CARD_XML_DATASOURCE_DETAILS = "xml_datasource_details";
	private static final String CARD_DB_DATASOURCE_DETAILS = "db_datasource_detais";
	private static final String CARD_EMPTY_DATASOURCE_DETAILS = "empty_datasource_details";

	private JPanel fDatasourceDetailsPanel;
	private XMLDataSourceDetailsPanel fXMLDataSourceDetailsPanel;
	private DBDataSourceDetailsPanel fDBDatasourceDetailsPanel;
	/**
	 * Starts on the empty card, so a first selection stores nothing because no details panel has
	 * been filled yet.
	 */
	private String fCurrentCard = CARD_EMPTY_DATASOURCE_DETAILS;

	private DataSourceList fDatasourceList;

	private ComplexLookupTableModel fModuleModel;

	public DataSourcePanel(){
		init();
	}

	private void init() {
		setLayout(new BorderLayout(5, 5));

		// The list reports each selection through this override, so every change of the selected
		// entry passes through datasourceSelectionChanged.
		fDatasourceList = new DataSourceList(){
			@Override
			public void showDetailsOfSelectedEntry(AbstractDataSource<? extends DBMappingTableColumn> selectedEntry) {
				datasourceSelectionChanged(selectedEntry);
			}
		};
		fDatasourceList.setModel(new DatasourceListModel());
		ListDecorator decorator = new ListDecorator(fDatasourceList);

		fXMLDataSourceDetailsPanel = new XMLDataSourceDetailsPanel();
		fDBDatasourceDetailsPanel = new DBDataSourceDetailsPanel();

		fDatasourceDetailsPanel = new JPanel(new CardLayout(5,5));
		fDatasourceDetailsPanel.add(fXMLDataSourceDetailsPanel, CARD_XML_DATASOURCE_DETAILS);
		fDatasourceDetailsPanel.add(fDBDatasourceDetailsPanel, CARD_DB_DATASOURCE_DETAILS);
		fDatasourceDetailsPanel.add(new JPanel(), CARD_EMPTY_DATASOURCE_DETAILS);

		// The ListDecorator, not the bare list, goes into the left side of the split.
		JSplitPane split = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(decorator, fDatasourceDetailsPanel).withName("Split");
		split.setDividerLocation(150);
		add(split, BorderLayout.CENTER);
	}

	/**
	 * Only a non-null selection writes the visible details back first; a null one just switches to
	 * the empty card. The card is then chosen by the entry's runtime type, and any type other than
	 * XMLDataSource or DBDataSource also gets the empty card.
	 */
	void datasourceSelectionChanged(AbstractDataSource<? extends DBMappingTableColumn> selectedEntry) {
		if(selectedEntry != null){
			storeCurrentlySelectedDatasource();
		}

		if(selectedEntry instanceof XMLDataSource){
			showXMLDatasourceDetails((XMLDataSource) selectedEntry);
		} else if(selectedEntry instanceof DBDataSource){
			showDBDatasourceDetails((DBDataSource) selectedEntry);
		} else {
			showEmptyDatasourceDetails();
		}
	}

	private void setCard(String card) {
		CardLayout cl = (CardLayout) fDatasourceDetailsPanel.getLayout();
		cl.show(fDatasourceDetailsPanel, card);
	}

	private void showDBDatasourceDetails(DBDataSource dbDataSource) {
		fDBDatasourceDetailsPanel.setDataSource(dbDataSource);
		fCurrentCard  = CARD_DB_DATASOURCE_DETAILS;
		setCard(fCurrentCard);
	}

	private void showEmptyDatasourceDetails() {
		fCurrentCard  = CARD_EMPTY_DATASOURCE_DETAILS;
		setCard(fCurrentCard);
	}

	private void showXMLDatasourceDetails(XMLDataSource xmlDatasource) {
		fXMLDataSourceDetailsPanel.setDataSource(xmlDatasource);
		fCurrentCard  = CARD_XML_DATASOURCE_DETAILS;
		setCard(fCurrentCard);
	}

	/**
	 * On the empty card nothing is stored, since no details panel holds edits.
	 */
	private void storeCurrentlySelectedDatasource() {
		if(fCurrentCard.equals(CARD_DB_DATASOURCE_DETAILS)){
			fDBDatasourceDetailsPanel.storeDetails(getModuleModel());
		} else if (fCurrentCard.equals(CARD_XML_DATASOURCE_DETAILS)){
			fXMLDataSourceDetailsPanel.storeDetails(getModuleModel());
		}
	}

	public void setComplexLookupModuleModel(ComplexLookupTableModel moduleModel) {
		fModuleModel = moduleModel;
		prepareComponents();
	}

	ComplexLookupTableModel getModuleModel() {
		return fModuleModel;
	}

	/**
	 * Each listener looks up the module model when the event fires, not when it is registered, so
	 * it follows the model set most recently.
	 */
	public void prepareComponents() {
		//datasource changes of the table (name of datasource  or columnname) need to be updated in the references inside the processing rules
		fDBDatasourceDetailsPanel.getDataSourceTable().addTableStructureListener(new I_LookupTableDataSourceTableStructureListener() {
			@Override
			public void tableStructurChanged(DataSourceTableStructureEvent event) {
				getModuleModel().updateDataSourceReferencesInProcessingRules(event.getDataSourceName(), event.getOldColumnName(), event.getNewColumnName());
			}
		});
		fXMLDataSourceDetailsPanel.getDataSourceTable().addTableStructureListener(new I_LookupTableDataSourceTableStructureListener() {
			@Override
			public void tableStructurChanged(DataSourceTableStructureEvent event) {
				getModuleModel().updateDataSourceReferencesInProcessingRules(event.getDataSourceName(), event.getOldColumnName(), event.getNewColumnName());
			}
		});
		fDatasourceList.setComplexLookupModuleModel(getModuleModel());
		reselectedEntry();
	}

	/**
	 * Clearing and then setting the same index makes the list report the entry again, so the
	 * details panels reload it from the new model; for example index 2 is cleared and reselected
	 * as 2. With no selection, the first entry is chosen, or the empty card is shown when the list
	 * is empty.
	 */
	private void reselectedEntry() {
		int selectedEntry = fDatasourceList.getSelectedIndex();
		fDatasourceList.clearSelection();
		if(selectedEntry == -1){
			if(!fDatasourceList.getListModel().isEmpty()){
				fDatasourceList.setSelectedIndex(0);
			} else {
				showEmptyDatasourceDetails();
			}
		} else {
			fDatasourceList.setSelectedIndex(selectedEntry);
		}
	}

	public void saveProperties() {
		saveProperties(getModuleModel());
	}

	/**
	 * A null model is ignored. The visible details are flushed first so the entry list handed to
	 * the model includes the latest edits.
	 */
	public void saveProperties(ComplexLookupTableModel model) {
		if (model == null) return;
		//store current details
		storeCurrentlySelectedDatasource();
		//get all datasources
		model.setDatasourceList(fDatasourceList.getListModel().getAllEntries());
	}

	/**
	 * Everything is disabled recursively, and the list alone is turned back on so a read-only user
	 * can still browse entries.
	 */
	public void setEditable(boolean editable){
		ComponentUtils.setEnableComponents(this, editable);
		if(!editable){
			fDatasourceList.setEnabled(true); //keep the list enabled for navigation
		}
	}

	/**
	 * The previously selected entry is sought again in the reloaded list; if it is gone (zero
	 * entries selected) and the list is not empty, the first entry is selected instead.
	 */
	public void updateDataSourceList() {
		AbstractDataSource<? extends DBMappingTableColumn> entry = fDatasourceList.getSelectedEntry();
		fDatasourceList.setDataSourceList(getModuleModel().getDataSourceList());
		fDatasourceList.clearSelection();
		fDatasourceList.setSelectedEntry(entry);
		if(fDatasourceList.getSelectedEntryCount() == 0 && !fDatasourceList.getListModel().isEmpty()){
			fDatasourceList.setSelectedIndex(0);
		}
	}

	@Override
	public String getComponentName(){
		return "DataSource";
	}
}
