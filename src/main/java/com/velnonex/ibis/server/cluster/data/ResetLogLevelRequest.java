/*
 * Has no fields; the empty ResetLogLevel root element is the entire message.
 */
package com.velnonex.ibis.server.cluster.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ResetLogLevel")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResetLogLevelRequest {

}
