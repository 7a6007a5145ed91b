/*
 * Leaf component reporting type 5 and data type 0 that takes no children. Adding a child only logs
 * at debug level, lookups and iteration return null, hasChilds is false and the count is 0.
 * RuleHandler attaches these to elements from SubElement tags, giving each only a name.
 */
package com.velnonex.ibis.plugins.edi.rule;

import com.velnonex.ibis.utils.IBISTracer;

public class Subelement extends AbstractComponent {

	static IBISTracer Tracer = IBISTracer.getTracer(Subelement.class);
    @Override
    public boolean hasChilds() {
        return false;
    }

    public int getType() {
        return 5;
    }
    
	public int getDataType() {
		return 0;
	}
	
	public int getCompontentCount() {
	    return 0;
	}
	
	/**
	 * Only logs, so the inherited component list stays empty.
	 */
	public void addComponent(String name, RuleComponent component) {
		Tracer.debug("method addComponent(String name, RuleComponent component) is not supported");
	}

	/**
	 * Not supported
	 * 
	 * @param name
	 * @return
	 */
	public RuleComponent getComponent(String name) {
		// Returns null instead of throwing the base class's not-found exception, so callers must
		// check for null.
		Tracer.debug("method getComponent(String name) is not supported");
		return null;
	}
	
	/**
	 * Not supported
	 * 
	 * @param index
	 * @return
	 */
    public RuleComponent getComponent(int index) {
        Tracer.debug("method getComponent(int index) is not supported");
        return null;
    }
	
	/**
	 * Not supported.
	 * @return
	 */
	public RuleComponent getCurrentComponent(){
	    Tracer.debug("method getCurrentComponent() is not supported");
	    return null;
	}
	
	/**
	 * Not supported.
	 * @return
	 */
	public RuleComponent getNextChild(){
	    // Returns null on every call and leaves the inherited cursor at -1.
	    Tracer.debug("method getNextChild() is not supported");
	    return null;
	}
    
    /**
     * Not supported.
     * @param component
     */
    public void setLastUsedComponent(RuleComponent component) {
        Tracer.debug("method setLastUsedComponent(RuleComponent component) is not supported");
    }
}
