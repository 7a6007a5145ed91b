/**
 * Makes the base namespace the package default and qualifies every local element.
 */
@XmlSchema(namespace = "velnonex.com/ibis/external/base", elementFormDefault = XmlNsForm.QUALIFIED)
package com.velnonex.ibis.external.userGroup;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
