/*
 * Serializable holder for the name of a backed-up entity to restore; the name cannot change once
 * constructed.
 */
package com.velnonex.ibis.external.systems;

import java.io.Serializable;

/**
 * An entity of a portal backup that can be restored.
 */
public class PortalRestoreEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public PortalRestoreEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
