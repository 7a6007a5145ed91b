// Stand-in for NetBeans' TxModelHelper, which no package registry serves.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

public class TxModelHelper {
}
