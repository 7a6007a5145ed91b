package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.portal.bpc.BPCPortalUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Worker class for deleting a BPC Module Instance.
 * 
 */
public class BPCModuleInstanceDeleteWorker  extends IBISWorkerThread {

	private final String bpcModuleInstanceId;
	private final String bpcModuleInstanceType;


	/**
	 * Constructor for this class.
	 * 
	 * @param bpcModuleInstanceId
	 * @param bpcModuleInstanceType
	 */
	public BPCModuleInstanceDeleteWorker(String bpcModuleInstanceId, String bpcModuleInstanceType) {
		this.bpcModuleInstanceId = bpcModuleInstanceId;
		this.bpcModuleInstanceType =  bpcModuleInstanceType;
	}
	
	/**
	 * Runs on a worker thread. A failed delete is traced and shown as an error message, while
	 * exceptions other than VelnonexException are not caught here.
	 */
	@Override
	public void run() {
		
		IBISTracer tracer = IBISTracer.getTracer(BPCModuleInstanceDeleteWorker.class);
		
		try {			
			BPCPortalUtil.deleteBPCModuleInstance(bpcModuleInstanceId, bpcModuleInstanceType);
		} catch (VelnonexException e) {
			tracer.error(e.getMessage());
			IBISMessage.getInstance().showError(e);
		}
	}

}
