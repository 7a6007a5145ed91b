/**
 * Places every bound model class in the BPMN model namespace, with qualified child elements.
 */
@XmlSchema(namespace = "http://www.omg.org/spec/BPMN/20100524/MODEL", elementFormDefault = XmlNsForm.QUALIFIED)
package com.velnonex.ibis.server.utils.bpmn.model;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
