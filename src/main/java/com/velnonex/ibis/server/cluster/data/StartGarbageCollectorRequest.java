/*
 * Has no fields; the empty StartGarbageCollector root element is the entire message.
 */
package com.velnonex.ibis.server.cluster.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "StartGarbageCollector")
@XmlAccessorType(XmlAccessType.FIELD)
public class StartGarbageCollectorRequest {

}
