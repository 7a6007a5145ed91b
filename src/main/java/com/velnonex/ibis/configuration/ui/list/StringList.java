package com.velnonex.ibis.configuration.ui.list;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;

import javax.swing.JComponent;

/**
 *
 * The String list shows the String related to it`s model.
 *
 */
public class StringList extends AbstractBaseList<String>{

	private AppendListEntryAction<String> appendListEntryAction;
	private DeleteListEntriesAction<String> deleteListEntriesAction;
	private EditListEntryAction<String> editListEntryAction;

	/**
	 * Constructor
	 *
	 * @param copyPasteEnabled
	 * @param entryMovementEnabled
	 */
	public StringList(boolean entryMovementEnabled, boolean copyPasteEnabled) {
		super(entryMovementEnabled, copyPasteEnabled);
		// The model is set in the constructor, so the model is in place before any action getter
		// runs.
		setListModel(new StringListModel());
	}

	/**
	 * @return the AppendAction
	 * @see AbstractBaseList#getAppendEntryAction()
	 */
	@Override
	public AppendListEntryAction<String> getAppendEntryAction() {
		// Each action is created lazily and cached, so repeated calls return the same instance.
		if (appendListEntryAction == null) {
			appendListEntryAction = new AppendListEntryAction<String>() {
				/**
				 * Returns the List using this Action
				 *
				 * @return the List of this Action
				 */
				@Override
				public AbstractBaseList<String> getBaseList() {
					return StringList.this;
				}

				/**
				 * Lets the user enter the new String List Entry
				 *
				 * @return the String List Entry, null if canceled
				 */
				@Override
				protected String createNewListEntry() throws VelnonexException{
					// A new entry starts from an empty field. Cancel yields null, and a confirmed
					// empty field yields "" as a real entry.
					return StringList.this.editItem("");
				}
			};
		}

		return appendListEntryAction;
	}

	/**
	 * @return the String List Entry Delete Action
	 * @see AbstractBaseList#getDeleteSelectedEntriesAction()
	 */
	@Override
	public DeleteListEntriesAction<String> getDeleteSelectedEntriesAction() {
		if (deleteListEntriesAction == null) {
			deleteListEntriesAction = new DeleteListEntriesAction<String>() {
				@Override
				public AbstractBaseList<String> getBaseList() {
					return StringList.this;
				}
			};
		}

		return deleteListEntriesAction;
	}

	/**
	 * @return the String List Entry Edit Action
	 * @see AbstractBaseList#getEditSelectedEntryAction()
	 */
	@Override
	public EditListEntryAction<String> getEditSelectedEntryAction() {
		if (editListEntryAction == null) {
			editListEntryAction = new EditListEntryAction<String>() {
				@Override
				public void editListEntry(String selectedEntry) {
					String updatedEntry = StringList.this.editItem(selectedEntry);
					// On cancel the entry stays unchanged. Otherwise the text replaces the entry
					// at the currently selected index.
					if (updatedEntry != null) {
						((StringListModel)getBaseList().getModel()).updateEntry(getBaseList().getSelectedIndex(), updatedEntry);
					}
				}

				@Override
				public AbstractBaseList<String> getBaseList() {
					return StringList.this;
				}
			};
		}
		return editListEntryAction;
	}

	/**
	 * Shows the dialog for editing the given value
	 *
	 * @param itemValue the initial value
	 * @return the entered value, null if the dialog was canceled
	 */
	protected String editItem(String itemValue) {

		EditListItemDialog dialog = new EditListItemDialog(this);
		dialog.setValue(itemValue);
		dialog.pack();
		// Width is fixed at 350 pixels while the height packed from the content is kept.
		dialog.setSize(350, (int) dialog.getSize().getHeight());
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);

		// isCanceled and getValue are read right after setVisible, so this expects setVisible to
		// block until the dialog closes.
		if (dialog.isCanceled()) {
			// null is not handled as new entry
			return null;
		}

		return dialog.getValue();
	}


	/**
	 *
	 * Dialog to edit the value of a single list entry
	 *
	 */
	public static class EditListItemDialog extends AbstractDialog {

        private IBISJTextField textField;

        public EditListItemDialog(Component parent) {
            super(parent);
            buildDialog();
        }

        /**
         * @see AbstractDialog#getDialogTitle()
         */
        @Override
		protected String getDialogTitle() {
            return getLangString("PropertyEditorListEntryDialogTitle");
        }

        /**
         * @see AbstractDialog#getDialogDescription()
         */
        @Override
		protected String getDialogDescription() {
            return "";
        }

        /**
         * @return inputField
         * @see AbstractDialog#getFirstFocusComponent()
         */
        @Override
		protected JComponent getFirstFocusComponent() {
            return textField;
        }

        /**
         * @see AbstractDialog#validateDialog()
         */
        @Override
		protected boolean validateDialog() {
            // Any text, including empty, is accepted.
            return true;
        }

        /**
         * @see AbstractDialog#createInputPane()
         */
        @Override
		protected JComponent createInputPane() {

        	// textField is assigned only here, so setValue and getValue need createInputPane to
        	// have run first.
        	textField = IBISComponentFactory.createTextField().withName("Value");
            DialogGroupPanel mainPanel = new DialogGroupPanel("");
            mainPanel.setBorder(INPUT_PANE_BORDER);
            mainPanel.setBorder(INPUT_PANE_BORDER);
            mainPanel.addAsRow(textField);

            return mainPanel;
        }

		/**
		 * @return the Component Name
		 * @see AbstractDialog#getComponentName()
		 */
		@Override
		public String getComponentName() {
			return "RequestValue";
		}

		public void setValue(String value) {
			textField.setText(value);
		}

		public String getValue() {
			return textField.getText();
		}
    }



}
