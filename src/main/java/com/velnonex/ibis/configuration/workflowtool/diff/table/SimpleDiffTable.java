/*
 * Shows a read-only table of name, old value and new value, where the old-value cell of a row
 * becomes a compare button when it holds a DiffTriple, or when it and the new-value cell both hold
 * a Document. getCellRenderer and getCellEditor pick out those cells and return a new
 * XMLCompareButtonRenderer or XMLCompareButtonEditor. The editor builds a renderer panel and gives
 * its button an action: a text diff for a DiffTriple with plain values, an XML diff for a
 * DiffTriple with two documents and a diff element, and a properties compare for two Document
 * cells. The append, edit and delete row actions are switched off.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.table;

import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.diff.actions.VisualizeTextDiffAction;
import com.velnonex.ibis.configuration.workflowtool.diff.actions.VisualizeXMLDiffAction;
import com.velnonex.ibis.configuration.workflowtool.diff.actions.XMLBasedPropertiesCompareAction;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.pane.tableutils.PNMap;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.pane.tableutils.PNTable;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * A PNTable that displays a simple input difference of a value on each line
 */
public class SimpleDiffTable extends PNTable {
	/**
	 * Language key for the button caption, looked up again each time a button is built.
	 */
	private static final String XML_DIFF_TITLE = "XmlPanelDiffTitle";

	/**
	 * Rows are laid out as name, old value, new value, the order SimpleDiffTableModel.addDiffEntry
	 * appends them in, so old value is column 1 and new value is column 2.
	 */
	public static final int NAME_COLUMN_INDEX = 0;
	public static final int NEW_VALUE_COLUMN_INDEX = 2;
	public static final int OLD_VALUE_COLUMN_INDEX = 1;
	
	private static final long serialVersionUID = 1L;

	/**
	 * A JButton that is capable of displaying the XML Diff
	 * from the DiffTriple
	 */
	private static class XMLCompareButton extends JButton {

		private static final long serialVersionUID = 1L;

		/**
		 * Margins are 2 pixels left and right and none above or below, so the button fits inside a
		 * table row.
		 */
		public XMLCompareButton() {
			// standard borders are awful -> get rid of it
			setMargin(new Insets(0, 2, 0, 2));
			setDefaultCapable(false);
			setFocusPainted(false);
			// The button never takes focus, so clicking it leaves keyboard focus with the table.
			setFocusable(false);
		}
	}

	/**
	 * Editing swaps the cell for a live button whose action opens a diff view. getCellEditorValue
	 * hands back the cell value unchanged, so editing never alters the model.
	 */
	private class XMLCompareButtonEditor extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = 1L;

		/**
		 * Set only on paths that return a button; stays at its last value when null is returned.
		 */
		private transient Object value;


		public Object getCellEditorValue() {
			return value;
		}


