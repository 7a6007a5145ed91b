// Stand-in for NetBeans' WSIT configuration helpers (org.netbeans.modules.websvc.wsitconf), which no package registry serves:
// the WS-Policy of WSDL components: a component refers to a wsp:Policy of the definitions (by wsu:Id) through a
// wsp:PolicyReference; its assertions stand in the policy's ExactlyOne/All. Finds, makes and removes them.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;
import org.netbeans.modules.websvc.wsitmodelext.policy.All;
import org.netbeans.modules.websvc.wsitmodelext.policy.ExactlyOne;
import org.netbeans.modules.websvc.wsitmodelext.policy.Policy;
import org.netbeans.modules.websvc.wsitmodelext.policy.PolicyQName;
import org.netbeans.modules.websvc.wsitmodelext.policy.PolicyReference;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;
import org.netbeans.modules.xml.wsdl.model.Binding;
import org.netbeans.modules.xml.wsdl.model.BindingFault;
import org.netbeans.modules.xml.wsdl.model.BindingInput;
import org.netbeans.modules.xml.wsdl.model.BindingOperation;
import org.netbeans.modules.xml.wsdl.model.BindingOutput;
import org.netbeans.modules.xml.wsdl.model.Definitions;
import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;
import org.netbeans.modules.xml.wsdl.model.WSDLComponent;
import org.netbeans.modules.xml.wsdl.model.WSDLModel;

public class PolicyModelHelper {
    private static final Map<ConfigVersion, PolicyModelHelper> INSTANCES = new EnumMap<>(ConfigVersion.class);
    protected final ConfigVersion version;

    protected PolicyModelHelper(ConfigVersion version) {
        this.version = version;
    }

    public static synchronized PolicyModelHelper getInstance(ConfigVersion version) {
        return INSTANCES.computeIfAbsent(version, PolicyModelHelper::new);
    }

    /** The URI of the policy the component refers to, or null. */
    public static String getPolicyUriForElement(WSDLComponent c) {
        if (c == null) return null;
        List<PolicyReference> refs = c.getExtensibilityElements(PolicyReference.class);
        return refs.isEmpty() ? null : refs.get(0).getPolicyURI();
    }

    /** The version of the policy the component refers to (the default if it has none). */
    public static ConfigVersion getConfigVersion(WSDLComponent c) {
        Policy p = policyOf(c);
        if (p != null) {
            String ns = p.getQName().getNamespaceURI();
            for (ConfigVersion v : ConfigVersion.values()) if (v.policyNs().equals(ns)) return v;
        }
        return ConfigVersion.getDefault();
    }

    /**
     * The first element of the type: for a policy, among the assertions of its (first) alternative; else among the
     * component's children, or those of its nested policy if underPolicy.
     */
    public static WSDLComponent getTopLevelElement(WSDLComponent c, Class<?> type, boolean underPolicy) {
        if (c == null) return null;
        WSDLComponent scope = c;
        if (c instanceof Policy) {
            ExactlyOne eo = ((Policy) c).getExactlyOne();
            if (eo != null && eo.getAll() != null) scope = eo.getAll();
        } else if (underPolicy) {
            List<Policy> nested = c.getExtensibilityElements(Policy.class);
            if (nested.isEmpty()) return null;
            return getTopLevelElement(nested.get(0), type, false);
        }
        for (ExtensibilityElement e : scope.getExtensibilityElements()) if (type.isInstance(e)) return e;
        return null;
    }

    /** Makes (or finds) the element under the component, or under its nested policy if withPolicy. */
    public WSDLComponent createElement(WSDLComponent c, QName name, Class<?> type, boolean withPolicy) {
        if (c == null) return null;
        WSDLComponent parent = withPolicy ? ensure(c, PolicyQName.POLICY.getQName(version)) : c;
        for (ExtensibilityElement e : parent.getExtensibilityElements()) if (type.isInstance(e) || e.getQName().equals(name)) return e;
        return ensure(parent, name);
    }

    // ---- shared by the helpers of this package

