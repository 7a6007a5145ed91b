/*
 * Immutable holder of the credentials and version used to reach a rule server.
 * getTenantEnrichedUsername joins tenant and user into one login name, and toString omits the
 * version and masks the password.
 */
package com.velnonex.ibis.plugins.vr.execution.dataobject;

public class TenantUsernamePassword {

    private final String tenant;
    private final String username;
    private final String password;
    private final String version;

    public TenantUsernamePassword(String tenant, String username, String password, String version) {
        this.tenant = tenant;
        this.username = username;
        this.password = password;
        this.version = version;
    }

    public String getTenant() {
        return tenant;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Tenant, a single backslash, then the user: tenant "t1" and user "bob" give "t1\bob"; a null
     * tenant yields "null\bob".
     */
    public String getTenantEnrichedUsername() {
        return getTenant() + "\\" + getUsername();
    }

    /**
     * Not part of toString output.
     */
    public String getVersion() {
        return version;
    }
    @Override
    public String toString() {
        // the password is masked so it cannot leak into logs
        return "TenantUsernamePassword{"
                + "tenant=" + tenant
                + ", username=" + username
                + ", password=" + (password == null ? null : "****")
                + "}";
    }

}
