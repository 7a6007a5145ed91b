/*
 * Serializable holder for the name of a portal entity selected for a backup; the name is fixed at
 * construction.
 */
package com.velnonex.ibis.external.systems;

import java.io.Serializable;

/**
 * An entity of a portal (e.g. a page or a portlet setting) that can be included in a backup.
 */
public class PortalBackupEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public PortalBackupEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