    static Policy policyOf(WSDLComponent c) {
        String uri = getPolicyUriForElement(c);
        if (uri == null || c.getModel().getDefinitions() == null) return null;
        String id = uri.startsWith("#") ? uri.substring(1) : uri;
        for (Policy p : c.getModel().getDefinitions().getExtensibilityElements(Policy.class)) if (id.equals(p.getID())) return p;
        return null;
    }

    /** The All of the component's policy; with create, the policy (and its reference) are made when missing. */
    static All allOf(WSDLComponent c, ConfigVersion v, boolean create) {
        if (c == null) return null;
        Policy p = policyOf(c);
        if (p == null) {
            if (!create) return null;
            Definitions d = c.getModel().getDefinitions();
            p = (Policy) c.getModel().getFactory().create(d, PolicyQName.POLICY.getQName(v));
            p.setID(policyName(c));
            d.addExtensibilityElement(p);
            for (PolicyReference old : c.getExtensibilityElements(PolicyReference.class)) c.removeExtensibilityElement(old);
            PolicyReference ref = (PolicyReference) c.getModel().getFactory().create(c, PolicyQName.POLICYREFERENCE.getQName(v));
            ref.setPolicyURI("#" + p.getID());
            c.addExtensibilityElement(ref);
        }
        ExactlyOne eo = p.getExactlyOne();
        if (eo == null) {
            if (!create) return null;
            eo = (ExactlyOne) ensure(p, PolicyQName.EXACTLYONE.getQName(v));
        }
        All all = eo.getAll();
        return all != null || !create ? all : (All) ensure(eo, PolicyQName.ALL.getQName(v));
    }

    private static String policyName(WSDLComponent c) {
        if (c instanceof Binding) return ((Binding) c).getName() + "Policy";
        if (c instanceof BindingOperation) return ((Binding) c.getParent()).getName() + "_" + ((BindingOperation) c).getName() + "_Policy";
        String msg = c instanceof BindingInput ? ((BindingInput) c).getName() : c instanceof BindingOutput ? ((BindingOutput) c).getName()
                : c instanceof BindingFault ? ((BindingFault) c).getName() : null;
        BindingOperation op = (BindingOperation) c.getParent();
        String kind = c instanceof BindingInput ? "_Input" : c instanceof BindingOutput ? "_Output" : "_Fault";
        return ((Binding) op.getParent()).getName() + "_" + (msg != null ? msg : op.getName() + kind) + "_Policy";
    }

    /** The child of the given name, made and added when missing. */
    static ExtensibilityElement ensure(WSDLComponent parent, QName name) {
        ExtensibilityElement found = child(parent, name);
        if (found != null) return found;
        ExtensibilityElement e = parent.getModel().getFactory().create(parent, name);
        parent.addExtensibilityElement(e);
        return e;
    }

    static ExtensibilityElement child(WSDLComponent parent, QName name) {
        if (parent == null) return null;
        for (ExtensibilityElement e : parent.getExtensibilityElements()) {
            QName q = e.getQName();
            if (q.getNamespaceURI().equals(name.getNamespaceURI()) && q.getLocalPart().equals(name.getLocalPart())) return e;
        }
        return null;
    }

    static void remove(WSDLComponent e) {
        if (e != null && e.getParent() != null) e.getParent().removeExtensibilityElement((ExtensibilityElement) e);
    }

    /** The nested wsp:Policy of an assertion (any version). */
    static Policy nestedPolicy(WSDLComponent c) {
        if (c == null) return null;
        List<Policy> list = c.getExtensibilityElements(Policy.class);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The text of a child element (by local name, any namespace), or null. */
    static String childText(WSDLComponent c, String local) {
        for (org.w3c.dom.Node n = c.getPeer().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof org.w3c.dom.Element && local.equals(n.getLocalName())) return n.getTextContent().trim();
        }
        return null;
    }

    static void setChildText(WSDLComponent c, QName name, String text) {
        ensure(c, name).getPeer().setTextContent(text);
    }

    static boolean transaction(WSDLComponent c) {
        WSDLModel m = c.getModel();
        if (m.isIntransaction()) return false;
        m.startTransaction();
        return true;
    }

    static void end(WSDLComponent c, boolean started) {
        if (started) c.getModel().endTransaction();
    }
}
