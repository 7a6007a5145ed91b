// Stand-in for NetBeans' ProprietarySecurityPolicyModelHelper, which no package registry serves.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

public class ProprietarySecurityPolicyModelHelper {
}
