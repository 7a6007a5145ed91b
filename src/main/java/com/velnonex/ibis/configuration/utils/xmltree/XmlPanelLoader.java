/*
 * Contract for sources listed in an XmlPanel's loader menu: menu text and icon, user interaction
 * hooks, a licence check, and load, which returns the data as a DataContainer.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.net.URI;

import javax.swing.Icon;

public interface XmlPanelLoader {

    String getMenuEntry();

    Icon getMenuIcon();

    void userInteraction();

    DataContainer load() throws VelnonexException;

    boolean isLicenced();

    URI getLocationURI();

    String getDocumentName();

    void userInteraction(Component comp);

    /**
     * Defaults to null for loaders that do not come from a repository.
     */
    default RepositoryObject getLastRepositoryObject()
    {
        return null;
    }
}
