/*
 * Wizard panel that configures an XML diff: two document sources (base and diff), a
 * highlight-differences flag and a table of identifiable objects. initializePanel builds the
 * components. Each prepare mode then calls setFields to load the module properties into them, and
 * savePanel writes them back. Each document source is stored as a type code (XML, VAR or FIX) with
 * a path, and the static case also stores the document itself. Choosing or changing the base
 * document hands it to the object table, so the XPath assistant works over it.
 */
package com.velnonex.ibis.plugins.xmldiff.panel;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.I_FileChangeListener;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Wizard-Panel to configure an IBIS XML Diff
 */
public class IBISXmlDiffPanel extends ConnectorWizardBasePanel {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISXmlDiffPanel.class);

	/**
	 * Type codes stored under Document1Source and Document2Source. setFields falls back to
	 * SOURCE_TYPE_DATASTREAM when the property is absent.
	 */
	private static final String SOURCE_TYPE_DATASTREAM = "XML";
	private static final String SOURCE_TYPE_VARIABLESTREAM = "VAR";
	private static final String SOURCE_TYPE_STATIC = "FIX";
	
	/**
	 * Used both as the property key for the flag and as the checkbox's component name.
	 */
	public static final String HIGHLIGHT_DIFFERENCES = "highlightDifferences";
	
	private XmlDiffComponent fComponentBaseDocument;
	private XmlDiffComponent fComponentDiffDocument;
	private IBISJCheckBox highlightDifferences;
	private IBISXmlDiffObjectTable table;

	
	private DialogGroupPanel createBaseDocumentPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("XmlDiff.Label.ConfigDocument1"));
		fComponentBaseDocument = new XmlDiffComponent();
		// A new file refreshes the table's base document, and so does a source switch. For the
		// switch, only the SELECTED event triggers the refresh, not the matching DESELECTED one.
		fComponentBaseDocument.getFileField().addFileChangeListener(
				new I_FileChangeListener() {
					public void fileChanged(File newFile) {
						baseDocumentChanged();
					}
				});
		fComponentBaseDocument.addItemSelectionListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					baseDocumentChanged();
				}
			}
		});
		panel.addAsRow(fComponentBaseDocument);
		return panel;
	}
	
	
	/**
	 * Passes the currently selected base document to the table; when opening the assistant, the
	 * table skips a null document.
	 */
	void baseDocumentChanged() {
		table.setBaseDocument(fComponentBaseDocument.getDocument());
	}
	
	
	/**
	 * The diff document gets no listeners, because only the base document feeds the XPath
	 * assistant.
	 */
	private DialogGroupPanel createDiffDocumentPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("XmlDiff.Label.ConfigDocument2"));
		fComponentDiffDocument = new XmlDiffComponent();
		panel.addAsRow(fComponentDiffDocument);
		return panel;
	}

	@Override
	public String getDescription() {
		return getLangString("XmlDiff.Description");
	}

	@Override
	public String getTitle() {
		return getLangString("XmlDiff.Title");
	}
	
	@Override
	protected void initializePanel() {
		// Main panel
		JPanel panel = new JPanel(new BorderLayout());
		
		// North panel (containing the two diff documents)
		JPanel northPanel = new JPanel(new RowLayout());
		DialogGroupPanel panelBaseDocument = createBaseDocumentPanel();
		DialogGroupPanel panelDiffDocument = createDiffDocumentPanel();
		northPanel.add(panelBaseDocument);
		northPanel.add(panelDiffDocument);
		// Check box for highlighting differences
		highlightDifferencesCheckBox(northPanel);
		
		// Panel for table of identifiable objects
		DialogGroupPanel panelObjectIDTable = new DialogGroupPanel(getLangString("XmlDiff.Title.ObjectIdentification"), new BorderLayout(5,5 ));
		// The table is created after the base document panel has registered its listeners, so
		// baseDocumentChanged must not fire before this line runs.
		table = new IBISXmlDiffObjectTable();
		Component comp = new HintLabel(
				getLangString("XmlDiff.Info.ObjectIdentification"));
		panelObjectIDTable.add(new TableDecorator(table), BorderLayout.CENTER);
		panelObjectIDTable.add(comp, BorderLayout.NORTH);
		
		// Final step: Put the different panels together
		panel.add(northPanel, BorderLayout.NORTH);
		panel.add(panelObjectIDTable, BorderLayout.CENTER);
		addCentered(panel);
	}
	
	
	private void highlightDifferencesCheckBox(JPanel northPanel) {
		highlightDifferences = IBISComponentFactory
				.createCheckBox(getLangString("XmlDiff.CheckBox.HighlightDifferences"))
				.withName(HIGHLIGHT_DIFFERENCES);
		northPanel.add(highlightDifferences);
	}

	@Override
	protected void prepareComponents() {
	}

	@Override
	public void prepareElementsForModeNew() {
		// All three modes load the fields in the same way.
		setFields();
	}

	@Override
	public void prepareElementsForModeEdit() {
		setFields();
	}

	@Override
	public void prepareElementsForModeView() {
		setFields();
	}
	
	/**
	 * Fills the fields from the module properties
	 */
	private void setFields() {
		ModulePropertyHandler model = getModel();
		// Missing properties default to the datastream type and an empty path. The path is used
		// for both the datastream and the variable source, but namespaces are restored only for
		// the datastream and static sources. The static source reads its text from
		// Document1FixInfo and, if stored, the Document1 document.
		String source = model.getProperty("Document1Source", SOURCE_TYPE_DATASTREAM);
		String path = model.getProperty("Document1Path", "");
		if (source.equals(SOURCE_TYPE_DATASTREAM)) {
			fComponentBaseDocument.setDatastreamSelected(true);
			fComponentBaseDocument.setDatastreamValue(path);
			Map<String,String> nsMap = getNamespaceMap(model,"Document1PathNamespaces");
			fComponentBaseDocument.setNamespaces(nsMap);
		} else if (source.equals(SOURCE_TYPE_STATIC)) {
			fComponentBaseDocument.setStaticValueSelected(true);
			String info = model.getProperty("Document1FixInfo", "");
			fComponentBaseDocument.setStaticValue(info);
			if (model.containsProperty("Document1")) {
				XMLDocumentProperty baseDocument = (XMLDocumentProperty) model.get("Document1");
				Map<String,String> nsMap = getNamespaceMap(model,"Document1PathNamespaces");
				fComponentBaseDocument.setDocument(baseDocument.documentValue(),nsMap);
			}
		} else if (source.equals(SOURCE_TYPE_VARIABLESTREAM)) {
			fComponentBaseDocument.setVariableSelected(true);
			fComponentBaseDocument.setVariableValue(path);
		}
		
		// Same steps for the diff document, using the Document2 keys.
		source = model.getProperty("Document2Source", SOURCE_TYPE_DATASTREAM);
		path = model.getProperty("Document2Path", "");
		if (source.equals(SOURCE_TYPE_DATASTREAM)) {
			fComponentDiffDocument.setDatastreamSelected(true);
			fComponentDiffDocument.setDatastreamValue(path);
			Map<String,String> nsMap = getNamespaceMap(model,"Document2PathNamespaces");
			fComponentDiffDocument.setNamespaces(nsMap);
		} else if (source.equals(SOURCE_TYPE_STATIC)) {
			fComponentDiffDocument.setStaticValueSelected(true);
			String info = model.getProperty("Document2FixInfo", "");
			fComponentDiffDocument.setStaticValue(info);
			if (model.containsProperty("Document2")) {
				XMLDocumentProperty baseDocument = (XMLDocumentProperty) model.get("Document2");
				Map<String,String> nsMap = getNamespaceMap(model,"Document2PathNamespaces");
				fComponentDiffDocument.setDocument(baseDocument.documentValue(),nsMap);
			}
		} else if (source.equals(SOURCE_TYPE_VARIABLESTREAM)) {
			fComponentDiffDocument.setVariableSelected(true);
			fComponentDiffDocument.setVariableValue(path);
		}
		
		// Only a true value is applied; when the flag is false or absent, the checkbox keeps its
		// current state.
		if (model.getBoolProperty(HIGHLIGHT_DIFFERENCES)) {
			highlightDifferences.setSelected(model.getBoolProperty(HIGHLIGHT_DIFFERENCES));
		}
		
		// Each list entry is a map with ObjectPath, ObjectId and an optional Namespaces map, in
		// the form savePanel writes, and each entry becomes one table row.
		if (getModel().containsProperty("IdentifiableObjects")) {
			ListProperty identifiableObjects = (ListProperty) getModel().get("IdentifiableObjects");
			for (int i=0; i<identifiableObjects.size(); i++) {
				MapProperty identifiableObject = (MapProperty) identifiableObjects.get(i);
				String object = (String)identifiableObject.toMap().get("ObjectPath");
				String objectId = (String)identifiableObject.toMap().get("ObjectId");
				Map<String,String> nsMap = new HashMap<String, String>(0);				
				if (identifiableObject.containsProperty("Namespaces")) {
					nsMap = ((MapProperty)identifiableObject.get("Namespaces")).toMap();
				}				
				IBISXmlDiffObjectTable.ObjectData newRow = new IBISXmlDiffObjectTable.ObjectData(object, objectId, nsMap);				
				((IBISXmlDiffObjectTableModel) table.getBaseTableModel()).appendRow(newRow);
			}
		}
		
		// When nothing was loaded, an empty row is added so the user has a row to type into.
		if (table.getRowCount() == 0) {
			((IBISXmlDiffObjectTableModel) table.getBaseTableModel())
					.appendRow(new IBISXmlDiffObjectTable.ObjectData());
		}
	}

	/**
	 * Returns the stored prefix map, or a new empty map when the key is absent.
	 */
	private Map<String, String> getNamespaceMap(ModulePropertyHandler model,
			String propertyKey) {
		if (model.containsProperty(propertyKey)) {
			MapProperty doc1NsMap = (MapProperty) model.get(propertyKey);
			return doc1NsMap.toMap();
		}
		return new HashMap<String, String>(0);
	}

	@Override
	public void savePanel() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("savePanel()");
		}
		ModulePropertyHandler model = getModel();
		// Only the selected source sets Document1Source and Document1Path. If no source is
		// selected, both keep their previous values.
		if (fComponentBaseDocument.isDatastreamSelected()) {
			model.setProperty("Document1Source",SOURCE_TYPE_DATASTREAM);
			model.setProperty("Document1Path", fComponentBaseDocument.getDatastreamValue());
		} else
		if (fComponentBaseDocument.isVariableSelected()) {
			model.setProperty("Document1Source",SOURCE_TYPE_VARIABLESTREAM);
			model.setProperty("Document1Path", fComponentBaseDocument.getVariableValue());
		} else
		if (fComponentBaseDocument.isStaticValueSelected()) {
			model.setProperty("Document1Source",SOURCE_TYPE_STATIC);			
			// The static document is stored as an XMLDocumentProperty under Document1, which
			// setFields reads back together with Document1PathNamespaces.
			XMLDocumentProperty property = new XMLDocumentProperty("Document1");
			property.setValue(fComponentBaseDocument.getDocument());
			model.setProperty(property);
			model.setProperty("Document1Path", fComponentBaseDocument.getStaticValue());
		}
		// The namespaces and the three per-source texts are written whatever source is selected.
		// Of these, setFields reads back only the namespaces and Document1FixInfo.
		model.setProperty(MapProperty.valueOf("Document1PathNamespaces", fComponentBaseDocument.getNamespaceMap()));
		model.setProperty("Document1PathInfo", fComponentBaseDocument.getDatastreamValue());
		model.setProperty("Document1VarInfo", fComponentBaseDocument.getVariableValue());
		model.setProperty("Document1FixInfo", fComponentBaseDocument.getStaticValue());
		
		// Same steps for the diff document under the Document2 keys.
		if (fComponentDiffDocument.isDatastreamSelected()) {
			model.setProperty("Document2Source",SOURCE_TYPE_DATASTREAM);
			model.setProperty("Document2Path", fComponentDiffDocument.getDatastreamValue());
		} else
		if (fComponentDiffDocument.isVariableSelected()) {
			model.setProperty("Document2Source",SOURCE_TYPE_VARIABLESTREAM);
			model.setProperty("Document2Path", fComponentDiffDocument.getVariableValue());
		} else
		if (fComponentDiffDocument.isStaticValueSelected()) {
			model.setProperty("Document2Source",SOURCE_TYPE_STATIC);
			XMLDocumentProperty property = new XMLDocumentProperty("Document2");
			property.setValue(fComponentDiffDocument.getDocument());
			model.setProperty(property);
			model.setProperty("Document2Path", fComponentDiffDocument.getStaticValue());
		}
		model.setProperty(MapProperty.valueOf("Document2PathNamespaces", fComponentDiffDocument.getNamespaceMap()));
		model.setProperty("Document2PathInfo", fComponentDiffDocument.getDatastreamValue());
		model.setProperty("Document2VarInfo", fComponentDiffDocument.getVariableValue());
		model.setProperty("Document2FixInfo", fComponentDiffDocument.getStaticValue());
		
		model.setProperty(HIGHLIGHT_DIFFERENCES, highlightDifferences.isSelected());
		
		// The list is rebuilt from scratch. The old property is removed, rows missing an object or
		// an ID are dropped, and the list is set only if at least one row remains.
		getModel().removeProperty("IdentifiableObjects");
		ListProperty identifiableObjects = new ListProperty("IdentifiableObjects");
		List<IBISXmlDiffObjectTable.ObjectData> rows = ((IBISXmlDiffObjectTableModel) table
				.getBaseTableModel()).getRows();
		for (IBISXmlDiffObjectTable.ObjectData row : rows) {
			if (StringUtil.isSet(row.object) && StringUtil.isSet(row.objectId)) {
				String objectName = "IdentifiableObject";
				// The entry is named after the last path segment when that segment is longer than
				// one character; otherwise it gets the generic name. Example: /root/item has its
				// last slash at 5 and length 10, and 5 < 8, so the name is item. For /root/a, 5 <
				// 5 is false, giving IdentifiableObject; a trailing slash also gives the generic
				// name.
				if (row.object.trim().lastIndexOf('/')<(row.object.length()-2)) {
					objectName = row.object.trim().substring(row.object.trim().lastIndexOf('/')+1);
				}
				MapProperty identifiableObject = new MapProperty(objectName);
				identifiableObject.setProperty(new StringProperty("ObjectPath",row.object));
				identifiableObject.setProperty(new StringProperty("ObjectId", row.objectId));
				MapProperty identifiableObjectNamespaces = new MapProperty("Namespaces");
				// Prefixes are trimmed before they are used as keys; their values are stored
				// unchanged.
				for (String prefix : row.namespaces.keySet()) {
					identifiableObjectNamespaces.setProperty(new StringProperty(prefix.trim(), row.namespaces.get(prefix)));
				}
				identifiableObject.setProperty(identifiableObjectNamespaces);
				identifiableObjects.addProperty(identifiableObject);
			}
		}
		if (identifiableObjects.size()>0) {
			getModel().setProperty(identifiableObjects);
		}
		else {
			getModel().removeProperty("IdentifiableObjects");
		}
		
		// Passes the saved properties to GlobalVariableUtil with a key made of the current user,
		// "@" and the module name, plus the label XML Diff.
		GlobalVariableUtil.updateGlobalVariableUsageForModuleProperties(model, CurrentUser.getName() + "@"
				+ getModuleName(), "XML Diff");
	}

	@Override
	public WizardErrors validatePanel() {
		// Returns the errors of the first component that fails, checking the base document first,
		// and null when both are valid.
		if (!fComponentBaseDocument.isValidComponent()) {
			return fComponentBaseDocument.validateComponent();
		}
		if (!fComponentDiffDocument.isValidComponent()) {
			return fComponentDiffDocument.validateComponent();
		}
		// Other validations not necessary
		return null;
	}

}
