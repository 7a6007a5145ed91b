/*
 * Hands out import processors for BPMN object types: getFactory builds the processor for a known
 * type string on first request and caches it, so later requests for that type on the same factory
 * return the same instance. The pool/lane and connection-line processors are built eagerly when
 * the factory is constructed and have their own getters, while the typed getters go through
 * getFactory and cast its result.
 */
package com.velnonex.ibis.server.utils.bpmn.importer;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for the implementations of {@link I_BPMNImport}. Processors are created on demand and
 * cached per object type.
 */
public class BPMNProcessorFactory {
	
	/**
	 * Cache keyed by object type string; only non-null processors under non-null keys are ever put
	 * here, so unknown types are never cached.
	 */
	private final Map<String,I_BPMNImport> factoryMap = new HashMap<String, I_BPMNImport>();
	
	//BPMProcessor's, which can be reused
	private final BPMNPoolAndLaneProcessor bpmnPoolAndLaneProcessor = new BPMNPoolAndLaneProcessor();
	private final BPMNConnectionLineProcessor bpmnConnectionLineProcessor = new BPMNConnectionLineProcessor();
	
	
	/**
	 * Returns the corresponding {@link I_BPMNImport} for the BPMN objectType,
	 * or null if there is no processor for it.
	 */
	public I_BPMNImport getFactory(String objectType){
		
		I_BPMNImport importProcessor = factoryMap.get(objectType);
		// A null type skips creation and returns the null from the lookup; a type missing from the
		// switch leaves importProcessor null, so the switch runs again on every call for it.
		if(objectType != null && importProcessor == null){
			switch (objectType) {
			case "EVENT":
				importProcessor = new BPMNEventProcessor();
				break;
			case "GATEWAY":
				importProcessor = new BPMNGatewayProcessor();
				break;
			case "TASK":
				importProcessor = new BPMNTaskProcessor();
				break;
			case "SUB_PROCESS":
				importProcessor = new BPMNSubProcessProcessor();
				break;
			case "CHOREOGRAPHY":
				importProcessor = new BPMNChoreographyAndConversationProcessor();
				break;
			case "ARTIFACT":
				importProcessor = new BPMNArtifactProcessor();
				break;
			case "CALL_ACTIVITY":
				importProcessor = new BPMNCallActivityProcessor();
				break;
			default:
				break;
			}
			if(importProcessor != null){
			    factoryMap.put(objectType, importProcessor);
            }
		}
		return importProcessor;
	}
	
	public BPMNPoolAndLaneProcessor getBpmnPoolAndLaneProcessor(){
		return bpmnPoolAndLaneProcessor;
	}
	
	public BPMNConnectionLineProcessor getBpmnConnectionLineProcessor() {
		return bpmnConnectionLineProcessor;
	}

	/**
	 * Each typed getter casts the getFactory result; the key it passes maps to exactly that class
	 * in the switch, so the first call creates and caches it.
	 */
	public BPMNArtifactProcessor getBpmnArtifactProcessor() {
	    return (BPMNArtifactProcessor)getFactory("ARTIFACT");
	}

    public BPMNChoreographyAndConversationProcessor getBpmnChoreographyProcessor() {
        return (BPMNChoreographyAndConversationProcessor)getFactory("CHOREOGRAPHY");
    }

    public BPMNSubProcessProcessor getBpmnSubProcessProcessor() {
        return (BPMNSubProcessProcessor) getFactory("SUB_PROCESS");
    }

    public BPMNEventProcessor getBpmnEventProcessor() {
        return (BPMNEventProcessor) getFactory("EVENT");
    }
	
	
}
