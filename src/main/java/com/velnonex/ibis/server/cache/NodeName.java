package com.velnonex.ibis.server.cache;

import com.velnonex.ibis.server.utils.SimpleValueObject;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.xsltext.Misc;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "NodeName")
public class NodeName extends SimpleValueObject<String> {

    private static final long serialVersionUID = 1L;
    /**
     * the maximum number of characters a node name may have to be considered valid
     */
    public static final int MAX_NODE_NAME_LENGTH = 36;

    /**
     * This name passes every check in nodeName, so nodeName returns the shared NOT_ASSIGNED
     * instance rather than a new object.
     */
    private static final String NOT_ASSIGNED_NAME = "__NotAssigned__";

    public static final NodeName NOT_ASSIGNED = new NodeName(NOT_ASSIGNED_NAME);

    /**
     * No value constructor needed by JAXB.
     */
    private NodeName() {
    }

    /**
     * The constructor is private, so instances are created only through nodeName, randomNodeName
     * and JAXB.
     */
    private NodeName(String name) {
        super(name);
    }

    public String getName() {
        return getValue();
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * <br/>
     * Factory method to create new NodeName
     *
     * @param name the logical name of a node; must be no longer than 36 characters, must not start with a dot and
     *             must only contain the following characters a to z A to Z 0 to 9 - _ . or spaces
     * @return a new instance of a NodeName
     */
    public static NodeName nodeName(String name) {
        if (name == null) {
            throw new NullPointerException("nodeName");
        }

        if (name.isEmpty()) {
            throw new IllegalArgumentException("nodeName must not be empty");
        }

        // Exactly 36 characters is accepted, and 37 is rejected.
        if (name.length() > MAX_NODE_NAME_LENGTH) {
            throw new IllegalArgumentException("nodeName must not exceed " + MAX_NODE_NAME_LENGTH + " characters");
        }

        // The check rejects a leading dot or any character outside letters, digits, '-', '_', '.'
        // and space. For example, ".node" is rejected and "node-1 a" is accepted.
        if (IBISRegExp.match("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", name)) {
            throw new IllegalArgumentException("nodeName only the following characters allowed: a to Z and 0-9 -_." +
                " and spaces.");
        }

        if (name.equals(NOT_ASSIGNED_NAME)) {
            return NOT_ASSIGNED;
        } else {
            return new NodeName(name);
        }
    }

    public static NodeName randomNodeName() {
        // This uses the private constructor directly, so the checks in nodeName do not run on the
        // generated name.
        return new NodeName(Misc.guid());
    }
}
