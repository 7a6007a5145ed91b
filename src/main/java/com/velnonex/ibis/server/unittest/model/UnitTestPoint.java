package com.velnonex.ibis.server.unittest.model;

import java.io.Serializable;

/**
 * Class represents a generic unit test point instance between two process modules
 */
public class UnitTestPoint implements Serializable {

	// ~ Static/Instance variables
	// ..................................................................................

	/**
	 * XML attribute name: "fromModuleId"
	 */
	protected static final String ATTRIBUTE_NAME_FROM_MODULEID = "fromModuleId";

	/**
	 * XML attribute name: "toModuleId"
	 */
	protected static final String ATTRIBUTE_NAME_TO_MODULEID = "toModuleId";

	
	/**
	 * This is never null, because the setters map null to an empty string; atSameModule relies on
	 * that when it calls equals.
	 */
	private String fromModuleId = "";

	
	private String toModuleId = "";

	// ~ Constructors
	// /////////////////////////////////////////////////////////////////////////////////////////

	/* no explicit definition for default constructor */

	// ~ Methods
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the source module id, from which this data stream is coming from
	 * 
	 * @return The source module id, from which this data stream is coming from
	 */
	public String getFromModuleId() {
		return this.fromModuleId;
	}

	/**
	 * Set the source module id, from which this data stream is coming from
	 * 
	 * @param fromModuleId
	 *            The source module id, from which this data stream is coming from
	 */
	public void setFromModuleId(String fromModuleId) {
		this.fromModuleId = fromModuleId == null ? "" : fromModuleId;
	}

	/**
	 * Returns the target module id, to which this data stream is going into
	 * 
	 * @return The target module id, to which this data stream is going into
	 */
	public String getToModuleId() {
		return this.toModuleId;
	}

	/**
	 * Set the target module id, to which this data stream is going into
	 * 
	 * @param toModuleId
	 *            The target module id, to which this data stream is going into
	 */
	public void setToModuleId(String toModuleId) {
		this.toModuleId = toModuleId == null ? "" : toModuleId;
	}

	/**
	 * Checks if this and the given {@link UnitTestPoint} instance corresponds to the same process module(s)
	 * 
	 * @param otherUnitTestPoint
	 *            A {@link UnitTestPoint}
	 * 
	 * @return TRUE or FALSE if both instances corresponds to same module(s)
	 */
	public boolean atSameModule(UnitTestPoint otherUnitTestPoint) {
		// The method returns false for the very same instance, even though its ids match. Two
		// distinct points match when both ids are equal, for example two fresh points with empty
		// ids. A null argument throws NullPointerException.
		return (this == otherUnitTestPoint ? false : (this.fromModuleId.equals(otherUnitTestPoint.fromModuleId) && this.toModuleId
				.equals(otherUnitTestPoint.toModuleId)));
	}

}
