package com.velnonex.ibis.server.authorization;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Checks whether a logged in user is authorized to act as another user.
 */
public class UserAuthorizationHandler {

    private static final IBISTracer TRACER = IBISTracer.getTracer(UserAuthorizationHandler.class);

    private static final String NOT_ALLOWED_ACCESS = "NotAllowedAccess";

    public UserAuthorizationHandler() {
    }

    /**
     * Checks if the logged in user may switch to (hijack) the given user.
     *
     * @param loggedInUserName the user name that is currently logged in.
     * @param userName         the user name user is trying to use now.
     * @throws VelnonexException thrown if user is not authorized.
     */
    public void checkIfLoggedInUserCanHijackUser(String loggedInUserName, String userName) throws VelnonexException {
        // The check ignores case, so acting as yourself under any casing skips every permission
        // check. A null loggedInUserName throws NullPointerException here.
        if (!loggedInUserName.equalsIgnoreCase(userName)) {
            TRACER.debug("loggedInUserName : " + loggedInUserName + ", username: " + userName);
            // The role must carry the "enable_switch_user_mode" use right. This is checked before
            // the user list is built, so a missing right fails without that lookup.
            if (!ServerComponentRegistry.getInstance().getProfileEngine().existsUseRight(
                    IBISUserEngine.getInstance().getUser(loggedInUserName).getRole(), "enable_switch_user_mode")) {
                TRACER.warn("Unauthorised access to " + userName + " from " + loggedInUserName);
                throw new VelnonexException(NOT_ALLOWED_ACCESS, loggedInUserName);
            }

            // Only plain users count, never groups and never "root". So root cannot be taken over,
            // even with the switch right.
            List<String> hijackableUserNames = IBISUserEngine.getInstance()
                    .getUserAndGroupsListForUser(loggedInUserName, true, false)
                    .stream().filter(ibisUserEntity -> !ibisUserEntity.isGroup() && !ibisUserEntity.getUserName().equals("root"))
                    .map(IBISUserEntity::getUserName)
                    .collect(Collectors.toList());
            // Unlike the first check, this match is exact and case-sensitive.
            if (!hijackableUserNames.contains(userName)) {
                TRACER.warn("Unauthorised access to " + userName + " from " + loggedInUserName);
                throw new VelnonexException(NOT_ALLOWED_ACCESS, loggedInUserName);
            }
        }
    }
}
