/*
 * Name object for a module, built from a string through AbstractObjectName; JAXB reads and writes
 * it field by field.
 */
package com.velnonex.ibis.server.workflow;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ModuleName extends AbstractObjectName {
    
    private ModuleName() {
        super();
        //for JAXB
    }
    
    public ModuleName(String moduleName) {
        super(moduleName);
    }
}
