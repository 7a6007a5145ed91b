/**
 * Binds this package's JAXB types to the DSML 2.0 core namespace, with qualified element names.
 */
@XmlSchema(namespace = "urn:oasis:names:tc:DSML:2:0:core", elementFormDefault = XmlNsForm.QUALIFIED)
package com.velnonex.ibis.plugins.ldap.core.data;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
