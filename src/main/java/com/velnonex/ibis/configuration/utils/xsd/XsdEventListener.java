/*
 * Declares the serializable callback that receives each XsdEvent passed to it.
 */
package com.velnonex.ibis.configuration.utils.xsd;

import java.io.Serializable;

public interface XsdEventListener extends Serializable {
    
    public void eventOccured(XsdEvent event);

}
