/*
 * Displays validation errors from a ValidationResult as a read-only table with a running number
 * column and a description column. setErrorsElement clears the model and appends one ErrorTableRow
 * for each Error child element of the result's errors element. The constructor installs the model
 * before init(), because init() configures columns 0 and 1 of the column model and would fail on
 * an empty one. A left double-click on a row opens an error dialog showing the full description of
 * the selected row.
 */
package com.velnonex.ibis.configuration.utils.validation;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.xml.ValidationResult;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.dom4j.Element;

public class ErrorTable extends BaseTable {
	/**
	 * The ErrorTableModel has to be set before init() runs, because init() reads the first two
	 * columns from the column model.
	 */
	public ErrorTable() {
		super(false, false);
		setModel(new ErrorTableModel());
		init();
	}

	/**
	 * Element and attribute names read by setErrorsElement; the XPath attribute name "errorXpath"
	 * is written inline there.
	 */
	private static final String ELEMENT_NAME_ERROR = "Error";
	private static final String ATTRIBUTE_NAME_LINE = "line";
	private static final String ATTRIBUTE_NAME_COLUMN = "column";

	/**
	 * None of the three row actions is provided, so rows come only from setErrorsElement.
	 */
	@Override
	public AppendRowsAction getAppendRowAction() {
		return null;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		return null;
	}

	@Override
	public EditRowAction getEditSelectedRowAction() {
		return null;
	}

	/**
	 * Column 0 holds only the row number and is capped at 25 pixels. Column 1 gets a renderer that
	 * also puts the cell text into a tooltip, so descriptions cut off by the column width can be
	 * read on hover.
	 */
	public void init() {
		TableColumn columnNumber = getColumnModel().getColumn(0);
		columnNumber.setMaxWidth(25);
		columnNumber.setPreferredWidth(25);
		getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				// The superclass call sets the text and the selection colours; the renderer
				// returns itself as its component, following the usual DefaultTableCellRenderer
				// pattern.
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (value instanceof String) {
					setToolTipText((String) value);
				}
				return this;
			}
		});

		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The check is ">= 2", so a triple click also opens the dialog.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() >= 2) {
					showError();
				}

			}
		});
	}

	/**
	 * Sets the contents of this table in the form: <Errors> <Error
	 * column="int">Error Description</Error> [...] </Errors>
	 * 
	 * @param validationResult
	 */
	@SuppressWarnings("unchecked")
	public void setErrorsElement(ValidationResult validationResult) {
		// clean table
		getBaseTableModel().deleteAllRows();
		// The table is cleared before the null checks, so a null result or a missing errors
		// element leaves it empty.
		if (validationResult == null) {
			return;
		}
		Element errorsElement = validationResult.getErrorsElement(true);
		if (errorsElement == null) {
			return;
		}
		// Only direct children named Error are read. Missing attributes default to "", so the
		// XPath, line and column are never null, and the description is the element's trimmed
		// text.
		for (Element errorElement : errorsElement.elements(ELEMENT_NAME_ERROR)) {

			ErrorTableRow row = new ErrorTableRow();

			row.setXPath(errorElement.attributeValue("errorXpath", ""));
			row.setLine(errorElement.attributeValue(ATTRIBUTE_NAME_LINE, ""));
			row.setColumn(errorElement.attributeValue(ATTRIBUTE_NAME_COLUMN, ""));
			row.setErrorDescription(errorElement.getTextTrim());
			((ErrorTableModel) getBaseTableModel()).appendRow(row);
		}
	}

	private void showError() {
		// getSelectedRow returns -1 when no row is selected; in that case no dialog is shown.
		if (getSelectedRow() == -1) {
			return;
		}
		ErrorTableRow row = ((ErrorTableModel) getBaseTableModel()).getRow(getSelectedRow());
		// The dialog title is the localized "ErrorDescription" string, the same text as the
		// model's second column header.
		IBISMessage.getInstance().showError(this, BasePanel.getLangString("ErrorDescription"), row.getErrorDescription());

	}
	
	@Override
	public String getComponentName() {
		return "Error";
	}
}
