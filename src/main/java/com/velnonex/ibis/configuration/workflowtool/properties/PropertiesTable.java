package com.velnonex.ibis.configuration.workflowtool.properties;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.table.editor.TextAreaCellEditorWithButton;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xpath.XPathSelector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Table for module properties. Model columns used here: 0 and 1 are the expression and value check
 * boxes in column 2, 3 is the module property name, 4 and 6 are check boxes, 5 is the workflow
 * system property name, 7 marks a workflow system property row.
 */
public class PropertiesTable extends JTable implements ActionListener{

	private static IBISTracer Tracer = IBISTracer.getTracer(PropertiesTable.class);

	/**
	 * The model of the table.
	 */
	protected TableModel _myTableModel;
	private String _sourceFile = null;
	/** A Map with String prefixes and String namespaces */
	private Map _sourceNamespaces = null;
	private JComboBox _sysPropList = null;
	private I_Workflow workflow = null;
	private String moduleID = null;
	private Map<String, String> mapAll = new HashMap<String, String>();
	private Map<String, String> mapAvb = new HashMap<String, String>();
	private boolean showModuleId = false;
	private String referenceXPath = null;

	/**
	 * Leaves the model unset and installs no renderers or listeners.
	 */
	public PropertiesTable(){
	}

	/**
	 * Constructor for Properties table.
	 * @param properties - module properties
	 * @param systemPropMap - map of workflow system properties
	 * @param workflow - workflow
	 * @param modId - id of the module
	 */
	public PropertiesTable(Properties properties, Map systemPropMap, I_Workflow workflow, String modId){
		// Workflow and module ID must be set before init(), which reads both.
		setWorkflow(workflow);
		setModuleID(modId);
		init();
		((PropertiesTableModel)_myTableModel).setData(properties, systemPropMap);
	}

	/**
	 * Initialize all required components with table.
	 * @return JPanel with all properties table components.
	 */
	public JPanel getPanel(){
		// Builds a new panel each call; column reordering is switched off because the code mixes
		// view column indices with fixed model indices.
		JPanel _panel = new JPanel(new BorderLayout());
		getTableHeader().setReorderingAllowed(false);
		JScrollPane scrollPaneSettings = new JScrollPane();
		scrollPaneSettings.setViewportView(this);
		_panel.add(scrollPaneSettings,BorderLayout.CENTER);
		return _panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The commands match the names given to the popup menu items.
		String sourceText = e.getActionCommand();
		if("LTInsertRow".equals(sourceText)){
			appendRows(1, 1);
		}else if("AdapterDeleteRow".equals(sourceText)){
			deleteRows();
		}
		else if("Copy".equals(sourceText)){
			copyRows();
		}
		else if("Paste".equals(sourceText)){
			pasteRows();
		}
	}

