/*
 * Edits a list of strings in a property-sheet cell. The read-only text field shows the entries
 * joined by commas, with a tooltip listing one entry per line. The edit button opens a dialog
 * holding an editable string list. setValueFromList is the one place that updates the stored list
 * and both texts, and setValue, the renderer and a confirmed dialog result all go through it. The
 * nested dialog also has a read-only mode, chosen when the editor is a StringListPropertyViewer,
 * where the list is disabled and a single Ok button replaces cancel.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.list.StringList;
import com.velnonex.ibis.configuration.ui.list.StringListModel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.viewer.StringListPropertyViewer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

public class StringListPropertyEditor extends ComplexEditor {

    /**
     * The list instance lasts as long as the editor and only its contents change, so getValue
     * always returns this same object.
     */
    private final List<String> listValue = new ArrayList<String>();

    public StringListPropertyEditor () {
        getEditButton().setVisible(true);
        getEditButton().setEnabled(true);
        getTextField().setEditable(false);
    }


    @Override
    public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        StringListProperty prop = (StringListProperty) ((PropertySheetTableModel.Item) table.getValueAt(row, 0)).getProperty();
        // Set-Up text-Field
        getTextField().setBorder(null);
        getTextField().setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));
        // The value argument is not used; the list comes from the property in column 0 of the row,
        // which must be a StringListProperty.
        setValue(prop.getValue());
        return editor;
    }

    @Override
	public Object getValue() {
        return listValue;
    }

    @SuppressWarnings("unchecked")
	@Override
	public void setValue (Object obj) {
        // Non-list input, including null, is ignored and keeps the current list and text.
        if(obj instanceof List) {
            setValueFromList((List<String>) obj);
        }
    }

    /**
     * Method to set the value from a list
     * 
     * @param list
     */
    @SuppressWarnings("unchecked")
    public void setValueFromList (List<String> list) {
        // Copying before clear matters when the argument is listValue itself; without the copy,
        // clear would empty the source and addAll would add nothing.
        List<String> copy = new ArrayList<String>(list);
        listValue.clear();
		listValue.addAll(copy);
		// Example: ["a", "b"] shows "a, b", and its tooltip is "<html>a<br>b", where the html
		// prefix lets Swing render the line breaks.
		getTextField().setText(StringUtil.implode(", ", list)); //$NON-NLS-1$
        getTextField().setToolTipText(getToolTipText(list));
	}
	
    /**
     * 
     * @param listValue
     * @return a tooltip that contains all list elements or <code>null</code> if the list is empty
     */
    private static String getToolTipText(List<String> listValue) {
        // A null tooltip turns the tooltip off, so an empty list shows none.
        if(listValue.isEmpty()) {
            return null;
        }
        return "<html>"+StringUtil.implode("<br>", listValue); //$NON-NLS-1$ //$NON-NLS-2$
    }

	@Override
    protected void openDialog () {
		// do nothing...
	}

	@Override
    protected void editDialog () {
        // The cast holds because createDialog builds a StringListPropertyDialog; an override of
        // createDialog must return one as well.
        StringListPropertyDialog dialog = (StringListPropertyDialog) createDialog();
        dialog.setListValue(listValue);
        dialog.pack();
        // Packing first gives the height the content needs; the width is then fixed at 350 pixels.
        dialog.setSize(350, (int) dialog.getSize().getHeight());
        dialog.setLocationRelativeTo(getOwner());
        dialog.setVisible(true);
        // A cancelled dialog leaves the list unchanged and fires nothing.
        if (dialog.isCanceled()) {
            return;
        }
        setValueFromList(dialog.getListValue());
        // The old value is passed as null, and the new value is the shared list instance.
        firePropertyChange(null, listValue);
    }

    public AbstractDialog createDialog () {
        // Read-only mode is chosen by the runtime type of this editor.
        return new StringListPropertyDialog(getOwner(), this instanceof StringListPropertyViewer);
    }

    protected static class StringListPropertyDialog extends AbstractDialog {

        private static final long serialVersionUID = 1L;
        private final StringList stringListComponent;
        /**
         * When set, the list is disabled and the button pane holds only the cancel action,
         * labelled and drawn as Ok.
         */
        private final boolean readOnly;

        public StringListPropertyDialog (Component owner, boolean readOnly) {
            super(owner);
            this.readOnly = readOnly;
			stringListComponent = new StringList(true, true);
            stringListComponent.setMultipleIntervalSelection();
            stringListComponent.setEnabled(!readOnly);
            buildDialog();
        }

        @Override
        protected JComponent createInputPane () {
            DialogGroupPanel mainPanel = new DialogGroupPanel("", new BorderLayout()); //$NON-NLS-1$
            mainPanel.setBorder(INPUT_PANE_BORDER);
            mainPanel.add(new ListDecorator(stringListComponent), BorderLayout.CENTER);
            return mainPanel;
        }

        @Override
		protected String getDialogTitle () {
			return getLangString("PropertyEditorListTitle"); //$NON-NLS-1$
		}

		@Override
        protected String getDialogDescription () {
            return null;
		}

		@Override
        protected JComponent getFirstFocusComponent () {
			return stringListComponent;
		}

        @Override
        protected String getCancelButtonLabelKey() {
            if (readOnly) { // readonly dialogs have an 'Ok' button
                return "Ok";
            }
            return super.getCancelButtonLabelKey();
        }

        @Override
        protected String getCancelButtonLabelMnemonicKey() {
            if (readOnly) { // readonly dialogs have an 'Ok' button
                return "Ok_MNEMONIC";
            }
            return super.getCancelButtonLabelMnemonicKey();
        }

        @Override
        protected String getCancelButtonImageIconName() {
            if (readOnly) { // readonly dialogs have an 'Ok' button
                return "16x16/colored/submit_16.png";
            }
            return super.getCancelButtonImageIconName();
        }

        @Override
        protected JComponent createButtonPane () {
            if (readOnly) { // readonly dialogs have an 'Ok' button
                // The single button runs the cancel action, not a confirm action.
                cancelAction = new AbstractDialog.CancelAction();
                cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel"); //$NON-NLS-1$
                return new DialogButtonsPanel(cancelButton);
            }
            return super.createButtonPane();
		}

		@Override
        protected boolean validateDialog () {
            // No input is rejected; any list, including an empty one, passes.
            return true;
        }

		public void setListValue (List<String> listValue) {
			// Replaces the model contents entirely, so entries from an earlier call do not remain.
			StringListModel stringListModel = (StringListModel) stringListComponent.getModel();
            stringListModel.clear();
			stringListModel.appendEntries(listValue);
		}

		public List<String> getListValue () {
			StringListModel stringListModel = (StringListModel) stringListComponent.getModel();
			// The caller passes this list to setValueFromList, which copies its contents into the
			// editor's own list.
			return stringListModel.getAllEntries();
		}

        @Override
        public String getComponentName() {
            return "StringListProperty";
        }
	}
}
