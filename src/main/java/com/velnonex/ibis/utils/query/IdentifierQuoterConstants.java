/*
 * Holds the placeholder tags that IdentifierQuoter.replaceQuotePlaceholder replaces with the
 * database's identifier quote characters.
 */
package com.velnonex.ibis.utils.query;

/**
 * Constants for {@link IdentifierQuoter}.
 * 
 */
public class IdentifierQuoterConstants
{
	public static final String ENCLOSURE_START_TAG = "${enclosure.start}";
	public static final String ENCLOSURE_END_TAG = "${enclosure.end}";

	private IdentifierQuoterConstants()
	{
		// prevent instantiation
	}
}
