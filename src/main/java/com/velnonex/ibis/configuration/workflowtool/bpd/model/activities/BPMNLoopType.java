/*
 * Defines the three loop types as fixed shared instances identified by name. valueOf scans
 * availableValues for an exact, case-sensitive match and returns null for any other string,
 * including null. equals and hashCode compare names, and readResolve swaps a deserialized copy for
 * the matching shared instance, so == checks against None, Standard or MultiInstance keep working
 * after serialization.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.activities;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The possible loop types of BPMN Activities.
 */
public class BPMNLoopType implements Serializable {

    public static BPMNLoopType None = new BPMNLoopType("None");

    public static BPMNLoopType Standard = new BPMNLoopType("Standard");

    public static BPMNLoopType MultiInstance = new BPMNLoopType("MultiInstance");

    public static final List<BPMNLoopType> availableValues = Collections.unmodifiableList(Arrays.asList(
            BPMNLoopType.None, BPMNLoopType.Standard, BPMNLoopType.MultiInstance));

    private String type;

    /**
     * Because the constructor is private, the three constants are the only instances created in
     * code; other instances can arise only through deserialization, and readResolve replaces them.
     */
    private BPMNLoopType(String id) {
        type = id;
    }

    @Override
    public boolean equals(Object obj) {
        return (this == obj) || (obj instanceof BPMNLoopType && type.equals(((BPMNLoopType) obj).type));
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    public static BPMNLoopType valueOf(String id) {
        for (BPMNLoopType currentElem : BPMNLoopType.availableValues) {
            if (currentElem.toString().equals(id)) {
                return currentElem;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return type;
    }

    private Object readResolve() throws ObjectStreamException {
        return valueOf(type);
    }
}
