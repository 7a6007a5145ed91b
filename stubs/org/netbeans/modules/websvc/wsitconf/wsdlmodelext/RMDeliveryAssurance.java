// Stand-in for NetBeans' RMDeliveryAssurance, which no package registry serves.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

public enum RMDeliveryAssurance {
}
