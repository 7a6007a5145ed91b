/*
 * Binds the UserList root element to the User child elements it holds, both in the user namespace,
 * and keeps them in document order.
 */
package com.velnonex.ibis.external.user;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "user"
})
@XmlRootElement(name = "UserList", namespace = "velnonex.com/ibis/external/user")
public class UserList {

    @XmlElement(name = "User", namespace = "velnonex.com/ibis/external/user")
    protected List<User> user;

    // Creates the list on first call, so it is never null; add users to the returned live list
    // before marshalling.
    public List<User> getUser() {
        if (user == null) {
            user = new ArrayList<User>();
        }
        return this.user;
    }
}
