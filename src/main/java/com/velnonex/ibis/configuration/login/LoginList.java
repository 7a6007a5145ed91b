/*
 * Shows login profiles as a single-selection list whose toolbar offers add and delete actions but
 * no edit action, backed by a LoginListModel. Both actions are inner classes created on first
 * request and cached. Each holds the "login" resource bundle for its labels and messages, and each
 * reports this list as its base list, so it works on this list's selection and model. Adding
 * copies the selected profile when one is selected. updateListModelEntries re-sorts the entries
 * and signals a full refresh after they change.
 */
package com.velnonex.ibis.configuration.login;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;

public class LoginList extends AbstractBaseList<LoginEntry> {

  private static final String BUNDLE_NAME = "login";

  /** Appending a new login profile */
  private AddLoginProfileAction addLoginProfileAction;
  /** Removing one or multiple login profiles */
  private DeleteLoginProfileAction deleteLoginProfileAction;
  
  public LoginList() {
    super(false, false);

    // The model must stay a LoginListModel, because updateListModelEntries casts getListModel() to
    // that type.
    setListModel(new LoginListModel());
    setSingleSelection();
  }

  @Override
  public AppendListEntryAction<LoginEntry> getAppendEntryAction() {
    // The action is built once and then cached, so every later call returns the same instance with
    // the same bundle.
    if (addLoginProfileAction == null) {
      addLoginProfileAction = new AddLoginProfileAction(ResourceManager.getInstance(LoginList.class, BUNDLE_NAME));
    }
    return addLoginProfileAction;
  }

  @Override
  public EditListEntryAction<LoginEntry> getEditSelectedEntryAction() {
    // Login profiles have no edit action, so callers always receive null here.
    return null;
  }

  @Override
  public DeleteListEntriesAction<LoginEntry> getDeleteSelectedEntriesAction() {
    if (deleteLoginProfileAction == null) {
      deleteLoginProfileAction = new DeleteLoginProfileAction(ResourceManager.getInstance(LoginList.class, BUNDLE_NAME));
    }
    return deleteLoginProfileAction;
  }

  @Override
  public String getComponentName() {
    return "Login";
  }

  public void updateListModelEntries() {
    LoginListModel model = (LoginListModel) getListModel();
    model.fireAllContentsChanged();
  }

  /**
   * An Action for adding a new Profile
   */
  private class AddLoginProfileAction extends AppendListEntryAction<LoginEntry> {

    /** Resource bundle for localization */
    private final transient ResourceManager bundle;

    public AddLoginProfileAction(ResourceManager bundle) {
      super(bundle.getString("login.dialog.toolbar.add"));
      this.bundle = bundle;
    }

    @Override
    protected LoginEntry createNewListEntry() {
      LoginEntry newEntry;
      
      // The constructor sets single selection, so index 0 is the selected profile whenever any
      // profile is selected.
      int[] selectedEntryIDs = getSelectedIndices();
      
      if(selectedEntryIDs.length > 0) {
    	  // copy the currently selected LoginEntry
    	  LoginEntry currentSelectedloginEntry = getListModel().getElementAt(selectedEntryIDs[0]);
    	  // Only the name, comment, connection data and the two password flags are carried over.
    	  // For example, a selected profile named "Prod" yields a new entry named "Prod (Copy)".
    	  newEntry = new LoginEntry(currentSelectedloginEntry.getConnectionName() + " (Copy)");
    	  newEntry.setConnectionComment(currentSelectedloginEntry.getConnectionComment());
    	  newEntry.setConnectionData(currentSelectedloginEntry.getConnectionData().copy());
    	  newEntry.setSavePassword(currentSelectedloginEntry.isSavePassword());
          newEntry.setSavingPasswordPossible(currentSelectedloginEntry.isSavingPasswordPossible());
      } else {
    	  // use default values
     	 newEntry = new LoginEntry(getLangString("login.dialog.defaultConnectionName"));
      }

      return newEntry;
    }

    @Override
    public AbstractBaseList<LoginEntry> getBaseList() {
      return LoginList.this;
    }

    @Override
    protected String getLangString(String key) {
      return bundle.getString(key);
    }

    @Override
    protected String getLangString(String keyString, Object[] params) {
      return bundle.getMessage(keyString, params);
    }

  }

  /**
   * An Action for deleting one or multiple selected Profiles
   */
  private class DeleteLoginProfileAction extends DeleteListEntriesAction<LoginEntry> {

    /** Resource bundle for localization */
    private final transient ResourceManager bundle;

    public DeleteLoginProfileAction(ResourceManager bundle) {
      super(bundle.getString("login.dialog.toolbar.delete"));
      this.bundle = bundle;
    }

    @Override
    public String getDeleteQuestion() {
      // When exactly one entry is selected, its toString() is passed into the question. When zero
      // or several entries are selected, the general plural question is used instead.
      if (getBaseList().getSelectedEntryCount() == 1) {
        return getLangString("login.dialog.deleteConnection.question", new String[] { getBaseList()
          .getSelectedEntry().toString() });
      }
      return getLangString("login.dialog.deleteConnections.question");
    }

    @Override
    public AbstractBaseList<LoginEntry> getBaseList() {
      return LoginList.this;
    }

    @Override
    protected String getLangString(String key) {
      return bundle.getString(key);
    }

    @Override
    protected String getLangString(String keyString, Object[] params) {
      return bundle.getMessage(keyString, params);
    }

  }

}
