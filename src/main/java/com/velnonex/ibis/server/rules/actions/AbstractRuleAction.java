/*
 * Stores the base and action elements that each subclass reads in execute, and offers a membership
 * check for the requested action types.
 */
package com.velnonex.ibis.server.rules.actions;

import com.velnonex.ibis.server.rules.RuleAction;

import org.dom4j.Element;

public abstract class AbstractRuleAction implements RuleAction {

    protected Element baseElement;
    protected Element actionElement;

    /**
     * Must be called before execute, because the shown subclasses read both fields there.
     */
    public void setContext( Element pBaseElement, Element pActionElement ) {
        this.baseElement = pBaseElement;
        this.actionElement = pActionElement;
    }

    /**
     * Compares by identity, so an empty pTypes gives false.
     */
    protected boolean isTypeIncluded( Type pType, Type... pTypes ) {
        for( Type t : pTypes ) {
            if( t == pType ) {
                return true;
            }
        }
        return false;
    }

}
