/*
 * Shows an editable list of ContentLine entries backed by JMSConnectorPropertiesListModel. The
 * append, edit and delete actions are built on first request and then reused, and each reports
 * this list as its base list. Append and edit both open a JMSConnectorPropertyDialog. Unless that
 * dialog is canceled, its trimmed name, type and value are copied into the entry. Delete adds no
 * behaviour beyond its base action.
 */
package com.velnonex.ibis.plugins.jms.ui.module.lists;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

public class JMSConnectorPropertiesList extends AbstractBaseList<ContentLine> {

	private final IBISTracer Tracer = IBISTracer.getTracer(JMSConnectorPropertiesList.class);

	private DeleteListEntriesAction<ContentLine> fDeleteEntriesAction;
	private EditListEntryAction<ContentLine> fEditEntryAction;
	private AppendListEntryAction<ContentLine> fAppendEntryAction;

	public JMSConnectorPropertiesList() {
		super(false, false);
		setListModel(new JMSConnectorPropertiesListModel());
	}

	@Override
	public AppendListEntryAction<ContentLine> getAppendEntryAction() {
		// Built once on the first call and cached, so every later call returns the same action
		// instance.
		if (this.fAppendEntryAction == null) {
			this.fAppendEntryAction = new AppendListEntryAction<ContentLine>() {
				@Override
				public AbstractBaseList<ContentLine> getBaseList() {
					return JMSConnectorPropertiesList.this;
				}

				@Override
				protected ContentLine createNewListEntry() throws VelnonexException {
					// showNewDialog returns null when the dialog is canceled, and a filled entry
					// otherwise.
					return JMSConnectorPropertiesList.this.showNewDialog();
				}
			};
		}

		return this.fAppendEntryAction;
	}

	@Override
	public DeleteListEntriesAction<ContentLine> getDeleteSelectedEntriesAction() {
		if (this.fDeleteEntriesAction == null) {
			this.fDeleteEntriesAction = new DeleteListEntriesAction<ContentLine>() {
				@Override
				public AbstractBaseList<ContentLine> getBaseList() {
					return JMSConnectorPropertiesList.this;
				}
			};
		}

		return this.fDeleteEntriesAction;
	}

	@Override
	public EditListEntryAction<ContentLine> getEditSelectedEntryAction() {
		if (this.fEditEntryAction == null) {
			this.fEditEntryAction = new EditListEntryAction<ContentLine>() {
				@Override
				public AbstractBaseList<ContentLine> getBaseList() {
					return JMSConnectorPropertiesList.this;
				}

				@Override
				public void editListEntry(ContentLine selectedEntry) {
					JMSConnectorPropertiesList.this.showEditDialog(selectedEntry);
				}
			};
		}

		return this.fEditEntryAction;
	}

	/**
	 * Starts from a blank ContentLine, so the dialog opens with empty fields and the type combo
	 * falls back to its first choice. Canceling discards the entry and yields null; otherwise the
	 * entry is filled from the dialog's trimmed values.
	 */
	ContentLine showNewDialog() {
		ContentLine newEntry = new ContentLine();
		JMSConnectorPropertyDialog dialog = new JMSConnectorPropertyDialog(this, newEntry);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		if (dialog.isCanceled()) {
			return null;
		}

		newEntry.setValues(dialog.getPropertyName(), dialog.getPropertyType(), dialog.getPropertyValue());
		return newEntry;
	}

	/**
	 * Edits the given entry in place: the dialog is prefilled from it and the entry is overwritten
	 * only when the dialog is not canceled.
	 */
	void showEditDialog(ContentLine selectedEntry) {
		if (this.Tracer.isDebugEnabled()) {
			this.Tracer.debug("showEditDialog()");
		}

		JMSConnectorPropertyDialog dialog = new JMSConnectorPropertyDialog(this, selectedEntry);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		if (dialog.isCanceled()) {
			return;
		}

		// Arguments follow setValues' order of name, type, value, which differs from the
		// three-argument constructor.
		selectedEntry.setValues(dialog.getPropertyName(), dialog.getPropertyType(), dialog.getPropertyValue());
	}

}
