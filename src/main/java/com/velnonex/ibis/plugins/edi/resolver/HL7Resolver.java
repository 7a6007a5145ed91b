/*
 * Recognises an HL7 message by its leading MSH segment and reads format details from that
 * segment's fields. resolve() must run first: it stores the fragment and builds the delimiter set
 * from the characters right after MSH. getMessage(), getVersion() and the mapping lookup split the
 * stored fragment with those delimiters, and fall back to default HL7Delimiters when resolve() has
 * not set any. getMatchingMappingFileName() checks each auto-detection mapping's expected values
 * against the MSH field, component or subcomponent its paths address.
 */
package com.velnonex.ibis.plugins.edi.resolver;

import com.velnonex.ibis.plugins.edi.Delimiters;
import com.velnonex.ibis.plugins.edi.HL7Delimiters;
import com.velnonex.ibis.plugins.edi.model.AutoDetectionMapping;
import com.velnonex.ibis.plugins.edi.model.Field;
import com.velnonex.ibis.plugins.edi.util.MSHPath;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * resolves HL7 specific EDI formats
 *
 */
public class HL7Resolver extends Resolver {
	private static final IBISTracer Tracer = IBISTracer.getTracer( HL7Resolver.class );

	/**
	 * contains the file name that was resolved using auto detection mapping.
	 * determined by the segment fields and their values
	 */
	private String matchingMappingFileName = null;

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
		// Only a successful resolve() assigns delim; until then every call builds a new default
		// HL7Delimiters instance that is not cached.
		if (this.delim != null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug( "getDelimiters() returning delimiters resolved from MSH segment");
			}
			return(delim);
		}
		// if resolve() has not been executed yet (or it has failed)
		if (Tracer.isDebugEnabled()) {
			Tracer.debug( "getDelimiters() returning default HL7 delimiters");
		}
		return new HL7Delimiters();
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getMessage()
	 */
	@Override
	public String getMessage() throws VelnonexException {
		// getValue(9, field separator) returns the token before the ninth separator, which is
		// MSH-9 because MSH-1 is the separator itself; for "MSH|^~\&|A|B|C|D|T||ADT^A01|..." it
		// yields "ADT^A01", which the replace below turns into "ADT_A01".
		this.message = (getValue(9, getDelimiters().getDelimeter(1)));

		if (this.message.length() < 3) {
			throw new VelnonexException("TooShortDataFragmentToResolveMessage", this.message);
		}
		// components of the message type are joined with '_'
		this.message = message.replace(getDelimiters().getDelimeter(2).charAt(0), '_');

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
		return "HL7";
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getVersion()
	 */
	@Override
	public String getVersion() throws VelnonexException {
		try {
			/*
			 * cut the version element at delimiter 0 and remove the dots
			 */
			this.version = getValue(12, getDelimiters().getDelimeter(1));
			if (this.version != null) {
				// The value is cut at delimiter 0 only when that delimiter occurs after the first
				// character; one at index 0 leaves the value whole.
				int pos = this.version.indexOf(getDelimiters().getDelimeter(0));
				if (pos > 0) this.version = this.version.substring(0, pos);
				StringBuffer ver = new StringBuffer(this.version);
				pos = -1;
				// indexOf runs on the updated string each pass, so ver and version stay aligned
				// while every dot is removed: "2.5.1" becomes "251", then "v251".
				while ((pos = this.version.indexOf(".")) > -1) {
					// remove '.'
					ver = ver.deleteCharAt(pos);
					this.version = ver.toString();
				}
				this.version = "v" + this.version;
			}
		}
		catch (Exception e) {
			// Failures are only logged; version keeps whatever it held before the failing step, so
			// the caller may get a stale or null value.
			Tracer.warn("getVersion(): can not get version ", e);
		}

        return this.version;
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#resolve(java.lang.String)
	 */
	@Override
	public boolean resolve(String data) throws VelnonexException {
		this.fragment = data;
		if (Tracer.isDebugEnabled()) {
			Tracer.debug( "resolve(): EDI fragment - " + this.fragment);
		}
		// Fragments shorter than ten characters count as missing, although only the first eight
		// characters are read below.
		if (this.fragment == null || this.fragment.length() < 10) {
			throw new VelnonexException("EDIDataFragmentForFormatResolvingNotSpecified");
		}
		// check if the first three chars are MSH
		if (!fragment.substring( 0, 3 ).equals( "MSH" ) ) {
			return false;
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug( "resolve(): MSH delimiters - " + this.fragment.substring( 0, 8 ));
		}

		// The five characters after "MSH" are the field separator and the HL7 encoding characters
		// (component, repetition, escape, subcomponent), stored as delimiters 1, 2, 6, 3 and 5;
		// fields are later split on 1, components on 2 and subcomponents on 5.
		this.delim = new HL7Delimiters();
		this.delim.setDelimeter( 1, this.fragment.substring( 3, 4 ) );
		this.delim.setDelimeter( 2, this.fragment.substring( 4, 5 ) );
		this.delim.setDelimeter( 6, this.fragment.substring( 5, 6 ) );
		this.delim.setDelimeter( 3, this.fragment.substring( 6, 7 ) );
		this.delim.setDelimeter( 5, this.fragment.substring( 7, 8 ) );

		return true;
	}

    /**
     * @see com.velnonex.ibis.plugins.edi.resolver.Resolver#getMatchingMappingFileName()
     */
	@Override
    public String getMatchingMappingFileName() {
	    // Recomputed on every call from the current fragment and delimiters, so call it after
	    // resolve().
	    resolveMappingFile();
        return matchingMappingFileName;
    }

	/**
	 * iterates through the mappings and matching files according to its fields
	 */
	private void resolveMappingFile() {
	    // The first mapping whose fields all match wins, and a mapping with no fields always
	    // matches. If nothing matches, null is returned.
	    matchingMappingFileName = null;
	    if (!getAutoDetectionMappings().isEmpty()) {
	        for (AutoDetectionMapping mapping : getAutoDetectionMappings()) {
	            boolean match = true;
	            for (Field field: mapping.getFields()) {
	                try {
    	                // A field matches when its value equals the whole MSH field, one of its
    	                // components or one of that component's subcomponents, tried in that
    	                // order; a position of -1 means the path stops before the next level, so
    	                // the field fails there.
    	                MSHPath mshPath = new MSHPath(field.getPath());
    	                String fieldValue = field.getValue();

    	                int elementPosition = mshPath.getElementPosition();
        	            if (elementPosition == -1) {
        	                match = false;
        	                break;
        	            }

        	            String elementValue = getValue(elementPosition, getDelimiters().getDelimeter(1));
         	            if (fieldValue.equals(elementValue)) continue;
         	           	// An empty field has no components to search, so the field fails here.
         	           	if (elementValue.equals("")) {
         	           	    match = false;
         	           		break;
         	           	}

     	                int compositePosition = mshPath.getCompositePosition();
         	           	if (compositePosition == -1) {
         	           	    match = false;
         	           	    break;
         	           	}

        	            // Component positions count like field positions: for "ADT^A01", position
        	            // 1 yields "ADT" and position 2 yields "A01".
        	            String compositeValue = getValue(elementValue, compositePosition, getDelimiters().getDelimeter(2));
         	            if (fieldValue.equals(compositeValue)) continue;
         	           	if (compositeValue.equals("")) {
         	           	    match = false;
         	           		break;
         	           	}

     	                int subElementPosition = mshPath.getSubElementPosition();
         	           	if (subElementPosition == -1) {
         	           	    match = false;
         	           	    break;
         	           	}

        	            String subElementValue = getValue(compositeValue, subElementPosition, getDelimiters().getDelimeter(5));
         	            if (fieldValue.equals(subElementValue)) continue;
         	           	match = false;
         	           	break;
	                } catch (VelnonexException ie) {
	                    Tracer.error("HL7 mapping auto detection error", ie);
	                    match = false;
	                    break;
	                }
	            }
	            if (match) {
	                matchingMappingFileName = mapping.getRuleFileName();
	                break;
	            }
	        }
	    }
	}
}
