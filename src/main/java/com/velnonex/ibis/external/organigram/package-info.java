/**
 * Puts the organigram classes' XML elements in the organigram namespace by default, with nested
 * elements qualified too.
 */
@XmlSchema(namespace = "velnonex.com/ibis/external/organigram", elementFormDefault = XmlNsForm.QUALIFIED)
package com.velnonex.ibis.external.organigram;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