		@Override
		public Component getTableCellEditorComponent(JTable theTable, Object theValue, boolean theIsSelected,
				int theRow, int theColumn) {

			Document masterDoc = null;
			Document otherDoc = null;
			Element diffEl = null;

			// Any other table gets no editor, because the model cast below needs a
			// SimpleDiffTableModel.
			if (!(theTable instanceof SimpleDiffTable)) {
				return null;
			}
			SimpleDiffTableModel model = (SimpleDiffTableModel)theTable.getModel();

			// plain values are only available from a DiffTriple
			Object otherVal = null;
			Object masterVal = null;
			if (theValue instanceof DiffTriple) {
				otherVal = ((DiffTriple) theValue).getOtherVal();
				masterVal = ((DiffTriple) theValue).getMasterVal();
			}

			// The XML paths are taken when both plain values are null, which is always the case
			// for a cell that is not a DiffTriple. A DiffTriple with at least one plain value goes
			// to the text diff instead.
			if (isNotTextView(otherVal, masterVal)) {
				if (theValue instanceof DiffTriple) {
					masterDoc = ((DiffTriple) theValue).getMasterDoc();
					otherDoc = ((DiffTriple) theValue).getOtherDoc();
					diffEl = ((DiffTriple) theValue).getDiffElement();
					// If either document or the diff element is missing, no editor component is
					// returned.
					if (isInputXmlNotNull(masterDoc, otherDoc, diffEl))
						return null;

					value = theValue;

					// A new renderer panel serves as the editor component, so the cell looks the
					// same while editing; only the button's action is set here.
					XMLCompareButtonRenderer renderer = new XMLCompareButtonRenderer();
					XMLCompareButtonRenderer comp = (XMLCompareButtonRenderer) renderer
							.getTableCellRendererComponent(theTable, theValue, theIsSelected, theIsSelected,
									theRow, theColumn);
					// The diff algorithm mode is read from the model when editing starts, so a
					// mode change shows up in the next diff opened.
					comp.getXmlCompareButton().setAction(new VisualizeXMLDiffAction(masterDoc, otherDoc, diffEl, model.getDiffAlgorithmMode()));
					// Swing's setAction takes the button text from the action, so the caption is
					// set again afterwards.
					comp.getXmlCompareButton().setText(BasePanel.getLangString(XML_DIFF_TITLE));
					return comp;
				} else if (theValue instanceof Document) {
					masterDoc = (Document) theValue;
				}
				
				
				// if we have only one document and by hovering over the second
				// column, then find and set the second Document
				int index = -1;
				// Finds the other Document column. For example, editing column 1 with a Document
				// in column 2 gives index 2, and editing column 2 with a Document in column 1
				// gives index 1. Any other case gives -1, and no editor is returned.
				if (theColumn == OLD_VALUE_COLUMN_INDEX
					&& model.getValueAt(theRow, NEW_VALUE_COLUMN_INDEX) instanceof Document) {
					index = NEW_VALUE_COLUMN_INDEX;
				} else if (theColumn == NEW_VALUE_COLUMN_INDEX
					&& model.getValueAt(theRow, OLD_VALUE_COLUMN_INDEX) instanceof Document){
					index = OLD_VALUE_COLUMN_INDEX;
				}
				if (index == -1) return null;
				
				if (!(model.getValueAt(theRow, index) instanceof Document)) {
					return null;
				}
				otherDoc = (Document) model.getValueAt(theRow, index);
						
				// masterDoc stays null when the edited cell is not itself a Document, so a compare
				// needs Documents in both columns.
				if (masterDoc == null
					|| otherDoc == null) {
					return null;
				}

				value = theValue;

				XMLCompareButtonRenderer renderer = new XMLCompareButtonRenderer();
				XMLCompareButtonRenderer comp = (XMLCompareButtonRenderer) renderer
						.getTableCellRendererComponent(theTable, theValue, theIsSelected, theIsSelected,
								theRow, theColumn);
				// The edited cell's document is passed first and the other column's document
				// second.
				comp.getXmlCompareButton().setAction(new XMLBasedPropertiesCompareAction(masterDoc, otherDoc, model.getDiffAlgorithmMode()));
				comp.getXmlCompareButton().setText(BasePanel.getLangString(XML_DIFF_TITLE));
				return comp;
			} else {
				// Reached for a DiffTriple with at least one plain value; the master value is
				// passed before the other value.
				if (theValue instanceof DiffTriple) {
					value = theValue;

					XMLCompareButtonRenderer renderer = new XMLCompareButtonRenderer();
					XMLCompareButtonRenderer comp = (XMLCompareButtonRenderer) renderer
							.getTableCellRendererComponent(theTable, theValue, theIsSelected, theIsSelected,
									theRow, theColumn);
					comp.getXmlCompareButton().setAction(new VisualizeTextDiffAction(masterVal, otherVal));
					comp.getXmlCompareButton().setText(BasePanel.getLangString(XML_DIFF_TITLE));
					return comp;
				}
				return null;
			}
		}


		/**
		 * @return true if there are no plain values to show as a text diff
		 */
		private boolean isNotTextView(Object otherVal, Object masterVal) {
			// One non-null plain value is enough to choose the text diff.
			return (otherVal == null && masterVal == null);
		}

