/*
 * Holds a set of blocked user names and one excepted process ID, and converts them to and from a
 * dom4j element. The element constructor lets the base config read the root first and then reads
 * both values from child elements. marshalConfigFields writes them back in the same layout, so its
 * output can be read again by that constructor.
 */
package com.velnonex.ibis.server.scheduler.processblocker.userentityblocker;

import com.velnonex.ibis.server.scheduler.processblocker.ProcessBlockerConfig;

import java.util.HashSet;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;

public class UserEntityProcessBlockerConfig extends ProcessBlockerConfig {

    public static final String EXCEPT_PROCESS_ID_ELEMENT = "exceptProcessId";
    public static final String BLOCKED_USER_LIST_ELEMENT = "blockedUserList";
    public static final String USER_ELEMENT = "user";

    public final Set<String> backupBlockedUsers;
    public final String exceptProcessId;


    public UserEntityProcessBlockerConfig(Element rootElement) {
        super(rootElement);
        // The root must contain an exceptProcessId child; otherwise selectSingleNode returns null
        // and getText throws.
        exceptProcessId = unmarshalProcessId(rootElement);
        backupBlockedUsers = unmarshalUserList(rootElement);
    }

    /**
     * Stores the caller's set itself, not a copy, so later changes to that set change which users
     * count as blocked.
     */
    public UserEntityProcessBlockerConfig(Set<String> backupBlockedUsers, String exceptProcessId) {
        this.backupBlockedUsers = backupBlockedUsers;
        this.exceptProcessId = exceptProcessId;
    }

    private String unmarshalProcessId(Element rootElement) {
        return rootElement.selectSingleNode(EXCEPT_PROCESS_ID_ELEMENT).getText();
    }

    private Set<String> unmarshalUserList(Element rootElement) {
        Node listNode = rootElement.selectSingleNode(BLOCKED_USER_LIST_ELEMENT);
        // we use set here to not contain multiple entries of the blocked user
        Set<String> users = new HashSet<String>();
        // Each direct user child adds its text as one entry; for example, user children with texts
        // a and b yield the set {a, b}.
        for (Object child : listNode.selectNodes(USER_ELEMENT)) {
            users.add(((Node) child).getText());
        }
        return users;
    }

    @Override
    public void marshalConfigFields(Element rootElement) {
        rootElement.addElement(EXCEPT_PROCESS_ID_ELEMENT).setText(exceptProcessId);
        Element listElement = rootElement.addElement(BLOCKED_USER_LIST_ELEMENT);
        // The user elements follow the set's iteration order, which is unspecified for the HashSet
        // built on unmarshalling.
        for (String username : backupBlockedUsers) {
            listElement.addElement(USER_ELEMENT).setText(username);
        }
    }

}
