package com.velnonex.ibis.plugins.vfs;

/**
 * A simple Wildcard implementation that allows the usage of one Wildcard (*)
 * in a filename. It will return the Wildcard Value of a given FileName.
 * The filepattern with a wildcard is for example mysamplefilename*.xml
 */
public class Wildcard {
	private String prefix;
	private String postfix = "";
	private boolean containsWildcard;

	public Wildcard( String fileName ) {

		// Only the first '*' splits the pattern; any later '*' stays a literal part of the
		// postfix.
		int wcIndex = fileName.indexOf( '*' );

        if ( wcIndex != -1 ) {

	        containsWildcard = true;

	        prefix = fileName.substring( 0, wcIndex );

	        // A trailing '*' leaves the postfix empty. Example: "file*.xml" gives prefix "file"
	        // and postfix ".xml".
	        if ( wcIndex + 1 < fileName.length() ) {

	        	postfix = fileName.substring( wcIndex + 1, fileName.length() );
	        } else {
	        	postfix = "";
	        }
        } else {
	        prefix = fileName;
        }
	}

	public boolean containsWildcard() {
		return containsWildcard;
	}

	/**
	 * Checks if a given Filename matches the filepattern
	 **/
	public boolean match( String fileName ) {
		// Without a wildcard the pattern is an exact file name.
		if ( !containsWildcard ) {
			return prefix.equals( fileName );
		}

		// The length check keeps prefix and postfix from overlapping: "ab*ba" must not match "aba"
		// (3 < 2 + 2).
		return ( prefix.length() )
        + (postfix.length() ) <= fileName.length()
             && fileName.startsWith( prefix ) && fileName.endsWith( postfix );
	}

	/**
	 * Gives you the Wildcard Value of a given Filename for the "valid" filepattern
	 * @param fileName Filename given
	 */
	public String getWildcardValue( String fileName ) {
		if ( containsWildcard && match( fileName ) ) {
			// After match, the name starts with the prefix, so startWC equals prefix.length().
			// Example: "file42.xml" gives "42".
			int startWC = fileName.indexOf( prefix ) + prefix.length();
			return fileName.substring( startWC, fileName.length()
			        - postfix.length() );
		}
		return null;
	}

	/**
     * @param fileName Filename given
     * @return the Wildcard Value as number, or null if it is missing or not numeric
     */
    public Long getLongWildcardValue( String fileName )
    {
	    try
	    {
		    // A null value (no match) or a non-numeric or empty value throws here and yields null;
		    // "-5" parses to -5.
		    return Long.parseLong( getWildcardValue(  fileName ) );
	    }
	    catch ( Throwable t )
	    {
	    	return null;
	    }

    }

	/**
     * Builds the file name for the given Wildcard Value: prefix + wildcardValue + postfix
     * @param wildcardValue
     */
    public String getFileName(String wildcardValue)
    {
    	// Inverse of getWildcardValue: "7" gives "file7.xml". Without a wildcard, the value is
    	// appended to the whole name.
    	return prefix + wildcardValue + postfix;
    }

    /**
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @return the postfix
	 */
	public String getPostfix() {
		return postfix;
	}

    /**
     * @return the containsWildcard
     */
    public boolean isContainsWildcard()
    {
    	return containsWildcard;
    }
}
