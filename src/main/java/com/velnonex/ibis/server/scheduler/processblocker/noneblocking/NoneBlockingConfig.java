package com.velnonex.ibis.server.scheduler.processblocker.noneblocking;

import com.velnonex.ibis.server.scheduler.processblocker.ProcessBlockerConfig;

import org.dom4j.Element;

/**
 * Empty config without own fields.
 * 
 */
public class NoneBlockingConfig extends ProcessBlockerConfig {

    /**
     * Adds no child elements, since this config has no fields of its own.
     */
    @Override
    public void marshalConfigFields(Element rootElement) {
        // nothing to do
    }

}
