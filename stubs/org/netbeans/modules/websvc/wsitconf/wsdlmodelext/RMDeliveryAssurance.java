// Stand-in for NetBeans' WSIT configuration helpers (org.netbeans.modules.websvc.wsitconf), which no package registry serves:
// the delivery assurances of reliable messaging.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

public enum RMDeliveryAssurance {
    EXACTLY_ONCE("ExactlyOnce"), AT_LEAST_ONCE("AtLeastOnce"), AT_MOST_ONCE("AtMostOnce");

    final String element;

    RMDeliveryAssurance(String element) {
        this.element = element;
    }
}
