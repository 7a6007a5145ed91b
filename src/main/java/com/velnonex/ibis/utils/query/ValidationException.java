package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * Every constructor hands its arguments unchanged to VelnonexException and adds no state of its own.
 */
public class ValidationException extends VelnonexException
{
	public ValidationException()
    {
		super();
	}

    public ValidationException(String s)
    {
		super(s);
	}

	public ValidationException(String s, Exception e)
    {
		super(s, e);
	}

    public ValidationException(String s, Exception e, String... add)
    {
		super(s, e, add);
	}

	public ValidationException(String s, String... add)
    {
		super(s, add);
	}
}
