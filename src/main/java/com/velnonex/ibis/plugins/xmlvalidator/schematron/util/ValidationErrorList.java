/*
 * JAXB root holding the messages of failed asserts as a list of strings; each string becomes one
 * ValidationError element under ValidationErrorList.
 */
package com.velnonex.ibis.plugins.xmlvalidator.schematron.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The failed Schematron asserts of one validation, marshalled by JAXB into the error text.
 */
@XmlRootElement(name = "ValidationErrorList")
public class ValidationErrorList {

    /**
     * Starts empty, so marshalling before any error is added gives a root element with no
     * children; setErrorList replaces the list object itself.
     */
    private List<String> errorList = new ArrayList<>();

    @XmlElement(name = "ValidationError")
    public List<String> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<String> errorList) {
        this.errorList = errorList;
    }
}
