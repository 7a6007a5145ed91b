/*
 * Shows application profiles in a single-selection list backed by ProfileListModel and supplies
 * its append and delete actions, with editing turned off. Appending opens ProfileNameDialog with
 * the model's current entries, so the dialog can reject a name already in use, and wraps the
 * accepted name in a new ApplicationProfile. Deleting is blocked for generic application profiles
 * in two places: canPerform disables the action, and deleteEntries shows an information message
 * instead of calling ApplicationProfileHelper.removeProfile. Each action is created on first
 * request and then reused.
 */
package com.velnonex.ibis.configuration.profiles.application;

import com.velnonex.ibis.configuration.profiles.application.dialogs.ProfileNameDialog;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;

public class ProfileList extends AbstractBaseList<ApplicationProfile> {

    private class AppendProfileAction extends AppendListEntryAction<ApplicationProfile> {

        @Override
        protected ApplicationProfile createNewListEntry() throws VelnonexException {
            // Passing all current entries lets the dialog compare the new name against every
            // existing profile.
            ProfileNameDialog dialog = new ProfileNameDialog(ProfileList.this, getListModel().getAllEntries());
            dialog.setLocationRelativeToOwner();

            dialog.setVisible(true);
            // A cancelled dialog yields null, so no entry is created.
            if (dialog.isCanceled()) {
                return null;
            }

            String profileName = dialog.getProfileName();
            return new ApplicationProfile(profileName);
        }

        @Override
        public AbstractBaseList<ApplicationProfile> getBaseList() {
            return ProfileList.this;
        }
    }

    private class DeleteProfileAction extends DeleteListEntriesAction<ApplicationProfile> {
        @Override
        public boolean canPerform() {
            if (super.canPerform()) {
                // Only the selected entry is checked; the single-selection mode set in the
                // constructor means there is at most one.
                ApplicationProfile profile = getSelectedEntry();
                return !ApplicationProfileHelper.isGenericApplication(profile);
            }
            return false;
        }

        @Override
        protected void deleteEntries(int[] idx) throws VelnonexException {
            // The idx array is ignored; the selected entry is the one removed, which matches the
            // single-selection mode.
            ApplicationProfile profile = getSelectedEntry();
            
            if (profile == null) {
                return;
            } else if (ApplicationProfileHelper.isGenericApplication(profile)) {
                String couldNotDeleteInformation = getLangString("ApplicationProfile.List.Error.CouldNotDelete",
                        new String[] { profile.getName() });
                
                IBISMessage.getInstance().showInformation(couldNotDeleteInformation);
                return;
            } 
            
            ApplicationProfileHelper.removeProfile(profile);
        }

        @Override
        public AbstractBaseList<ApplicationProfile> getBaseList() {
            return ProfileList.this;
        }
    }
    
    private AppendProfileAction fAppendProfileAction = null;
    private DeleteProfileAction fDeleteProfileAction = null;

    public ProfileList() {
        super(false, false);
        setModel(new ProfileListModel());
        // Keeps getSelectedEntry meaningful for the delete action, which handles only one entry.
        setSingleSelection();
    }

    @Override
    public AppendListEntryAction<ApplicationProfile> getAppendEntryAction() {
        // Built lazily on first request and the same instance is returned afterwards.
        if (fAppendProfileAction == null) {
            fAppendProfileAction = new AppendProfileAction();
        }
        return fAppendProfileAction;
    }

    @Override
    public DeleteListEntriesAction<ApplicationProfile> getDeleteSelectedEntriesAction() {
        if (fDeleteProfileAction == null) {
            fDeleteProfileAction = new DeleteProfileAction();
        }
        return fDeleteProfileAction;
    }

    @Override
    public EditListEntryAction<ApplicationProfile> getEditSelectedEntryAction() {
        // editing application profiles not possible
        return null;
    }

    @Override
    public String getComponentName() {
        return "ApplicationProfiles";
    }
}
