package com.velnonex.ibis.configuration.utils.db.template;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Dialog with functionality to select needed fields from selected tables 
 *
 */
public class FieldSelectPanel extends TemplateWizardBasePanel {

	/** Utility Trace attribute */
	static private IBISTracer Tracer = IBISTracer.getTracer(FieldSelectPanel.class);

	/** List of fields from the selected Tables */
	private JList sourceFields;
	
	/** Table of fields selected for the SQL Template*/
	private AliasTable targetFields;

	/** Button to activate the addition of fields into template task */
	private IBISJButton toSelectedButton;
	
	/** Button to activate the removal of fields from template task */
	private IBISJButton fromSelectedButton;
	
	/** the set statement of this template */
	private String statement = "";
	
	public FieldSelectPanel() {
		super();
		setTitle(getLangString("query.wizard.fields.panel.title"));
		setDescription(getLangString("query.wizard.fields.panel.description"));
	}

	/**
	 * initialize the panel with all graphical objects like labels and buttons etc.
	 */
	@Override
	protected void initializePanel() {
		sourceFields = new JList();
		sourceFields.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		targetFields = new AliasTable();
		toSelectedButton = IBISComponentFactory.createButton(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_EAST)).withName("ToSelected");
		toSelectedButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addToSelected();
			}
		});
		fromSelectedButton = IBISComponentFactory.createButton(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_WEST)).withName("FromSelected");
		fromSelectedButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeFromSelected();
			}
		});
		
		DialogGroupPanel tablesDialog = new DialogGroupPanel(getLangString("query.wizard.fields.dialog.title"), new GridBagLayout());
		tablesDialog.add(ScrollPaneFactory.createScrollPane(sourceFields), new GridBagConstraints(0, 0, 1, 4, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		tablesDialog.add(toSelectedButton, new GridBagConstraints(1, 0, 1, 2, 0, 1, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));
		tablesDialog.add(fromSelectedButton, new GridBagConstraints(1, 2, 1, 2, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
		tablesDialog.add(targetFields.getPanel(), new GridBagConstraints(2, 0, 1, 4, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
		
		JPanel wizardPanel = new JPanel(new RowLayout());
		wizardPanel.add(tablesDialog, "fill");
		addCentered(wizardPanel);
		
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.wizard.BasePage#prepareComponents()
	 */
	@Override
	protected void prepareComponents() {
		super.prepareComponents();
		// The statement type falls back to "" when the attribute is missing, so the "select" and
		// "update" checks below are simply false rather than failing on null.
		statement = getQuery().getRootElement().attributeValue("type", "");
		initSourceFieldList();
		setNextPanel();
	}

	/**
	 * just checks if any field has been selected
	 * @return WizardErrors if no field has been selected
	 */
    @Override
    public WizardErrors validatePanel() {
		// At least one field row must exist before the wizard may continue. The error is attached
		// to the add button.
		if (((AliasTableModel) targetFields.getModel()).getValues().size() == 0) {
			WizardErrors error = new WizardErrors(getLangString("Error"));
			error.addError(getLangString("query.wizard.fields.error.selectFields"), toSelectedButton);
			return error;
		}
		return null;
	}

	/**
	 * just save the fields for later use
	 */
	@Override
    public void savePanel() {
		List list = ((AliasTableModel) targetFields.getModel()).getValues();
		TemplateHelper.saveFieldAlias(getQuery(), list);
		super.savePanel();
	}

	/**
	 * Overrides Sequence Manager setting because other sequence is available, if
	 * the insert statement is selected
	 */
	@Override
    public void setNextPanel() {
		// Only update and select templates go on to the condition page. For any other type the
		// sequence manager keeps its default next page.
		if ("update".equals(statement) || "select".equals(statement)) {
			getSequenceManager().setNext("FieldSelectPanel","ConditionSelectPanel");
		}
	}
	
	/**
	 * Initializes the source field list with the fields of the selected tables.
	 */
	protected void initSourceFieldList() {
		// Collect the fields of each table from the metadata
		// Add in correctly formated list
		sourceFields.setListData(new Vector<Object>());
		((AliasTableModel) targetFields.getModel()).deleteAllRows();
		List tables = TemplateHelper.getTableElement(getQuery())
				.element("tableNames").elements();
		// A TreeSet sorts the entries and drops duplicates. "*" sorts before letters and digits,
		// so when it is present it is the entry selected at index 0.
		Set items = new TreeSet();
		// A select on exactly one table offers a bare "*". With several tables, each table gets
		// its own "name.*" entry instead.
		if (tables.size() == 1 && "select".equals(statement)) { // add field * in case of one table
			items.add("*");
		}
		List sf = TemplateHelper.getSelectedFields(getQuery());
		// Fields already in the target table are left out of the source list, so one field never
		// shows on both sides.
		Set names = TemplateHelper.getSelectedNames(sf);
		for (int i = 0; i < tables.size(); i++) {
			Element table= ((Element) tables.get(i));
			String name = table.getText();
			String xpath = "/MetaData/*/" + name + "/*"; 
			String alias= table.attributeValue("alias", "");
			// A non-empty alias replaces the table name as the field prefix. When schemas are
			// supported, the rebuilt XPath still uses the table name.
			if (!"".equals(alias)){
				name = alias;
			}
			if (tables.size() > 1 && "select".equals(statement)) {
				items.add(name + ".*");
			}

			// When the metadata marks schemas as unsupported, the XPath from above is kept and
			// searches every schema for the plain table text.
			if ((getMetadata().selectSingleNode("/MetaData/NO_SCHEMAS_SUPPORTED") == null)) { 			// check if no-schema is supported and be aware of qualified table names
				if (table.getText().indexOf(".") > 0) { // qualified table name used							
					xpath = "/MetaData/"
							+ table.getText().substring(0, table.getText().indexOf(".")) + "/"
								+ table.getText().substring(table.getText().indexOf(".") + 1) + "/*";
				} else {
					xpath = "/MetaData/*/" + table.getText() + "/*"; 
				}
			}
			Tracer.debug("xpath: " + xpath);
			List list = getMetadata().getRootElement().selectNodes(
					xpath);
			Tracer.debug("xpath list: " + list.size());
			for (int j = 0; j < list.size(); j++) {
				Node tNode = (Node) list.get(j);
				String _name = tNode.getName();
				// Metadata nodes named InvalidXmlName are never offered as fields.
				if (!"InvalidXmlName".equals(_name)) {
					_name = name + "." + _name;
					if (!names.contains(_name)) {
						items.add(_name);
					}
				}
			}
		}
		sourceFields.setListData(items.toArray());
		sourceFields.setSelectedIndex(0);
		targetFields.setValues(sf);
	}
	
	/**
	 * add a field to target list
	 */
	protected void addToSelected() {
		// The prefix is the text before the first dot. For "*" it is "", so the wildcard looked up
		// is ".*".
		int selectedIndex = sourceFields.getSelectedIndex();
		if (selectedIndex > -1) {
		    String tbl = (String) sourceFields.getModel().getElementAt(selectedIndex);
			String prefix="";
			if (tbl.indexOf(".")>-1){
				prefix= tbl.substring(0, tbl.indexOf("."));
			}
			String all = prefix + ".*";
		    Set names = targetFields.getSelecetedValueNames(null);
		    // Nothing more can be added while a wildcard covering this prefix, or a bare "*", is
		    // already selected.
		    if (names.contains(all)||names.contains("*")){					// check for * if an alias to every field exists
		    	IBISMessage.getInstance().showErrorByKey(getLangString("query.wizard.fields.error.allSelected"));
		    } else {
		    	// check if an exising * alias must be deleted
			    if (tbl.endsWith("*") && targetFields.getSelecetedValueNames(prefix).size()>0){
			    	// A wildcard is refused while individual names with the same prefix are still
			    	// in the target, so those must be removed first.
			    	IBISMessage.getInstance().showErrorByKey(getLangString("query.wizard.fields.error.removeIndividual" ));
			    } else {
			        targetFields.addSelectedItem(tbl);
					// The source list is rebuilt without the moved item and stays in sorted order.
					Set v = new TreeSet();
					for (int i = 0; i < sourceFields.getModel().getSize(); i++) {
						if (selectedIndex != i) {
							v.add(sourceFields.getModel().getElementAt(i));
						}
					}
					sourceFields.setListData(v.toArray());
					// Selection moves to the previous entry, clamped to 0, and is only set when
					// entries remain.
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = 0;
					}
					if (sourceFields.getModel().getSize() > 0) {
						sourceFields.setSelectedIndex(selectedIndex);
					}
			    }
		    }
		}
	}

	/**
	 * remove a field again from target list
	 */
	protected void removeFromSelected() {
		// The item taken out of the target goes back into the sorted source list.
		String item = targetFields.removeSelectedItem();
		if (item != null) {
			int selectedIndex = sourceFields.getSelectedIndex();
			Set v = new TreeSet();
			for (int i = 0; i < sourceFields.getModel().getSize(); i++) {
				v.add(sourceFields.getModel().getElementAt(i));
			}
			v.add(item);
			sourceFields.setListData(v.toArray());
			if (selectedIndex > -1) {
				sourceFields.setSelectedIndex(selectedIndex);
			} else {
				sourceFields.setSelectedIndex(v.size());
			}
		}
	}
}
