/*
 * Configuration for the process-ID blocker that carries no fields of its own; each constructor
 * only passes its argument, if any, to the base config.
 */
package com.velnonex.ibis.server.scheduler.processblocker.processidblocker;

import com.velnonex.ibis.server.scheduler.processblocker.ProcessBlockerConfig;

import java.util.UUID;

import org.dom4j.Element;

/**
 * Empty Config for processIdBlocker
 * 
 */
public class ProcessIdBlockerConfig extends ProcessBlockerConfig {

    public ProcessIdBlockerConfig(Element rootElement) {
        super(rootElement);
    }

    public ProcessIdBlockerConfig() {
    }

    public ProcessIdBlockerConfig(UUID operationId) {
        super(operationId);
    }

    /**
     * Adds no child elements to the given root, since there are no own fields to store.
     */
    @Override
    public void marshalConfigFields(Element rootElement) {
        // nothing to do here
    }

}
