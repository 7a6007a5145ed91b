/*
 * Holds the qualifier entries shown in the dialog, backed by EDIQualifierListModel, and offers add
 * and delete actions but no edit action. setQualifiers replaces all entries at once, and
 * getQualifier finds an entry by its exact name.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.qualifier.lists;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;
import com.velnonex.ibis.plugins.edi.ui.editors.qualifier.model.EDIQualifier;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

public class EDIQualifierList extends AbstractBaseList<EDIQualifier> {

	private AppendQualifierAction fAppendQualifierAction;
	private DeleteQualifierAction fDeleteQualifierAction;

	public EDIQualifierList() {
		super(false, true);
		setListModel(new EDIQualifierListModel());
		setMultipleIntervalSelection();
	}

	/**
	 * Created on first request and then reused, so every caller gets the same action instance.
	 */
	@Override
	public AppendListEntryAction<EDIQualifier> getAppendEntryAction() {
		if (fAppendQualifierAction == null) {
			fAppendQualifierAction = new AppendQualifierAction();
		}
		return fAppendQualifierAction;
	}

	@Override
	public DeleteListEntriesAction<EDIQualifier> getDeleteSelectedEntriesAction() {
		if (fDeleteQualifierAction == null) {
			fDeleteQualifierAction = new DeleteQualifierAction();
		}
		return fDeleteQualifierAction;
	}

	@Override
	public EditListEntryAction<EDIQualifier> getEditSelectedEntryAction() {
		return null;
	}

	public void setQualifiers(List<EDIQualifier> qualifierList) {
		// Clearing the model before appending leaves the list holding exactly the given entries,
		// in their given order.
		getListModel().deleteAllEntries();
		getListModel().appendEntries(qualifierList);
	}

	/**
	 * Linear search by exact, case-sensitive name, where the first match wins. With duplicates,
	 * such as several new entries all named EDI Qualifier, the later ones are never returned.
	 */
	public EDIQualifier getQualifier(String qualifierName) {
		List<EDIQualifier> qualifiers = getListModel().getAllEntries();
		for (EDIQualifier qualifier : qualifiers) {
			if (qualifier.getName().equals(qualifierName)) {
				return qualifier;
			}
		}

		return null;
	}

	class AppendQualifierAction extends AppendListEntryAction<EDIQualifier> {

		@Override
		protected EDIQualifier createNewListEntry() throws VelnonexException {
			// Each appended entry starts with the same fixed name, so names are not unique until
			// the user edits them.
			return new EDIQualifier("EDI Qualifier");
		}

		@Override
		public AbstractBaseList<EDIQualifier> getBaseList() {
			return EDIQualifierList.this;
		}
	}

	class DeleteQualifierAction extends DeleteListEntriesAction<EDIQualifier> {

		@Override
		public AbstractBaseList<EDIQualifier> getBaseList() {
			return EDIQualifierList.this;
		}
	}
}
