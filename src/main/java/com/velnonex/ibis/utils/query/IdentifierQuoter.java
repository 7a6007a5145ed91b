package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.utils.IBISUtilsHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Quotes database identifiers (e.g. table names or column names). Usage example:
 * 
 * <pre>
 * String tableName = &quot;myTable&quot;;
 * String statement = &quot;SELECT * FROM &quot; + new IdentifierQuoter(connection).quoteIdentifier(tableName);
 * </pre>
 * 
 * Note that the quoting will take place, even if the identifier is already quoted.
 * 
 */
public class IdentifierQuoter
{
	private String enclosureStartCharAsString;
	private String enclosureEndCharAsString;

	/**
	 * Reads the quote string from the connection's metadata once, at construction.
	 */
	public IdentifierQuoter(Connection connection) throws SQLException
	{
		this(connection.getMetaData());
	}

	public IdentifierQuoter(DatabaseMetaData metaData) throws SQLException
	{
		String identifierQuoteString = metaData.getIdentifierQuoteString();
		// JDBC reports a single space when identifier quoting is not supported.
		boolean isIdentifierQuotingSupported = !identifierQuoteString.equals(" ");

		enclosureStartCharAsString = "";
		enclosureEndCharAsString = "";
		// When quoting is unsupported, both enclosures stay empty. Identifiers then pass unchanged
		// and placeholders are simply removed.
		if (isIdentifierQuotingSupported)
		{
			// The start is the first character and the end is the last, so a one-character quote
			// string gives the same character on both sides, as in `t`.
			enclosureStartCharAsString = String.valueOf(identifierQuoteString.charAt(0));
			enclosureEndCharAsString = String.valueOf(identifierQuoteString.charAt(identifierQuoteString.length() - 1));
		}
	}

	/**
	 * Quotes the given identifier.
	 */
	public String quoteIdentifier(String identifier)
	{
		// Performs no escaping and no check for existing quotes. An already quoted name gets
		// wrapped again.
		return enclosureStartCharAsString + identifier + enclosureEndCharAsString;
	}

	/**
	 * Replaces enclosure placeholders of the given string.
	 * <p>
	 * Supported Placeholders:
	 * <ul>
	 * <li>${enclosure.start}</li>
	 * <li>${enclosure.end}</li>
	 * </ul>
	 * 
	 * @see IdentifierQuoterConstants
	 * 
	 * @param sqlString The SQL statement in which the placeholders will be replaced.
	 * @return The then updated statement.
	 */
	public String replaceQuotePlaceholder(String sqlString)
	{
		String result = sqlString;
		result = IBISUtilsHandler.replaceChars(result, 
				IdentifierQuoterConstants.ENCLOSURE_START_TAG, enclosureStartCharAsString);
		result = IBISUtilsHandler.replaceChars(result, 
				IdentifierQuoterConstants.ENCLOSURE_END_TAG, enclosureEndCharAsString);
		return result;
	}
}
