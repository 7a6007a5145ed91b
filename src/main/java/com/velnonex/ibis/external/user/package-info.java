/**
 * Sets the package's default JAXB namespace to the base one, with elements namespace-qualified
 * unless a mapping names another.
 */
@XmlSchema(namespace = "velnonex.com/ibis/external/base", elementFormDefault = XmlNsForm.QUALIFIED)
package com.velnonex.ibis.external.user;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
