/*
 * Exposes the multi-scheduler's process blockers as a dynamic MBean. Each blocker UUID becomes a
 * read-only attribute whose value is the blocker's simple class name. Two operations, matched by
 * name in invoke, return either the comma-joined arrested processes of one blocker or its creation
 * date plus configuration. The attribute list is rebuilt from the blocker map on every
 * getMBeanInfo call, while the two operation descriptors are built once in the constructor and
 * reused both for metadata and for dispatch.
 */
package com.velnonex.ibis.server.jmx.workflows.multischeduler;

import com.velnonex.ibis.server.IBISMultiScheduler;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.scheduler.processblocker.ProcessBlocker;
import com.velnonex.ibis.server.scheduler.processblocker.ProcessBlockerConfig;
import com.velnonex.ibis.utils.formatter.ISO8601DateFormat;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

import org.apache.commons.lang3.StringUtils;

public class ProcessBlockerInfo implements DynamicMBean {

	public static final String GROUP = "Workflows.Node";
	/**
	 * Blocker map obtained from the scheduler at construction; attribute names, attribute lookups
	 * and both operations all key into it by UUID.
	 */
	private final Map<UUID, ProcessBlocker> processBlockerMap;
	private final MBeanOperationInfo listBlockedProcessesOperation;
	private final MBeanOperationInfo showProcessBlockerConfigOperation;

	public ProcessBlockerInfo(IBISMultiScheduler multiScheduler) {
		processBlockerMap = multiScheduler.getProcessBlockers();
		// Built once here because invoke matches actionName against these descriptors' names, so
		// the strings inside the create methods are also the accepted operation names.
		listBlockedProcessesOperation = createListBlockedProcessesOperation();
		showProcessBlockerConfigOperation = createShowBlockerConfigOperation();

	}

	@Override
	public MBeanInfo getMBeanInfo() {
		// Attributes are derived from the current map contents on each call; notifications and
		// constructors are passed as null, so none are advertised.
		MBeanAttributeInfo[] attributeInfo = createAttributeInfo();
		MBeanOperationInfo[] operationInfo = createOperationsInfo();
		MBeanNotificationInfo[] notifications = null;
		MBeanConstructorInfo[] constructors = null;
		return new MBeanInfo(this.getClass().getName(),
				"MultiScheduler MBean", attributeInfo, constructors,
				operationInfo, notifications);



	}

	/**
	 * Array sized to the map and filled in key-set iteration order, one descriptor per UUID
	 * string; an empty map yields an empty array.
	 */
	private MBeanAttributeInfo[] createAttributeInfo() {
		MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[processBlockerMap
				.size()];
		int i = 0;
		for (UUID uuid : processBlockerMap.keySet()) {
			attrs[i++] = createAttributeInfo(uuid.toString());
		}
		return attrs;
	}

	@Override
	public Object getAttribute(String attribute)
			throws AttributeNotFoundException, MBeanException,
			ReflectionException {
		// The attribute name must parse as a UUID, and the value returned is the blocker's simple
		// class name rather than the blocker itself.
		ProcessBlocker processBlocker = getProcessBlockerById(attribute);
		return getClassName(processBlocker);
	}

	@Override
	public void setAttribute(Attribute attribute)
			throws AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException {
		// Matches createAttributeInfo, which declares every attribute non-writable.
		throw new UnsupportedOperationException(
				"Setting attributes is not supported!");
	}

	@Override
	public AttributeList getAttributes(String[] attributes) {
		// One entry per installed requested id, in request order; the map size is only the initial capacity.
		AttributeList list = new AttributeList(processBlockerMap.size());
		for (String uuid : attributes) {
			ProcessBlocker processBlocker = getProcessBlockerById(uuid);
			if (processBlocker != null) {
				list.add(new Attribute(uuid, getClassName(processBlocker)));
			}
		}
		return list;
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		return null;
	}

	private String getClassName(ProcessBlocker processBlocker) {
		return processBlocker.getClass().getSimpleName();
	}

	private ProcessBlocker getProcessBlockerById(String attribute) {
		// Shared lookup for getAttribute and getAttributes; UUID.fromString rejects a malformed id
		// with IllegalArgumentException before the map is consulted.
		return processBlockerMap.get(UUID.fromString(attribute));
	}

