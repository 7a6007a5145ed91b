/*
 * Holds ApplicationProfile entries for ProfileList, reporting ApplicationProfile.class as its
 * entry type.
 */
package com.velnonex.ibis.configuration.profiles.application;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;

public class ProfileListModel extends AbstractBaseListModel<ApplicationProfile> {

    @Override
    public Class<ApplicationProfile> getEntryClass() {
        return ApplicationProfile.class;
    }

}
