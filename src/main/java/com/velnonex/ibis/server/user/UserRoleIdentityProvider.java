/*
 * Declares the operations on user profiles: reading them by name, as a set of names or as a
 * collection, and setting or removing a profile through a string.
 */
package com.velnonex.ibis.server.user;

import com.velnonex.ibis.server.data.Profile;

import java.util.Collection;
import java.util.Set;

public interface UserRoleIdentityProvider {
    void setUserProfile(String profile);

    void removeUserProfile(String name);

    Set<String> getProfileNames();

    com.velnonex.ibis.server.data.Profile getProfile(String profileName);

    Collection<Profile> getProfiles();
}
