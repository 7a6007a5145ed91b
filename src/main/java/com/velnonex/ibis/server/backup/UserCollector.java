package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Collects the users and groups of given groups from a user engine.
 */
public class UserCollector {

    private final IBISUserEngine userEngine;

    /**
     * Initialize collector with given user engine.
     *
     * @param userEngine
     *            The user engine to collect the users from.
     */
    public UserCollector(IBISUserEngine userEngine) {
        this.userEngine = userEngine;
    }

    /**
     * Selects all users based on group name.
     *
     * @param groupName
     *            The group name to select users (and groups) from.
     * @return UserSelection containing the set of users for the group as well as a set of groups
     *         for the group name.
     */
    public UserSelection createUserSelection(String groupName) {
        // The selection has exactly one key, the given name. If the engine lists no members, its
        // value is an empty set.
        Map<String, Set<IBISUserEntity>> map = new HashMap<>();
        Set<IBISUserEntity> subUserEntities = getUserAndGroupsListForGroup(groupName);
        map.put(groupName, subUserEntities);
        return new UserSelection(map);
    }

    /**
     * Selects all users based on group names.
     *
     * @param groupNames
     *            A list of group names to select users (and groups) from.
     * @return UserSelection containing the set of users for group name as well as a set of groups
     *         for the group name.
     */
    public UserSelection createUserSelection(List<String> groupNames) {
        Map<String, Set<IBISUserEntity>> map = new HashMap<>();
        // Duplicate names in the list map to one key, and the later lookup replaces the earlier
        // one. An empty list gives an empty selection.
        for (String groupName : groupNames) {
            Set<IBISUserEntity> subUserEntities = getUserAndGroupsListForGroup(groupName);
            map.put(groupName, subUserEntities);
        }
        return new UserSelection(map);
    }

    /**
     * Builds new entities from what the engine lists for the group, filling in the password and
     * salt for users when they are missing.
     */
    private Set<IBISUserEntity> getUserAndGroupsListForGroup(String groupName) {
        Vector<IBISUserEntity> vectorList = userEngine.getUserAndGroupsListForGroup(groupName);
        Vector<IBISUserEntity> userAndGroupListWithPassword = new Vector<>();
        for (IBISUserEntity user : vectorList) {
            IBISUserEntity userWithPwd = new IBISUserEntity(user);
            // Only entries the engine reports as users get a password and salt. Groups are added
            // as they are.
            if (userEngine.isUser(user.getUserName())) {
                // A password or salt already present on the listed entry is kept. The engine is
                // asked only when the value is not set.
                if (StringUtil.isNotSet(user.getPassword())) {
                    userWithPwd.setPassword(userEngine.getUserPassword(user.getUserName()));

                }
                if (StringUtil.isNotSet(user.getPasswordSalt())) {
                    userWithPwd.setPasswordSalt(userEngine.getUserPasswordSalt(user
                            .getUserName()));
                }
            }
            userAndGroupListWithPassword.add(userWithPwd);
        }
        // Entries that are equal under IBISUserEntity equality collapse to one, and the list order
        // is lost.
        return transformVectorIntoSet(userAndGroupListWithPassword);
    }

    private Set<IBISUserEntity> transformVectorIntoSet(Vector<IBISUserEntity> vectorList) {
        Set<IBISUserEntity> set = new HashSet<>();
        for (IBISUserEntity user : vectorList) {
            set.add(user);
        }
        return set;
    }

}
