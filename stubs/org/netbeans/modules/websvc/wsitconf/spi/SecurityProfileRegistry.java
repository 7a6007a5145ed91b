// Stand-in for NetBeans' SecurityProfileRegistry, which no package registry serves.
package org.netbeans.modules.websvc.wsitconf.spi;

public class SecurityProfileRegistry {
}