	/**
	 * Set table model and all columns with according Cell Renderers.
	 */
	protected void init(){
		Tracer.debug("PropertiesTable.init()");
		// The renderer below gets these map instances, so later changes inside them show up in
		// rendering.
		setModel(_myTableModel = new PropertiesTableModel());
		I_WorkflowModule module = getWorkflow().getModuleById(getModuleID());
		mapAll = WorkflowUtils.getAllWSP(getWorkflow());
		mapAvb = WorkflowUtils.getAvailableWSP(getWorkflow(), module);
		PropertiesCellRenderer renderer = new PropertiesCellRenderer(mapAvb, mapAll, getModuleID());
		PropertyBooleanRenderer rendererCheckBox = new PropertyBooleanRenderer();
		TableColumn tableColumn = getColumnModel().getColumn(0);
		tableColumn.setMaxWidth(40);
		tableColumn.setPreferredWidth(30);
		tableColumn.setCellRenderer(rendererCheckBox);
		
		tableColumn = getColumnModel().getColumn(1);
		tableColumn.setMaxWidth(40);
		tableColumn.setPreferredWidth(30);
		tableColumn.setCellRenderer(rendererCheckBox);
		
		tableColumn = getColumnModel().getColumn(2);
		tableColumn.setPreferredWidth(250);
		tableColumn.setCellRenderer(renderer);	

		tableColumn = getColumnModel().getColumn(3);
		tableColumn.setPreferredWidth(200);
		tableColumn.setCellRenderer(renderer);	

		tableColumn = getColumnModel().getColumn(4);
		tableColumn.setMaxWidth(40);
		tableColumn.setPreferredWidth(30);
		tableColumn.setCellRenderer(rendererCheckBox);
		
		tableColumn = getColumnModel().getColumn(5);
		tableColumn.setPreferredWidth(200);
		tableColumn.setCellRenderer(renderer);
		
		tableColumn = getColumnModel().getColumn(6);
		tableColumn.setMaxWidth(40);
		tableColumn.setPreferredWidth(30);
		tableColumn.setCellRenderer(rendererCheckBox);
		
		// Mouse and key actions are ignored while the table is disabled.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				if(isEnabled()){
				tableMouseClicked(evt);
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (!isEnabled()){
					return;
				}
				if(e.getKeyCode()==KeyEvent.VK_INSERT)
				{
					e.consume();
					appendRows(1,1);
				}
				if ( e.getKeyCode() == KeyEvent.VK_DELETE) {
					e.consume();
					deleteRows();
				}
				if ( e.isControlDown() && e.getKeyCode() == KeyEvent.VK_C) {
					e.consume();
					copyRows();
				}
				if ( e.isControlDown() && e.getKeyCode() == KeyEvent.VK_V) {
					e.consume();
					pasteRows();
				}
			}
		});
	}
	
	@Override
	public void editingStopped(ChangeEvent e) {
		// Read before super.editingStopped, which ends editing and resets both to -1.
		int col = getEditingColumn();
		int row = getEditingRow();

		// only check the cell if one is being edited
		if (col > -1 && row > -1) {
			//mark deselect cell in Category but this parameter is still existed in Expression
			if(col== 0){
				// Values read from the model here are the values before this edit, because the
				// editor value is only written by super.editingStopped.
				Object o;
				o = getModel().getValueAt(row, col);
				boolean selected = ((Boolean) o).booleanValue();
				if(!selected){
					getModel().setValueAt(Boolean.FALSE, row, 1);	
					getModel().setValueAt(Boolean.FALSE, row, 6);
				}		
			}else if(col == 1){
				Object o;
				o = getModel().getValueAt(row, col);
				boolean selected = ((Boolean) o).booleanValue();
				if(!selected){
					getModel().setValueAt(Boolean.FALSE, row, 0);	
				}
				else{
					getModel().setValueAt(Boolean.FALSE, row, 6);
				}
			}else if(col == 4){
				if(getModel() instanceof PropertiesTableModel){
					Object o;
					o = getModel().getValueAt(row, col);
					boolean selected = ((Boolean) o).booleanValue();
					if(selected){
						getModel().setValueAt("", row, 5);
					}
					else{
						//set default value of Workflow Map Property
						String name = "var." + getModel().getValueAt(row, 3).toString();
						// For a name "Host" in column 3 this gives "var.Host".
						getModel().setValueAt(name, row, 5);
					}
				}
			}else if (col == 3){
				// test if the new ModulePropertyName is unique (if it is different to the old one)
				String oldModulePropertyName = (String)getModel().getValueAt(row, col);
				// Only a changed name is checked; equal names that differ only in case count as
				// unchanged.
				String newModulePropertyName = (String)getCellEditor().getCellEditorValue();
				if (!oldModulePropertyName.equalsIgnoreCase(newModulePropertyName)
						&& isModulePropertyNameUnique(newModulePropertyName) == false) {
						IBISMessage.getInstance().showWarning(
								BasePanel.getLangString("PropertyMapping.error.modulepropertynameNotUnique",
										new String[]{newModulePropertyName}));
						// Returning without super.editingStopped keeps the editor open and the new
						// name out of the model.
						return;
				}
			}
		}	
		// handle new model data
		super.editingStopped(e);
		// Runs after the edit is committed, so these checks see the new values.
		if(getModel() instanceof PropertiesTableModel){
			if(col==0||col==1){
				((PropertiesTableModel)getModel()).resetModuleProperty(row);
			}
			if(col==5){
				String value =getModel().getValueAt(row, col).toString();
				if(StringUtil.isSet(value)){
					try {
						// Shows a warning only; the exception is ignored, so an edit is never
						// rejected here.
						validateWSPName(value,true);
					} catch (Exception ex) {
						//do not need to mind
					}
				}	
			}
		}
	}
	
	/**
	 * Check if the given name not already decleared as module property
	 * 
	 * @param modulePropertyName
	 *            The potentially new ModulePropertyName
	 * 
	 * @return True, if the name is unique in the internal ModuleProperty list
	 *         otherwise false
	 */
	private boolean isModulePropertyNameUnique(String modulePropertyName) {
		// Compares case-insensitively against every row, including the row being edited.
		int numberOfRows = getModel().getRowCount();
		for (int i = 0; i < numberOfRows; i++) {
			String name = (String)getModel().getValueAt(i, 3);
			if(StringUtil.isSet(name)){
				if(modulePropertyName.equalsIgnoreCase(name)){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Check if the given Property Name is already used in workflow by another module or not 
	 * @param name - Property Name string object
	 * @param showWarring - boolean indicator to display message box with with warning in case of name is already used in workflow
	 * @throws VelnonexException - throws Exception in case of validation is not ok
	 */
	private void validateWSPName(String name, boolean showWarring) throws VelnonexException{
		Tracer.debug("validateWSPName(...)");
		// mapAll maps a property name to the ID of the module that declares it.
		if(mapAll.containsKey(name)){
			String _moduleId = mapAll.get(name);
			// The module name is looked up before the ID comparison, also when the name belongs to
			// this module.
			String _moduleName = getWorkflow().getModuleById(_moduleId).getName();
			if(!_moduleId.equals(getModuleID()))
			{
				// With showWarring false the first conflict is thrown; with true the user gets a
				// dismissible warning and nothing is thrown.
				VelnonexException ie = new VelnonexException("NameUsedInOtherWSP",name,_moduleName,_moduleId);
				if(!showWarring){
					throw ie;
				}
				IBISMessage.getInstance().showWarningOrNotAgain(ie.getFormattedMessageForLog(), "HideWarningDialog.NameUsedInOtherWSP");
			}
		}
	}

	/**
	 * Returns false at the first repeated non-empty name in column 5. Every row, including the
	 * last, is compared.
	 */
	private boolean isLocalWSPNamesUnique(){
		boolean unique = true;
	  	int rowCount = getModel().getRowCount();
	  	HashSet set = new HashSet();
	  	for(int i=0; i < rowCount; i++){
	  		String name = (String)getModel().getValueAt(i, 5);
	  		if(StringUtil.isSet(name)){
	  			unique = set.add(name);
	  			if(!unique){
	  				return unique;
	  			}
	  		}
	  	}
	  	return unique;
	  }

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		// if current cell is in the 3rd column
		if (column == 2) {
			TableModel tableModel = getModel();
			// Column 0 takes precedence over column 1 when both are checked.
			boolean isColSelected_D = ((Boolean)tableModel.getValueAt(row, 0)).booleanValue();
			boolean isColSelected_V = ((Boolean)tableModel.getValueAt(row, 1)).booleanValue();

			// Expression column is selected
			if (isColSelected_D == true) {
				// create a cell editor with button
				final PropertiesCellEditor editor = new PropertiesCellEditor();
				JButton _button = editor.getButtonComponent();
				_button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Opens the XPath selector and writes the chosen path into the editor's
						// text field.
						setXPathFromTree((JTextField)editor.getComponent());
					}
				});
				return editor;
			} else {
				// Value column is selected 
				if(isColSelected_V){	
					// The combo box is built once from the maps and showModuleId as they are at
					// first use and then shared by every row.
					if(_sysPropList==null){
						_sysPropList=getWSPComponent(mapAvb, mapAll, showModuleId);
						_sysPropList.setEditable(true);
					}
					return new DefaultCellEditor(_sysPropList);
				}
				return TextAreaCellEditorWithButton.createDefaultEditor(this);
			}

		} else {
			return super.getCellEditor(row, column);
		}
	}

	public void setWorkflow(I_Workflow workfow) {
		this.workflow = workfow;
	}

	public I_Workflow getWorkflow() {
		return workflow;
	}
  
	public void setModuleID(String id) {
		this.moduleID = id;
	}

	public String getModuleID() {
		return moduleID;
	}

	/**
	 * @param fileName
	 *            the _sourceFile to set
	 */
	public void setSourceFile(String fileName) {
		// An existing file is stored as an absolute path; any other name is kept unchanged.
		File file = new File(fileName);
		if (file.exists()) {
			_sourceFile = file.getAbsolutePath();
		} else {
			_sourceFile = fileName;
		}

	}

	/**
	 * @return the _sourceFile
	 */
	public String getSourceFile() {
		return _sourceFile;
	}

	/**
	 * @param ns
	 *            the Namespaces to set
	 */
	public void setSourceNamespaces(Map ns) {
		_sourceNamespaces = ns;
	}

	/**
	 * @return the Namespaces
	 */
	public Map getSourceNamespaces() {
		return _sourceNamespaces;
	}
	
	public void showModuleID(boolean show) {
		this.showModuleId = show;
	}

	/**
	 * @param xpath
	 *            the ReferenceXPath to set
	 */
	public void setReferenceXPath(String xpath) {
		referenceXPath = xpath;
	}

	/**
	 * @return the ReferenceXPath
	 */
	public String getReferenceXPath() {
		return referenceXPath;
	}
	
	/**
	 * Stop all editors in the table
	 */
	public void stopEditing() {
		int col = getEditingColumn();
		int row = getEditingRow();
		// only if a cell is currently being edited
		if (row != -1 && col != -1) {
			// Commits the current edit; the editor is non-null while a row and column are being
			// edited.
			getCellEditor().stopCellEditing();
		}
	}
	
	/**
	 * Validate on WSPNames.
	 * @throws VelnonexException
	 */
	public void validateTable() throws VelnonexException{
		// stop editing
		stopEditing();
		// validate on local duplicate names
		boolean uniqueNames = isLocalWSPNamesUnique();
		if(!uniqueNames){
			throw new VelnonexException("DublicateWSPNames");
		}
		//validate names used in workflow by another module
	  	int rowCount = getModel().getRowCount();
	  	// Checks the same rows as isLocalWSPNamesUnique, with warnings off, so the first name
	  	// owned by another module is thrown.
	  	for(int i=0; i < rowCount; i++){
	  		String name = (String)getModel().getValueAt(i, 5);
	  		if (StringUtil.isSet(name)) {
	  			validateWSPName(name,false);
	  		}
	  	}
	}
	
	protected void setXPathFromTree(final JTextField field) {
		XPathSelector selector = new XPathSelector(BasePanel.myIBISConfigurationSuite.getParentFrame(), BasePanel
				.getLangString("LTNodeSelector"));
		String srcFile = getSourceFile();
		if(StringUtil.isSet(srcFile)) {
			selector.setFile(srcFile);
		}
		selector.setNamespaces(getSourceNamespaces());
		selector.pack();
		selector.setLocationRelativeTo(selector.getOwner());
		// The selection, cancel state, file name and namespaces are read only after setVisible
		// returns.
		selector.setVisible(true);
		String xpath = null;

		String refXPath = getReferenceXPath();
		// A non-blank reference XPath plus a selected node gives a path relative to the reference
		// node.
		if (refXPath != null && !refXPath.trim().equals("")
				&& selector.getSelectionNode() != null) {
			xpath = getCrippedXPath(selector.getSelectionNode(), refXPath,
					getSourceNamespaces());
		} else {
			xpath = selector.getSelectionXpath();
		}
		// On cancel neither the field, the source file nor the namespaces change.
		if (!selector.isCanceled()) {
			if (xpath != null)
				field.setText(xpath);

			// set a new filename to tree model
			String fileName = selector.getFileName();
			if (StringUtil.isSet(fileName)) {
				setSourceFile(fileName);
			}

		}

		if (!selector.isCanceled()) {
			setSourceNamespaces(selector.getNamespaces());
		}
	}
	
	/**
	 * create a JComboBox component with all Workflow System Properties
	 * @param _mapAvb - available system properties in the module
	 * @param _mapAll - all available system properties
	 * @param showId - show the module id next to each property
	 * @return JComboBox component
	 */
	private static JComboBox getWSPComponent(Map<String, String> _mapAvb, Map<String, String> _mapAll, boolean showId) {

		// create list
		List<String> sysPropertyVector = new ArrayList<String>();

		//set all workfow system properties from Map
		if (!_mapAll.isEmpty()) {
			// All declared workflow system property names go first, then the default names missing
			// from _mapAvb.
			Set<String> set = _mapAll.keySet();
			Iterator<String> it = set.iterator();
			while (it.hasNext()) {
				sysPropertyVector.add(it.next());
			}
		}

		/*
		 * Add default workflow system properties to the list
		 */
		if (_mapAvb.get("ISProcessId") == null) {
			sysPropertyVector.add("ISProcessId");
		}
		if (_mapAvb.get("ISGlobalProcessId") == null) {
			sysPropertyVector.add("ISGlobalProcessId");
		}
		if (_mapAvb.get("ISWorkflowName") == null) {
			sysPropertyVector.add("ISWorkflowName");
		}
		if (_mapAvb.get("ISModuleName") == null) {
			sysPropertyVector.add("ISModuleName");
		}
		if (_mapAvb.get("ISModuleId") == null) {
			sysPropertyVector.add("ISModuleId");
		}
		if (_mapAvb.get("ISCurrentTime") == null) {
			sysPropertyVector.add("ISCurrentTime");
		}
		if (_mapAvb.get("ISUserName") == null) {
			sysPropertyVector.add("ISUserName");
		}
		if (_mapAvb.get("ISErrorString") == null) {
			sysPropertyVector.add("ISErrorString");
		}
		if (_mapAvb.get("ISErrorModuleName") == null) {
			sysPropertyVector.add("ISErrorModuleName");
		}
		if (_mapAvb.get("ISErrorModuleId") == null) {
			sysPropertyVector.add("ISErrorModuleId");
		}
		//sort list
		Collections.sort(sysPropertyVector, String.CASE_INSENSITIVE_ORDER);
		IBISJComboBox cBox = (IBISJComboBox) IBISComponentFactory.createComboBox(sysPropertyVector).withName("WSP");
		cBox.setFont(cBox.getFont().deriveFont(Font.PLAIN));
		// set new cell renderer
		cBox.setRenderer(new PropertiesListRenderer(_mapAvb, _mapAll, showId));
		return cBox;
	}
	
	protected void tableMouseClicked(MouseEvent evt) {
		if (SwingUtilities.isRightMouseButton(evt)) {
			// always end any eventually running editing to have safe data
			stopEditing();
			
			
			// With at most one row selected, a right-click selects the row under the cursor, so
			// the menu acts on that row.
			if (getSelectedRowCount() <= 1) {
				int row = rowAtPoint(evt.getPoint());
				getSelectionModel().setSelectionInterval(row, row);
			}

			// check if delete possible and copy possible
			boolean typeWSP = true;
			int row = getSelectedRow();
			if (row >= 0) {
				String propName = (String) _myTableModel.getValueAt(row, 3);
				// Module input and output rows can never be deleted; other rows only when column 7
				// is true.
				if ("ISModuleInput".equals(propName)
						|| "ISModuleOutput".equals(propName)) {
					typeWSP = false;
				} else {
					typeWSP = ((Boolean) _myTableModel.getValueAt(row, 7)).booleanValue();
				}
			}

			// check if paste possible
			boolean pastePossible = false;
			// isDataFlavorAvailable throws IllegalStateException when the system clipboard is
			// currently unavailable; paste is then disabled.
			try {
				pastePossible = Toolkit.getDefaultToolkit().getSystemClipboard()
						.isDataFlavorAvailable(PropertiesTableRowsTransferable.FLAVOR);
			} catch (Exception ex) {
				// IllegalStateException
				pastePossible = false;
			}

			ISPopupMenu popupMenu = new ISPopupMenu();
			popupMenu.addCommandMenuItem(this, "LTInsertRow");
			popupMenu.addCommandMenuItem(this, "AdapterDeleteRow", typeWSP);
			popupMenu.addSeparator();
			popupMenu.addCommandMenuItem(this, "Copy", (row >= 0));
			popupMenu.addCommandMenuItem(this, "Paste", pastePossible);

			// show popup menu with options
			popupMenu.show(evt);
		}

	}
