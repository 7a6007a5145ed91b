/*
 * Holds a map from selected entity names to their member entities and derives name sets from it.
 * getAllUserEntityNames merges the keys with every member name, and getUserNamesFromGroup maps one
 * key's members to names.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.utils.IBISUserEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Allows to query for selected users and groups. Utility method to retrieve names from group
 * instances.
 */
public class UserSelection {

    Map<String, Set<IBISUserEntity>> userEntityMap = new HashMap<>();

    public UserSelection(Map<String, Set<IBISUserEntity>> userEntityMap) {
        // The given map is stored by reference, replacing the empty default, so later changes to
        // it show here.
        this.userEntityMap = userEntityMap;
    }

    public Set<String> getSelectedUserEntities() {
        // Returns the map's live key set, not a copy.
        return userEntityMap.keySet();
    }

    /**
     * For example, a map of admin to userA and groupB yields admin, userA and groupB, with
     * duplicates collapsed by the set.
     */
    public Set<String> getAllUserEntityNames() {
        Set<String> allUsers = new HashSet<>();
        for (String userEntityName : getSelectedUserEntities()) {
            allUsers.add(userEntityName);
            allUsers.addAll(getUserNamesFromGroup(userEntityName));
        }
        return allUsers;
    }

    public Set<IBISUserEntity> getUserEntitiesFromGroup(String groupName) {
        // A known name yields the stored set itself; an unknown name yields a new empty set that
        // is not added to the map.
        Set<IBISUserEntity> userEntities = userEntityMap.get(groupName);
        if (userEntities == null) {
            userEntities = new HashSet<>();
        }
        return userEntities;
    }

    public Set<String> getUserNamesFromGroup(String groupName) {
        Set<IBISUserEntity> userEntities = getUserEntitiesFromGroup(groupName);
        if (userEntities == null) {
            return Collections.EMPTY_SET;
        }
        return getUserNamesFromEntities(userEntities);
    }

    private Set<String> getUserNamesFromEntities(Set<IBISUserEntity> userEntities) {
        Set<String> userNames = new HashSet<>();
        for (IBISUserEntity userEntity : userEntities) {
            userNames.add(userEntity.getUserName());
        }
        return userNames;
    }

}
