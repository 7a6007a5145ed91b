// Stand-in for NetBeans' WSDL model (org.netbeans.modules.xml.wsdl.model), which no package registry serves: the model
// of a WSDL document over its DOM. Each element is seen as one component, typed by its name (WSDL elements, WS-Policy,
// WS-SecurityPolicy, addressing, MTOM and the proprietary WSIT assertions); a component reads and changes its element.
package org.netbeans.modules.xml.wsdl.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import org.netbeans.modules.websvc.wsitmodelext.addressing.Addressing10WsdlUsingAddressing;
import org.netbeans.modules.websvc.wsitmodelext.addressing.Addressing13WsdlAddressing;
import org.netbeans.modules.websvc.wsitmodelext.addressing.Addressing13WsdlAnonymousResponses;
import org.netbeans.modules.websvc.wsitmodelext.mtom.OptimizedMimeSerialization;
import org.netbeans.modules.websvc.wsitmodelext.policy.All;
import org.netbeans.modules.websvc.wsitmodelext.policy.ExactlyOne;
import org.netbeans.modules.websvc.wsitmodelext.policy.Policy;
import org.netbeans.modules.websvc.wsitmodelext.policy.PolicyReference;
import org.netbeans.modules.websvc.wsitmodelext.security.BootstrapPolicy;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.KeyStore;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.TrustStore;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.ValidatorConfiguration;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.service.STSConfiguration;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.service.ServiceProvider;
import org.netbeans.modules.websvc.wsitmodelext.security.tokens.ProtectionToken;
import org.netbeans.modules.websvc.wsitmodelext.security.tokens.SecureConversationToken;
import org.netbeans.modules.websvc.wsitmodelext.security.tokens.SignedSupportingTokens;
import org.netbeans.modules.websvc.wsitmodelext.security.tokens.UsernameToken;
import org.netbeans.modules.websvc.wsitmodelext.security.tokens.X509Token;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;
import org.netbeans.modules.xml.xam.ModelSource;
import org.netbeans.modules.xml.xam.dom.AbstractDocumentModel;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WSDLModel extends AbstractDocumentModel<WSDLComponent> {
    public static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
    public static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final Map<String, Class<?>> TYPES = new HashMap<>();

    static {
        for (ConfigVersion v : ConfigVersion.values()) {
            type(v.policyNs(), Policy.class, "Policy");
            type(v.policyNs(), ExactlyOne.class, "ExactlyOne");
            type(v.policyNs(), All.class, "All");
            type(v.policyNs(), PolicyReference.class, "PolicyReference");
            type(v.securityPolicyNs(), ProtectionToken.class, "ProtectionToken");
            type(v.securityPolicyNs(), SecureConversationToken.class, "SecureConversationToken");
            type(v.securityPolicyNs(), SignedSupportingTokens.class, "SignedSupportingTokens");
            type(v.securityPolicyNs(), UsernameToken.class, "UsernameToken");
            type(v.securityPolicyNs(), X509Token.class, "X509Token");
            type(v.securityPolicyNs(), BootstrapPolicy.class, "BootstrapPolicy");
        }
        type(ConfigVersion.ADDRESSING_WSDL_NS, Addressing10WsdlUsingAddressing.class, "UsingAddressing");
        type(ConfigVersion.ADDRESSING_METADATA_NS, Addressing13WsdlAddressing.class, "Addressing");
        type(ConfigVersion.ADDRESSING_METADATA_NS, Addressing13WsdlAnonymousResponses.class, "AnonymousResponses");
        type(ConfigVersion.MTOM_NS, OptimizedMimeSerialization.class, "OptimizedMimeSerialization");
        type(ConfigVersion.SERVER_NS, KeyStore.class, "KeyStore");
        type(ConfigVersion.SERVER_NS, TrustStore.class, "TrustStore");
        type(ConfigVersion.SERVER_NS, ValidatorConfiguration.class, "ValidatorConfiguration");
        type(ConfigVersion.CLIENT_NS, KeyStore.class, "KeyStore");
        type(ConfigVersion.CLIENT_NS, TrustStore.class, "TrustStore");
        type(ConfigVersion.STS_NS, STSConfiguration.class, "STSConfiguration");
        type(ConfigVersion.STS_NS, ServiceProvider.class, "ServiceProvider");
        type(WSDL_NS, Definitions.class, "definitions");
        type(WSDL_NS, Binding.class, "binding");
    }

    private static void type(String ns, Class<?> type, String local) {
        TYPES.put("{" + ns + "}" + local, type);
    }

    private final Map<Element, WSDLComponent> components = new IdentityHashMap<>();
    private Definitions definitions;

    public WSDLModel(ModelSource source) {
        super(source);
    }

    @Override
    public WSDLComponent createRootComponent(Element root) {
        components.clear();
        definitions = (Definitions) component(root);
        return definitions;
    }

    public Definitions getDefinitions() { return definitions; }

    public WSDLComponentFactory getFactory() {
        return (parent, name) -> {
            Document doc = parent.getPeer().getOwnerDocument();
            String prefix = name.getPrefix();
            if (prefix == null || prefix.isEmpty()) prefix = doc.getDocumentElement().lookupPrefix(name.getNamespaceURI());
            Element e = doc.createElementNS(name.getNamespaceURI(), prefix == null || prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart());
            return (ExtensibilityElement) component(e);
        };
    }

    /** The component of an element: the same object for the same element. */
    public WSDLComponent component(Element e) {
        if (e == null) return null;
        return components.computeIfAbsent(e, el -> (WSDLComponent) Proxy.newProxyInstance(WSDLModel.class.getClassLoader(),
                new Class<?>[] {typeOf(el)}, new Handler(el)));
    }

    private static Class<?> typeOf(Element e) {
        String ns = e.getNamespaceURI() == null ? "" : e.getNamespaceURI();
        Class<?> known = TYPES.get("{" + ns + "}" + e.getLocalName());
        if (known != null) return known;
        if (!WSDL_NS.equals(ns)) return ExtensibilityElement.class;
        Node parent = e.getParentNode();
        String parentName = parent instanceof Element ? parent.getLocalName() : "";
        switch (e.getLocalName()) {
            case "operation": return "binding".equals(parentName) ? BindingOperation.class : WSDLComponent.class;
            case "input": return "operation".equals(parentName) && isBindingChild(parent) ? BindingInput.class : WSDLComponent.class;
            case "output": return "operation".equals(parentName) && isBindingChild(parent) ? BindingOutput.class : WSDLComponent.class;
            case "fault": return "operation".equals(parentName) && isBindingChild(parent) ? BindingFault.class : WSDLComponent.class;
            // Other WSDL elements, such as service, port, portType or message, and the input,
            // output or fault of a portType operation, get only the plain WSDLComponent type in
            // this stub, unlike NetBeans, which gives each its own component interface.
            default: return WSDLComponent.class;
        }
    }

    private static boolean isBindingChild(Node operation) {
        Node p = operation.getParentNode();
        return p instanceof Element && "binding".equals(p.getLocalName()) && WSDL_NS.equals(p.getNamespaceURI());
    }

    private static List<Element> childElements(Element e, String ns, String local) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (ns == null || ns.equals(n.getNamespaceURI())) && (local == null || local.equals(n.getLocalName()))) list.add((Element) n);
        }
        return list;
    }

    /** Reads and changes one element for the methods of its component type. */
    private final class Handler implements InvocationHandler {
        private final Element e;

        Handler(Element e) {
            this.e = e;
        }

        public Object invoke(Object proxy, Method m, Object[] a) {
            switch (m.getName()) {
                case "equals": return proxy == a[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return "<" + e.getTagName() + (e.hasAttribute("name") ? " name=" + e.getAttribute("name") : "") + ">";
                case "getModel": return WSDLModel.this;
                case "getPeer": return e;
                case "getParent": return e.getParentNode() instanceof Element ? component((Element) e.getParentNode()) : null;
                case "getChildren": return components(childElements(e, null, null), WSDLComponent.class);
                case "getExtensibilityElements": {
                    List<ExtensibilityElement> ext = new ArrayList<>();
                    for (Element c : childElements(e, null, null)) {
                        WSDLComponent comp = component(c);
                        if (comp instanceof ExtensibilityElement && (a == null || ((Class<?>) a[0]).isInstance(comp))) ext.add((ExtensibilityElement) comp);
                    }
                    return ext;
                }
                case "addExtensibilityElement": {
                    Element child = ((WSDLComponent) a[0]).getPeer();
                    if (child.getOwnerDocument() != e.getOwnerDocument()) child = (Element) e.getOwnerDocument().importNode(child, true);
                    e.appendChild(child);
                    return null;
                }
                case "removeExtensibilityElement": {
                    Element child = ((WSDLComponent) a[0]).getPeer();
                    if (child.getParentNode() == e) e.removeChild(child);
                    return null;
                }
                case "getQName": return new QName(e.getNamespaceURI() == null ? XMLConstants.NULL_NS_URI : e.getNamespaceURI(), e.getLocalName(), e.getPrefix() == null ? "" : e.getPrefix());
                case "setAnyAttribute": {
                    QName n = (QName) a[0];
                    if (a[1] == null) e.removeAttributeNS(n.getNamespaceURI().isEmpty() ? null : n.getNamespaceURI(), n.getLocalPart());
                    else if (n.getNamespaceURI().isEmpty()) e.setAttribute(n.getLocalPart(), (String) a[1]);
                    else e.setAttributeNS(n.getNamespaceURI(), (n.getPrefix().isEmpty() ? "" : n.getPrefix() + ":") + n.getLocalPart(), (String) a[1]);
                    return null;
                }
                case "getAnyAttribute": {
                    QName n = (QName) a[0];
                    Attr at = n.getNamespaceURI().isEmpty() ? e.getAttributeNode(n.getLocalPart()) : e.getAttributeNodeNS(n.getNamespaceURI(), n.getLocalPart());
                    return at == null ? null : at.getValue();
                }
                case "getName": return e.hasAttribute("name") ? e.getAttribute("name") : null;
                case "getEndpoint": return e.hasAttribute("endpoint") ? e.getAttribute("endpoint") : null;
                case "getBindings": return components(childElements(e, WSDL_NS, "binding"), Binding.class);
                case "getBindingOperations": return components(childElements(e, WSDL_NS, "operation"), BindingOperation.class);
                case "getBindingInput": return first(childElements(e, WSDL_NS, "input"));
                case "getBindingOutput": return first(childElements(e, WSDL_NS, "output"));
                case "getBindingFaults": return components(childElements(e, WSDL_NS, "fault"), BindingFault.class);
                case "getID": return e.hasAttributeNS(WSU_NS, "Id") ? e.getAttributeNS(WSU_NS, "Id") : null;
                case "setID": e.setAttributeNS(WSU_NS, "wsu:Id", (String) a[0]); return null;
                case "getExactlyOne": return first(childElements(e, e.getNamespaceURI(), "ExactlyOne"));
                case "getAll": return first(childElements(e, e.getNamespaceURI(), "All"));
                case "getPolicyURI": return e.hasAttribute("URI") ? e.getAttribute("URI") : null;
                case "setPolicyURI": e.setAttribute("URI", (String) a[0]); return null;
                // Any method not handled above throws here, unlike NetBeans, whose components
                // implement every method of their interfaces.
                default: throw new IllegalStateException(m.getName() + " is not a member of the WSDL model stand-in");
            }
        }

        private Object first(List<Element> elements) {
            return elements.isEmpty() ? null : component(elements.get(0));
        }

        private <T> List<T> components(List<Element> elements, Class<T> type) {
            List<T> list = new ArrayList<>();
            for (Element c : elements) {
                WSDLComponent comp = component(c);
                if (type.isInstance(comp)) list.add(type.cast(comp));
            }
            return list;
        }
    }
}
