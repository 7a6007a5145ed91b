// Stand-in for NetBeans' SecurityPolicyModelHelper, which no package registry serves.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

public class SecurityPolicyModelHelper {
}
