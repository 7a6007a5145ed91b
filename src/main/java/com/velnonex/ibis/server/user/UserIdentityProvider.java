/*
 * Declares the operations on a store of users: listing them, adding a user with its group,
 * updating a user from old to new values along with old and new groups, removing by user name, and
 * setting a password given as plain text.
 */
package com.velnonex.ibis.server.user;

import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

public interface UserIdentityProvider {
    List<IBISUserEntity> getUsers();

    void addUser(IBISUserEntity user, IBISUserEntity userGroup) throws VelnonexException;

    void updateUser(IBISUserEntity oldUser, IBISUserEntity newUser, IBISUserEntity oldUserGroup, IBISUserEntity newUserGroup) throws VelnonexException;

    void removeUser(String userName);

    void changePassword(String username, String plainTextPassword);
}
