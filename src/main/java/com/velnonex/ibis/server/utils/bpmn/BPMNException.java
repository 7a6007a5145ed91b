package com.velnonex.ibis.server.utils.bpmn;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * Class for BPMN import exception
 */
@SuppressWarnings("nls")
public class BPMNException extends VelnonexException
{

    public BPMNException()
    {
        super();
    }

    /**
     * The message is passed unchanged to VelnonexException.
     */
    public BPMNException(String errorMessage)
    {
        super(errorMessage);
    }
}
