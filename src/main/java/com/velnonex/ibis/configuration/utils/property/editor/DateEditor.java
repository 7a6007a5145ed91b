/*
 * Edits a Date property, either as ISO 8601 text typed into the cell or through a calendar dialog.
 * getValue parses the typed text on every call, while myDate holds the last value that was set and
 * seeds the dialog. Confirming the dialog stores the chosen date and fires a change from the
 * previous date to the new one.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.formatter.ISO8601DateFormat;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTable;

import net.sf.nachocalendar.CalendarFactory;
import net.sf.nachocalendar.components.DatePanel;

/**
 * DateEditor for the PropertySheet
 */
public class DateEditor extends ComplexEditor {

    private Date myDate;

    /**
     * Creates a new DateEditor object.
     */
    public DateEditor() {
        super();
        getEditButton().setVisible(true);
        getEditButton().setEnabled(true);
        getTextField().setEditable(true);
    }

    /**
     * @return the choosen Date
     */
    public Object getValue() {
        try {
            // Any parse failure, blank text included, yields null instead of an exception, so an
            // invalid entry becomes an empty value.
            return new ISO8601DateFormat().parse(getTextField().getText().trim());
        } catch (Exception e) {
            return null;
        }
    }

    public void setValue(Object value) {
        super.setValue(value);
        // Any value that is not a Date, null included, clears both myDate and the text.
        if (value instanceof Date) {
            myDate = (Date) value;
            getTextField().setText(RendererHelper.convertToString(myDate));
        } else {
            myDate = null;
            getTextField().setText("");
        }
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // The renderer shares this editor's component, so rendering a row also overwrites myDate
        // and the text with that row's value.
        setValue(value);
        IBISProperty prop = (IBISProperty) ((PropertySheetTableModel.Item) table.getValueAt(row, 0)).getProperty();
        // Editability follows the row's property. The cast requires column 0 to hold an item
        // wrapping an IBISProperty.
        getTextField().setEditable(prop.isEditable());
        getTextField().setBorder(null);
        getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
        return editor;
    }

    public AbstractDialog createDialog() {
        return new DateDialog(getOwner());
    }

    protected void openDialog() {

    }

    protected void editDialog() {
        DateDialog myDialog = (DateDialog) createDialog();
        // open Dialog to current date if no date has been entered by the
        // developer
        if (myDate == null) {
            myDialog.setValue(new Date());
        } else {
            myDialog.setValue(myDate);
        }
        myDialog.pack();
        myDialog.setLocationRelativeTo(getOwner());
        myDialog.setVisible(true);

        if (myDialog.isCanceled()) {
            return;
        }
        // Captured before setValue replaces myDate, so listeners receive both the old and the new
        // date.
        Object oldValue = myDate;
        setValue(myDialog.getValue());
        firePropertyChange(oldValue, myDate);
    }

    public static class DateDialog extends AbstractDialog {

        protected DatePanel myDatePanel;

        public DateDialog(Component owner) {
            super(owner);
            buildDialog();
        }

        @Override
        protected String getDialogTitle() {
            return null;
        }

        @Override
        protected String getDialogDescription() {
            return getLangString("PropertyEditorDateInfo");
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return null;
        }

        @Override
        protected boolean validateDialog() {
            // Any date picked in the panel is accepted.
            return true;
        }

        @Override
        protected JComponent createInputPane() {
            // myDatePanel is assigned here, and getValue and setValue rely on it, so both need the
            // dialog built first, as the constructor does.
            myDatePanel = CalendarFactory.createDatePanel(true);
            myDatePanel.setBorder(INPUT_PANE_BORDER);
            return myDatePanel;
        }

        public Date getValue() {
            return myDatePanel.getDate();
        }

        public void setValue(Date value) {
            myDatePanel.setDate(value);
        }

        public String getComponentName() {
            return "Date";
        }

    }
}
