/*
 * Defines a name value that can be serialised and mapped to XML through JAXB, keeping one string
 * as its only mapped element. The concrete name types, WorkflowName and ModuleName, are registered
 * through XmlSeeAlso. Equality is case-sensitive and tied to the exact runtime class.
 * equalsIgnoreCase gives a looser, case-insensitive comparison on request.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@XmlSeeAlso( {WorkflowName.class, ModuleName.class})
public abstract class AbstractObjectName implements Serializable{
	
	protected static final IBISTracer Tracer = IBISTracer.getTracer(AbstractObjectName.class);	
		
    // The only member written to or read from XML, because field access is otherwise off
    // (XmlAccessType.NONE).
    @XmlElement
    private final String objectName;
    
    // Rejects null and logs the caller's stack trace first, so the bad call site shows up in the
    // log.
    protected AbstractObjectName(String objectName){
    	if(objectName == null){
    		Tracer.error("Name is null:\n"+IBISTracer.getStackTrace());
    		throw new IllegalArgumentException("Name is null");
    	}
        this.objectName = objectName;
    }
    
    // JAXB needs a no-argument constructor. This one leaves the name null, and the methods that
    // dereference it would then throw.
    protected AbstractObjectName(){
        this.objectName = null;
    }
      
    public String getName(){
    	return objectName;    	
    }

    public String getNameLowerCase(){
    	return objectName.toLowerCase();
    }
 
    @Override
    public boolean equals(Object otherObjectName) {
        return equalsInternal(otherObjectName, false);
    }

    public boolean equalsIgnoreCase(AbstractObjectName otherObjectName) {
        return equalsInternal(otherObjectName, true);
    }

    // The getClass check means a WorkflowName and a ModuleName that share the same text are never
    // equal.
    private boolean equalsInternal(Object otherObjectName, boolean ignoreCase) {
        if (this == otherObjectName)
            return true;
        if (otherObjectName == null || getClass() != otherObjectName.getClass())
            return false;

        AbstractObjectName that = (AbstractObjectName) otherObjectName;

        return ignoreCase ? 
               objectName.equalsIgnoreCase(that.objectName) : 
               objectName.equals(that.objectName);
    }

    // The hash is case-sensitive, so it matches equals but not equalsIgnoreCase. "Foo" and "foo"
    // can hash differently even though equalsIgnoreCase treats them as the same.
    @Override
    public int hashCode() {
        return objectName.hashCode();
    }

    @Override
    public String toString(){
        return objectName;
    }

}
