/*
 * Fixed set of five gateway kinds, each a shared constant with an identifier, a tool icon path and
 * a display-name key, which is also passed as the first superclass argument. Lookup by identifier
 * goes through AbstractElementType's valueOf over availableValues. readResolve keeps deserialized
 * instances identical to these constants, so == comparisons in the model stay valid.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BPMNGatewayType extends AbstractElementType implements Serializable {
    public static BPMNGatewayType ExclusiveDataBased = new BPMNGatewayType("ExclusiveDataBased", "22x22/colored/BPD-tool_Gateway_xor_22.png", "BPD_Gateway_XOR_DataBased");
    /**
     * The identifier given here, "ExclusiveEventBased", differs from the field name EventBased.
     */
    public static BPMNGatewayType EventBased = new BPMNGatewayType("ExclusiveEventBased", "22x22/colored/BPD-tool_Gateway_eventbased_22.png", "BPD_Gateway_XOR_EventBased");
    public static BPMNGatewayType Inclusive = new BPMNGatewayType("Inclusive", "22x22/colored/BPD-tool_Gateway_or_22.png", "BPD_Gateway_OR");
    public static BPMNGatewayType Complex = new BPMNGatewayType("Complex", "22x22/colored/BPD-tool_Gateway_complex_22.png", "BPD_Gateway_Complex");
    public static BPMNGatewayType Parallel = new BPMNGatewayType("Parallel", "22x22/colored/BPD-tool_Gateway_parallel_22.png", "BPD_Gateway_And");

    /**
     * Wrapped as unmodifiable, so callers can read the five kinds but cannot add or remove any;
     * valueOf resolves only against this list.
     */
    public static List<BPMNGatewayType> availableValues = Collections.unmodifiableList(Arrays.asList(BPMNGatewayType.ExclusiveDataBased, BPMNGatewayType.EventBased, BPMNGatewayType.Inclusive, BPMNGatewayType.Complex, BPMNGatewayType.Parallel));

    /**
     * Private, so no kinds beyond the constants above can be created.
     */
    private BPMNGatewayType(String type, String toolIconPath, String displayNameKey) {
        super(displayNameKey, toolIconPath, displayNameKey, type);
    }

    /**
     * Looks up the gateway type with the given identifier among the available values.
     *
     * @param elementTypeIdentifier the element type identifier
     * @return the identified element type.
     */
    public static BPMNGatewayType valueOf(String elementTypeIdentifier) {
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
