// Stand-in for NetBeans' ProfilesModelHelper, which no package registry serves.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

public class ProfilesModelHelper {
}
