// Stand-in for NetBeans' SecurityTokensModelHelper, which no package registry serves.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

public class SecurityTokensModelHelper {
}
