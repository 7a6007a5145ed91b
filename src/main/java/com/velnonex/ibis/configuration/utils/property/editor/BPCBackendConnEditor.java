/*
 * Property-sheet editor for a BPC backend connection ID string. The edit button fetches the known
 * IDs through BPCPortalUtil and shows them in an editable combo box dialog; the chosen ID is
 * stored through setValue, and then a property change is fired. The dialog also has a New button,
 * which fetches the IDs again with true passed and appends them to the combo box. A
 * VelnonexException from fetching is shown to the user unless its parameters mark the error as
 * already shown.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.portal.bpc.BPCPortalUtil;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * A Property-editor for the BPC backend connection id which provides a dialog
 * to select the id from a list of IDs
 * 
 */
public class BPCBackendConnEditor extends ComplexEditor {

    /**
     * Last String passed to setValue; null or values of other types keep the previous ID.
     */
    private String myValue = "";

    /**
     * Constructor
     */
    public BPCBackendConnEditor() {
        getEditButton().setEnabled(true);
        getEditButton().setVisible(true);
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        if (value instanceof String) {
            myValue = (String) value;
        }
        // Shows the stored ID, so a null value still displays the previous ID.
        getTextField().setText((String) getValue());
    }

    @Override
    protected void editDialog() {
        try {
            // false is passed here and true from the dialog's New button. This list is fetched
            // once, before the dialog opens.
            List<String> backEndConnIds = BPCPortalUtil.getBPCPortalServerBackendKeyIds(false);
            BPCBackendConnDialog myDialog = new BPCBackendConnDialog(this.getOwner(), backEndConnIds);
            myDialog.pack();
            myDialog.setLocationRelativeTo(this.getOwner());
            myDialog.setVisible(true);
            // A cancelled dialog leaves the value unchanged and fires no event.
            if (myDialog.isCanceled()) {
                return;
            }
            // The old value is read through ComplexEditor's getValue, not through the override
            // below that returns myValue.
            Object oldValue = super.getValue();
            myValue = myDialog.getSelectedBPCApiKey();
            setValue(myValue);
            firePropertyChange(oldValue, myValue);
        }
        catch (VelnonexException ex) {
            String[] params = ex.getParams();
            // Arrays.toString joins all parameters into one string, so any parameter containing
            // "errorIsShown" suppresses the message. With null parameters, the error is always
            // shown.
            if (null == params || !Arrays.toString(params).contains("errorIsShown")) {
                IBISMessage.getInstance().showError(ex);
            }
        }
    }

    @Override
    protected void openDialog() {
    }

    /**
     * Shows the cell value as it is, without masking, on the table's row background.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setValue(value);
        getTextField().setBorder(null);
        getTextField().setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));
        return editor;
    }

    @Override
    public Object getValue() {
        return myValue;
    }

    /**
     * Dialog offering the backend connection IDs in a single editable combo box. The ID list given
     * to the constructor is added to the box while the input pane is built.
     */
    protected static class BPCBackendConnDialog extends AbstractDialog {

        private static final long serialVersionUID = 1L;

        private final List<String> connIds;
        private IBISJComboBox<String> bpcBackendConnIdsCB;
        private IBISJButton createButton;

        public BPCBackendConnDialog(Component owner, List<String> connIds) {
            super(owner);
            // Assigned before buildDialog, because createInputPane reads it while the dialog is
            // built.
            this.connIds = connIds;
            buildDialog();
        }

        @Override
        protected String getDialogTitle() {
            return getLangString("ServerConfigurationBPCPortalServerBackendKey");
        }

        @Override
        protected String getDialogDescription() {
            return getLangString("ServerConfigurationBPCPortalServerBackendKeyDesc");
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return bpcBackendConnIdsCB;
        }

        @Override
        protected boolean validateDialog() {
            return true;
        }

        @Override
        protected JComponent createInputPane() {
            JPanel panel = new JPanel(new BorderLayout());
            // The input pane has a fixed preferred size of 510 by 410 pixels.
            panel.setPreferredSize(new Dimension(510, 410));
            panel.setBorder(INPUT_PANE_BORDER);

            DialogPanel northPanel = new DialogPanel();

            this.bpcBackendConnIdsCB = IBISComponentFactory.createComboBox(String.class).withName("BackendConnIds");
            updateBPCBackendConnectionIds(connIds);
            // The first ID is preselected when there is at least one; otherwise the box starts
            // empty.
            if (this.bpcBackendConnIdsCB.getItemCount() > 0) {
                this.bpcBackendConnIdsCB.setSelectedIndex(0);
            }
            this.bpcBackendConnIdsCB.setEditable(true);
            northPanel.addAsRow("BackendConnectionId", this.bpcBackendConnIdsCB);

            panel.add(northPanel, BorderLayout.NORTH);

            return panel;
        }

        @Override
        protected List<AbstractButton> createLeftSideButtons() {
            this.okAction = new AbstractDialog.OkAction();
            this.okButton = IBISComponentFactory.createButton(this.okAction).withName("Ok");
            this.cancelAction = new AbstractDialog.CancelAction();
            this.cancelButton = IBISComponentFactory.createButton(this.cancelAction).withName("Cancel");
            this.createButton = IBISComponentFactory.createButton(new AbstractToolsetAction() {
                public void perform(ActionEvent event) throws VelnonexException {
                    List<String> backEndIds = BPCPortalUtil.getBPCPortalServerBackendKeyIds(true);
                    updateBPCBackendConnectionIds(backEndIds);
                }
            }).withName("New");
            this.createButton.setText(getLangString("NewKeyword"));
            // New is enabled only if the combo box is empty at the moment the buttons are built.
            // Its state is not checked again after New adds IDs.
            this.createButton.setEnabled(bpcBackendConnIdsCB.getItemCount() == 0);
            // The list order is New, then OK, then Cancel; the initial capacity of 2 simply grows
            // to hold the third button.
            List<AbstractButton> buttons = new ArrayList<AbstractButton>(2);
            buttons.add(createButton);
            buttons.add(this.okButton);
            buttons.add(this.cancelButton);
            return buttons;
        }

        /**
         * Appends without clearing, so IDs already in the box stay and an ID fetched again is
         * added a second time. A null or empty list changes nothing.
         */
        private void updateBPCBackendConnectionIds(List<String> backendKeyIds) {
            if (null != backendKeyIds && !backendKeyIds.isEmpty()) {
                backendKeyIds.forEach(backendId -> bpcBackendConnIdsCB.addItem(backendId));
            }
        }

        public String getSelectedBPCApiKey() {
            return bpcBackendConnIdsCB.getSelectedItem();
        }

        @Override
        public String getComponentName() {
            return "BPCAPIKeyDialog";
        }

    }

}
