package com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fixed set of pool kinds held as shared instances. == comparison only works because readResolve
 * restores the constants.
 */
public class BPMNPoolType extends AbstractElementType implements Serializable {

    public static BPMNPoolType Horizontal = new BPMNPoolType("HORIZONTAL", "22x22/colored/BPD-tool_Process-Activity_horizontal_22.png", "BPD_Pool_Horizontal");
    public static BPMNPoolType Vertical = new BPMNPoolType("VERTICAL", "22x22/colored/BPD-tool_Process-Activity_vertical_22.png", "BPD_Pool_Vertical");
    public static BPMNPoolType BlackBox = new BPMNPoolType("BLACKBOX", "22x22/colored/BPD-tool_Process-Activity_black-pool_22.png", "BPD_Pool_BlackBox");

    /**
     * Declared after the constants, since static fields initialise in textual order and an earlier
     * position would list nulls. Only kinds listed here are found by valueOf.
     */
    private static List<BPMNPoolType> availableValues = Collections.unmodifiableList(Arrays.asList(BPMNPoolType.Horizontal, BPMNPoolType.Vertical, BPMNPoolType.BlackBox));

    private BPMNPoolType(String orientation, String toolIconPath, String displayNameKey) {
        super(displayNameKey, toolIconPath, displayNameKey, orientation);
    }

    /**
     * Looks up the pool type with the given identifier among the available values.
     *
     * @param elementTypeIdentifier the element type identifier
     * @return the identified element type.
     */
    public static BPMNPoolType valueOf(String elementTypeIdentifier) {
        return valueOf(elementTypeIdentifier, availableValues);
    }

    /**
     * Replaces a deserialized instance by the matching constant, so == comparison holds.
     *
     * @throws ObjectStreamException see {@link Serializable}
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(getModelValue());
    }
}
