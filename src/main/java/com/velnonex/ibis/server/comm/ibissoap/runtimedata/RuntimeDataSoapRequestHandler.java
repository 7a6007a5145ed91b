/*
 * Maps the four request methods for the "RuntimeData" type onto a RuntimeDataService created for
 * the requesting user. A get carries an export request as XML in its parameters, which is
 * unmarshalled, exported and marshalled back to XML; update, delete and list read the parameters
 * as a UUID operation id and resume, delete or list that operation's blocked processes.
 */
package com.velnonex.ibis.server.comm.ibissoap.runtimedata;

import com.velnonex.ibis.api.runtimedata.RuntimeDataExportRequestData;
import com.velnonex.ibis.api.runtimedata.RuntimeDataExportResponseData;
import com.velnonex.ibis.api.runtimedata.RuntimeDataService;
import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.IbisSoapRequestHandlerAdapter;
import com.velnonex.ibis.server.runtimedata.RuntimeDataServiceImpl;
import com.velnonex.ibis.utils.CollectionUtil;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public class RuntimeDataSoapRequestHandler extends IbisSoapRequestHandlerAdapter {

	@Override
	public Set<String> getHandledResourceTypes() {
		Set<String> set = new HashSet<String>();
		set.add("RuntimeData");
		return set;
	}

	@Override
	public String getResource(IbisResourceRequest request) throws VelnonexException {
		RuntimeDataUnmarshaller unmarshaller = new RuntimeDataUnmarshaller();
		RuntimeDataExportRequestData exportRequestData = unmarshaller.unmarshalExportRequestData(request.getParameters());
		
		RuntimeDataService service = getRuntimeDataService(request.getUser());
		RuntimeDataExportResponseData exportResponseData = service.export(exportRequestData);
		
		RuntimeDataMarshaller marshaller = new RuntimeDataMarshaller();
		return marshaller.marshal(exportResponseData);
		
	}
	
	@Override
	public void updateResource(IbisResourceRequest request) throws VelnonexException {
		String uuid = request.getParameters();
		// UUID.fromString throws for text that is not a UUID, so a malformed id fails before any
		// service is created.
		UUID operationId = UUID.fromString(uuid);
		RuntimeDataService service = getRuntimeDataService(request.getUser());
		service.resumeProcesses(operationId);
	}

	@Override
	public void deleteResource(IbisResourceRequest request) throws VelnonexException {
		String uuid = request.getParameters();
		UUID operationId = UUID.fromString(uuid);		
		RuntimeDataService service = getRuntimeDataService(request.getUser());
		service.deleteBlockedProcesses(operationId);
	}


	@Override
	public Vector<String> getResources(IbisResourceRequest request) throws VelnonexException {
		String uuid = request.getParameters();
		UUID operationId = UUID.fromString(uuid);
		RuntimeDataService service = getRuntimeDataService(request.getUser());
		Set<Long> result = service.listBlockedProcesses(operationId);
		// The blocked process ids, held as Longs, are returned as strings.
		return CollectionUtil.toStringVector(result);
	}

	/**
	 * Each call creates a new RuntimeDataServiceImpl bound to the user name; no service instance
	 * is kept between requests.
	 */
	public RuntimeDataService getRuntimeDataService(String user) {
		return new RuntimeDataServiceImpl(user);
	}

}
