/*
 * Applies partner-management changes for one system diagram and communication cloud named in the
 * operation content. doProcess runs the client-login check and requires both names.
 * modifyPartnerManagement then reads the DeleteAllPartners flag and the four optional partner
 * elements. For each request present it builds an
 * UpdatePartnerManagementForCommunicationCloudCallable with at most one action flag set and runs
 * it through OnCoordinatorExecutor. Several requests in one operation therefore become several
 * separate executions, in a fixed order.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.cache.distexec.OnCoordinatorExecutor;
import com.velnonex.ibis.server.workflow.UpdatePartnerManagementForCommunicationCloudCallable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * processor to modify the partner management of a diagram
 */
public class ModifyPartnerManagementProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_MODIFY_PARTNER_MANAGEMENT = "modifyPartnerManagement";

	private static final IBISTracer Tracer = IBISTracer.getTracer(ModifyPartnerManagementProcessor.class);	
	
	/******************************************************/
	/* AbstractISConfigurationProcessor implementation    */
	/******************************************************/

	@Override
	protected void doProcess() throws Exception {
		if (canLoginWithIBISClient()) {
		    throwRemoteFunctionNotSupported();
		}
		// Both values are read as child text. If either is blank or missing, the else branch
		// reports the operation as not implemented instead of silently doing nothing.
		final String systemDiagramName = getSystemDiagramName();
		final String cloudId = getSDCommunicationCloudId();
		if (StringUtils.isNotBlank(systemDiagramName) && StringUtils.isNotBlank(cloudId)) {		
        	modifyPartnerManagement(systemDiagramName, cloudId);				
		} else {
			if (Tracer.isDebugEnabled()) {
	       		Tracer.debug("modifyPartnerManagement: systemDiagramName/sdCommunicationCloudId not found, nothing to do");
			}
		    throw new VelnonexException("FunctionNotYetImplemented", OPERATION_MODIFY_PARTNER_MANAGEMENT);			
		} 
		
	}

	@Override
	protected String getOperationName() {
		return OPERATION_MODIFY_PARTNER_MANAGEMENT;
	}

	/******************************************************/
	/* Process operation                                  */
	/******************************************************/

	private void modifyPartnerManagement(String systemDiagramName, String cloudId) throws VelnonexException {
		// Delete-all runs first. When it is requested, missing partner elements are allowed, so an
		// operation with only DeleteAllPartners set to true just clears the partners.
		if (isDeleteAllPartners()) {
			deleteAllPartners(systemDiagramName, cloudId);
		} else if (isNoPartnerElementSet()) {
			// Without delete-all, at least one of the four partner elements must be present.
			throw new VelnonexException("FunctionNotYetImplemented", OPERATION_MODIFY_PARTNER_MANAGEMENT);
		}
		// These checks are independent, so content holding both CreateOnePartner and
		// DeleteOnePartner triggers two executions, creation first. The order is list replacement,
		// create, delete, update.
		if (getNewPartnerAndSettingsListElement() != null) {
			modifyPartners(systemDiagramName, cloudId, getNewPartnerAndSettingsListElement());
		}
		if (getCreateOnePartnerElement() != null) {
			createOnePartner(systemDiagramName, cloudId, getCreateOnePartnerElement());
		}
		if (getDeleteOnePartnerElement() != null) {
			deleteOnePartner(systemDiagramName, cloudId, getDeleteOnePartnerElement());
		}
		if (getUpdateOnePartnerElement() != null) {
			updateOnePartner(systemDiagramName, cloudId, getUpdateOnePartnerElement());
		}
	}
	

	private void deleteAllPartners(String systemDiagramName, String cloudId) throws VelnonexException {
		// Each wrapper below sets at most one action flag. This one sets only deleteAllPartners
		// and sends no element data.
		final boolean deleteAllPartners = true;
		final boolean createOnePartner = false;
		final boolean deleteOnePartner = false;
		final boolean updateOnePartner = false;
		modifyPartnerManagement(systemDiagramName, cloudId, null, deleteAllPartners, createOnePartner, deleteOnePartner, updateOnePartner, null);
	}

	private void modifyPartners(String systemDiagramName, String cloudId, Element newPartnerAndSettingsListElement) throws VelnonexException {
		// All four flags are false here, and the callable receives only the serialized
		// NewPartnerAndSettingsList element.
		final boolean deleteAllPartners = false;
		final boolean createOnePartner = false;
		final boolean deleteOnePartner = false;
		final boolean updateOnePartner = false;
		modifyPartnerManagement(systemDiagramName, cloudId, newPartnerAndSettingsListElement, deleteAllPartners, createOnePartner, deleteOnePartner, updateOnePartner, null);
	}

	private void createOnePartner(String systemDiagramName, String cloudId, Element partnerElement) throws VelnonexException {
		final boolean deleteAllPartners = false;
		// createOnePartner, deleteOnePartner and updateOnePartner differ only in which flag is
		// true. Each passes its own element as partner data and null for the list.
		final boolean createOnePartner = true;
		final boolean deleteOnePartner = false;
		final boolean updateOnePartner = false;
		modifyPartnerManagement(systemDiagramName, cloudId, null, deleteAllPartners, createOnePartner, deleteOnePartner, updateOnePartner, partnerElement);
	}

	private void deleteOnePartner(String systemDiagramName, String cloudId, Element partnerElement) throws VelnonexException {
		final boolean deleteAllPartners = false;
		final boolean createOnePartner = false;
		final boolean deleteOnePartner = true;
		final boolean updateOnePartner = false;
		modifyPartnerManagement(systemDiagramName, cloudId, null, deleteAllPartners, createOnePartner, deleteOnePartner, updateOnePartner, partnerElement);
	}

	private void updateOnePartner(String systemDiagramName, String cloudId, Element partnerElement) throws VelnonexException {
		final boolean deleteAllPartners = false;
		final boolean createOnePartner = false;
		final boolean deleteOnePartner = false;
		final boolean updateOnePartner = true;
		modifyPartnerManagement(systemDiagramName, cloudId, null, deleteAllPartners, createOnePartner, deleteOnePartner, updateOnePartner, partnerElement);
	}

	private void modifyPartnerManagement(String systemDiagramName,
			                             String cloudId, 
			                             Element newPartnerAndSettingsListElement, 
			                             boolean deleteAllPartners, 
			                             boolean createOnePartner, 
			                             boolean deleteOnePartner, 
			                             boolean updateOnePartner,
			                             Element partnerElement) throws VelnonexException {
		// Elements are turned into XML strings with asXML before they reach the callable; a null
		// element stays a null string.
		String newPartnerAndSettingsListData = null;
		String    partnerData = null;
		if (null != newPartnerAndSettingsListElement) {
			newPartnerAndSettingsListData = newPartnerAndSettingsListElement.asXML().toString();
		}
		if (null != partnerElement) {
			partnerData = partnerElement.asXML().toString();
		}
    	// The callable also receives the login user name and the VersionCheckinComment text. The
    	// executor is typed Void, so execute returns no result value.
    	OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(new UpdatePartnerManagementForCommunicationCloudCallable( 
    			                                                                 getLoginUserName(), 
    			                                                                 systemDiagramName,
    			                                                                 cloudId, 
    			                                                                 newPartnerAndSettingsListData,
    			                                                                 deleteAllPartners,
    			                                                                 createOnePartner,
    			                                                                 deleteOnePartner,
    			                                                                 updateOnePartner,
    			                                                                 partnerData,
    			                                                                 getVersionCheckInComment()
    			                                                                 ));
    	                                                                 
        onCoordinatorExecutor.execute();		
	}



	/***********************************************************************************/
	/* Operation usage checks to determine how to process the partner management input */
	/***********************************************************************************/
	
	boolean isNoPartnerElementSet() {
		// True only when all four partner elements are absent. Each getter reads the operation
		// content again.
		return    getNewPartnerAndSettingsListElement() == null 
		       && getCreateOnePartnerElement() == null 
		       && getDeleteOnePartnerElement() == null 
		       && getUpdateOnePartnerElement() == null;
	}

	Element getUpdateOnePartnerElement() {
		// dom4j element(name) returns the first direct child with that name, or null, so any
		// further children with the same name are ignored.
		return getOperationContent().element("UpdateOnePartner");
	}

	Element getDeleteOnePartnerElement() {
		return getOperationContent().element("DeleteOnePartner");
	}

	Element getCreateOnePartnerElement() {
		return getOperationContent().element("CreateOnePartner");
	}

	Element getNewPartnerAndSettingsListElement() {
		return getOperationContent().element("NewPartnerAndSettingsList");
	}

	boolean isDeleteAllPartners() {
		// Boolean.parseBoolean accepts only "true", ignoring case. "TRUE" turns delete-all on,
		// while "yes" or "1" leave it off, as does blank or missing text.
		String deleteAllPartners = getTextFromChildElement("DeleteAllPartners");
		if (StringUtils.isNotBlank(deleteAllPartners)) {
			return Boolean.parseBoolean(deleteAllPartners);
		}
		return false;
	}

	String getVersionCheckInComment() {
		// May be null or blank; it is passed to the callable as it is.
		return getTextFromChildElement("VersionCheckinComment");
	}

	String getSDCommunicationCloudId() {
		return getTextFromChildElement("SdCommunicationCloudId");
	}

	String getSystemDiagramName() {
		return getTextFromChildElement("SystemDiagramName");
	}



}
