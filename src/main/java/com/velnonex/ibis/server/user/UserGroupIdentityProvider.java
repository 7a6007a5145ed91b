/*
 * Declares the operations on a store of user groups: listing them as IBISUserEntity objects,
 * adding one, replacing an old group with a new one, and removing one by name.
 */
package com.velnonex.ibis.server.user;

import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

public interface UserGroupIdentityProvider {
    List<IBISUserEntity> getUserGroups();

    void addGroup(IBISUserEntity group) throws VelnonexException;

    void updateGroup(IBISUserEntity oldGroup, IBISUserEntity newGroup) throws VelnonexException;

    void removeGroup(String name);
}