	/**
	 * Type is String to match getClassName's result; isIs is false because the value is not a
	 * boolean.
	 */
	private MBeanAttributeInfo createAttributeInfo(String name) {
		boolean isReadable = true;
		boolean isWritable = false;
		boolean isIs = false;
		return new MBeanAttributeInfo(name, java.lang.String.class.getName(),
				"Property " + name, isReadable, isWritable, isIs);
	}

	private MBeanOperationInfo[] createOperationsInfo() {
		return new MBeanOperationInfo[] { listBlockedProcessesOperation, showProcessBlockerConfigOperation };
	}

	private MBeanOperationInfo createListBlockedProcessesOperation() {
		String listProcesses = "listBlockedProcesses";
		String description = "List all blocked processes for an operation ID";
		MBeanParameterInfo operationIDParam = new MBeanParameterInfo(
				"operationID", java.lang.String.class.getName(),
				"Operation UUID");
		MBeanParameterInfo[] parameters = new MBeanParameterInfo[] { operationIDParam };
		String returnType = java.lang.String.class.getName();
		return new MBeanOperationInfo(listProcesses, description, parameters,
				returnType, MBeanOperationInfo.ACTION);
	}

	private MBeanOperationInfo createShowBlockerConfigOperation() {
		String listProcesses = "showProcessBlockerConfig";
		String description = "Display the configuration of a process blocker";
		MBeanParameterInfo operationIDParam = new MBeanParameterInfo(
				"operationID", java.lang.String.class.getName(),
				"Operation UUID");
		MBeanParameterInfo[] parameters = new MBeanParameterInfo[] { operationIDParam };
		String returnType = java.lang.String.class.getName();
		return new MBeanOperationInfo(listProcesses, description, parameters,
				returnType, MBeanOperationInfo.ACTION);

	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException {
		// params[0] is read before the action is matched, so every invocation, even one with an
		// unknown name, needs at least one non-null parameter; the signature array is not
		// consulted.
		String operationID = params[0].toString();
		if (actionName.equals(listBlockedProcessesOperation.getName())) {
			return printBlockedPIDs(operationID);
		} else if (actionName
				.equals(showProcessBlockerConfigOperation.getName())) {
			return printProcessBlockerConfiguration(operationID);
		} else {
			// Unknown operation names surface as a ReflectionException wrapping
			// NoSuchMethodException.
			throw new ReflectionException(new NoSuchMethodException(actionName));
		}
	}

	/**
	 * Print all blocked process IDs.
	 *
	 * @param operationId the operation id
	 * @return the string
	 */
	public String printBlockedPIDs(String operationId) {
		// Parses the id, then joins each arrested process's toString with commas. For example, two
		// entries printing as P1 and P2 give "P1,P2", and an empty list gives an empty string.
		UUID uuid = UUID.fromString(operationId);
		ProcessBlocker processBlocker = processBlockerMap.get(uuid);
		if (processBlocker != null) {
			List<ProcessingData> arrestedProcesses = processBlocker
					.getArrestedProcesses();
			return StringUtils.join(arrestedProcesses, ",");
		} else {
			// Unchecked exception, so when called through invoke it propagates as is rather than
			// as an MBeanException.
			throw new RuntimeException("No processBlocker with this operationID installed!");
		}
	}

	/**
	 * Prints the process blocker configuration.
	 *
	 * @param operationId the operation id
	 * @return the string
	 */
	public String printProcessBlockerConfiguration(String operationId) {
		UUID uuid = UUID.fromString(operationId);
		ProcessBlocker blocker = processBlockerMap.get(uuid);
		if (blocker != null) {
			// Output has two parts: "Created: " followed by the creation date in ISO 8601 form,
			// then the platform line separator and the configuration's toString.
			String output = "Created: " + new ISO8601DateFormat().format(blocker.getCreatedDate());
			ProcessBlockerConfig blockerConfig = blocker.getConfiguration();
			return output + System.lineSeparator() +  blockerConfig.toString();
		} else {
			throw new RuntimeException("No blocker with this operationID installed!");

		}
	}
}
