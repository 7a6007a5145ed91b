/**
 * Gives this package's JAXB elements the model namespace by default, with child elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "velnonex.com/ibis/external/model", elementFormDefault = XmlNsForm.QUALIFIED)
package com.velnonex.ibis.external.model;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