		/**
		 * @return true if any of the XML inputs is missing
		 */
		private boolean isInputXmlNotNull(Document otherVal, Document masterVal,
				Element diffEl) {
			return otherVal == null || masterVal == null || diffEl == null;
		}

	}


	/**
	 * Draws a cell as a panel with a centred compare button. Background and border are copied from
	 * a default renderer for the same cell, so selection colours match the neighbouring cells.
	 */
	private class XMLCompareButtonRenderer extends JPanel implements TableCellRenderer {

		private static final long serialVersionUID = 1L;

		private XMLCompareButton xmlCompareButton;

		public XMLCompareButtonRenderer() {
			super();
		}


		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {

			// Layout and children are set up inside this call. getCellRenderer and the editor each
			// create a new instance per cell and call it once.
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

			xmlCompareButton = new XMLCompareButton();

			// Used only to borrow the background and border for the cell's selection state; its
			// text is not shown.
			TableCellRenderer renderer = new DefaultTableCellRenderer();
			Component c = renderer.getTableCellRendererComponent(table, value, isSelected, isSelected, row,
					column);
			setBackground(c.getBackground());
			if (c instanceof JComponent) {
				setBorder(((JComponent) c).getBorder());
			}
			// Glue on both sides centres the button horizontally.
			add(Box.createHorizontalGlue());
			add(xmlCompareButton);
			add(Box.createHorizontalGlue());
			setOpaque(true);
			xmlCompareButton.setText(BasePanel.getLangString(XML_DIFF_TITLE));
			return this;
		}


		/**
		 * Returns the button made by the last getTableCellRendererComponent call, or null before
		 * any call.
		 */
		public XMLCompareButton getXmlCompareButton() {
			return xmlCompareButton;
		}
	}


	/**
	 * The editor's cast to SimpleDiffTableModel relies on the model created here.
	 */
	public SimpleDiffTable(PNMap theMap) {
		super(theMap, new SimpleDiffTableModel());
	}


	/**
	 * This table can not append nor delete rows
	 */
	@Override
	public final AppendRowsAction getAppendRowAction() {
		// Returning null offers no append action; final keeps subclasses from adding one.
		return null;
	}


	/**
	 * This table can not be edited
	 */
	@Override
	public final EditRowAction getEditSelectedRowAction() {
		return null;
	}


	/**
	 * This table can not append nor delete rows
	 */
	@Override
	public final DeleteRowsAction getDeleteSelectedRowsAction() {
		return null;
	}


	/**
	 * Overwritten to allow specific cell editors
	 */
	@Override
	public final TableCellEditor getCellEditor(int theRow, int theColumn) {
		// Only column 1 gets the button editor: when it holds a DiffTriple, or when it and column
		// 2 both hold a Document. Every other cell uses PNTable's editor. These tests match
		// SimpleDiffTableModel.isCellEditable for column 1.
		if(theColumn == 1) {
			if (getValueAt(theRow, theColumn) instanceof DiffTriple) {
				// A new editor for each call keeps its stored value tied to a single cell.
				return new XMLCompareButtonEditor();
			} else if (getValueAt(theRow, theColumn) instanceof Document
					   && getValueAt(theRow, NEW_VALUE_COLUMN_INDEX) instanceof Document){
				return new XMLCompareButtonEditor();
			}
		}

		return super.getCellEditor(theRow, theColumn);
	}


	/**
	 * Overwritten to allow specific cell renderers
	 */
	@Override
	public final TableCellRenderer getCellRenderer(int theRow, int theColumn) {
		// Uses the same tests as getCellEditor, so any cell drawn as a button is also edited as
		// one.
		if(theColumn == 1) {
			if (getValueAt(theRow, theColumn) instanceof DiffTriple) {
				return new XMLCompareButtonRenderer();
			} else if (getValueAt(theRow, theColumn) instanceof Document
					   && getValueAt(theRow, NEW_VALUE_COLUMN_INDEX) instanceof Document){
				return new XMLCompareButtonRenderer();
			}
		}
		return super.getCellRenderer(theRow, theColumn);
	}
}
