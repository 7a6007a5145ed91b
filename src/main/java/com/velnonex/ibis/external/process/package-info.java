/**
 * Binds this package's XML elements, including Process nested inside ProcessList, to one qualified
 * namespace.
 */
@XmlSchema(namespace = "velnonex.com/ibis/external/process", elementFormDefault = XmlNsForm.QUALIFIED)
package com.velnonex.ibis.external.process;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
