/**
 * Puts this package's elements in the base namespace, with qualified element names by default.
 */
@XmlSchema(namespace = "velnonex.com/ibis/external/base", elementFormDefault = XmlNsForm.QUALIFIED)
package com.velnonex.ibis.external.booleanResult;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
