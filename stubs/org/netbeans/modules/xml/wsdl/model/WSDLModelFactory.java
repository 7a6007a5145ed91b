// Stand-in for NetBeans' WSDL model (org.netbeans.modules.xml.wsdl.model), which no package registry serves:
// makes the WSDL model of a model source.
package org.netbeans.modules.xml.wsdl.model;

import org.netbeans.modules.xml.xam.ModelSource;

public final class WSDLModelFactory {
    private static final WSDLModelFactory DEFAULT = new WSDLModelFactory();

    private WSDLModelFactory() {
    }

    public static WSDLModelFactory getDefault() { return DEFAULT; }

    /**
     * Each call builds a new model in this stub, unlike NetBeans, whose factory hands back the
     * cached model of a source.
     */
    public WSDLModel getModel(ModelSource source) { return new WSDLModel(source); }
}
