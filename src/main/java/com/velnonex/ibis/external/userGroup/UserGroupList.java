/*
 * Root wrapper for a sequence of UserGroup elements; both the root and its children sit in the
 * userGroup namespace, not the package default.
 */
package com.velnonex.ibis.external.userGroup;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "userGroup"
})
@XmlRootElement(name = "UserGroupList", namespace = "velnonex.com/ibis/external/userGroup")
public class UserGroupList {

    @XmlElement(name = "UserGroup", namespace = "velnonex.com/ibis/external/userGroup")
    protected List<UserGroup> userGroup;

    // Lazily creates the list and returns it live; callers add groups through it, and a list with
    // no children yields an empty list rather than null.
    public List<UserGroup> getUserGroup() {
        if (userGroup == null) {
            userGroup = new ArrayList<UserGroup>();
        }
        return this.userGroup;
    }

}
