/*
 * Swing table for editing XML namespace prefix/URI pairs, backed by a NamespaceTableModel that
 * keeps its rows and a prefix map in step. The append action adds a row with an unused ns-style
 * prefix and an empty URI, then opens its prefix cell for editing. The delete action removes the
 * selected rows. The table is its own drop target: dropping a serialized XML tree node adds either
 * that namespace node or every namespace declared on a dropped element. The nested Namespace row
 * type never holds null fields.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlNodeTransferable;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.TableColumn;

import org.dom4j.Element;
import org.dom4j.Node;

public class NamespaceTable extends BaseTable {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(NamespaceTable.class);

	/**
	 * Base for generated prefixes: getDistinctNewPrefix tries it bare, then with 1, 2, ...
	 * appended, and the model uses it for blank prefixes.
	 */
	public static final String DEFAULT_PREFIX = "ns";

	/**
	 * Created lazily by getDeleteSelectedRowsAction.
	 */
	private DeleteRowsAction deleteAction;
	private final AppendRowsAction addAction;
	
	public class DeleteNamespaceTableAction extends DeleteRowsAction {
		public DeleteNamespaceTableAction() {
			super(BasePanel.getLangString("NamespaceTable.DeleteNamespace"));
		}

		@Override
		protected void deleteRows(int[] idx) throws VelnonexException {
			super.deleteRows(idx);
		}
		
		@Override
		public boolean canPerform() {
			// Enabled only while at least one row is selected.
			return (getTable().getSelectedRows().length>0);
		}

		@Override
		protected BaseTable getTable() {
			return NamespaceTable.this;
		}		
	}
	@Override
	public void setTableActionsEnabled() {
		super.setTableActionsEnabled();
	}
	
	public NamespaceTable() {
		super(false, true);

		setModel(new NamespaceTableModel());

		addAction = new AppendRowsAction(BasePanel.getLangString("NamespaceTable.AddNamespace")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void appendTableRow() {
				// Read before the append: a row added at the end gets this index, which is then
				// selected and opened for editing in the prefix column.
				int rowCount = getRowCount();
				getTM().appendRow(new Namespace(getDistinctNewPrefix(), ""));
				changeSelection(rowCount, 0, false, false);
				editCellAt(rowCount, 0);
			}
		};

		// Column 0 shows prefixes (COL_PREFIX in the model); its width is capped at 120 pixels.
		TableColumn prefixColumn = getColumnModel().getColumn(0);
		prefixColumn.setMaxWidth(120);
		prefixColumn.setPreferredWidth(70);

		// Registers this table as its own drop listener, so dragEnter and drop below receive the
		// drag events.
		new DropTarget(this, this);
	}

	NamespaceTableModel getTM() {
		return (NamespaceTableModel) getModel();
	}

	/**
	 * Collects the prefixes of the current rows and returns the first free one from ns, ns1, ns2,
	 * ...; with rows ns and ns1 the loop tries ns, then ns1, and returns ns2. Only rows are
	 * checked, not the model's map.
	 */
	String getDistinctNewPrefix() {
		Set<String> prefixes = new HashSet<String>();
		for (Namespace namespace : getTM().getRows()) {
			prefixes.add(namespace.getPrefix());
		}

		String prefix = DEFAULT_PREFIX;
		int i = 1;
		while (prefixes.contains(prefix)) {
			prefix = DEFAULT_PREFIX + i++;
		}
		return prefix;
	}

	/**
	 * Unlike setNamespaces, keeps the existing rows and adds only prefixes not yet mapped.
	 */
	public void addNamespaces(Map<String, String> namespaces) {
		((NamespaceTableModel) getModel()).addNamespaces(namespaces);
	}

	public void setNamespaces(Map<String, String> namespaces) {
		((NamespaceTableModel) getModel()).setNamespaces(namespaces);
	}

	/**
	 * Rows with a blank URI are left out, because the model rebuilds its map from the rows first.
	 */
	public Map<String, String> getNamespaces() {
		return ((NamespaceTableModel) getModel()).getNamespaces();
	}

    @Override
    public AppendRowsAction getAppendRowAction() {
        return addAction;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        if (deleteAction == null) {
			deleteAction = new DeleteNamespaceTableAction();
		}
        return deleteAction;
    }

    @Override
    public EditRowAction getEditSelectedRowAction() {
        // No edit dialog: cells are edited in place, as the model reports every cell editable.
        return null;
    }
	
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		// Accepts only drags carrying the serialized XML tree node flavor, and pulls keyboard
		// focus to the table when it lacks it.
		if (dtde.getTransferable().isDataFlavorSupported(XmlNodeTransferable.getSerializedDataFlavor())) {
			dtde.acceptDrag(dtde.getDropAction());
			if (!hasFocus())
				requestFocusInWindow();
		}
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		Transferable transferable = dtde.getTransferable();
		if (transferable.isDataFlavorSupported(XmlNodeTransferable.getSerializedDataFlavor())) {
			try {
				XmlTreeNode treeNode = (XmlTreeNode) transferable
						.getTransferData(XmlNodeTransferable.getSerializedDataFlavor());

				Node xmlNode = treeNode.getXmlNode();
				//namespace nodes
				if (xmlNode.getNodeType() == Node.NAMESPACE_NODE) {
					org.dom4j.Namespace nsNode = (org.dom4j.Namespace)xmlNode;
					getTM().appendRow(new Namespace(nsNode.getPrefix(), nsNode.getURI()));
				} 
				//element nodes
				else if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
					//get the declared namespaces of the element node 
					Element elementNode = (Element)xmlNode;
					// Only the namespaces declared on this element itself are collected.
					List<org.dom4j.Namespace> declaredNamespaces = elementNode.declaredNamespaces();
					List<Namespace> namespacesToAdd = new ArrayList<Namespace>(declaredNamespaces.size());
					//convert the dom4j namespace nodes to ibis namespace rows
					for (org.dom4j.Namespace declaredNamespace : declaredNamespaces) {
						namespacesToAdd.add(new Namespace(declaredNamespace.getPrefix(), declaredNamespace.getURI()));
					}
					//append the new rows
					getTM().appendRows(namespacesToAdd);
				}
			} catch (UnsupportedFlavorException e) {
				// A failed transfer is only logged, and no row is added.
				Tracer.debug("UnsupportedFlavorException: " + e);
			} catch (IOException e) {
				Tracer.debug("IOException: " + e);
			}
		}

		// Focus is requested after every drop, including unsupported flavors and other node types,
		// which add nothing.
		requestFocusInWindow();
	}

	@Override
	public String getComponentName() {
		return "Namespace";
	}

	/**
	 * Row object of the table; the setters turn null into an empty string, so the model can call
	 * trim and equals on prefix and URI without null checks.
	 */
	public static class Namespace implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Used by the model to sort rows by prefix before bulk appends.
		 */
		public static final Comparator<Namespace> CASE_INSENSITIVE_PREFIX_ORDER = new NamespaceComparator();

		private String prefix;
		private String uri;

		public Namespace(String prefix, String uri) {
			setPrefix(prefix);
			setUri(uri);
		}

		public void setPrefix(String prefix) {
			this.prefix = (prefix != null) ? prefix : "";
		}

		public String getPrefix() {
			return prefix;
		}

		public void setUri(String uri) {
			this.uri = (uri != null) ? uri : "";
		}

		public String getUri() {
			return uri;
		}
	}

	public static class NamespaceComparator implements Comparator<Namespace> {
		public int compare(Namespace ns1, Namespace ns2) {
			// Compares prefixes only and ignores case, so ns and NS sort as equal.
			return String.CASE_INSENSITIVE_ORDER.compare(ns1.getPrefix(), ns2.getPrefix());
		}
	}
}
