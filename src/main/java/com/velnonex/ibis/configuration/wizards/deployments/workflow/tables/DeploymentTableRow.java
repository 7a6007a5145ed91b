/*
 * Holds one row of a deployment table: the leading descriptive values the table models show in
 * their first columns, the value on the local system, a flag for password or masked properties,
 * and a list of values indexed by remote system. Remote values are set by index, and the list
 * grows with null gaps, so any index can be set in any order.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow.tables;

import java.util.ArrayList;
import java.util.List;

/**
 * One property of a module in a deployment table: where it comes from, its local value and its
 * value on each remote system (by the remote system's index).
 */
public class DeploymentTableRow {
	private String moduleName;
	private String moduleType;
	private String pIdName;
	private String referencedTWF;
	private String propertyName;
	private String localSystemValue;
	private boolean passwordOrMaskedProperty;
	/**
	 * Position i holds the value of remote system i. Slots that were never set hold null, and the
	 * list itself is final, so only its contents change.
	 */
	private final List<RemoteSystemValue> remoteSystemValues = new ArrayList<>();

	public String getModuleName() { return moduleName; }
	public void setModuleName(String moduleName) { this.moduleName = moduleName; }
	public String getModuleType() { return moduleType; }
	public void setModuleType(String moduleType) { this.moduleType = moduleType; }
	public String getPIdName() { return pIdName; }
	public void setPIdName(String pIdName) { this.pIdName = pIdName; }
	public String getReferencedTWF() { return referencedTWF; }
	public void setReferencedTWF(String referencedTWF) { this.referencedTWF = referencedTWF; }
	public String getPropertyName() { return propertyName; }
	public void setPropertyName(String propertyName) { this.propertyName = propertyName; }
	public String getLocalSystemValue() { return localSystemValue; }
	public void setLocalSystemValue(String localSystemValue) { this.localSystemValue = localSystemValue; }
	public boolean isPasswordOrMaskedProperty() { return passwordOrMaskedProperty; }
	public void setisPasswordOrMaskedProperty(boolean passwordOrMaskedProperty) { this.passwordOrMaskedProperty = passwordOrMaskedProperty; }

	/** The value on the remote system with the given index, or null if none is set. */
	public RemoteSystemValue getRemoteSystemValue(int index) {
		// An index past the end gives null instead of an exception: with size 2, index 5 returns
		// null. A negative index is not guarded and goes on to List.get.
		return index < remoteSystemValues.size() ? remoteSystemValues.get(index) : null;
	}

	public void setRemoteSystemValue(RemoteSystemValue value, int index) {
		// Pads with nulls until the index exists. Setting index 3 on an empty list adds four nulls
		// and then replaces the last one, so indices 0 to 2 read back as null.
		while (remoteSystemValues.size() <= index) {
			remoteSystemValues.add(null);
		}
		remoteSystemValues.set(index, value);
	}
}
