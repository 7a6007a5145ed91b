/**
 * Puts this package's XML elements in the base namespace, qualified, unless a class names another
 * namespace, as SystemConfiguration does.
 */
@XmlSchema(namespace = "velnonex.com/ibis/external/base", elementFormDefault = XmlNsForm.QUALIFIED)
package com.velnonex.ibis.external.systems.systemConfiguration;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
