/*
 * Validated name of a global variable, which JAXB binds directly through its fields. The public
 * constructor rejects empty names and names that contain a forward or back slash, logging a stack
 * trace before it throws IllegalArgumentException. createWithValidation() runs NameChecker first
 * and then the same constructor.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GlobalVariableName extends AbstractObjectName {
    
    /**
     * No-argument constructor for JAXB unmarshalling, which bypasses every check.
     */
    private GlobalVariableName() {}

    public GlobalVariableName(String globalVariableName) {
        super(globalVariableName);
        // The value is handed to the superclass before the checks run, so a rejected name such as
        // "a/b" has already reached the superclass constructor when the exception is thrown.
        throwIfEmpty(globalVariableName);
        throwIfStringContainsFileSeparator(globalVariableName);
    }

    private void throwIfEmpty(String objectName) {
        if (StringUtil.isNotSet(objectName)) {
            Tracer.error("Empty objectName:\n"
                         + IBISTracer.getStackTrace());
            throw new IllegalArgumentException("Global Variable name is empty!");
        }
    }

    private void throwIfStringContainsFileSeparator(String globalVariableName) {
        if (globalVariableName.contains("\\")
            || globalVariableName.contains("/")) {
            Tracer.error("Global Variable name contains file separator:\n"
                         + IBISTracer.getStackTrace());
            throw new IllegalArgumentException("Name contains file separator: " + globalVariableName);
        }
    }

    public static GlobalVariableName createWithValidation(String globalVariableName) {
        NameChecker.check(globalVariableName);
        return new GlobalVariableName(globalVariableName);
    }
}
