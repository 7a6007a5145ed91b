/*
 * Edits a list of IBISProperty items, shown in the cell as a comma-separated summary. setValue
 * refills the editor's own propertyList with the result of copy() for each item and builds the
 * summary from display names, or from raw names for the property named by the localized
 * "AdditionalUserGroups" string. editDialog passes that list to a ListPropertyDialog wrapping a
 * property sheet. After OK, the sheet's properties replace the list and a property change is
 * fired. createDialog chooses a viewer registry when this object is a ListPropertyViewer, which
 * also turns off the sheet's modify features, and an editor registry otherwise.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTableModel;
import com.velnonex.ibis.configuration.utils.property.viewer.ListPropertyViewer;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyViewerRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * IBIS property editor to edit {@link ListProperty} values
 */
public class ListPropertyEditor extends ComplexEditor {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ListPropertyEditor.class);

    /**
     * getValue returns this same list object, so a later setValue or edit clears and refills what
     * a caller already holds.
     */
    private final List<IBISProperty> propertyList = new ArrayList<IBISProperty>();

    public ListPropertyEditor() {
        getEditButton().setVisible(true);
        getEditButton().setEnabled(true);
        getTextField().setEditable(false);
    }



    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // The property is read from column 0 of the row rather than from the value argument; that
        // cell must hold a PropertySheetTableModel.Item wrapping a ListProperty.
        final ListProperty prop = (ListProperty)((PropertySheetTableModel.Item)table.getValueAt(row, 0)).getProperty();
        getTextField().setEditable(prop.isEditable());
        getTextField().setBorder(null);
        getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
        // This name check against the localized "AdditionalUserGroups" string selects raw names
        // instead of display names for the summary.
        if(prop.getName().equals(IBISConfigurationSuite.getLangString("AdditionalUserGroups"))){
            setValue(prop.getListValue(),true);
        }
        else{
            setValue(prop.getListValue());
        }
        return editor;
    }

    @Override
    public Object getValue() {
        return propertyList;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setValue(final Object obj) {
        // obj must not be null, because its class is traced before the type check.
        Tracer.debug("setValue: objClass="+obj.getClass().getName());
        // A value that is not a List is ignored; a List is treated as holding IBISProperty without
        // checking its elements.
        if(obj instanceof List){
            setValue((List<IBISProperty>)obj,false);
        }
    }

    public void setValue(final List<IBISProperty> list,boolean isAdUsergroups) {
        Tracer.debug("setValue: listSize="+list.size());
        // Clearing first means repeated calls, such as one per rendered cell, replace the entries
        // instead of adding to them.
        propertyList.clear();
        final IBISProperty[] props = list.toArray(new IBISProperty[list.size()]);
        final String[] propsText = new String[props.length];
        for(int i = 0, size = props.length; i < size; ++i) {
            // Each entry is stored as the result of copy(), not the passed object itself.
            propertyList.add(props[i].copy());
            if(isAdUsergroups){
                propsText[i] = props[i].getName();
            }
            else{
                propsText[i] = props[i].getDisplayName();
            }
        }
        // For example, display names "Host" and "Port" give "Host, Port".
        getTextField().setText(StringUtil.implode(", ", propsText));
    }

    @Override
    protected void openDialog() {
    }

    @Override
    protected void editDialog() {
        // The cast holds because both branches of createDialog return a ListPropertyDialog.
        final ListPropertyDialog dialog = (ListPropertyDialog)createDialog();
        dialog.setProperties(propertyList.toArray(new IBISProperty[propertyList.size()]));
        dialog.pack();
        dialog.setLocationRelativeTo(getOwner());
        dialog.setVisible(true);

        if(dialog.isCanceled()) {
            return;
        }
        // The sheet's properties are added as returned, with no copy() step.
        propertyList.clear();
        final IBISProperty[] props = dialog.getProperties();
        for(IBISProperty prop : props) {
            propertyList.add(prop);
        }
        firePropertyChange(null, propertyList);
    }

    public AbstractDialog createDialog() {
        // The check is on the runtime class, so a ListPropertyViewer subclass gets a viewer
        // registry.
        if(this instanceof ListPropertyViewer){
            return new ListPropertyDialog(getOwner(), new PropertyViewerRegistry());
        }else{
            return new ListPropertyDialog(getOwner(), new PropertyEditorRegistry());
        }
    }

    protected static class ListPropertyDialog extends AbstractDialog {
        private static final long serialVersionUID = 1L;

        /**
         * The sheet is created when the field is initialized, before the constructor body runs, so
         * setEditorRegistry can use it.
         */
        protected IBISPropertySheetPanel sheet = new ListPropertySheetPanel();

        public ListPropertyDialog(final Component owner, final com.l2fprod.common.propertysheet.PropertyEditorRegistry editorRegistry) {
            super(owner);
            sheet.setEditorRegistry(editorRegistry);
            buildDialog();
        }

        @Override
        protected JComponent createInputPane(){
            sheet.setDescriptionFeatureVisible(false);
            sheet.setBorder(INPUT_PANE_BORDER);
            // Modify features are turned off when the registry is a PropertyViewerRegistry, so the
            // viewer path gives a read-only list.
            sheet.setFeatureModifyEnabled(!(sheet.getEditorRegistry() instanceof PropertyViewerRegistry));
            sheet.getTable().setHeaderEnabled(true);
            sheet.getTable().setHeaderSortingEnabled(false);
            return sheet;
        }

        @Override
        protected String getDialogDescription() {
            return null;
        }

        @Override
        protected String getDialogTitle() {
            return getLangString("PropertyEditorMapTitle");
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return null;
        }

        @Override
        protected boolean validateDialog() {
            return true;
        }

        @Override
        protected void installDialogSpecificListeners() {
            // Stopping the open cell editor pushes a value still being typed into the table model
            // that getProperties reads after the dialog closes.
            okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    //if there is a TableCellEditor present we stop editing and accept the values written in the editor field
                    if (sheet.getTable().getCellEditor() != null)
                        sheet.getTable().getCellEditor().stopCellEditing();
                }
            });
        }

        /**
         * The sheet's table model must be an IBISPropertySheetTableModel.
         */
        public void setProperties(final IBISProperty[] properties) {
            ((IBISPropertySheetTableModel)sheet.getTable().getModel()).setProperties(properties);
        }

        public IBISProperty[] getProperties() {
            return ((IBISPropertySheetTableModel)sheet.getTable().getModel()).getIBISProperties();
        }

        @Override
        public String getComponentName() {
            return "ListProperty";
        }
    }

    /**
     * A sheet panel whose add and copy dialogs check only that a name was entered.
     */
    private static class ListPropertySheetPanel extends IBISPropertySheetPanel{
        @Override
        protected DefaultCopyPropertyDialog getCopyDialog(){
            return new ListCopyPropertyDialog();
        }
        @Override
        protected DefaultAddPropertyDialog getAddDialog(){
            return new ListAddPropertyDialog();
        }

        protected class ListCopyPropertyDialog extends DefaultCopyPropertyDialog{

            protected ListCopyPropertyDialog(){
                super();
            }

            @Override
            protected boolean validateDialog() {
                // An empty name shows the localized error on the name field and returns the result
                // of showError.
                if(getPropertyName().length() == 0) {
                    return showError(myPropertyName, "PropertySheetPanelAddDialogErrorNameEmpty");
                }
                return true;
            }
        }

        protected class ListAddPropertyDialog extends DefaultAddPropertyDialog{

            protected ListAddPropertyDialog(){
                super();
            }

            @Override
            protected boolean validateDialog() {
                // Same rule as the copy dialog: only an empty name is rejected.
                if(getPropertyName().length() == 0) {
                    return showError(myPropertyName, "PropertySheetPanelAddDialogErrorNameEmpty");
                }
                return true;
            }
        }
    }
}
