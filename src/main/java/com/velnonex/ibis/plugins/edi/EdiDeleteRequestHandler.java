/*
 * Handles SOAP delete requests for the EDIRule resource type by passing the request parameters and
 * user to EDIUtils.deleteEDIRule.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.IbisSoapRequestHandlerAdapter;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collections;
import java.util.Set;

/**
 * Adapter for delete requests for EDI standard
 */
public class EdiDeleteRequestHandler extends IbisSoapRequestHandlerAdapter {
    /**
     * Delete type for EDI standard
     */
    public static final String EDI_RULE_TYPE = "EDIRule";

    @Override
    public void deleteResource(IbisResourceRequest request) throws VelnonexException {
        EDIUtils.deleteEDIRule(request.getParameters(), request.getUser());
    }

    @Override
    public Set<String> getHandledResourceTypes() {
        // This single type is the only resource type routed to this handler.
        return Collections.singleton(EDI_RULE_TYPE);
    }

}
