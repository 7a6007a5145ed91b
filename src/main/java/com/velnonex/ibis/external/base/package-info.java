/**
 * Binds this package's JAXB types to the base namespace, with qualified elements.
 */
@XmlSchema(namespace = "velnonex.com/ibis/external/base", elementFormDefault = XmlNsForm.QUALIFIED)
package com.velnonex.ibis.external.base;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
