/*
 * Swing table whose rows each pair an object XPath with an identifier XPath and a namespace map,
 * with IBISXmlDiffObjectTableModel behind it. Each cell editor has a button that opens an XPath
 * assistant over the document given to setBaseDocument. The chosen path is written into the row,
 * and the returned namespaces are merged into that row's map. When editing ends in either path
 * column, and when the assistant fills the ID column, an ID that starts with the object path is
 * rewritten relative to it. Append and delete actions are built once and then reused, and no
 * edit-row action is offered.
 */
package com.velnonex.ibis.plugins.xmldiff.panel;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.editor.TextFieldCellEditorWithButton;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

import org.dom4j.Document;

/**
 * Table to present identifiable objects
 */
@SuppressWarnings("serial")
public class IBISXmlDiffObjectTable extends BaseTable{

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISXmlDiffObjectTable.class);
	
	/**
	 * Row and column that the next assistant result is written to. Because they are static, every
	 * instance of this table shares one pair; editingStopped and the editor button set them.
	 */
	private static int edittedRow;
	private static int edittedColumn;
	
	/**
	 * Document that the XPath assistant opens over. It stays null until setBaseDocument is called,
	 * and then the dialog gets no source document.
	 */
	private Document fBaseDocument;
	

	/**
	 * One table row: object holds the object's XPath, objectId the identifier path, and namespaces
	 * the prefixes collected from the assistant. The no-argument constructor starts with an empty
	 * map so the editor button's putAll has a target. The other constructor keeps a reference to
	 * the map it is given.
	 */
	public static class ObjectData extends IBISProperty{
		public String object = null;
		public String objectId = null;
		public Map<String, String> namespaces;
		
		public ObjectData(){
			namespaces = new HashMap<>();
		}
		public ObjectData(String object, String objectId, Map<String, String> namespaces){
			this.object = object;
			this.objectId = objectId;
			this.namespaces = namespaces;
		}
	}
	
	public IBISXmlDiffObjectTable() {
		super(false);
		setBaseTableModel(new IBISXmlDiffObjectTableModel());
	}
	
	@Override
	public void editingStopped(ChangeEvent e) {
        // Column and row are read before super.editingStopped, because JTable's editingStopped
        // removes the editor and resets the editing row and column to -1.
        int col = getEditingColumn();
        int row = getEditingRow();
		super.editingStopped(e);
		edittedRow = row;
		edittedColumn = col;
		Tracer.debug("editingStopped - col:"+col+" row:"+row);
		if ((col == IBISXmlDiffObjectTableModel.OBJECT) || (col == IBISXmlDiffObjectTableModel.OBJECT_ID)) {
			String object = (String)getValueAt(row, IBISXmlDiffObjectTableModel.OBJECT);
			String objectId = (String)getValueAt(row, IBISXmlDiffObjectTableModel.OBJECT_ID);
			Tracer.debug("object:"+object+" objectID:"+objectId);
			// Example: object /a/b with ID /a/b becomes "."; ID /a/b/id becomes id, since the
			// separator after the prefix is dropped; ID /c/id is stored unchanged.
			if (StringUtil.isSet(object) && StringUtil.isSet(objectId)) {
				String newObjectID = objectId;
				if (objectId.equals(object)) {
					newObjectID = ".";
				} else
				if (objectId.startsWith(object)) {
					newObjectID = objectId.substring(object.length()+1);
				}
				Tracer.debug("object:"+object+" objectID:"+objectId+" corrected objectID:"+newObjectID);
				setValueAt(newObjectID, row, IBISXmlDiffObjectTableModel.OBJECT_ID);
			}
		}
	}
	

	private class AppendNewAction extends AppendRowsAction {
		public AppendNewAction() {
			super(BasePanel
					.getLangString("ConstraintsDiagram.class.dialog.popup.newparameter"));
		}

		@Override
		public void appendTableRow() {
			((IBISXmlDiffObjectTableModel) getBaseTableModel())
					.appendRow(new ObjectData());
		}
	}

	private class DeleteSelectedAction extends DeleteRowsAction {
		public DeleteSelectedAction() {
			int[] selectedRows = getSelectedRows();
			// The label depends on the selection when the action is built.
			// getDeleteSelectedRowsAction builds it only once, so the label reflects the selection
			// at that first call.
			putValue(Action.NAME, (selectedRows.length==1)?
					getLangString("ConstraintsDiagram.class.dialog.popup.deleteparameter"):
						getLangString("ConstraintsDiagram.class.dialog.popup.deleteparameters"));
		}

		@Override
		protected BaseTable getTable() {
			return IBISXmlDiffObjectTable.this;
		}
	}
	
	private AppendNewAction appendAction;
	private DeleteSelectedAction deleteAction;

	@Override
	public AppendRowsAction getAppendRowAction() {
		if (appendAction==null) {
			appendAction =  new AppendNewAction();
		}
		return appendAction;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		if (deleteAction==null) {
			deleteAction = new DeleteSelectedAction();
		}
		return deleteAction;
	}

	@Override
	public EditRowAction getEditSelectedRowAction() {
		// This table offers no edit-row action.
		return null;
	}

	@Override
	public TableCellEditor getCellEditor(final int row, final int col) {
		// A new editor is made on each call. The listeners already on its button are removed, so
		// only the assistant listener added below reacts to a click.
		final TextFieldCellEditorWithButton editor = new TextFieldCellEditorWithButton();
		for (ActionListener act : editor.getButtonComponent().getActionListeners()) {
			editor.getButtonComponent().removeActionListener(act);
		}
		editor.getButtonComponent().setSize(60, editor.getButtonComponent().getHeight());
		editor
				.getButtonComponent()
				.addActionListener(
						new ActionListener() {

							public void actionPerformed(ActionEvent e) {
								edittedRow = row;
								edittedColumn = col;
								// The namespaces the assistant returns are merged into the row's
								// map in place. The map is then set back so the model fires a cell
								// update for OBJECT_NAMESPACES.
								Map<String,String> ns = setXPathFromTree(editor.getComponent());
								Map<String,String> objectNs = (Map<String,String>)getBaseTableModel().getValueAt(row, IBISXmlDiffObjectTableModel.OBJECT_NAMESPACES);
								objectNs.putAll(ns);
								getBaseTableModel().setValueAt(objectNs, row, IBISXmlDiffObjectTableModel.OBJECT_NAMESPACES);
								
							}

						});

		return editor;
	}
	
	
	/**
	 * Opens the XPath assistant over the base document, when one is set. It writes the chosen
	 * XPath into edittedRow/edittedColumn, which the editor's button sets to its own row and column.
	 * It returns the dialog's namespaces, or an empty map on cancel or an empty XPath, so the
	 * caller's putAll then adds nothing.
	 */
	private Map<String,String> setXPathFromTree(JTextField  field) {

		XPathAssistantDialog dialog = new XPathAssistantDialog(this);
		if (fBaseDocument!=null) {
			dialog.setSrcDocument(fBaseDocument);
		}
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.saveAndShowFrame();
		if (!dialog.isCanceled()) {
			if (!StringUtil.isNotSet(dialog.getXPath())) {

				HashMap<String, String> nameSpMap = new HashMap<String, String>();
				nameSpMap.put(dialog.getXPath(), "");
				String object = (String)getValueAt(edittedRow, IBISXmlDiffObjectTableModel.OBJECT);
				// Column 1 is OBJECT_ID. Only there is the chosen path made relative to the row's
				// object, by the same rules as editingStopped; other columns get the path
				// unchanged.
				if (StringUtil.isSet(object) && edittedColumn==1) {
					String objectId = dialog.getXPath();
					String newObjectID = objectId;
					if (objectId.equals(object)) {
						newObjectID = ".";
					} else
					if (objectId.startsWith(object)) {
						newObjectID = objectId.substring(object.length()+1);
					}
					Tracer.debug("object:"+object+" objectID:"+objectId+" corrected objectID:"+newObjectID);
					getModel().setValueAt(newObjectID, edittedRow, edittedColumn);
				}
				else {
				getModel().setValueAt(dialog.getXPath(), edittedRow, edittedColumn);
				}
				// The editor field always shows the full XPath, even when the model received the
				// relative form.
				field.setText(dialog.getXPath());
				
				return dialog.getNamespaces();
			} 
		}
		return new HashMap<String,String>();

	}

	
	@Override
	public String getComponentName() {
		return "XMLDiffObject";
	}
	
	/**
	 * Called by the panel whenever the base document changes. The new document is used by the next
	 * assistant that opens.
	 */
	public void setBaseDocument(Document d) {
		fBaseDocument = d;
	}

	
}
