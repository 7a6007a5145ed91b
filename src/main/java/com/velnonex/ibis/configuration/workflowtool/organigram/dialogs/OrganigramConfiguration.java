/*
 * Holds organigram synchronization settings and maps them to and from a list property named
 * "OrganigramConfiguration" in an IBISPropertyHandler. loadFrom reads each value with a default.
 * saveTo writes all six settings only while automaticallySynchronize is true; otherwise it deletes
 * the property, so the other settings are not persisted. equals and hashCode cover the same six
 * fields.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.dialogs;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.ArrayList;
import java.util.Collections;

public class OrganigramConfiguration {
	
	private boolean automaticallySynchronize;

	private String rootOrgID;
	
	private int depth;
	
	private boolean generateFunctionOrganigram;
	
	private String functionOrganigramName;
	
	/**
	 * Starts as an empty list rather than null, although setRolesToIgnore can still store null.
	 */
	private ArrayList<String> rolesToIgnore = new ArrayList<String>(0);

	
	public OrganigramConfiguration() {
		
	}

	/**
	 * Loads immediately; a null handler or a missing property leaves the defaults from the field
	 * initializers.
	 */
	public OrganigramConfiguration(IBISPropertyHandler ph) {
		loadFrom(ph);
	}


	public boolean isAutomaticallySynchronize() {
		return automaticallySynchronize;
	}

	public void setAutomaticallySynchronize(boolean automaticallySynchronize) {
		this.automaticallySynchronize = automaticallySynchronize;
	}

	public String getRootOrgID() {
		return rootOrgID;
	}

	public void setRootOrgID(String rootOrgID) {
		this.rootOrgID = rootOrgID;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public boolean isGenerateFunctionOrganigram() {
		return generateFunctionOrganigram;
	}

	public void setGenerateFunctionOrganigram(boolean generateFunctionOrganigram) {
		this.generateFunctionOrganigram = generateFunctionOrganigram;
	}

	public String getFunctionOrganigramName() {
		return functionOrganigramName;
	}

	public void setFunctionOrganigramName(String functionOrganigramName) {
		this.functionOrganigramName = functionOrganigramName;
	}

	/**
	 * Returns the live list, so changes made by callers alter this configuration and its equals
	 * and hashCode.
	 */
	public ArrayList<String> getRolesToIgnore() {
		return rolesToIgnore;
	}

	public void setRolesToIgnore(ArrayList<String> rolesToIgnore) {
		this.rolesToIgnore = rolesToIgnore;
	}



	/**
	 * A missing property leaves every field unchanged rather than reset. Within a present
	 * property, absent entries fall back to false, "" or 0.
	 */
	public void loadFrom(IBISPropertyHandler ph) {
		if(ph != null) {
			if(ph.containsProperty("OrganigramConfiguration")) {
				ListProperty organigramProperty = (ListProperty)ph.get("OrganigramConfiguration");

				this.automaticallySynchronize = organigramProperty.getBooleanPropertyValue("AutomaticallySynchronize", false);
				
				this.rootOrgID = organigramProperty.getStringPropertyValue("RootOrgID", "");
				
				this.depth = organigramProperty.getIntPropertyValue("Depth", 0);
				
				this.generateFunctionOrganigram = organigramProperty.getBooleanPropertyValue("GenerateFunctionOrganigram", false);
				
				this.functionOrganigramName = organigramProperty.getStringPropertyValue("FunctionOrganigramName", "");
				
				// The cast assumes the stored entry is a StringListProperty. If the entry is
				// absent, the existing list is kept.
				StringListProperty rolesToIgnoreProperty = (StringListProperty) organigramProperty.getProperty("RolesToIgnore");
				if(rolesToIgnoreProperty != null) {
					this.rolesToIgnore = new ArrayList<String>();

					Collections.addAll(this.rolesToIgnore, rolesToIgnoreProperty.toArray());
					
				}
			}
		}
	}
	
	public void saveTo(IBISPropertyHandler ph) {
		// With synchronization off, the whole entry is removed. For example, depth 3 with sync
		// false is not stored, and a fresh object loaded afterwards has depth 0.
		if(automaticallySynchronize) {
			ListProperty organigramProperty = new ListProperty("OrganigramConfiguration");

			organigramProperty.addProperty(new BooleanProperty("AutomaticallySynchronize", automaticallySynchronize));
			
			organigramProperty.addProperty(new StringProperty("RootOrgID", rootOrgID));
			
			organigramProperty.addProperty(new IntegerProperty("Depth", depth));
			
			organigramProperty.addProperty(new BooleanProperty("GenerateFunctionOrganigram", generateFunctionOrganigram));
			
			organigramProperty.addProperty(new StringProperty("FunctionOrganigramName", functionOrganigramName));
			
			// The list is converted to a String array via StringUtil before it is wrapped in a
			// StringListProperty.
			organigramProperty.addProperty(new StringListProperty("RolesToIgnore", StringUtil.convertStringArray(rolesToIgnore)));
			
			ph.setProperty(organigramProperty);
		}else {
			ph.removeProperty("OrganigramConfiguration");
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Booleans contribute 1231 or 1237, and null fields contribute 0. Each field is folded in
		// with multiplier 31, keeping hashCode consistent with equals.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ (automaticallySynchronize ? 1231 : 1237);
		result = prime * result + depth;
		result = prime
				* result
				+ ((functionOrganigramName == null) ? 0
						: functionOrganigramName.hashCode());
		result = prime * result
				+ (generateFunctionOrganigram ? 1231 : 1237);
		result = prime * result
				+ ((rolesToIgnore == null) ? 0 : rolesToIgnore.hashCode());
		result = prime * result
				+ ((rootOrgID == null) ? 0 : rootOrgID.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance is never equal to this one.
		if (getClass() != obj.getClass())
			return false;
		OrganigramConfiguration other = (OrganigramConfiguration) obj;
		if (automaticallySynchronize != other.automaticallySynchronize)
			return false;
		if (depth != other.depth)
			return false;
		if (functionOrganigramName == null) {
			if (other.functionOrganigramName != null)
				return false;
		} else if (!functionOrganigramName.equals(other.functionOrganigramName))
			return false;
		if (generateFunctionOrganigram != other.generateFunctionOrganigram)
			return false;
		if (rolesToIgnore == null) {
			if (other.rolesToIgnore != null)
				return false;
		} else if (!rolesToIgnore.equals(other.rolesToIgnore))
			return false;
		if (rootOrgID == null) {
			if (other.rootOrgID != null)
				return false;
		} else if (!rootOrgID.equals(other.rootOrgID))
			return false;
		return true;
	}
}
