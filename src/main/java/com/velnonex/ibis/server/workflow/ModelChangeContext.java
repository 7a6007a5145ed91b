/*
 * Carries the identity and flags of one model change through the update code: the login user, the
 * client id used when events are published, an optional switched user group, and two mutable
 * flags. The three constructors chain down to the last one, so every instance passes through its
 * client id check.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.data.ClientUID;

import java.io.Serializable;

/**
 * this class contains special parameters for change operations 
 */

public class ModelChangeContext implements Serializable {

    private final String loginUser;
    private final ClientUID clientUID;
    private final String switchedUserGroup;
    /**
     * Starts false; when it is set, ModuleDeleter skips attic copying, data-facade removal,
     * deletion events and audit logging.
     */
    private boolean cacheEvent = false;
    private boolean onlyMinorModifications = false;

    public ModelChangeContext( String loginUser) {
        // Falls back to ClientUID.undefinedClientUID() so the non-null rule below still holds.
        this(loginUser, ClientUID.undefinedClientUID());
    }

    public ModelChangeContext( String loginUser, ClientUID clientUID) {
    	this(loginUser, clientUID, null);
    }

    public ModelChangeContext( String loginUser, ClientUID clientUID, String switchedUserGroup) {

        // Rejecting null here means getClientUID never returns null to code that publishes events
        // with it.
        if(clientUID == null) {
            throw new IllegalArgumentException("ClientUID must not be null! (Maybe you want to use undefined clientUID instead?)");
        }

        this.loginUser = loginUser;
        this.clientUID = clientUID;
        this.switchedUserGroup = switchedUserGroup;
    }

    public String getLoginUser() {
		return loginUser;
	}

	public ClientUID getClientUID() {
		return clientUID;
	}

	public boolean isCacheEvent() {
		return cacheEvent;
	}

	public String getSwitchedUserGroup() {
		return switchedUserGroup;
	}

	public void setCacheEvent(boolean cacheEvent) {
		this.cacheEvent = cacheEvent;
	}

	public boolean isOnlyMinorModifications() {
		return onlyMinorModifications;
	}

	public void setOnlyMinorModifications(boolean onlyMinorModifications) {
		this.onlyMinorModifications = onlyMinorModifications;
	}

	@Override
    public String toString() {
        return "ModelChangeContext{" +
                "loginUser='" + loginUser + '\'' +
                ", clientUID=" + clientUID +
                ", cacheEvent=" + cacheEvent +
                ", onlyMinorModifications=" + onlyMinorModifications +
                '}';
    }
}
