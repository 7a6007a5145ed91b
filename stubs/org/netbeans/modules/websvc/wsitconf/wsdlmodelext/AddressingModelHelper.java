// Stand-in for NetBeans' AddressingModelHelper, which no package registry serves.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

public class AddressingModelHelper {
}
