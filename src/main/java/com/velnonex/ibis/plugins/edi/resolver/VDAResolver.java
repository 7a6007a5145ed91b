/*
 * Recognises a VDA record by its three-character record type, maps that type to a VDA message
 * number and takes the version from the fifth character. resolve() also picks the segment
 * delimiter by searching the fragment for fixed two-character sequences, and leaves every other
 * delimiter empty. getMessage() and getVersion() only return what resolve() or the inherited
 * setters stored. getDelimiters() builds and caches a newline-based default when resolve() has not
 * set one.
 */
package com.velnonex.ibis.plugins.edi.resolver;

import com.velnonex.ibis.plugins.edi.Delimiters;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashMap;
import java.util.Map;

/**
 * resolves VDA specific EDI formats
 *
 */
public class VDAResolver extends Resolver {
	private static final IBISTracer Tracer = IBISTracer.getTracer( VDAResolver.class );

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getAgency()
	 */
	@Override
	public String getAgency() {
        return "";
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getAssociationAssigned()
	 */
	@Override
	public String getAssociationAssigned() {
        return "";
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getDelimiters()
	 */
	@Override
	public Delimiters getDelimiters() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug( "getDelimeters() returning default VDA delimeters");
		}
		// The default is built once and kept in delim; a later successful resolve() replaces it.
		if (this.delim == null) {
			this.delim = new Delimiters();
			this.delim.setDelimeter( 0, new String( "\n" ) );
			this.delim.setDelimeter( 1, "");
			this.delim.setDelimeter( 2, "" );
			this.delim.setDelimeter( 6, "" );
			this.delim.setDelimeter( 3, "" );
			this.delim.setDelimeter( 5, "" );
		}
		return this.delim;
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getMessage()
	 */
	@Override
	public String getMessage() throws VelnonexException {
		// Null until resolve() recognises a record type or setMessage() is called.
		return this.message;
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getRelease()
	 */
	@Override
	public String getRelease() throws VelnonexException {
		return "-";
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getStandard()
	 */
	@Override
	public String getStandard() {
		return "VDA";
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getVersion()
	 */
	@Override
	public String getVersion() throws VelnonexException {
		return this.version;
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#resolve(java.lang.String)
	 */
	@Override
	public boolean resolve(String data) throws VelnonexException {
		this.fragment = data;
		// record type -> VDA message number
		Map<String, String> messages = new HashMap<String, String>();
		messages.put( "511", "4905" );
		messages.put( "811", "4906" );
		messages.put( "911", "4907" );
		messages.put( "821", "4908" );
		messages.put( "411", "4911" );
		messages.put( "711", "4913" );
		messages.put( "551", "4915" );
		messages.put( "661", "4916" );
		messages.put( "611", "4918" );
		messages.put( "631", "4919" );
		messages.put( "731", "4920" );
		messages.put( "751", "4921" );
		messages.put( "721", "4927" );
		if (Tracer.isDebugEnabled()) {
			Tracer.debug( "resolve() EDI fragment - " + fragment);
		}
		if (this.fragment == null || this.fragment.length() < 10) {
			throw new VelnonexException( "EDIDataFragmentForFormatResolvingNotSpecified" );
		}
		// For a fragment starting "51102", id "511" maps to "4905" and the version becomes "2",
		// the character at index 4; index 3 is never read.
		String id = this.fragment.substring( 0, 3 );
		if (messages.get(id) != null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug( "resolve() VDA message - " + messages.get(id));
			}
			setMessage(messages.get(id));
			setVersion(this.fragment.substring( 4, 5 ));
			String delim1 = new String( new char[] { '\r', '\u008e' } );
			String delim2 = new String( new char[] { '\r', '\n' } );
			String delim3 = new String( new char[] { '\u00C2', '\u008E' } );
			this.delim = new Delimiters();
			// The candidates are checked in this fixed order, and the first one found anywhere in
			// the fragment becomes delimiter 0, so a fragment holding several takes the earliest
			// in the list; if none is found, "\n" is used.
			if (this.fragment.indexOf( delim1 ) != -1) {
				Tracer.debug( "resolve() delim1");
				this.delim.setDelimeter( 0, delim1 );
			} else if (this.fragment.indexOf( delim2 ) != -1) {
				Tracer.debug( "resolve() delim2");
				this.delim.setDelimeter( 0, delim2 );
			} else if (this.fragment.indexOf( delim3 ) != -1) {
				Tracer.debug( "resolve() delim3");
				this.delim.setDelimeter( 0, delim3 );
			} else {
				Tracer.debug( "resolve() delim default");
				this.delim.setDelimeter( 0, new String( "\n" ) );
			}
			this.delim.setDelimeter( 1, "");
			this.delim.setDelimeter( 2, "" );
			this.delim.setDelimeter( 6, "" );
			this.delim.setDelimeter( 3, "" );
			this.delim.setDelimeter( 5, "" );
			return true;
		}
		return false;
	}
}
