// Stand-in for NetBeans' ServiceProviderElement, which no package registry serves.
package org.netbeans.modules.websvc.wsitconf.ui.security.listmodels;

public class ServiceProviderElement {
}