//  ------------------------------------------------------------------------
//                            Add / remove row
//  ------------------------------------------------------------------------

	/**
	 * Inserts one or more empty rows above or below the last row. <BR>
	 * If the table has no rows, no row is added. The resulting row is selected.
	 * 
	 * @param count
	 *            determines how many rows to add
	 * @param aboveOrBelow
	 *            1=insert below the last row 0=insert above the last row
	 * @return always true
	 */
	protected boolean appendRows(int count, int aboveOrBelow) {
		Tracer.debug("appendRows(count=" + count + ", aboveOrBelow=" + aboveOrBelow + ")");
		// For 5 rows, aboveOrBelow 1 gives row 5 (after the last) and 0 gives row 4. With no rows
		// the result equals aboveOrBelow - 1 and nothing is inserted.
		int row = getRowCount() - 1 + aboveOrBelow;

		// the table has no rows
		if (row == aboveOrBelow - 1) {
		} else {
			if(getModel() instanceof PropertiesTableModel)
				((PropertiesTableModel)_myTableModel).insertRow(row, count);
		}
		// setMapperSelectedRow clamps a row past the end to the last row.
		setMapperSelectedRow(row);
		return true;
	}

	/**
	 * Deletes those selected rows that have the state 'workflow system property'.
	 * If the table becomes empty, a new empty row is inserted.
	 */
	protected void deleteRows() {
		Tracer.debug("deleteRows()");
		int[] rows = getDeletableRowsFromSelected();
		
		if (getModel() instanceof PropertiesTableModel) {
			((PropertiesTableModel)_myTableModel).deleteRows(rows);
		}
		// An empty row is inserted so the table never stays empty.
		if (getRowCount() == 0) {
			if(getModel() instanceof PropertiesTableModel)
				((PropertiesTableModel)_myTableModel).insertRow(0, 1);
		}
		
		if (rows.length > 0) {
			// Selects the position of the first deleted row, clamped to the new last row.
			setMapperSelectedRow(rows[0]);
		}
	}
	
	/**
	 * Returns an array with deletable selected rows (only the rows have a workflow system property).
	 *
	 * @return an array filled with the deletable selected rows (only workflow system property rows)
	 */
	private  int[] getDeletableRowsFromSelected() {
		// Only rows with column 7 true are kept, in selection order.
		int[] selectedRows = getSelectedRows();
		//keep only selected rows that are workflow system properties
		int[] tmpResult = new int[selectedRows.length];
		int j = 0;
		for(int i = 0; i < selectedRows.length; i++){
			boolean typeWSP = ((Boolean) _myTableModel.getValueAt(selectedRows[i], 7)).booleanValue();
			if(typeWSP){
				tmpResult[j++] = selectedRows[i];
			}
		}
		//copy tmp rows to return		
		int[] result = new int[j];
		System.arraycopy(tmpResult,0,result,0,j);
		return result;

	}
	
	protected void copyRows() {
		if(getModel() instanceof PropertiesTableModel){
			Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// get selected rows
			PropertiesTableModel propertiesTableModel = (PropertiesTableModel)getModel();
			int[] selectedRows = getSelectedRows();
			
			// clone the selected rows for the copy
			ArrayList<PropertiesTableRow> rowsToCopy = new ArrayList<PropertiesTableRow>(selectedRows.length);
			for(int i=0; i < selectedRows.length; i++){
				PropertiesTableRow rowData = propertiesTableModel.getRow(selectedRows[i]);
				// Clones go to the clipboard so later edits in the table do not change copied
				// data.
				PropertiesTableRow rowDataClone = (PropertiesTableRow)rowData.clone();
				rowsToCopy.add(rowDataClone);
			}
			
			PropertiesTableRowsTransferable stsel = new PropertiesTableRowsTransferable(rowsToCopy);
			// The transferable is also registered as the clipboard owner.
			systemClipboard.setContents(stsel,stsel);
		}
	}

	protected void pasteRows() {
		if(getModel() instanceof PropertiesTableModel){
			Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			
			if(systemClipboard.isDataFlavorAvailable(PropertiesTableRowsTransferable.FLAVOR)){
				Transferable systemClipboardTransferable = systemClipboard.getContents(null);
				
				try {
					Object clipboardContentObject = systemClipboardTransferable.getTransferData(PropertiesTableRowsTransferable.FLAVOR);
					
					// Anything other than an ArrayList in the clipboard is ignored.
					if(clipboardContentObject instanceof ArrayList<?>)
					{ArrayList<PropertiesTableRow> tableRows = (ArrayList<PropertiesTableRow>)clipboardContentObject;
						PropertiesTableModel propertiesTableModel = (PropertiesTableModel)getModel();
						propertiesTableModel.setData(tableRows);
					}
				} catch (UnsupportedFlavorException e) {
					IBISMessage.getInstance().showErrorStackTrace(e);
				} catch (IOException e) {
					IBISMessage.getInstance().showErrorStackTrace(e);
				}
			}
		}
	}

	
	/**
	 * Selects a newly added or removed row. If the row is beyond the end of
	 * the table, the last row is selected.
	 *
	 * @param row the row selection is to set
	 */
	protected void setMapperSelectedRow(int row) {
		if (row >= 0) {
			// A row at or past the end selects the last row; negative rows select nothing.
			int newIndex = row >= getRowCount() ? getRowCount() - 1 : row;
			setRowSelectionInterval(newIndex, newIndex);
		}
	}
	
	//inner class PropertyBooleanRenderer
	private static class PropertyBooleanRenderer
	extends JCheckBox
	implements TableCellRenderer
	{
		private Color onlyWSPColor = new Color(240, 250, 200);
		private Color selectionColor = new Color(215, 215, 215);
		
		public PropertyBooleanRenderer() {
			setHorizontalAlignment(JLabel.CENTER);
		}

		public Component getTableCellRendererComponent( JTable table
				, Object value
				, boolean   selected
				, boolean   hasFocus
				, int       row
				, int       column
		) {
		// Selected cells use a fixed grey; otherwise workflow system property rows (column 7) get
		// the same pale background as in PropertiesCellRenderer.
		if (selected) {
			setForeground(table.getSelectionForeground());
			super.setBackground(selectionColor);
		} else {
			boolean isPropertyFromWorkflowSystem = ((Boolean) table.getModel().getValueAt(row, 7)).booleanValue();
			setForeground(table.getForeground());
			if(isPropertyFromWorkflowSystem){
				setBackground(onlyWSPColor);
			}
			else{
				setBackground(table.getBackground());
			}
		}
		setSelected(value != null && ((Boolean) value).booleanValue());
		return this;
		}
	}
	//inner class PropertiesCellRenderer
	private static class PropertiesCellRenderer
	extends DefaultTableCellRenderer
	{
		private Map availableProp = null;
		private Map allProp = null;
		private String modId = null;
		private final Color onlyWSPColor = new Color(240, 250, 200);
		private final Color selectionColor = new Color(215, 215, 215);
		/**
		 * The ten default names must stay in line with the list in getWSPComponent and with
		 * PropertiesListRenderer.
		 */
		private final Set<String> defaultProperties = new HashSet<String>();

		
		public PropertiesCellRenderer(Map<String, String> availableProp, Map<String, String> allProp, String modId) {
			super();
			this.availableProp = availableProp;
			this.allProp = allProp;
			this.modId = modId;
			defaultProperties.add("ISProcessId");
			defaultProperties.add("ISGlobalProcessId");
			defaultProperties.add("ISWorkflowName");
			defaultProperties.add("ISModuleName");
			defaultProperties.add("ISModuleId");
			defaultProperties.add("ISCurrentTime");
			defaultProperties.add("ISUserName"); 
			defaultProperties.add("ISErrorString");
			defaultProperties.add("ISErrorModuleName");
			defaultProperties.add("ISErrorModuleId");
		}
		

		public Component getTableCellRendererComponent(JTable table, Object value,
		boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent( table, value, isSelected,
			hasFocus, row, column);
			TableModel tableModel = table.getModel();
			if (isSelected) {
				 setBackground(selectionColor);
			}else {
				boolean isPropertyFromWorkflowSystem = ((Boolean) tableModel.getValueAt(row, 7)).booleanValue();
				if(isPropertyFromWorkflowSystem){
					setBackground(onlyWSPColor);
				}
				else{
					setBackground(Color.white);
				}
			}
			// Any exception, for example from a missing name in column 3, leaves the colours
			// already set and the value unmasked.
			try{
				if (column == 2){
					boolean isWSP = ((Boolean)tableModel.getValueAt(row, 1)).booleanValue();
					// Red marks a value-type row whose property is neither available to this
					// module nor a default name.
					if(isWSP && !availableProp.containsKey(value) && !defaultProperties.contains(value)){
						setForeground(Color.red);
					}
					else{
						setForeground(Color.black);
					}

					//mask Password
					String propName = (String)tableModel.getValueAt(row, 3);
					// Masks the shown value of "Password" and names ending in ".password" or
					// ".Password"; the model value is unchanged.
					if (propName.equals("Password") || propName.endsWith(".password") || propName.endsWith(".Password")) {
						setValue("********");
					}
				}
				else if(column == 5){
					if(allProp.containsKey(value)){
						// Red marks a name that is declared by another module.
						if(!allProp.get(value).equals(modId)){
							setForeground(Color.red);
						}
						else{
							setForeground(Color.black);
						}
					}
					else{
						setForeground(Color.black);
					}
				}
				else{
					setForeground(Color.black);
				}
			}catch(Exception e){
				//do not need to mind
			}
			return this;
		}
	}
	//inner class PropertiesListRenderer
	private static class PropertiesListRenderer
	extends BasicComboBoxRenderer
	{
		private Map availableProp = null;
		private Map allProp = null;
		private boolean showId;
		private Color selectionColor = new Color(215, 215, 215);
		private Set defaultProperties = new HashSet();

		public PropertiesListRenderer(Map availableProp, Map allProp, boolean showId) {
			super();
			this.availableProp = availableProp;
			this.allProp = allProp;
			this.showId = showId;
			defaultProperties.add("ISProcessId");
			defaultProperties.add("ISGlobalProcessId");
			defaultProperties.add("ISWorkflowName");
			defaultProperties.add("ISModuleName");
			defaultProperties.add("ISModuleId");
			defaultProperties.add("ISCurrentTime");
			defaultProperties.add("ISUserName"); 
			defaultProperties.add("ISErrorString");
			defaultProperties.add("ISErrorModuleName");
			defaultProperties.add("ISErrorModuleId");
		}
		

		public Component getListCellRendererComponent( JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
			  if (value!=null) {
				String name = value.toString();
				if(!allProp.isEmpty()){
					// With showId, a name "foo" declared by module "m1" is shown as "foo (m1)";
					// the stored item stays "foo".
					if (showId && allProp.containsKey(value)) {
						name = name + " (" + allProp.get(value) + ")";
					}
				}
				super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
				if (isSelected) {
					 setBackground(selectionColor);
				}else {
						setBackground(Color.white);
				}
				// Names are marked red only when the module has available properties at all.
				if(!availableProp.isEmpty() && !availableProp.containsKey(value) && !defaultProperties.contains(value)){
					setForeground(Color.red);
				}
				else{
					setForeground(Color.black);
				}
			}
			  return this;
		}
	}
	
	/**
	 * Gets "droped" XPath from the passed <code>Node</code>
	 * relative to the reference path. If the node at the reference path is
	 * found, the path relative to it is returned. Otherwise the drop
	 * location's absolute path is returned.
	 * 
	 * @param dropedNode
	 *            <code>Node</code> for XPath searching
	 * @param parentXPath
	 *            XPath of the parent node
	 * @param namespaces
	 *            Namespaces used in the document
	 * @return path of passed <code>Node</code> relative to the node at
	 *         parentXPath, or its absolute path
	 */
	private String getCrippedXPath(Node dropedNode, String parentXPath, Map namespaces) {
		String dropedXPath = null;
		String pathUntilNow = null;

		// test, in wich path stands the droped Node in the relative model beginning with the given reference XPath
		Node anker = dropedNode.getDocument();
		// The reference node is searched from the document root, with namespace prefixes bound
		// when namespaces are given.
		if (anker != null) {
			if (namespaces != null) {
				XPath xpath = DocumentHelper.createXPath(parentXPath);
				xpath.setNamespaceURIs(namespaces);
				anker = xpath.selectSingleNode(anker);
			} else {
				// no namespaces
				anker = anker.selectSingleNode(parentXPath);
			}
		}

		// Without a node at the reference path the base is "", so "/a/b" becomes "a/b".
		if (anker != null) {
			// node at path exist
			pathUntilNow = anker.getPath();
		} else {
			// node not exist
			pathUntilNow = "";
		}
		dropedXPath = dropedNode.getPath();
		// The selected node is the reference node itself.
		if (pathUntilNow.equals(dropedXPath)) {
			// drop node is the node at referenceXPath
			return ".";
		}

		// Skips the base path and its separator: base "/a/b" and node "/a/b/c" give index 5 and
		// "c"; base "/" gives index 1.
		int index = pathUntilNow.length();
		if (!pathUntilNow.endsWith("/")) {
			// always use relative path to root children
			index++;
		}
		// When pathUntilNow is not a leading path of the node path, the absolute path is returned.
		if (dropedXPath.startsWith(pathUntilNow.endsWith("/") ? pathUntilNow : pathUntilNow + "/")) {
			dropedXPath = dropedXPath.substring(index);
		}

		return dropedXPath;
	}
}
