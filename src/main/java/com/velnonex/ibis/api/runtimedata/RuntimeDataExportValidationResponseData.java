/*
 * Returns export validation results to a client: all validation errors as a single string plus a
 * source version. Both are bound to XML by JAXB and set only through the constructor.
 */
package com.velnonex.ibis.api.runtimedata;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RuntimeDataExportValidationResponseData implements Serializable {

    @XmlElement
    private String runtimeExportValidationErrors;
    /**
     * With field access set on the class, JAXB binds this field as an element even without an
     * annotation.
     */
    private String sourceVersion;

    public RuntimeDataExportValidationResponseData() {
    }

    public RuntimeDataExportValidationResponseData(String runtimeExportValidationErrors, String sourceVersion) {
        this.runtimeExportValidationErrors = runtimeExportValidationErrors;
        this.sourceVersion = sourceVersion;
    }

    public String getRuntimeExportValidationErrors() {
        return runtimeExportValidationErrors;
    }

    public String getSourceVersion() {
        return sourceVersion;
    }
}
