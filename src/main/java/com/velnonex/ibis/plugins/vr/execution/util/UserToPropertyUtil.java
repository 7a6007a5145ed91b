package com.velnonex.ibis.plugins.vr.execution.util;

import com.velnonex.ibis.plugins.vr.execution.dataobject.TenantUsernamePassword;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;

/**
 * A utility class storing a user in and reading a user from properties.
 *
 */
public final class UserToPropertyUtil
{
    /**
     * Tracer for this utility; used only to log which user is being built.
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(UserToPropertyUtil.class);

    private UserToPropertyUtil() { }


    /**
     * Includes all attributes of the passed user as a property of the {@link IBISPropertyHandler}.
     * The values are taken from the given user.
     *
     * @param propertyHandler a property handler in which to insert the user
     * @param user the user
     */
    public static void addUserToProperties(final IBISPropertyHandler propertyHandler, final TenantUsernamePassword user)
    {

        //add the tenant
        IBISProperty tenantProperty = PropertyFactory.createProperty("String", "VRTenant");
        // The property names written here must match the names read back in getUserFromProperties.
        tenantProperty.setValue(user.getTenant());
        propertyHandler.setProperty(tenantProperty);

        //add the username
        IBISProperty usernameProperty =
                PropertyFactory.createProperty("String", "VRUsername");
        usernameProperty.setValue(user.getUsername());
        propertyHandler.setProperty(usernameProperty);

        //add the password
        IBISProperty pProperty =
                PropertyFactory.createProperty("Password", "VRPassword");
        // The password goes into a property of type "Password" rather than "String".
        pProperty.setValue(user.getPassword());
        propertyHandler.setProperty(pProperty);

        //add the version
        IBISProperty versionProperty =
                PropertyFactory.createProperty("Version", "VRVersion");
        // The version is written, but reading only requires tenant, username and password.
        versionProperty.setValue(user.getVersion());
        propertyHandler.setProperty(versionProperty);
    }


    /**
     * Extracts a user from an {@link IBISPropertyHandler}. The property handler must contain
     * the following attributes: tenant, username and password.
     *
     * @param propertyHandler the attributes set in the properties of this property handler
     * are used to create a user
     * @return the user
     * @throws IllegalArgumentException if the property handler does not contain all required
     * attributes
     */
    public static TenantUsernamePassword getUserFromProperties(final IBISPropertyHandler propertyHandler)
    {
        //property handler does not contain all required attributes
        if(!(propertyHandler.containsProperty("VRTenant")
                && propertyHandler.containsProperty("VRUsername")
                && propertyHandler.containsProperty("VRPassword")))
        {
            // Thrown before any value is read, so no partially filled user is ever built.
            throw new IllegalArgumentException(
                    "Property handler does not contain all required properties of a user.");
        }

        //property handler supports all required attributes
        String tenant = propertyHandler.getProperty("VRTenant");
        String username = propertyHandler.getProperty("VRUsername");
        String password = propertyHandler.getProperty("VRPassword");
        // VRVersion is not part of the check above, so it may be missing from the handler.
        String version = propertyHandler.getProperty("VRVersion");

        // The password is masked in the trace and must not be written here in clear text.
        TRACER.debug("Creating new RuleQueryServerSide with (tenant: " + tenant + ", username: " + username +
                ", password: ***).");


        return new TenantUsernamePassword(tenant,username,password,version);
    }
}
