// Stand-in for NetBeans' WSIT configuration helpers (org.netbeans.modules.websvc.wsitconf), which no package registry serves:
// the proprietary WSIT assertions: key and trust stores (server or client) and the service providers of a security
// token service's configuration.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

import java.util.ArrayList;
import java.util.List;
import javax.xml.namespace.QName;
import org.netbeans.modules.websvc.wsitconf.ui.security.listmodels.ServiceProviderElement;
import org.netbeans.modules.websvc.wsitmodelext.policy.All;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.service.STSConfiguration;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.service.ServiceProvider;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;
import org.netbeans.modules.xml.wsdl.model.Binding;
import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public final class ProprietarySecurityPolicyModelHelper {
    private ProprietarySecurityPolicyModelHelper() {
    }

    /** Sets the store type (JKS, PKCS12, ...) of the key store, or of the trust store, of the server or client side. */
    public static void setStoreType(Binding b, String type, boolean trustStore, boolean client) {
        boolean started = PolicyModelHelper.transaction(b);
        try {
            All all = PolicyModelHelper.allOf(b, PolicyModelHelper.getConfigVersion(b), true);
            QName name = new QName(client ? ConfigVersion.CLIENT_NS : ConfigVersion.SERVER_NS, trustStore ? "TrustStore" : "KeyStore", client ? "sc1" : "sc");
            PolicyModelHelper.ensure(all, name).setAnyAttribute(new QName("type"), type);
        } finally {
            PolicyModelHelper.end(b, started);
        }
    }

    public static STSConfiguration getSTSConfiguration(Binding b) {
        All all = PolicyModelHelper.allOf(b, null, false);
        if (all == null) return null;
        List<STSConfiguration> list = all.getExtensibilityElements(STSConfiguration.class);
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<ServiceProvider> getSTSServiceProviders(STSConfiguration config) {
        List<ServiceProvider> providers = new ArrayList<>();
        ExtensibilityElement list = config == null ? null : PolicyModelHelper.child(config, new QName(ConfigVersion.STS_NS, "ServiceProviders"));
        if (list != null) providers.addAll(list.getExtensibilityElements(ServiceProvider.class));
        return providers;
    }

    public static void addSTSServiceProvider(STSConfiguration config, ServiceProviderElement element, ConfigVersion version) {
        if (config == null) throw new IllegalArgumentException("The binding has no STS configuration to add a service provider to");
        boolean started = PolicyModelHelper.transaction(config);
        try {
            ExtensibilityElement list = PolicyModelHelper.ensure(config, new QName(ConfigVersion.STS_NS, "ServiceProviders", "tc"));
            ExtensibilityElement sp = config.getModel().getFactory().create(list, new QName(ConfigVersion.STS_NS, "ServiceProvider", "tc"));
            list.addExtensibilityElement(sp);
            sp.setAnyAttribute(new QName("endpoint"), element.getEndpoint());
            PolicyModelHelper.setChildText(sp, new QName(ConfigVersion.STS_NS, "CertAlias", "tc"), element.getCertAlias());
            PolicyModelHelper.setChildText(sp, new QName(ConfigVersion.STS_NS, "TokenType", "tc"), element.getTokenType());
            PolicyModelHelper.setChildText(sp, new QName(ConfigVersion.STS_NS, "KeyType", "tc"), element.getKeyType());
        } finally {
            PolicyModelHelper.end(config, started);
        }
    }

    public static String getSPCertAlias(ServiceProvider sp) {
        return PolicyModelHelper.childText(sp, "CertAlias");
    }
}
