/*
 * Holds one system connection as four fixed strings: module type, connection URL, module name and
 * owner. All four fields are final and set once by the constructor. equals and hashCode both use
 * all four fields through Objects, so nulls compare without error and two instances with equal
 * fields act as the same key in hash-based collections. toString lists the fields in a bracketed
 * form for logging. SystemConnectionsTableModel reads the getters to fill its columns.
 */
package com.velnonex.ibis.configuration.user;

import java.util.Objects;
import java.util.StringJoiner;

public class SystemConnection
{
    private final String moduleType;
    private final String connectionURL;
    private final String moduleName;
    private final String owner;

    public SystemConnection(String moduleType, String connectionURL, String moduleName, String owner)
    {
        this.moduleType = moduleType;
        this.connectionURL = connectionURL;
        this.moduleName = moduleName;
        this.owner = owner;
    }

    public String getModuleType()
    {
        return moduleType;
    }

    public String getConnectionURL()
    {
        return connectionURL;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public String getOwner()
    {
        return owner;
    }

    @Override
    public boolean equals(Object o)
    {
        // The pattern test is false for null and for unrelated types, so those never compare
        // equal.
        if (o instanceof SystemConnection that)
        {
            return Objects.equals(moduleType, that.moduleType) &&
                    Objects.equals(connectionURL, that.connectionURL) &&
                    Objects.equals(moduleName, that.moduleName) &&
                    Objects.equals(owner, that.owner);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(moduleType, connectionURL, moduleName, owner);
    }

    @Override
    public String toString()
    {
        return new StringJoiner(", ", SystemConnection.class.getSimpleName() + "[", "]")
                .add("moduleType='" + moduleType + "'")
                .add("connectionURL='" + connectionURL + "'")
                .add("moduleName='" + moduleName + "'")
                .add("owner='" + owner + "'")
                .toString();
    }
}
