/*
 * Dialog that lets the user pick one entry from a given list of aliases. The constructor copies
 * the aliases, builds the dialog, packs it, places it relative to its owner and shows it, so
 * callers such as the trust store certificate reader read getAlias once construction returns.
 * createInputPane fills a single-selection AliasList with the copied aliases, and validateDialog
 * refuses to confirm while no alias is selected.
 */
package com.velnonex.ibis.utils.ssl.certificates;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class AliasDialog extends AbstractDialog {

	/**
	 * Assigned only in createInputPane; getAlias, validateDialog and getFirstFocusComponent all
	 * dereference it.
	 */
	private AliasList aliasList; 
	// List of aliases to select from
	private final List<String> knownAliases = new ArrayList<String>();
	private final String description; 
	private final String title; 
	
	public AliasDialog(final Component parent, final List<String> knownAliases, final String title, final String description) {
		super(parent);
		// Copies the caller's list, so later changes to it do not alter the entries shown.
		this.knownAliases.addAll(knownAliases);
		this.title = title; 
		this.description = description; 
		this.buildDialog();
		this.pack();
	    this.pack();
	    this.setLocationRelativeToOwner();
	    this.setVisible(true);
	}
	
	/**
	 * Returns whatever the list has selected, including when the dialog was canceled; callers
	 * check isCanceled first.
	 */
	public String getAlias() {
		return aliasList.getSelectedEntry();
	}
	
	@Override
	protected String getDialogTitle() {
		return this.title;
	}

	@Override
	protected String getDialogDescription() {
		return this.description;
	}
	
	@Override
	protected DialogPanel createInputPane() {
		
		aliasList = new AliasList();
		aliasList.getListModel().appendEntries(knownAliases);
		aliasList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		aliasList.setLayoutOrientation(JList.VERTICAL);
		
		DialogPanel inputPanel = new DialogPanel();
		inputPanel.setBorder(AbstractDialog.INPUT_PANE_BORDER);
	    
	    inputPanel.addAsRow("PropertyEditorKeyStoreAlias");
	    inputPanel.addAsRow(new ListDecorator(aliasList));
	    
	    return inputPanel;
	}
	
	@Override
	protected JComponent getFirstFocusComponent() {
	    return this.aliasList;
	}
	

	@Override
	protected boolean validateDialog() {
		String value = aliasList.getSelectedEntry();
		// Returns false with an error message when nothing usable is selected.
		if (StringUtil.isNotSet(value)) {
			IBISMessage.getInstance().showError(this, getLangString("PropertyEditorKeyStoreAliasMissing"));
			return false;
		}

		return true;
	}
	
	@Override
	public String getComponentName() {
		return "Alias";
	}


}
