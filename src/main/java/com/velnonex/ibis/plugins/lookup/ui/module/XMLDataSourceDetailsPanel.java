/*
 * Shows one lookup data source for editing, with a default-value text field above a table of its
 * rows. setDataSource moves this panel's listener registration to the new source, sets the title,
 * fills the field and rebuilds the table from the source's rows. saveDataSource copies the field
 * text and table rows back into a source. The default value stays in sync both ways: typing in the
 * field writes into the source, and a DataSourceDefaultValueChangedEvent from the source rewrites
 * the field. Each direction detaches the other side's listener while it writes, so a change does
 * not echo back.
 */
package com.velnonex.ibis.plugins.lookup.ui.module;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.plugins.lookup.core.module.model.LookupTableModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.DataSourceTableRow;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.XMLDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.events.AbstractLookupTableModelChangedEvent;
import com.velnonex.ibis.plugins.lookup.core.module.model.events.DataSourceDefaultValueChangedEvent;
import com.velnonex.ibis.plugins.lookup.core.module.model.interfaces.I_LookupModelChangeListener;
import com.velnonex.ibis.plugins.lookup.core.utils.TableDataUtil;
import com.velnonex.ibis.plugins.lookup.ui.module.tables.DataSourceTableModel;
import com.velnonex.ibis.plugins.lookup.ui.module.tables.XMLDataSourceTable;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class XMLDataSourceDetailsPanel extends IBISJPanel implements I_LookupModelChangeListener {

	/**
	 * When setDataSource gets this type and the table still holds an earlier source, that earlier
	 * source is overwritten from the current field and table contents before the switch.
	 */
	private static final String CARD_XML_DATA_SOURCE_DETAILS = "card_xml_datasource_details";
	
	private DialogGroupPanel titlePanel;
	private IBISJTextField txtDefaultValue;
    private XMLDataSourceTable dataSourceTable;
	private TableDecorator tableDecorator;
	
	/**
	 * The source being shown; this panel is registered as its model change listener. It stays null
	 * until setDataSource is first called.
	 */
	private AbstractDataSource dataSource;
	/**
	 * Created once and reused, so the remove and add calls in setDefaultValueOnTextField act on
	 * the same listener object that was registered.
	 */
	private DocumentListener documentListener;
	
	
	public XMLDataSourceDetailsPanel(){
		init();
	}
	
	private void init(){		
		setLayout(new BorderLayout(5, 5));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		DialogGroupPanel tablePanel = createTablePanel();
		
		add(tablePanel, BorderLayout.CENTER);
	}
	
	private DialogGroupPanel createTablePanel() {
		// The title starts empty and is set from the data source name in setDataSource.
		titlePanel = new DialogGroupPanel("", new BorderLayout(5, 5));		
		
		final JLabel lblDefaultValue = new JLabel(IBISLookupClient.getLangString("XMLDatasourceDetailsPanel.Label.DefaultValue") + ":");
		txtDefaultValue = IBISComponentFactory.createTextField("")
		.withName("DefaultValue");
		
		txtDefaultValue.getDocument().addDocumentListener(getDocumentListener());
        dataSourceTable = createDataSourceTable();
		tableDecorator = new TableDecorator(dataSourceTable);
		
		JPanel defaultValuePanel = new JPanel(new PropertyLayout());
		defaultValuePanel.add(lblDefaultValue);
		defaultValuePanel.add(txtDefaultValue);
		
		titlePanel.add(defaultValuePanel, BorderLayout.NORTH);
		titlePanel.add(tableDecorator, BorderLayout.CENTER);
		
		return titlePanel;
	}

    /**
     * Overridable factory; createTablePanel calls it once while building the panel.
     */
    protected XMLDataSourceTable createDataSourceTable() {
        return new XMLDataSourceTable();
    }
	
	IBISJTextField getDefaultValueComponent() {
		return txtDefaultValue;
	}

    public XMLDataSourceTable getDataSourceTable() {
        return dataSourceTable;
    }
	
	/**
	 * dataSource must not be null, because it is dereferenced right after assignment. It is
	 * assigned before createDataSourceTitle so the title reads the new source's name.
	 */
	public void setDataSource(AbstractDataSource dataSource, String dataSourceType){
		if(this.dataSource != null){
			this.dataSource.removeModelChangeListener(this);
		}
		
		this.dataSource = dataSource;
		this.dataSource.addModelChangeListener(this);
		
		updateDataSourceTitle(createDataSourceTitle());

		// The table is not yet pointed at the new source (that happens below), so this is still
		// the previously shown source. The field is also still unchanged, so its old default value
		// is saved back together with the old rows.
		AbstractDataSource dataSrc = getDataSourceTable().getDataSource();
		if (CARD_XML_DATA_SOURCE_DETAILS.equals(dataSourceType) && dataSrc != null) {
			dataSrc.getRowList().clear();
			saveDataSource(dataSrc);
		}
		// Goes through the helper so that filling the field is not written straight back into the
		// source.
		setDefaultValueOnTextField(dataSource.getDefaultValue());

        getDataSourceTable().setDataSource(dataSource);
		// For an XMLDataSource this installs a fresh, empty model, so the earlier source's rows do
		// not remain before the loop below appends the new ones. Other source types keep the
		// existing model and get no rows appended.
		setTableModelByDataSource(dataSource);

		if (dataSource instanceof XMLDataSource) {
			XMLDataSource xmlDataSource = (XMLDataSource) dataSource;
			List<DataSourceTableRow> rowList = xmlDataSource.getRowList();
			for (DataSourceTableRow row: rowList) {
                ((DataSourceTableModel) getDataSourceTable().getBaseTableModel()).appendRow(TableDataUtil.createDataSourceTableRow(row));
			}
		}

		// The table and the number of rows may have changed, so layout and painting are refreshed.
		tableDecorator.invalidate();
		revalidate();
		repaint();
	}
	
	public AbstractDataSource getDataSource(){
		return this.dataSource;
	}
	
	protected void updateDataSourceTitle(String title){
		this.titlePanel.setTitle(title);
	}
	
	protected String createDataSourceTitle(){
		return getDataSourceName();
	}
	
	/**
	 * Returns an empty string when no source is set; storeDetails uses this name as its lookup
	 * key.
	 */
	protected String getDataSourceName(){
		if(getDataSource() != null){
			return getDataSource().getName();		
		}
		return "";
	}
	
	protected void setTableModelByDataSource(AbstractDataSource dataSource){
		if (dataSource instanceof XMLDataSource) {
            DataSourceTableModel tableModel = new DataSourceTableModel();
			getDataSourceTable().setModel(tableModel);
            // Caps the first column at 25 pixels wide.
            getDataSourceTable().getColumnModel().getColumn(0).setMaxWidth(25);
		}
	}
	
	/**
	 * Looks up the source by the name of the one currently shown and writes the panel contents
	 * into that source. If the model has no source with that name, nothing is saved.
	 */
	public void storeDetails(LookupTableModel model) {
		AbstractDataSource dataSource = model.getDatasource(getDataSourceName());
		if(dataSource == null) return ;
		saveDataSource(dataSource);
	}

	/**
	 * The listener is removed first so that setDefaultValue does not fire an event back into this
	 * panel's text field. On return, this panel is registered on the given source.
	 */
	public void saveDataSource(AbstractDataSource dataSource) {
		dataSource.removeModelChangeListener(this);
		
		dataSource.setDefaultValue(getDefaultValueComponent().getText());

        // The rows here are the UI table's own row type, fully qualified to tell it apart from the
        // core model class of the same simple name. Each row is converted in table order.
        final List<com.velnonex.ibis.plugins.lookup.ui.module.tables.DataSourceTableRow> rows = ((DataSourceTableModel) getDataSourceTable().getModel()).getRows();

		final List<DataSourceTableRow> rowList = new ArrayList<DataSourceTableRow>(rows.size());
        for (com.velnonex.ibis.plugins.lookup.ui.module.tables.DataSourceTableRow row : rows) {
            rowList.add(TableDataUtil.createDatasourceTableRow(row));
        }
        
        dataSource.setRowList(rowList);
		
		dataSource.addModelChangeListener(this);
	}
	
	/**
	 * Only default-value changes are mirrored into the field; all other model events are ignored.
	 */
	public void modelChanged(AbstractLookupTableModelChangedEvent event) {
		if(event instanceof DataSourceDefaultValueChangedEvent){
			DataSourceDefaultValueChangedEvent evt = (DataSourceDefaultValueChangedEvent)event;
			setDefaultValueOnTextField((String)evt.getChangedValue());
		}		
	}
	
	/**
	 * Detaching the document listener stops setText from calling
	 * setDefaultValueWithValueFromTextField and writing the same value back into the source.
	 */
	private void setDefaultValueOnTextField(String value){
		getDefaultValueComponent().getDocument().removeDocumentListener(getDocumentListener());
		getDefaultValueComponent().setText(value);
		getDefaultValueComponent().getDocument().addDocumentListener(getDocumentListener());
	}
	
	private DocumentListener getDocumentListener(){
		if(documentListener == null){
			documentListener = new DocumentListener() {
				
				// Each callback passes the field's whole current text, so the result does not
				// depend on which kind of edit fired.
				public void removeUpdate(DocumentEvent e) {
					setDefaultValueWithValueFromTextField(getDefaultValueComponent().getText());
				}
				
				public void insertUpdate(DocumentEvent e) {
					setDefaultValueWithValueFromTextField(getDefaultValueComponent().getText());
				}
				
				public void changedUpdate(DocumentEvent e) {
					setDefaultValueWithValueFromTextField(getDefaultValueComponent().getText());					
				}
			};
		}
		return documentListener;
	}
	
	/**
	 * Writes the typed value into the source while this panel is unregistered, so the resulting
	 * change event does not call setText on the field that is still being edited.
	 */
	void setDefaultValueWithValueFromTextField(String value){
		this.dataSource.removeModelChangeListener(this);
		this.dataSource.setDefaultValue(value);
		this.dataSource.addModelChangeListener(this);
	}

	public String getComponentName() {
		return "XMLDatasourceDetails";
	}
	
}
