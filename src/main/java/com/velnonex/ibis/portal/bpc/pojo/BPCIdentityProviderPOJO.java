/*
 * Mutable id and name pair whose toString shows the name followed by the id in parentheses; for
 * example, name Main and id 7 give "Main (7)", and an unset field shows as null.
 */
package com.velnonex.ibis.portal.bpc.pojo;

/**
 * A BPC identity provider instance: its instance id and its name.
 */
public class BPCIdentityProviderPOJO {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
