// Stand-in for NetBeans' RMModelHelper, which no package registry serves.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

public class RMModelHelper {
}
