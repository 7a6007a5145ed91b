/*
 * Builds the IMAP message-handling page on top of the POP3 message panel: delete, or copy or move
 * of processed messages into another folder, an ignore-seen option and message filters.
 * initializePanel creates the delete pane before the copy-or-move panel, which hooks listeners
 * onto deleteButton and onto copy and move so that delete and the copy/move choice exclude each
 * other. setFields loads the model into these widgets, validatePanel demands a folder name when
 * copy or move is checked, and savePanel writes the flags, the trimmed folder name and the filters
 * back.
 */
package com.velnonex.ibis.plugins.mail;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

public  class IMAPConnectorMessagePanel extends POP3ConnectorMessagePanel {

    @Override
    public void initializePanel() {
        // Panes are added top to bottom in this order; the delete pane has to come first because
        // createCopyOrMovePanel reads deleteButton and attaches a listener to it.
        JPanel wizardPanel = new JPanel(new RowLayout());

		wizardPanel.add(createDeletePane());

		wizardPanel.add(createCopyOrMovePanel());

        wizardPanel.add(createFilterPane());
        addScrollable(wizardPanel);
    }

    @Override
    public void prepareComponents() {
        // The ignore-seen option is made visible for IMAP.
        ignoreSeen.setVisible(true);
    }


    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
        // Copy or move without a target folder is an error; a folder field holding only spaces
        // counts as empty after trimming.
        if((copyButton.isSelected() || moveButton.isSelected()) && (StringUtil.isNotSet(txtUploadMailsInDifferentDirectory.getText().trim()))){
            errors.addError(getLangString("IMAPConnectorMissingFolderName") , txtUploadMailsInDifferentDirectory);
        }
        return errors;
    }

    @Override
    public void savePanel() {
            ModulePropertyHandler model = getModel();
            // Each of the three checkboxes is saved as its own flag, and the folder name is saved
            // even when neither copy nor move is checked.
            model.setProperty("IMAPMessageDelete", deleteButton.isSelected());
			model.setProperty("IMAPMessageCopy", copyButton.isSelected());
			model.setProperty("IMAPMessageMove", moveButton.isSelected());
            model.setProperty("IMAPMoveOrCopyDirName", txtUploadMailsInDifferentDirectory.getText().trim());
            model.setProperty("IgnoreSeen", ignoreSeen.isSelected());
            saveFilter(model);
    }

    @Override
    protected void setFields() {
            ModulePropertyHandler model = getModel();
            deleteButton.setSelected(model.getBoolProperty("IMAPMessageDelete"));
			copyButton.setSelected(model.getBoolProperty("IMAPMessageCopy"));
			moveButton.setSelected(model.getBoolProperty("IMAPMessageMove"));
            ignoreSeen.setSelected(model.getBoolProperty("IgnoreSeen"));
            // A list-valued InputFilter adds one filter row per entry: the entry name picks the
            // attribute, its condition attribute picks the condition and its string value fills
            // the search text. Without InputFilter, a single row is built from the
            // IMAPFilterHeader and IMAPFilterString keys, and only if both are set.
            if (model.containsProperty("InputFilter")){
                IBISProperty prop = model.get("InputFilter");
                if (prop instanceof ListProperty){
                    ListProperty mapProperty = (ListProperty)prop;
                    IBISProperty[] filters = mapProperty.getPropertyArray();
                    int size = filters.length;
                    for (int i = 0; i < size; i++){
                        FilterRow filterRow = addFilter();
                        filterRow.getAttributes().setSelectedItem(filters[i].getName());
                        filterRow.getConditions().setSelectedItem(filters[i].getAttribute("condition"));
                        filterRow.getNeedle().setText(filters[i].getStringValue());
                    }
                }
                // The AND/OR relation is restored only in the InputFilter branch, defaulting to
                // AND.
                relation.setSelectedItem(model.getProperty("FilterRelation", "AND"));
            } else if (StringUtil.isSet(model.getProperty("IMAPFilterString"))
                    && StringUtil.isSet(model.getProperty("IMAPFilterHeader"))){
                FilterRow filterRow = addFilter();
                filterRow.getAttributes().setSelectedItem(model.getProperty("IMAPFilterHeader"));
                filterRow.getConditions().setSelectedItem(model.getProperty("IMAPFilterCondition", ""));
                filterRow.getNeedle().setText(model.getProperty("IMAPFilterString"));
            }
        // A missing folder name is shown as an empty field.
        String origFileName = getModel().getProperty("IMAPMoveOrCopyDirName" , "");
        txtUploadMailsInDifferentDirectory.setText(origFileName);
    }


    protected IBISJLabel lblDirectoryLocation;

    /**
     * Copy and move are checkboxes made mutually exclusive by item listeners rather than grouped
     * radio buttons.
     */
    protected IBISJCheckBox copyButton;

    protected IBISJCheckBox moveButton;

	protected IBISJTextField txtUploadMailsInDifferentDirectory;

	public JComponent createCopyOrMovePanel() {
		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("IMAPConnectorDialogMessageCopyOrMove"));

		this.copyButton = IBISComponentFactory
				.createCheckBox(getLangString("IMAPConnectorDialogMessageCopyButton"))
				.withName("CopyMessage");

		this.moveButton = IBISComponentFactory
				.createCheckBox(getLangString("IMAPConnectorDialogMessageMoveButton"))
				.withName("MoveMessage");
		this.lblDirectoryLocation = new IBISJLabel(BasePanel.getLangString("Repository.businessRules.dialog.field.fileDir"));		
		this.txtUploadMailsInDifferentDirectory = IBISComponentFactory
				.createTextField("", 40)
				.withName("FileName");

		// Marked mandatory, matching the check in validatePanel.
		this.txtUploadMailsInDifferentDirectory.setMandatory(true);
		this.txtUploadMailsInDifferentDirectory.setHint(getLangString("HintWorkingDirectoryMissing"));
		// The delete listener is registered before the copy and move listeners.
		disableCopyAndMoveOption();
		panel.addAsRow(DialogPanel.createBoxLayoutPanel(new Component[]{copyButton , moveButton}));
		// The copy/move exclusion listeners are attached only if delete is unchecked when the
		// panel is built; if it is already checked, copy and move get no such listeners.
		if(!this.deleteButton.isSelected()){
			enableOrDisableCopyOrMoveOption(this.copyButton , this.moveButton);
			enableOrDisableCopyOrMoveOption(this.moveButton , this.copyButton);
		}
		panel.addAsRow(DialogPanel.createBoxLayoutPanel(new Component[]{
				this.lblDirectoryLocation, this.txtUploadMailsInDifferentDirectory}));
		return panel;
	}

    /**
     * Registers a listener on sourceButton that clears targetButton whenever sourceButton becomes
     * selected; unchecking sourceButton leaves targetButton alone. Calling it both ways round
     * makes checking copy clear move and checking move clear copy.
     */
    private void enableOrDisableCopyOrMoveOption(final IBISJCheckBox sourceButton, final IBISJCheckBox targetButton){
	    sourceButton.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
			    if(sourceButton.isSelected()) {
				    targetButton.setSelected(false);
			    }
            }
        });

    }

    /**
     * Links deleteButton to the copy/move controls: selecting delete disables copy, move and the
     * folder field, unchecks both boxes, empties the field and resets its hint. Deselecting delete
     * re-enables them without restoring the cleared values.
     */
    private void disableCopyAndMoveOption(){
        this.deleteButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean enable = (e.getStateChange() == ItemEvent.SELECTED);
                moveButton.setEnabled(!enable);
		        copyButton.setEnabled(!enable);
                txtUploadMailsInDifferentDirectory.setEnabled(!enable);

                if(deleteButton.isSelected()){
	                copyButton.setSelected(false);
	                moveButton.setSelected(false);
	                txtUploadMailsInDifferentDirectory.setText("");
		            txtUploadMailsInDifferentDirectory.setHint(getLangString("HintWorkingDirectoryMissing"));
                }
            }
        });
    }
}
