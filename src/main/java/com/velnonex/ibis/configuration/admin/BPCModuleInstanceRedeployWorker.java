package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.portal.bpc.BPCPortalUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Worker class for a redeploy of BPC Module Instance.
 * 
 */
public class BPCModuleInstanceRedeployWorker extends IBISWorkerThread {

	private final String bpcModuleInstanceId;
	private final String bpcModuleInstanceType;
	private final String bpcModuleInstanceName;
	private final String bpcModuleInstanceUUID;
	private final String bpcModuleInstanceStr;


	/**
	 * Constructor for this class.
	 * 
	 * @param bpcModuleInstanceType
	 * @param bpcModuleInstanceId
	 * @param bpcModuleInstanceName
	 * @param bpcModuleInstanceStr
	 * @param bpcModuleInstanceUUID
	 */
	public BPCModuleInstanceRedeployWorker(String bpcModuleInstanceType, String bpcModuleInstanceId, String bpcModuleInstanceName, String bpcModuleInstanceStr, String bpcModuleInstanceUUID){
		// The constructor takes type first, then id, name, str and UUID. That differs from the
		// field order but matches the order passed to redeployBPCModuleInstance, so the two must
		// stay aligned.
		this.bpcModuleInstanceId = bpcModuleInstanceId;
		this.bpcModuleInstanceType =  bpcModuleInstanceType;
		this.bpcModuleInstanceName = bpcModuleInstanceName;
		this.bpcModuleInstanceUUID = bpcModuleInstanceUUID;
		this.bpcModuleInstanceStr = bpcModuleInstanceStr;
	}
	
	@Override
	public void run() {
		
		IBISTracer tracer = IBISTracer.getTracer(BPCModuleInstanceRedeployWorker.class);
		
		// VelnonexException is traced and shown to the user, and the redeploy is not retried.
		try {			
			BPCPortalUtil.redeployBPCModuleInstance(bpcModuleInstanceType, bpcModuleInstanceId, bpcModuleInstanceName, bpcModuleInstanceStr, bpcModuleInstanceUUID);
		} catch (VelnonexException e) {
			tracer.error(e.getMessage());
			IBISMessage.getInstance().showError(e);
		}
	}

}
