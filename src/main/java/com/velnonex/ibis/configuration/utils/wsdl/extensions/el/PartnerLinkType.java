package com.velnonex.ibis.configuration.utils.wsdl.extensions.el;

import java.io.Serializable;
import java.util.List;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

/**
 * This interface represents a partnerLinkType extension element.
 */

public interface PartnerLinkType extends ExtensibilityElement, Serializable
{
    /**
     * Sets the QName for the PartnerLinkType instance.
     */
    public void setQName(QName qName);

    /**
     * Gets the QName for the partnerLinkType instance.
     */
    public QName getQName();

    /**
     * Adds a role to the partnership.
     */
    public void addRole(Role role);

    /**
     * Gets a role from the partnership, for the given name.
     */
    public Role getRole(String name);

    /**
     * Gets all Roles
     */
    public List<Role> getRoles();

    /**
     * Removes role from the partnership, for the given name.
     */
    public Role removeRole(String name);

    /**
     * add roles to the partnership, for the given list.
     * @param roleList
     */
	public void addRoles(List<Role> roleList);
}
